// Stand-in for the engine's SimpleThreadManager: thread manager; no engine is present, so running a graph ends in an error.
package org.aldetec.graph.runtime;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.aldetec.graph.Result;

public class SimpleThreadManager implements IThreadManager {
	public void initWatchDog(WatchDog watchDog) { }
	public Future<Result> executeWatchDog(WatchDog watchDog) {
		return CompletableFuture.failedFuture(new IllegalStateException(EngineInitializer.NO_ENGINE));
	}
}
