// Stand-in for the engine's SandboxUrlUtils: recognises server sandbox URLs.
package org.aldetec.util.file;

import java.net.URL;

public class SandboxUrlUtils {

	public static boolean isSandboxUrl(URL url) {
		return url != null && "sandbox".equals(url.getProtocol());
	}
}
