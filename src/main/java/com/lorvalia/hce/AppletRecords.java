package com.lorvalia.hce;

import java.util.Hashtable;

/**
 * 	LorvaLia Applet information class for managing the optimized APDU caching.
 */
public final class AppletRecords {
	protected boolean selected = false;
	// Record 01
	private byte[] record1Command = new byte[]{
			(byte)0x00,(byte)0xB2,(byte)0x01,(byte)0x1C,(byte)0x00,
	};
	/**
	 * Key packs CLA, INS, P1 and P2 big-endian: 00 B2 01 1C gives 0x00B2011C, which is READ RECORD
	 * for record 1 with P2 1C, selecting SFI 3.
	 */
	private static final int KEY_RECORD1 = 0x00B2011C;
	private byte[] record1Data;	
	
	// Record 03
	private byte[] record3Command = new byte[]{
			(byte)0x00,(byte)0xB2,(byte)0x03,(byte)0x1C,(byte)0x00,
	};
	private static final int KEY_RECORD3 = 0x00B2031C;
	private byte[] record3Data;	
	
	// Record 04
	private byte[] record4Command = new byte[]{
			(byte)0x00,(byte)0xB2,(byte)0x04,(byte)0x1C,(byte)0x00,
	};
	private static final int KEY_RECORD4 = 0x00B2041C;
	private byte[] record4Data;	
	
	// Record 05
	private byte[] record5Command = new byte[]{
			(byte)0x00,(byte)0xB2,(byte)0x05,(byte)0x1C,(byte)0x00,
	};
	private static final int KEY_RECORD5 = 0x00B2051C;
	private byte[] record5Data;
	
	private Hashtable recordsByKey;
	
	/**
	 * Creates the table of the cached READ RECORD commands.
	 */		
	protected AppletRecords() {
		// This table is filled but getRecord does not read it; lookups use the switch.
		recordsByKey = new Hashtable();
		recordsByKey.put(new Integer(KEY_RECORD1), new RecordEntry(this, record1Command, 0, 5));
		recordsByKey.put(new Integer(KEY_RECORD3), new RecordEntry(this, record3Command, 0, 5));
		recordsByKey.put(new Integer(KEY_RECORD4), new RecordEntry(this, record4Command, 0, 5));
		recordsByKey.put(new Integer(KEY_RECORD5), new RecordEntry(this, record5Command, 0, 5));
	}
	
	/**
	 * 
	 * Method for loading application records from the secure microSD
	 */		
	protected final void loadRecords(GOTrustmicroSDHandler handler)
			throws LorvaLiaHCEmicroSDException {
		// Each command is sent only once and the whole reply, status word included, is stored; a
		// failure leaves the earlier records as they were.
		try {
			record1Data = handler.transmitApdu(record1Command);
			record3Data = handler.transmitApdu(record3Command);
			record4Data = handler.transmitApdu(record4Command);
			record5Data = handler.transmitApdu(record5Command);
		} catch (LorvaLiaHCEmicroSDException ex) {
			throw ex;
		}
	}
	
	/**
	 * Set the application has been selected when intercepting the successful 
	 * SELECT APPLICATION command. The flag is always set to true.
	 * @param selected ignored
	 */
	protected final void setSelected(boolean selected){
		this.selected = true;
	}
	
	/**
	 * 
	 * Method for getting  an applet record entry by matching with the stored application records
	 * @param cmd The target APDU to send 
	 * @return the entry data otherwise null.
	 */	
	protected final byte[] getRecord(byte[] cmd){
		if(!selected)
			return null;		
		if(cmd == null || cmd.length < 4)
			return null;
		// Le and any later bytes are ignored, so a READ RECORD with any Le matches the cached
		// record.
		int key = (((cmd[0] & 0xFF) << 24) | ((cmd[1] & 0xFF) << 16)
				| ((cmd[2] & 0xFF) << 8) | (cmd[3] & 0xFF));

		switch(key){
		case KEY_RECORD1:
			// This may be null if loadRecords has not run, and the caller then sends the command
			// to the card.
			return record1Data;
		case KEY_RECORD3:
			return record3Data;
		case KEY_RECORD4:
			return record4Data;
		case KEY_RECORD5:
			return record5Data;
		}
		return null;
	}
	
}
