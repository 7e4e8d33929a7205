package com.lorvalia.hce;

/**
 * 	LorvaLia HCE Message Info class for providing a set of interface methods.
 */
public interface LorvaLiaHCEmicroSDMsgInfo {
	/**
	 * 	Method for processing the incoming debug message from
	 *  the GO-Trust HCE service.
	 * @param msg The incoming debug message
	 */
	public void onMessage(String msg);
	/**
	 * 	Method for processing the incoming error message from
	 *  the GO-Trust HCE service.
	 * @param ex The exception as the incoming error message
	 */
	public void onError(Exception ex);
	
}
