/*
 * Singleton repository whose default runtime is one shared LocalCloverRuntime created when the
 * class loads; the private constructor keeps INSTANCE the only repository.
 */
package com.tordarel.gui.plugin.runtime;

public class CloverRuntimeRepository extends BaseRuntimeRepository<CloverRuntime> {

	private static final CloverRuntime defaultRuntime = new LocalCloverRuntime();

	public static final CloverRuntimeRepository INSTANCE = new CloverRuntimeRepository();

	private CloverRuntimeRepository() {

	}

	@Override
	public CloverRuntime getDefaultRuntime() {
		return defaultRuntime;
	}

}
