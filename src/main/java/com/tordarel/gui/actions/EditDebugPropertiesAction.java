/*
 * Edits the debug settings of the selected connectors through one dialog and applies them as a
 * single command. calculateEnabled admits only a selection made of connector and note edit parts
 * that holds at least one connector, and every connector in it must already have debugging
 * switched on. run merges the selected connectors' current settings into the dialog's starting
 * values and opens the dialog over the workbench window. On OK it wraps one ConnectorDebugCommand
 * per connector in a CompoundCommand. A MetadataException raised while building the dialog is
 * shown in an error dialog instead of propagating.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.commands.ConnectorDebugCommand;
import com.tordarel.gui.dialog.DebugPropertiesDialog;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.NoteEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.string.StringUtils;

/**
 * Action for editing debug properties of the selected connectors.
 */
public class EditDebugPropertiesAction extends SelectionAction {
	
	public static final String ACTION_ID = "EditDebugPropertiesAction";

	/**
	 * Title and tooltip are resource texts, resolved to strings once in init.
	 */
	private static final TextResource debugPropertiesTitle = GraphEditor.getResources().createText("DebugPropertiesAction.Title",
			"Debug properties");
	private static final TextResource debugPropertiesTooltip = GraphEditor.getResources().createText("DebugPropertiesAction.Tooltip",
			"Debug properties");
	
	public EditDebugPropertiesAction(IWorkbenchPart part) {
		super(part);
	}
	
	@Override
	protected void init() {
		super.init();
		setId(ACTION_ID);
        setText(debugPropertiesTitle.toString());
        setToolTipText(debugPropertiesTooltip.toString());
	}
	
	@Override
	protected boolean calculateEnabled() {
		// An empty selection disables the action before anything is counted.
		if (getSelectedObjects().isEmpty())
			return false;

		//Automatically disable the action if only note edit parts are selected
		int connectorsCount = 0;
		for (Object selectedObject: getSelectedObjects()) {
			// Any other kind of edit part in the selection, such as a component, disables the
			// action.
			if (!(selectedObject instanceof ConnectorEditPart) && !(selectedObject instanceof NoteEditPart))
				return false;
			
			if (selectedObject instanceof ConnectorEditPart) {
				connectorsCount++;
				Connector connector = getConnector(selectedObject);
				// A connector whose debug flag is off also disables it, so every connector this
				// action edits already has debugging on.
				if (!connector.getDebug().getValue())
					return false;
			}
		}
		
		// Notes alone pass the loop with a count of zero. For example, two selected notes give
		// connectorsCount 0, so the action stays disabled.
		if (connectorsCount == 0)
			return false;
		
		return true;
	}
	
	@Override
	public void run() {
		// The first selected connector supplies the starting defaults and the metadata handed to the
		// dialog.
		Connector firstConnector = null;
		for (Object selectedObject: getSelectedObjects()) {
			if (selectedObject instanceof ConnectorEditPart) {
				firstConnector = getConnector(selectedObject);
				break;
			}
		}
		
		// These defaults start from the first connector and are widened by the merging loop below.
		ExString defaultFilterExpression = firstConnector.getDebugFilterExpression();
		ExInteger defaultNumberOfRecords = firstConnector.getDebugMaxRecords();
		ExBoolean defaultStoreLastRecords = firstConnector.getDebugLastRecords();
		ExBoolean defaultSampleRecords = firstConnector.getDebugSampleData();
		
		for (Object selectedObject: getSelectedObjects()) {
			if (!(selectedObject instanceof ConnectorEditPart))
				continue;
			Connector connector = getConnector(selectedObject);
			
			// Differing metadata drops the filter default to null, because a filter expression
			// belongs to one metadata. Nothing below sets it back, so once null it stays null for
			// the remaining connectors.
			if (!connector.getMetadata().equals(firstConnector.getMetadata()))
				defaultFilterExpression = null;
			
			//Find metadata-related parameters common for all the selected connectors
			if (defaultFilterExpression != null && StringUtils.isEmpty(defaultFilterExpression.getValue()) && !StringUtils.isEmpty(connector.getDebugFilterExpression().getValue()))
				defaultFilterExpression = connector.getDebugFilterExpression();
			// Merging rules: a non-empty filter replaces an empty one, and the largest max-records
			// value is kept. Either boolean ends up true if any connector has it on. For example,
			// max records of 10, 50 and 20 give a default of 50.
			if (connector.getDebugMaxRecords().compareTo(defaultNumberOfRecords) > 0)
				defaultNumberOfRecords = connector.getDebugMaxRecords();
			if (connector.getDebugLastRecords().getValue())
				defaultStoreLastRecords = connector.getDebugLastRecords();
			if (connector.getDebugSampleData().getValue())
				defaultSampleRecords = connector.getDebugSampleData();
		}
		
		try{
			DebugPropertiesDialog dialog = new DebugPropertiesDialog(PlatformUI.getWorkbench().
					getActiveWorkbenchWindow().getShell(),
					firstConnector.getGraph(),
					defaultFilterExpression,
					defaultNumberOfRecords,
					defaultStoreLastRecords,
					defaultSampleRecords,
					Collections.singletonList(firstConnector.getMetadata().getMetadata()));
			// The dialog is created before opening, so that its shell exists and can be centred
			// first.
			dialog.create();
			ShellUtils.centerBest(dialog.getShell());
				
			if (dialog.open() == Dialog.OK) {
				CompoundCommand compoundCommand = new CompoundCommand();
					// Each connector gets its own command built from the same dialog values, so
					// all selected connectors end up with identical debug settings.
					for (Object selectedObject: getSelectedObjects()) {
						if (!(selectedObject instanceof ConnectorEditPart))
							continue;
						Connector connector = getConnector(selectedObject);
						compoundCommand.add(new ConnectorDebugCommand(connector, dialog.getFilterExpression(), dialog.getNumberOfRecords(), dialog.getStoreLastRecords(), dialog.getSampleRecords()));
					}
					// GEF's unwrap returns the lone command when only one connector was selected,
					// instead of a one-item compound.
					execute(compoundCommand.unwrap());
			}
		} catch (MetadataException e) {
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), e.getMessage(), e);
			ErrorDialog.openError(Display.getDefault().getActiveShell(), "Error", "Could not find metadata for the edge.", status);
		}
	}
	
	private Connector getConnector(Object object) {
		// Callers pass only objects already checked to be ConnectorEditPart instances.
		return (Connector)((ConnectorEditPart)object).getModel();
	}
}
