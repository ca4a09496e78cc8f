/*
 * Holds a mutable locked flag and its message for Lockable callers; lock sets both, while unlock
 * clears only the flag, so getLockMessage keeps returning the last message after unlocking.
 */
package com.tordarel.gui;

/**
 * Implementation of {@link Lockable} holding the lock flag and message.
 */
public class LockState implements Lockable {
	
	private boolean locked = false;
	private String lockMessage;

	public LockState(boolean lockState, String lockMessage) {
		this.locked = lockState;
		this.lockMessage = lockMessage;
	}
	
	@Override
	public boolean isLocked() {
		return locked;
	}
	
	@Override
	public String getLockMessage() {
		return lockMessage;
	}
	
	@Override
	public void lock(String lockMessage) {
		locked = true;
		this.lockMessage = lockMessage;
	}
	@Override
	public void unlock() {
		locked = false;
	}
}
