package com.tordarel.gui.launching.vmargs;

/**
 * Callback interface for providing custom Java VM parameters.
 *
 */
public interface IVmArgsProvider {

	/**
	 * @return list of additional VM runtime arguments
	 */
	String[] getAdditionalVmArgs();

}
