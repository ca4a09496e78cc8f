package com.tordarel.gui.editors.mapping.modular;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This implementation iterates through both specified lists and based on {@link #doMap(Object, Object)}
 * maps the items to create the result list.
 *
 */
public abstract class PairAutoMapping implements AutoMapping {

	@Override
	public MappingItem[] autoMap(Object[] sourceElements, Object[] targetElements) {
		// Each source maps to at most one target, the first one for which doMap is true. A target
		// can still be taken by several sources, because matched targets are not removed.
		List<MappingItem> result = new ArrayList<MappingItem>();
		for (Object source : sourceElements) {
			for (Object target : targetElements) {
				if (doMap(source, target)) {
					MappingItem item = new MappingItem(target, null);
					item.setSource(source);
					result.add(item);
					// Stops at the first match, so the order of the targets decides which one
					// wins.
					break;
				}

			}
		}
		return result.toArray(new MappingItem[result.size()]);
	}

	/**
	 * This should determine if these two items should be automatically mapped.
	 * 
	 * @param source
	 * @param target
	 * @return true if they should be mapped, otherwise false.
	 */
	protected abstract boolean doMap(Object source,	Object target);
}
