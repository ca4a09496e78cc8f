package com.tordarel.gui;

import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.LookupTable;

import org.eclipse.gef.commands.CompoundCommand;

/**
 * Utility class to copy an arbitrary lookup table.
 */
public class LookupTableCopier extends ElementReplacer<LookupTable> {

	public LookupTableCopier() {
		super(LookupTable.class);
	}
	
	@Override
	public LookupTable applyWithCommand(LookupTable t, LookupTable original, CompoundCommand command) throws GuiException {
		// External tables are updated in place by copying their properties. Other tables are
		// replaced through the compound command. Both branches return null.
		if (original instanceof ExternalLookupTable) {
			((ExternalLookupTable)original).setProperties(t.getPropertiesAsProperties());
		} else {
			replaceElement(t, original, command);
		}
		return null;
	}
	
	
	/**
	 * Creates a new lookup table that has the given <code>t</code> as its prototype.
	 * If <code>t</code> is external, the new table is internalized. Otherwise, the
	 * result is the same as with {@link LookupTable#createCopy()}.
	 * 
	 * @param t the lookup table to copy
	 */
	public LookupTable apply(LookupTable t) throws GuiException {
		LookupTable result = null;
		if (t instanceof ExternalLookupTable) {
			// The copy is given the source's id and graph before it is internalized, because
			// internalization works from that copy.
			ExternalLookupTable copy = (ExternalLookupTable) t.createCopy();
			copy.setId(t.getId());
			copy.setGraph(t.getGraph());
			result = copy.getInternalizedTable();
		} else {
			result = t.createCopy();
		}
		return result;
	}
}
