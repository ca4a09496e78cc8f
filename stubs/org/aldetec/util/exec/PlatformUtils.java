// Stand-in for the engine's PlatformUtils: the operating system the workbench runs on.
package org.aldetec.util.exec;

public class PlatformUtils {

	public enum PlatformType {
		WINDOWS, MAC, LINUX
	}

	/** Any other system counts as LINUX (a Unix desktop). */
	public static PlatformType getPlatformType() {
		String os = System.getProperty("os.name").toLowerCase();
		return os.startsWith("windows") ? PlatformType.WINDOWS : os.startsWith("mac") ? PlatformType.MAC : PlatformType.LINUX;
	}

	public static boolean isMACPlatform() {
		return getPlatformType() == PlatformType.MAC;
	}

	public static boolean isWindowsPlatform() {
		return getPlatformType() == PlatformType.WINDOWS;
	}
}
