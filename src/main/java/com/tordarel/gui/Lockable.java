package com.tordarel.gui;

/**
 * Edit parts that can be locked against editing, with a message saying why.
 */
public interface Lockable {

    /**
     * Returns the message passed to the last lock call.
     */
    public String getLockMessage();
	
	/**
	 * Marks the edit part as locked and disables all editing capabilities.
	 */
	public void lock(String lockMessage);
	
	/**
	 * Unmarks the edit part as locked and re-enables its editing capabilities.
	 */
	public void unlock();

	/**
	 * @return true if the part is currently in locked state; false otherwise.
	 */
	public boolean isLocked();
}
