/*
 * Keeps its own copy of the five-byte READ RECORD command header, one instance per record that
 * AppletRecords registers in its key table.
 */
package com.lorvalia.hce;

final class RecordEntry {
	private AppletRecords owner;
	private byte[] data = new byte[5];
	private byte[] buffer;	

	public RecordEntry(AppletRecords records, byte[] headerArr,
			int bufferOffset, int bufferLen) {
		// Copies exactly five bytes, so a shorter headerArr makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(headerArr, 0, this.data, 0, 5);
	}

	@SuppressWarnings("unused")
	private void copyToBuffer(byte[] sourceArr, int bufferOffset, int bufferLen) {
		buffer = new byte[bufferLen];
		System.arraycopy(sourceArr, bufferOffset, buffer, 0, bufferLen);
	}

	@SuppressWarnings("unused")
	private byte[] getBuffer(){
		return buffer;
	}
	
	private byte[] getData(){
		return data;
	}	
}
