/*
 * Lets the user edit a single selected lookup table in a page supplied by the plugin for the
 * table's type, then replaces the table in the graph with a delete-then-add compound command. The
 * static editLookupTable can be called on its own: it returns null when the plugin offers no page
 * or the user cancels, returns the same external table with updated internalized properties, or
 * asks the plugin for a new table with the old id. Lock choices from the dialog are applied to the
 * properties before the result is built.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.PropertiesLock;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.LookupTableEditPart;
import com.tordarel.gui.jface.dialogs.LockableWizardDialog;
import com.tordarel.gui.jface.dialogs.WizardPageDialog;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.plugin.lookup.LookupTablePlugin;
import com.tordarel.gui.plugin.lookup.LookupTableRegistry;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.lookupTable.EditLookupTablePage;

import java.util.List;
import java.util.Properties;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class EditLookupTableAction extends SelectionAction {

	private final static TextResource titleText = GraphEditor.getResources().createText("EditLookupTableAction.Title", "Edit lookup table");
	private final static TextResource tooltipText = GraphEditor.getResources().createText("EditLookupTableAction.Tooltip", "Edit lookup table");	
	private static final TextResource iconPath = GraphEditor.getResources().createText("EditLookupTableAction.Icon", "icons/gear.gif");

	/**
	 * Edit Lookup Table Command ID
	 */
	public final static java.lang.String EDIT_LOOKUP_TABLE = "EditLookupTableAction";

	private final Request deleteRequest = new Request("delete");
	private final Request addChildrenRequest = new Request("add children");

	/**
	 * Id, texts and icons are set in init rather than here.
	 */
	public EditLookupTableAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected void init() {
		super.init();
		setId(EDIT_LOOKUP_TABLE);
		setText(titleText.toString());
		setToolTipText(tooltipText.toString());
		setImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
		setDisabledImageDescriptor(IconRegistry.getDescriptor(iconPath.toString()));
	}

	@Override
	protected boolean calculateEnabled() {
		List selected = getSelectedObjects();
		// Enabled only for exactly one selected lookup table edit part whose table is an
		// AbstractLookupTable or an ExternalLookupTable.
		return selected.size()==1 
		&& selected.get(0) instanceof LookupTableEditPart 
		&& (((LookupTableEditPart)selected.get(0)).getLookupTable() instanceof AbstractLookupTable 
				||((LookupTableEditPart)selected.get(0)).getLookupTable() instanceof ExternalLookupTable)
		;
	}

	@Override
	public void run() {
		LookupTableEditPart editPart = (LookupTableEditPart) getSelectedObjects().get(0);
		
		LookupTable oldLookupTable = (LookupTable) editPart.getModel();
		// A null result means no page or a cancelled dialog, so the graph stays unchanged.
		LookupTable lookupTabletoPass = editLookupTable(oldLookupTable);
		if (lookupTabletoPass == null)
			return;
		
		// The old table is deleted before its replacement is added, and both run as one undoable
		// compound command.
		DeleteElementCommand delCmd = (DeleteElementCommand) editPart.getCommand(deleteRequest);
		delCmd.setElement(oldLookupTable);

		AddElementCommand addCmd = (AddElementCommand) editPart.getCommand(addChildrenRequest);
		addCmd.setElement(lookupTabletoPass);
		addCmd.setGraph(oldLookupTable.getGraph());

		CompoundCommand result = new CompoundCommand("Edit lookup table");
		result.add(delCmd);
		result.add(addCmd);

		execute(result);	
		
	}
	
	public static LookupTable editLookupTable(LookupTable table) {
		// The plugin is chosen by the table's type and builds a page bound to the table's graph.
		LookupTablePlugin plugin = LookupTableRegistry.getPlugin(table.getType());
		EditLookupTablePage page = plugin.createEditLookupTablePage(table.getGraph());
		if (page == null)
			return null;
		if (table instanceof ExternalLookupTable)
			page.setShared(true);
		
		// External tables are edited through the properties of their internalized table, not their
		// own.
		Properties properties = table instanceof ExternalLookupTable
				? ((ExternalLookupTable) table).getInternalizedTable().getPropertiesAsProperties() 
				: table.getPropertiesAsProperties();
		page.setProperties(properties);

		// The lock wrapper starts with the loaded properties; after the dialog it receives the
		// page's properties and then the chosen lock data.
		PropertiesLock x = new PropertiesLock(properties, 
				LookupTable.LOCK_PROPERTY, LookupTable.LOCK_MESSAGE_PROPERTY);
		LockableWizardDialog dialog = new WizardPageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), page, x); 
		dialog.getLockingHelper().setLockableClass(LookupTable.class);
		dialog.create();
		if (dialog.open() == Window.CANCEL) {
			return null;
		}
		x.setProperties(page.getProperties());

		dialog.getLockingHelper().getLockData().applyTo(x);

		// An external table is changed in place and returned, so run deletes and re-adds the same
		// instance; other tables are rebuilt by the plugin keeping the old id.
		if (table instanceof ExternalLookupTable) {
			((ExternalLookupTable) table).setInternalizedProperties(x.getProperties());
			return table;
		} else {
			return plugin.createLookupTable(table.getId(), x.getProperties());
		}		
	}

}
