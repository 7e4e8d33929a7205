package com.lorvalia.hce;

/**
 * 	LorvaLia HCE Exception class
 */
@SuppressWarnings("serial")
public class LorvaLiaHCEmicroSDException extends Exception {
	/**
     * Default constructor
     */
	public LorvaLiaHCEmicroSDException(){
		// The message and cause both stay null.
		super();
	}
	/**
     * Constructor with a string argument 
     * @param msg The string data as an argument
     */
	public LorvaLiaHCEmicroSDException(String msg){
		super(msg);
	}
	/**
     * Constructor with an exception argument, Throwable
     * @param ex The exception Throwable
     */
	public LorvaLiaHCEmicroSDException(Throwable ex){
		super(ex);

	}
	/**
     * Constructor with both exception and a string argument
     * @param msg The string data
     * @param ex The exception Throwable
     */
	public LorvaLiaHCEmicroSDException(String msg, Throwable ex){
		// Both values are kept as in Exception; the message does not come from the cause.
		super(msg, ex);
	}
	
}
