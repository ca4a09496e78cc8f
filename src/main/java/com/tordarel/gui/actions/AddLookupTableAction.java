/*
 * Adds lookup tables to the graph shown in a GraphEditor, either by linking shared definitions
 * picked in a URL dialog or by creating one internal table with a wizard. run() collects the
 * tables, and for linked ones also the metadata and connections they bring along. It then asks the
 * first selected edit part for one AddElementCommand per element and runs them all as one compound
 * command, so a single undo removes everything. The graph is taken from the editor at construction
 * and given to every table and command. The linking variant is disabled when the license manager
 * reports the community product.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.dialog.url.URLConstants;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ETLGraphEditPart;
import com.tordarel.gui.graph.edit.LookupTableEditPart;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.plugin.lookup.LookupTableRegistry;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.lookupTable.LookupTableWizard;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.file.FileURLParser;

/**
 * Adds a lookup table to a graph editpart
 * 
 */
public class AddLookupTableAction extends SelectionAction {
	
	/**
	 * Each label, tooltip and icon path is looked up by key through the editor's resources, with
	 * the second argument as its default text.
	 */
	private static final TextResource internalTitle = GraphEditor.getResources().createText("AddLookupTableAction.InternalTitle", "Create internal");
	private static final TextResource externalTitle = GraphEditor.getResources().createText("AddLookupTableAction.ExternalTitle", "Link shared lookup table");
	
	private static final TextResource internalTooltip = GraphEditor.getResources().createText("AddLookupTableAction.InternalTooltip", "Create internal lookup table");
	private static final TextResource externalTooltip = GraphEditor.getResources().createText("AddLookupTableAction.ExternalTooltip", "Link shared .cfg definition");
	
	private static final TextResource internalIcon = GraphEditor.getResources().createText("AddLookupTableAction.Icon", "icons/lookup-16.png");
	private static final TextResource externalIcon = GraphEditor.getResources().createText("AddLookupTableAction.ExternalIcon", "icons/lookup-external-16.png");

	/**
	 * label of the compound command adding lookup tables
	 */
	public static final TextResource ADD_TITLE = GraphEditor.getResources().createText("AddLookupTableAction.Title", "Add lookup table");

	/**
	 * The id set in the constructor decides the variant later, because isEnabled() compares
	 * getId() with ID_EXTERNAL.
	 */
	public static final String ID_INTERNAL = "AddLookupTableAction.AddLookupTable";
	public static final String ID_EXTERNAL = "AddLookupTableAction.EXTERNAL";
	
	/**
	 * One request object is reused for every getCommand() call in run(), asking the selected edit
	 * part for an add command each time.
	 */
	private Request request = new Request("add children");
	
	/**
	 * Fixed at construction; it selects the labels, id and icons here and the branch taken in
	 * run().
	 */
	private boolean external;
	
	private final ETLGraph graph;
	
	/**
	 * @param part
	 * @param external
	 */
	public AddLookupTableAction(IWorkbenchPart part, boolean external) {
		super(part);

		this.external = external;
		
		// Set action's id, text and tooltip
		if(external) {
			this.setId(ID_EXTERNAL);
			this.setText(externalTitle.toString());
			this.setToolTipText(externalTooltip.toString());
			this.setImageDescriptor(IconRegistry.getDescriptor(externalIcon.toString()));
			this.setDisabledImageDescriptor(IconRegistry.getDescriptor(externalIcon.toString()));
		} else {
			this.setId(ID_INTERNAL);
			this.setText(internalTitle.toString());
			this.setToolTipText(internalTooltip.toString());
			this.setImageDescriptor(IconRegistry.getDescriptor(internalIcon.toString()));
			this.setDisabledImageDescriptor(IconRegistry.getDescriptor(internalIcon.toString()));
		}
		// The cast requires the part to be a GraphEditor; any other part throws ClassCastException
		// while the action is being built.
		graph = ((GraphEditor) part).getModel();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#calculateEnabled()
	 */
	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty()) {
			return false;
		}

		// Only the first selected object is checked, and run() likewise uses element 0 as the
		// source of its commands.
		return (selected.get(0) instanceof ETLGraphEditPart) 
				|| (selected.get(0) instanceof LookupTableEditPart);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		LookupTable[] lookupToPass = null;
		
		//get source edit part (graph or lookup table edit part)
		EditPart selected = (EditPart)getSelectedObjects().get(0);
		// These lists are filled only by addLookupTable() in the linking branch, so in the
		// internal branch the metadata and connection loops below add nothing.
		List<GraphMetadata> metaToPassList = new ArrayList<GraphMetadata>();
		List<Connection> connToPassList = new ArrayList<Connection>();
		
		CompoundCommand mainCmd = new CompoundCommand(ADD_TITLE.toString());
		
		if (external) {
			lookupToPass = selectExternalLookupTables();
			
			// A null or empty result ends the action before any command is built, so nothing
			// reaches the command stack.
			if(lookupToPass == null || lookupToPass.length == 0) {
				// user cancelled selection of external lookup tables
				return;
			}
			
			// addLookupTable() collects suspicious metadata or connection paths here and also
			// fills the metadata and connection lists.
			List<String> invalidPaths = new LinkedList<String>();
			for (LookupTable lookupTable : lookupToPass) {
				lookupTable.setGraph(graph);			
				lookupTable.addLookupTable(getWorkbenchPart(), invalidPaths, metaToPassList, connToPassList);
			}
			
			StringBuilder sb = new StringBuilder();
			for (String path : invalidPaths) {
				sb.append(path);
			}
			
			// The warning only informs the user; the tables are still added afterwards. With two
			// linked tables the message reads "lookup tables", with one it reads "lookup table".
			if (sb.length() > 0) {
				MessageDialog.openWarning(new Shell(), "Warning", "Please check up your parameters in the lookup table" + 
						(lookupToPass.length > 1 ? "s" : "") + 
						". Metadata or connection path could contain invalid parameter. There is list of suspicious paths: \n\n" + sb.toString());
			}
		} else {
			//create a new internal lookup table using the wizard
			lookupToPass = new LookupTable[] { createInternalLookupTable() };
			
			// A cancelled wizard, or one that finishes without a table, yields null here and ends
			// the action.
			if(lookupToPass[0] == null) {
				// user cancelled creation of internal lookup table
				return;
			}
		}
		
		//add all the lookup tables
		for (LookupTable lookupTable: lookupToPass) {
			// A fresh command is requested for every element; the cast requires the edit part to
			// answer this request with an AddElementCommand. Tables are queued first, then
			// metadata, then connections.
			AddElementCommand command = (AddElementCommand) selected.getCommand(request);
			command.setElement(lookupTable);
			command.setGraph(graph);
			mainCmd.add(command);
		}
		//and related elements
		for (GraphMetadata meta : metaToPassList) {
			AddElementCommand command = (AddElementCommand) selected.getCommand(request);
			command.setElement(meta);
			command.setGraph(graph);
			mainCmd.add(command);
		}
		for (Connection conn : connToPassList) {
			AddElementCommand command = (AddElementCommand) selected.getCommand(request);
			command.setElement(conn);
			command.setGraph(graph);
			mainCmd.add(command);
		}

		// The compound command runs on the editor's command stack, so all queued additions undo as
		// one step.
		execute(mainCmd);
	}
	
	/**
	 * Shows a dialog for selection of external lookup table definitions.
	 * 
	 * @return selected lookup tables or null if the user cancelled the selection dialog
	 */
	private LookupTable[] selectExternalLookupTables() {
		List<com.tordarel.gui.StringValidator> lRestrictions = 
			new ArrayList<com.tordarel.gui.StringValidator>();
	
		// Archive URLs need confirmation from the user: answering no rejects that resource. Every
		// other resource passes.
		lRestrictions.add(new com.tordarel.gui.StringValidator() {
			@Override
			public boolean isValid(String urlResource) {
				if (FileURLParser.isArchiveURL(urlResource)) {
					return MessageDialog.openQuestion(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"Question", "Archived file probably wont be accessed in the ETL engine. Do you want to select it anyway?\n\n" + urlResource);
				}
				return true;
			}
		}); 
		
		URLDialogConfiguration conf = new URLDialogConfiguration(graph);
		conf.addResourceRestriction(lRestrictions);
		
		String result = ResourceUtil.getStringFromURLDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						conf);
		if(result == null) {
			// user cancelled the selection dialog
			return null;
		}
		
		// The dialog may return several locations joined by URL_SEPARATOR, and each one becomes
		// its own shared table. For example, two selected files give two tables.
		String[] locations = result.split(URLConstants.URL_SEPARATOR);
		List<LookupTable> lookupToPassList = new ArrayList<LookupTable>();
		for (int i = 0; i < locations.length; i++) {
			String locationAbs = locations[i].toString();
			// Before the shared table is created, the location is passed through ExString for this
			// graph with inferAllParameters(true).
			String sPathAbsInh = new ExString(locationAbs, graph).inferAllParameters(true).toString();
			LookupTable sharedLookupTable = LookupTableRegistry.createSharedLookupTable(graph.getUniqueId("LookupTable0"), sPathAbsInh);
			lookupToPassList.add(sharedLookupTable);
		}
		
		return lookupToPassList.toArray(new LookupTable[lookupToPassList.size()]);
	}
	
	/**
	 * Shows a creation wizard for a new internal lookup table.
	 * 
	 * @return created internal lookup table definition or null if the user cancelled the creation wizard
	 */
	private LookupTable createInternalLookupTable() {
		// external is always false here, because this method is only called from the internal
		// branch of run().
		LookupTableWizard wizard = new LookupTableWizard(graph, external);
		wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection)getSelection());
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();

		int retCode = dialog.open();
		
		// Only CANCEL counts as an abort; any other code reads the table from the wizard, and
		// run() still checks that result for null.
		if(retCode == WizardDialog.CANCEL) {
			return null;
		}
		
		return wizard.getLookupTable();
	}
	
	@Override
	public boolean isEnabled() {
		// The linking variant is disabled only when the product is community; the internal variant
		// depends on the inherited enablement alone.
		return (super.isEnabled() && (!ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct()) || !ID_EXTERNAL.equals(this.getId())));
	}

}
