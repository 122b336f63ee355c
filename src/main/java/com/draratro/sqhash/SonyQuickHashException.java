/*
 * Checked exception pairing a message with an integer error number, returned by getErrorNo.
 */
package com.draratro.sqhash;

public class SonyQuickHashException extends Exception {
	private static final long serialVersionUID = 1L;
	private int errno;
	public SonyQuickHashException(int error,String s){
		super(s);
		errno = error;
	}
	
	public int getErrorNo() {
		return errno;
	}
	

	
}
