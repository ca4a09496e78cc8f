/*
 * Presents one "Extract metadata" action that hands off to a type-specific extraction action for
 * the single selected component. calculateEnabled checks that exactly one component edit part is
 * selected and that the prerequisites for its type are met, such as a file URL, a readable file, a
 * known connection or a filled database property. It stores the component in selectedComponent.
 * run calls calculateEnabled again and then dispatches on the same type string: database types,
 * domino types through a plugin action, and all other types through DBF, XLS or flat-file
 * metadata.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ETLComponentEditPart;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.metadata.ExtractWizardRegistry;
import com.tordarel.gui.utils.ResourceUtil;

import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPart;
import org.aldetec.component.XLSReader;
import org.aldetec.component.XLSWriter;

/***
 * Wrapper class to use different metadata actions as a single one.
 */
public class ExtractMetadataAction extends SelectionAction {
	
	/**
	 * Title and tooltip come from the editor's text resources, with the second argument as the
	 * default text.
	 */
	private static final TextResource titleResource = GraphEditor.getResources().createText(
			"ExtractMetadataAction.Title", "Extract metadata");
	private static final TextResource tooltipResource = GraphEditor.getResources().createText(
			"ExtractMetadataAction.Tooltip", "Extract metadata");
    
    /**
     * Id of this action; init sets it through setId.
     */
    public static final String actionId = "ExtractMetadataAction";

    
    /** Component plugin types */
    public final static String parallelReaderType = "PARALLEL_READER";
    public final static String dominoReaderType = "DOMINO_READER";
    public final static String dominoWriterType = "DOMINO_WRITER";
    public final static String spreadsheetReaderType = "SPREADSHEET_READER";
    public final static String spreadsheetWriterType = "SPREADSHEET_WRITER";

    /** Components plugin actions' id's */
    public static final String dominoMetadataActionId = "AddMetadataPluginAction.tordarel.gui.lotusdomino.metadataExtract1";
    
	public ExtractMetadataAction(IWorkbenchPart part) {
		super(part);
	}
	
	/**
	 * Id and texts are set here rather than in the constructor, alongside the base class
	 * initialisation.
	 */
	@Override
	protected void init() {
		super.init();
		setId(actionId);
		setText(titleResource.toString());
		setToolTipText(tooltipResource.toString());
	}

	/**
	 * Written only by calculateEnabled; it stays null unless the selection is a single component
	 * edit part with a component model.
	 */
	private ETLComponent selectedComponent = null;
	
	public void run() {
		// Re-running the check refreshes selectedComponent from the current selection, so run
		// never works on a component left over from an earlier selection.
		if (!calculateEnabled()) {
			return;
		}

		// Executes action according to the type of current component
		final String type = selectedComponent.getType().toString();
		// These database types are the same ones calculateEnabled accepts through a known
		// dbConnection or a filled connection property.
		if ("DB_INPUT_TABLE".equals(type)
				|| "DB_OUTPUT_TABLE".equals(type)
				|| "MYSQL_DATA_WRITER".equals(type)
				|| "MS_SQL_DATA_WRITER".equals(type)
				|| "ORACLE_DATA_WRITER".equals(type)
				|| "POSTGRESQL_DATA_WRITER".equals(type)
				|| "INFORMIX_DATA_WRITER".equals(type)
				|| "INFOBRIGHT_DATA_WRITER".equals(type)
				|| "DB2_DATA_WRITER".equals(type)) {
			// db connection action
			final AddMetadataAction action = new AddMetadataAction(selectedComponent.getGraph().getGraphEditor(), false, AddMetadataAction.ActionType.DB_METADATA);
			// update is called before run so the delegate evaluates its own state on the current
			// editor first.
			action.update();
			action.run();
		} else if (dominoReaderType.equals(type)
				|| dominoWriterType.equals(type)) {
			// domino connection action
            final Action[] actions = ExtractWizardRegistry.createActions(selectedComponent.getGraph().getGraphEditor());
            for (final Action action : actions) {
                if (dominoMetadataActionId.equals(action.getId()) && action instanceof ExtractMetadataAction2) {
                    ExtractMetadataAction2 pluginAction = (ExtractMetadataAction2) action;
                    pluginAction.update();
                    pluginAction.run();
                    break;
                }
            }
		} else {
			// Every other enabled type ends here, including DATA_READER, DATA_WRITER and the
			// parallel reader. DBF types map to DBF metadata, XLS and spreadsheet types to XLS
			// metadata, and the rest to flat-file metadata.
			final AddMetadataAction.ActionType metadataType;
			if ("DBF_DATA_READER".equals(type) || "DBF_DATA_WRITER".equals(type)) {
				metadataType = AddMetadataAction.ActionType.DBF_METADATA;
			} else if (XLSReader.COMPONENT_TYPE.equals(type)
					|| XLSWriter.COMPONENT_TYPE.equals(type)
					|| spreadsheetReaderType.equals(type)
					|| spreadsheetWriterType.equals(type)) {
				metadataType = AddMetadataAction.ActionType.XLS_METADATA;
			} else {
				metadataType = AddMetadataAction.ActionType.FILE_METADATA;
			}
			// flat file reader action
			final AddMetadataAction action = new AddMetadataAction(selectedComponent.getGraph().getGraphEditor(), false, metadataType);
			// The component's fileURL is passed as FILE_PATH so the delegate starts from the
			// component's own file.
			action.addProperty(AddMetadataAction.ActionProperty.FILE_PATH, selectedComponent.getPropertyValue("fileURL").toString());
			action.update();
			action.run();
		}
	}

	protected boolean calculateEnabled() {
		// Reset first so a failed check never leaves a component from a previous selection for run
		// to use.
		selectedComponent = null;
		final List selected = getSelectedObjects();
		
		// 1 component selected
		if (selected.size() != 1) {
			return false;
		}

		// is component edit part
		
		if ((selected.get(0) instanceof ETLComponentEditPart)) {
			
			ETLComponentEditPart part = (ETLComponentEditPart) selected.get(0);
		
			if (part.getModel() instanceof ETLComponent) {
				
				selectedComponent = (ETLComponent) part.getModel();
				final String type = selectedComponent.getType().toString();
	
				// Readers only need a non-empty fileURL; the file is not opened here.
				if ("DATA_READER".equals(type) || parallelReaderType.equals(type)
						|| "DBF_DATA_READER".equals(type)
						|| XLSReader.COMPONENT_TYPE.equals(type) || spreadsheetReaderType.equals(type)) {
					// component with fileURL property
					return ! ((selectedComponent.getPropertyValue("fileURL")).toString().isEmpty());
				} else if ("DATA_WRITER".equals(type) || "DBF_DATA_WRITER".equals(type)
						|| XLSWriter.COMPONENT_TYPE.equals(type) || spreadsheetWriterType.equals(type)) {
					// component with file URL property. specific check
					String fileURL = selectedComponent.getPropertyValue("fileURL").toString();
					// For writers, the URL is resolved against the graph and must be readable. If
					// it is not, control falls through to the final false.
					ICommonResource resource = ResourceUtil.getResource(selectedComponent.getGraph(), fileURL);
					if (resource.canRead()) {
						return true;
					}
				} else if ("DB_INPUT_TABLE".equals(type) || "DB_OUTPUT_TABLE".equals(type)) {
					// enabled if dbConnection field is not empty
					ExString exConnection = (ExString) selectedComponent.getPropertyValue("dbConnection");
					// Enabled only when the id in dbConnection names a connection that the graph
					// knows.
					Connection connection = selectedComponent.getGraph().getConnection(exConnection.toString());
					return connection != null;
				} else if (dominoReaderType.equals(type)
						|| dominoWriterType.equals(type)) {
					// enabled if connection field is not empty
					ExString exConnection = (ExString) selectedComponent.getPropertyValue("connection");
					Connection connection = selectedComponent.getGraph().getConnection(exConnection.toString());
					return connection != null;
				} else if ("MYSQL_DATA_WRITER".equals(type)
						|| "MS_SQL_DATA_WRITER".equals(type)
						|| "ORACLE_DATA_WRITER".equals(type)
						|| "POSTGRESQL_DATA_WRITER".equals(type)
						|| "INFORMIX_DATA_WRITER".equals(type)
						|| "INFOBRIGHT_DATA_WRITER".equals(type)
						|| "DB2_DATA_WRITER".equals(type)) {
					// enabled if at least one of the following properties is set:
					String[] properties = { "database", "dbConnection", "tnsname", "username", "userName",
							"host" };
					// Example: a writer with only "host" filled returns true at that property. An
					// empty string counts as unset.
					for (String propertyName : properties) {
						if (selectedComponent.getPropertyValue(propertyName) != null
								&& !selectedComponent.getPropertyValue(propertyName).toString().isEmpty()) {
							return true;
						}
					}
				}
			}
		}
		
		// Reached by unsupported types, by non-component selections and by writers whose file
		// cannot be read.
		return false;
	}
}
