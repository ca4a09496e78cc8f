// Stand-in for the engine's SpreadsheetIndexIterator: the indices of the sheets a sheet pattern selects (names with '*'/'?' wildcards or
// '#' indices, separated by ',').
package org.aldetec.util.spreadsheet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpreadsheetIndexIterator implements Iterator<Integer> {

	private final Iterator<Integer> indices;

	public SpreadsheetIndexIterator(List<String> sheetNames, String pattern, int first, int last) {
		List<Integer> result = new ArrayList<Integer>();
		String[] parts = pattern.split(",");
		for (int i = Math.max(first, 0); i <= last && i < sheetNames.size(); i++) {
			for (String p : parts) {
				p = p.trim();
				if (p.startsWith("#") ? p.substring(1).equals(String.valueOf(i))
						: sheetNames.get(i).matches(p.replaceAll("[^*?]+", "\\\\Q$0\\\\E").replace("*", ".*").replace("?", "."))) {
					result.add(i);
					break;
				}
			}
		}
		indices = result.iterator();
	}

	@Override
	public boolean hasNext() {
		return indices.hasNext();
	}

	@Override
	public Integer next() {
		return indices.next();
	}
}
