package com.prirevik.utils;

/** Used by objects who which to receive a cancel signal from another party. 
 */
public interface Cancellable {
	/**
	 * Cancels the ongoing/current command.
	 */
	public void cancel();
	
	/**
	 * Checks whether or not the current command should be cancelled. 
	 * 
	 * @return <code>true</code> if the command is cancelled, otherwise, <code>false</code>.
	 */
	public boolean isCancelled();
	
}
