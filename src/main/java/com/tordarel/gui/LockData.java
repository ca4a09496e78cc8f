/*
 * Mutable holder for a lock state and lock message that is itself a Lockable. It can be filled
 * from another Lockable and written back to one with applyTo. The lockChanged flag is only stored
 * and returned here.
 */
package com.tordarel.gui;

public class LockData implements Lockable {
	private boolean locked = false;
	private String lockMessage = null;
	/**
	 * Not set by either constructor, so it starts false.
	 */
	private boolean lockChanged = false;
	
	
	public LockData(boolean locked, String message) {
		this.locked = locked;
		this.lockMessage = message;
	}

	/**
	 * Copies the state once; later changes to the source lockable are not reflected here.
	 */
	public LockData(Lockable lockable) {
		this.locked = lockable.isLocked();
		this.lockMessage = lockable.getLockMessage();
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getLockMessage() {
		return lockMessage;
	}

	public void setLockMessage(String message) {
		this.lockMessage = message;
	}

	public boolean isLockChanged() {
		return lockChanged;
	}

	public void setLockChanged(boolean changed) {
		this.lockChanged = changed;
	}
	
	/**
	 * A locked state is written back together with the stored message; an unlocked state only
	 * calls unlock.
	 */
	public void applyTo(Lockable lockable) {
		if (this.isLocked())
			lockable.lock(lockMessage);
		else
			lockable.unlock();
	}
	
	public void lock(String message) {
		this.locked = true;
		this.lockMessage = message;
	}
	
	/**
	 * The message is kept, so a later applyTo of a locked state would still carry it.
	 */
	public void unlock() {
		this.locked = false;
	}
	
}
