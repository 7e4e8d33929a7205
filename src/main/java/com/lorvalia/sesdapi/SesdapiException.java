/*
 * Unchecked exception carrying a native status code. getMessage and toString both append the code
 * in hex plus a newline, so code 0x0F000001 gives "SDSCPPS error: 0xf000001\n". A zero code yields
 * the bare message.
 */
package com.lorvalia.sesdapi;

public final class SesdapiException extends RuntimeException {
	private static final long serialVersionUID = -8940196742313994740L;
	private int errorCode;

	private SesdapiException(String msg) {
		super(msg);
  	}

	public SesdapiException() {
	}

	public SesdapiException(String msg, int _errorCode) {
		super(msg);
		errorCode = _errorCode;
  	}

  	private int getErrorCode() {
  		return errorCode;
  	}

	public final String getMessage(){
		String tempStr = super.getMessage();
		if (errorCode != 0)
			return tempStr + ": 0x" + Integer.toHexString(errorCode) + "\n";
		else
			return super.getMessage();
	}

	/**
	 * Returns the same text as getMessage, without the class name that Throwable.toString would
	 * add.
	 */
	public final String toString() {
		String tempStr = super.getMessage();
		if (errorCode != 0)
			return tempStr + ": 0x" + Integer.toHexString(errorCode) + "\n";
		else
			return super.getMessage();
	}
}
