// Stand-in for the engine's SynchronizeUtils: lets other threads run between records.
package org.aldetec.util;

public class SynchronizeUtils {

	public static void cloverYield() {
		Thread.yield();
	}
}
