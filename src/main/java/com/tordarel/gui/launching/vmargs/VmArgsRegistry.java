/*
 * Keeps a static list of VM argument providers. collectVmArgs asks each provider in registration
 * order and flattens their arrays into one list, skipping null arrays and null entries.
 */
package com.tordarel.gui.launching.vmargs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collector of custom Java VM arguments specified by modules.
 *
 */
public class VmArgsRegistry {

	/**
	 * There is no duplicate check, so a provider added twice is queried twice.
	 */
	private static final List<IVmArgsProvider> providers = new ArrayList<IVmArgsProvider>();
	
	public static void addProvider(IVmArgsProvider vmArgsProvider) {
		providers.add(vmArgsProvider);
	}
	
	public static Iterator<String> collectVmArgs() {
		// A fresh list is built on every call, so providers are asked again each time.
		List<String> additionalVmArgs = new ArrayList<String>();
		for (Iterator<IVmArgsProvider> iterator = providers.iterator(); iterator.hasNext(); ) {
			IVmArgsProvider vmArgsProvider = iterator.next();
			String params[] = vmArgsProvider.getAdditionalVmArgs();
			if (params != null)
				for (int i = 0; i < params.length; i++)
					if (params[i] != null)
						additionalVmArgs.add(params[i]);
		}
		return additionalVmArgs.iterator();
	}
	
}
