package com.tordarel.gui.plugin.runtime;

/**
 * A generic simulation.
 * 
 *
 */
public abstract class NewSimulation extends Thread {
	
	/**
	 * Receives records and status for the whole life of the thread; it is set once and never
	 * replaced.
	 */
	protected final RecordReceiver receiver;
	
	/**
	 * Creates new simulation
	 * @param receiver receiver which receives records produced by this simulation
	 */
	public NewSimulation(RecordReceiver receiver) {
		this.receiver = receiver;
	}
}
