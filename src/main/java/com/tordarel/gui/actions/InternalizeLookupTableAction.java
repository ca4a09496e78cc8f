/*
 * Replaces selected external lookup tables with internal copies inside the graph. For each
 * selected external table, a wizard page asks whether to load the metadata and the connection
 * contents. On finish, the page builds one compound command that deletes the external table and
 * adds the internalized table, its metadata and, when needed, a new database connection. It then
 * executes that command through this action. A load failure shows an error, closes the dialog and
 * executes nothing.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ETLGraphEditPart;
import com.tordarel.gui.graph.edit.LookupTableEditPart;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.DummyWizardDialog;
import com.tordarel.gui.wizard.lookupTable.LookupTableWizardPage;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public class InternalizeLookupTableAction extends SelectionAction {

	public final static String actionId = "InternalizeLookupTableActionId";
    public final static String internalizeText = "Internalize lookup table";
    public final static String internalizeTooltip = "Internalize lookup table from external file.";
    public final static String internalizeIconPath = "icons/lookup-16.png";
    
	/**
	 * Error title and message shown when metadata or connection properties cannot be loaded.
	 */
	private static final TextResource loadErrorTitle = GraphEditor.getResources().createText(
			"InternalizeLookupTableAction.ErrorTitle", "Loading error");
	private static final TextResource loadErrorMessage = GraphEditor.getResources().createText(
			"InternalizeLookupTableAction.ErrorTitle", "The file could not be loaded: ");
	private static final TextResource commandTitle = GraphEditor.getResources().createText(
			"InternalizeLookupTableAction.CommandTitle", "Internalize lookup table");

	public InternalizeLookupTableAction(IWorkbenchPart part) {
		super(part);
		setId(actionId);
		setText(internalizeText.toString());
		setToolTipText(internalizeTooltip.toString());
		setImageDescriptor(IconRegistry.getDescriptor(internalizeIconPath.toString()));
        setDisabledImageDescriptor(IconRegistry.getDescriptor(internalizeIconPath.toString()));
	}
	
	/**
	 * Same checks as the export action but reversed: every selected item must be a lookup-table
	 * edit part with an external model.
	 */
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty()) {
			return false;
		}

		for (Object o : selected) {
			if (o instanceof LookupTableEditPart) {
				Object o2 = ((LookupTableEditPart) o).getModel();
				if (!(o2 instanceof ExternalLookupTable)) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	public void run() {

		List<?> selected = getSelectedObjects();

		EditPart sel = (EditPart) selected.get(0);
		ETLGraph g = null;
		if (sel instanceof LookupTableEditPart) {
			g = ((LookupTableEditPart) sel).getLookupTable().getGraph();
		} else {
			g = ((ETLGraphEditPart) sel).getGraph();
		}
		// A final copy is needed so the anonymous dialog subclass below can capture the graph.
		final ETLGraph graph = g;
		for (int i = 0; i < selected.size(); i++) {
			// lookup is captured by the anonymous dialog, so each dialog's finish handler works on
			// its own table.
			ExternalLookupTable lookup = (ExternalLookupTable) ((LookupTableEditPart) selected.get(i)).getModel();

			// Each selected table gets its own dialog. finishPressed is overridden so the
			// replacement happens only when the user finishes the wizard.
			DummyWizardDialog dialog = new DummyWizardDialog(getWorkbenchPart().getSite().getShell(), new LookupTableWizardPage(lookup)) {

				@Override
				protected void finishPressed() {
					final LookupTable inLookup = lookup.getInternalizedTable();

					// Grouping delete and adds in one compound command lets one undo restore the
					// external table and remove all new elements.
					CompoundCommand com = new CompoundCommand(commandTitle.toString());

					final DeleteElementCommand deleteCom = new DeleteElementCommand();
					deleteCom.setElement(lookup);
					com.add(deleteCom);
					final AddElementCommand addCom = new AddElementCommand();
					addCom.setElement(inLookup);
					addCom.setGraph(graph);
					com.add(addCom);

					GraphMetadata meta = null;
					// Metadata
					ExString metadataLocString = ((ExString) inLookup.getPropertyValue(AbstractLookupTable.METADATA_PROPERTY))
							.reparent(graph);
					// If the page asks to load metadata, the file is read into new GraphMetadata
					// with a graph-unique id derived from "Metadata0". Otherwise the metadata only
					// links to the file location.
					if (((LookupTableWizardPage) getPage()).isMetadataSelected()) {
						try {
							// load metadata from file
							meta = new GraphMetadata(graph.getUniqueId("Metadata0"));
							ICommonResource resource = ResourceUtil.getResource(graph, metadataLocString.getValue());
							InputStream in = resource.getInputStream();
							MetadataBuilder.readMetadataFromStream(meta, in);
						} catch (Exception e) {
							MessageDialog.openError(getWorkbenchPart().getSite().getShell(), loadErrorTitle.toString(),
									loadErrorMessage.toString() + e.getMessage());
							// Closes the dialog after the error, and nothing is executed.
							super.finishPressed();
							return;
						}
					} else {
						// link to external metadata file
						meta = new GraphMetadata(graph.getUniqueId("Metadata0"), metadataLocString);
					}
					// Set on both paths so the new metadata belongs to the target graph before it
					// is added.
					meta.setGraph(graph);

					// If connection existed, create a new one, set it to the
					// lookup table and add it to the graph
					ExString inConnectionId = inLookup.getConnectionId();
					// A connection element is created only when the internalized table carries a
					// connection id.
					if (inConnectionId != null) {
						DBConnection conn = new DBConnection(graph.getUniqueId("Connection0"), inConnectionId);
						conn.setGraph(graph);
						// If the page asks to load the connection, its properties are read and the
						// connection is rebuilt from them, keeping the same id.
						if (((LookupTableWizardPage) getPage()).isConnectionSelected()) {
							try {
								Properties connProps = conn.getConnectionProperties(false, false);
								conn = new DBConnection(conn.getId(), connProps);
							} catch (Exception e) {
								MessageDialog.openError(getWorkbenchPart().getSite().getShell(), loadErrorTitle.toString(),
										loadErrorMessage.toString() + e.getMessage());
								// Returning before execute means none of the commands queued in
								// com run.
								super.finishPressed();
								return;
							}
						}
						// The table's connection property now points at the new connection's id.
						inLookup.setExternalConnectionProperty(new ExString(conn.getId(), inLookup));

						final AddElementCommand addConCom = new AddElementCommand();
						addConCom.setElement(conn);
						addConCom.setGraph(graph);
						com.add(addConCom);
					}

					// The metadata property switches from the file location to the id of the
					// metadata element being added.
					inLookup.setPropertyValue(AbstractLookupTable.METADATA_PROPERTY, new ExString(meta.getId(),
							inLookup));
					final AddElementCommand addMetaCom = new AddElementCommand();
					addMetaCom.setElement(meta);
					addMetaCom.setGraph(graph);
					com.add(addMetaCom);

					// The outer action's execute is needed because plain execute here would
					// resolve against the dialog.
					InternalizeLookupTableAction.this.execute(com);

					// Closes the dialog once the command has run.
					super.finishPressed();
				}
			};

			dialog.create();
			dialog.open();
		}
	}
}
