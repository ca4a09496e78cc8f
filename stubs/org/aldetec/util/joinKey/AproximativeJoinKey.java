// Stand-in for the engine's AproximativeJoinKey: one key pair of an approximative join with its matching settings.
package org.aldetec.util.joinKey;

public class AproximativeJoinKey {

	private final String master, slave;
	private final int maxDifference;
	private final double weight;
	private final boolean[] strength;

	/** strength: identical, tertiary, secondary, primary. */
	public AproximativeJoinKey(String master, String slave, int maxDifference, double weight, boolean[] strength) {
		this.master = master;
		this.slave = slave;
		this.maxDifference = maxDifference;
		this.weight = weight;
		this.strength = strength;
	}

	public String getMaster() {
		return master;
	}

	public String getSlave() {
		return slave;
	}

	public int getMaxDiffrence() {
		return maxDifference;
	}

	public double getWeight() {
		return weight;
	}

	public boolean[] getStrength() {
		return strength;
	}
}
