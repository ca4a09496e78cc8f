package com.tordarel.gui.dialog.url;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;

import org.aldetec.util.property.RefResFlag;

public class URLStringUtils {

	/**
	 * Resolves references in the address using the graph.
	 * @param sAddress
	 * @return java.lang.String - resolved string
	 */
	public static final String resolveRef(ETLGraph graph, String sAddress) {
		// Without a graph there is nothing to resolve against, so the address is returned
		// unchanged.
		if (graph == null) {
			return sAddress;
		}
		return graph.resolveRef(sAddress, RefResFlag.SPEC_CHARACTERS_OFF);
	}
	
	/**
	 * @param sAddress - source address containing parameters (URI string)
	 * @return internal parameter codes are replaced by real parameters codes used in graph as URI part
	 */
	public static final String inferParameters(ETLGraph graph, String sAddress) {
		if (graph == null) {
			return sAddress;
		}
		String sNewAddress = new ExString(sAddress, graph).inferAllParameters(true).toString();
		// A changed result means parameters were found. The backslash form is retried only when
		// nothing matched.
		if (!sAddress.equals(sNewAddress)) {
			return sNewAddress;
		}

		// Retry with the address in internal URI syntax
		if (sAddress.contains("\\")) {
			// We change to URI separators
			sAddress = sAddress.replaceAll("\\\\", "/");
			// The slash-converted address is returned even if this retry matches nothing.
			sAddress = new ExString(sAddress, graph).inferAllParameters(true).toString();
		}
		return sAddress;
	}
	
	/**
	 * @param sAddress
	 * @return java.lang.String - string with normalized address
	 */
	public static final String normalizeFilePath(String sAddress) {
		// We change to URI separators
		if (sAddress.contains("\\")) {
			sAddress = sAddress.replaceAll("\\\\", "/");
		}
		return sAddress;
	}
	
	public static final String getParentFile(String sAddress) {
		int idxSlash = sAddress.lastIndexOf("/");
		int idxBackSlash = sAddress.lastIndexOf("\\");
		
		// Cut the address at the last separator of either kind
		String sDirURL = null;
		// When neither separator occurs, both indexes are -1 and null is returned. Example:
		// "a/b\c" is cut at the backslash, giving "a/b".
		if (idxSlash > idxBackSlash) {
			sDirURL = sAddress.substring(0, idxSlash);
		}
		if (idxSlash < idxBackSlash) {
			sDirURL = sAddress.substring(0, idxBackSlash);
		}
		return sDirURL;
	}
}
