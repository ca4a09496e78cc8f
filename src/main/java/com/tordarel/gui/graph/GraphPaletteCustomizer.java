/*
 * Supplies palette property pages that refuse entry and drawer names containing one particular
 * character. getPropertiesPage picks the drawer page for drawer entries and the plain entry page
 * for all others, and both pages run the same name check with the same problem text.
 */
package com.tordarel.gui.graph;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.ui.palette.PaletteCustomizer;
import org.eclipse.gef.ui.palette.customize.DefaultEntryPage;
import org.eclipse.gef.ui.palette.customize.DrawerEntryPage;
import org.eclipse.gef.ui.palette.customize.EntryPage;

/**
 * Extended palette customizer which check for invalid names for palette drawers.
 *
 */
public class GraphPaletteCustomizer extends PaletteCustomizer {
	
	protected static final TextResource INVALID_RESOURCES_TEXT = GraphEditor.getResources().createText("PaletteCustomizer.InvalidResources", "Invalid resources!"); 
	
	@Override
	public EntryPage getPropertiesPage(PaletteEntry entry) {
		if (entry.getType().equals(PaletteDrawer.PALETTE_TYPE_DRAWER))
			return new NameCheckedDrawerPage();
		return new NameCheckedEntryPage();
	}
	
	private class NameCheckedEntryPage extends DefaultEntryPage {
		@Override
		protected void handleNameChanged(String text) {
			// Any occurrence of the character with code 42 shows the problem and skips
			// super.handleNameChanged, so the entry keeps its previous name; a valid name is
			// applied and any earlier problem is cleared.
			if (text.indexOf(42) >= 0) {
                getPageContainer().showProblem(INVALID_RESOURCES_TEXT.toString());
			} else {
				super.handleNameChanged(text);
				getPageContainer().clearProblem();
			}
		}
	}

	private class NameCheckedDrawerPage extends DrawerEntryPage {
		@Override
		protected void handleNameChanged(String text) {

			// Same check as the entry page, applied to drawers.
			if (text.indexOf(42) >= 0) {
				getPageContainer().showProblem(INVALID_RESOURCES_TEXT.toString());

			} else {
				super.handleNameChanged(text);
				getPageContainer().clearProblem();
			}
		}
	}

	@Override
	public void revertToSaved() {
		// Nothing to do
	}

	@Override
	public void save() {
		// Nothing to do
	}

}
