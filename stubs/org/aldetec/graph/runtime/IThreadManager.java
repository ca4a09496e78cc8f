// Stand-in for the engine's IThreadManager: runs a graph's watchdog.
package org.aldetec.graph.runtime;

import java.util.concurrent.Future;

import org.aldetec.graph.Result;

public interface IThreadManager {
	void initWatchDog(WatchDog watchDog);
	Future<Result> executeWatchDog(WatchDog watchDog);
}
