/*
 * Supplies the toolbar, menu and global action handlers shared by the pages of the multi-page
 * graph editor. buildActions registers retarget actions for clipboard, undo and redo, delete,
 * alignment, zoom, size matching, GEF view toggles and graph layout. contributeToToolBar and
 * contributeToMenu then place these actions by id, so each id they look up is one registered in
 * buildActions. Whenever the active editor changes, the global handlers are cleared and the active
 * page installs its own, so commands follow the page in front.
 */
package com.tordarel.gui.editors;

import com.tordarel.gui.License;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.actions.GraphLayoutAction;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.internal.GEFMessages;
import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.gef.ui.actions.AlignmentRetargetAction;
import org.eclipse.gef.ui.actions.DeleteRetargetAction;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.MatchHeightRetargetAction;
import org.eclipse.gef.ui.actions.MatchWidthRetargetAction;
import org.eclipse.gef.ui.actions.ZoomComboContributionItem;
import org.eclipse.gef.ui.actions.ZoomInRetargetAction;
import org.eclipse.gef.ui.actions.ZoomOutRetargetAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Manages the installation/deinstallation of all global actions for multi-page
 * editors. Responsible for the redirection of global actions to the active
 * editor. Multi-page contributor replaces the contributors for the individual
 * editors in the multi-page editor.
 */
public class MultiPageGraphEditorContributor extends ActionBarContributor {

	/**
	 * Id of the top-level menu that contributeToMenu inserts after the Edit menu.
	 */
	private final static String MENU_ID = "tordarel"; //$NON-NLS-1$
	/**
	 * START_GROUP, GEF_OPTIONS_GROUP, GRAPH_ACTIONS_GROUP and END_GROUP name the separators that
	 * split the menu built in contributeToMenu into sections.
	 */
	private final static String START_GROUP = "start"; //$NON-NLS-1$
	private final static String LICENSE_GROUP = "license"; //$NON-NLS-1$
	private final static String GRAPH_ACTIONS_GROUP = "graphActions"; //$NON-NLS-1$
	private final static String GEF_OPTIONS_GROUP = "gefOptions"; //$NON-NLS-1$
	private final static String END_GROUP = "end"; //$NON-NLS-1$

	@Override
	public void setActiveEditor(IEditorPart targetEditor) {
		// The base class sets its handlers first; for a multi-page graph editor they are then
		// cleared and replaced by the active page's handlers.
		super.setActiveEditor(targetEditor);

		// Editors of any other type keep only what the base class set.
		if (targetEditor instanceof MultiPageGraphEditor) {
			MultiPageGraphEditor multipageEditor = (MultiPageGraphEditor) targetEditor;

			IActionBars actionBars = getActionBars();
			if (actionBars != null) {
				// Clearing drops handlers left by the previously active page before the new page
				// installs its own.
				actionBars.clearGlobalActionHandlers();
				
			}
			
			// update global action handlers for currently "focused" page
			GraphEditorPage page = multipageEditor.getActiveGraphEditorPage();
			page.updateGlobalActions(actionBars);
			// Pushes the new handlers to the menus and toolbar so action enablement reflects the
			// new page.
			actionBars.updateActionBars();
		}
	}

	@Override
	protected void buildActions() {
		// Retarget actions are created for this contributor's workbench window; each forwards to
		// the handler the active part registers for its id.
		IWorkbenchWindow iww = getPage().getWorkbenchWindow();

		addRetargetAction((RetargetAction) ActionFactory.COPY.create(iww));
		addRetargetAction((RetargetAction) ActionFactory.PASTE.create(iww));
		addRetargetAction((RetargetAction) ActionFactory.CUT.create(iww));
		addRetargetAction((RetargetAction) ActionFactory.UNDO.create(iww));
		addRetargetAction((RetargetAction) ActionFactory.REDO.create(iww));
		
		addRetargetAction(new DeleteRetargetAction());

		// There is one alignment action per edge or center; the toolbar shows them as a horizontal
		// group of three and a vertical group of three.
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.LEFT));
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.CENTER));
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.RIGHT));
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.TOP));
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.MIDDLE));
		addRetargetAction(new AlignmentRetargetAction(PositionConstants.BOTTOM));

		addRetargetAction(new ZoomInRetargetAction());
		addRetargetAction(new ZoomOutRetargetAction());

		addRetargetAction(new MatchWidthRetargetAction());
		addRetargetAction(new MatchHeightRetargetAction());

		// The ruler, snap and grid toggles are check-box actions, so the menu shows their on or
		// off state.
		addRetargetAction(new RetargetAction(GEFActionConstants.TOGGLE_RULER_VISIBILITY,
						GEFMessages.ToggleRulerVisibility_Label, IAction.AS_CHECK_BOX));
		addRetargetAction(new RetargetAction(GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY,
						GEFMessages.ToggleSnapToGeometry_Label, IAction.AS_CHECK_BOX));
		addRetargetAction(new RetargetAction(GEFActionConstants.TOGGLE_GRID_VISIBILITY,
						GEFMessages.ToggleGrid_Label, IAction.AS_CHECK_BOX));

		// The id GraphLayout must match the lookup in contributeToMenu.
		addRetargetAction(new RetargetAction("GraphLayout", GraphLayoutAction.title.toString())); //$NON-NLS-1$

		// The license manager action is registered only when the license is not a community one.
		if (!License.getInstance().isCommunity())
			addRetargetAction(new RetargetAction("SHOW_LICENSE_DIALOG_ACTION", "License Manager")); //$NON-NLS-1$
		
	}

	@Override
	protected void declareGlobalActionKeys() {
		// For each key declared here, the base setActiveEditor sets a handler taken from the
		// editor's action registry.
		addGlobalActionKey(ActionFactory.PRINT.getId());
		addGlobalActionKey(ActionFactory.SELECT_ALL.getId());
		addGlobalActionKey(ActionFactory.CUT.getId());
		addGlobalActionKey(ActionFactory.COPY.getId()); 
		addGlobalActionKey(ActionFactory.PASTE.getId());
	}

	/**
	 * The order here is the toolbar's left-to-right order: undo and redo, clipboard, horizontal
	 * then vertical alignment, size matching, and the zoom combo, with separators between the
	 * groups.
	 */
	public void contributeToToolBar(IToolBarManager tbm) {
		tbm.add(getAction(ActionFactory.UNDO.getId()));
		tbm.add(getAction(ActionFactory.REDO.getId()));

		tbm.add(new Separator());

		tbm.add(getAction(ActionFactory.COPY.getId()));
		tbm.add(getAction(ActionFactory.PASTE.getId()));
		tbm.add(getAction(ActionFactory.CUT.getId()));

		tbm.add(new Separator());

		tbm.add(getAction(GEFActionConstants.ALIGN_LEFT));
		tbm.add(getAction(GEFActionConstants.ALIGN_CENTER));
		tbm.add(getAction(GEFActionConstants.ALIGN_RIGHT));

		tbm.add(new Separator());

		tbm.add(getAction(GEFActionConstants.ALIGN_TOP));
		tbm.add(getAction(GEFActionConstants.ALIGN_MIDDLE));
		tbm.add(getAction(GEFActionConstants.ALIGN_BOTTOM));

		tbm.add(new Separator());

		tbm.add(getAction(GEFActionConstants.MATCH_WIDTH));
		tbm.add(getAction(GEFActionConstants.MATCH_HEIGHT));

		tbm.add(new Separator());

		// The combo offers these fit modes in addition to the zoom levels of the active zoom
		// manager.
		String zoomStrings[] = new String[] {ZoomManager.FIT_ALL, ZoomManager.FIT_HEIGHT, ZoomManager.FIT_WIDTH};

		// The combo is bound to this contributor's page, so it tracks the zoom manager of
		// whichever editor is active.
		tbm.add(new ZoomComboContributionItem(getPage(), zoomStrings));
	}

	@Override
	public void contributeToMenu(IMenuManager menubar) {
		// When the product customization hides the menu, neither the base menu contributions nor
		// the custom menu are added.
		if (ProductCustomization.isCloverMenuVisible()) {
			super.contributeToMenu(menubar);
			// The label is the short product name with its mnemonic, and MENU_ID identifies the
			// menu within the menubar.
			MenuManager viewMenu = new MenuManager(ProductCustomization.getShortProductNameMnemonic(), MENU_ID); //$NON-NLS-1$

			viewMenu.add(new Separator(START_GROUP));
				viewMenu.add(getAction(GEFActionConstants.ZOOM_IN));
				viewMenu.add(getAction(GEFActionConstants.ZOOM_OUT));
			viewMenu.add(new Separator());
			viewMenu.add(new Separator(GEF_OPTIONS_GROUP));
				viewMenu.add(getAction(GEFActionConstants.TOGGLE_RULER_VISIBILITY));
				viewMenu.add(getAction(GEFActionConstants.TOGGLE_GRID_VISIBILITY));
				viewMenu.add(getAction(GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY));
			viewMenu.add(new Separator());
				viewMenu.add(new Separator(GRAPH_ACTIONS_GROUP));
				viewMenu.add(getAction("GraphLayout")); //$NON-NLS-1$
			viewMenu.add(new Separator(END_GROUP));

			// The menubar must already contain the workbench Edit menu, because insertAfter throws
			// when no item has that id.
			menubar.insertAfter(IWorkbenchActionConstants.M_EDIT, viewMenu);
		}
	}

}
