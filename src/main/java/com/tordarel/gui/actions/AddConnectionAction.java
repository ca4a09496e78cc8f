/*
 * Adds one or more connections to a graph through the GEF command stack, with the kind of
 * connection given by a connection plugin and a pattern. The constructor builds the label from the
 * plugin and the pattern. calculateEnabled allows the action only when the first selected object
 * is a connection group or connection edit part. run finds the graph from that part and asks the
 * plugin's wizard factory for connections. It then runs one compound command made of
 * per-connection commands that the selected part supplies. isEnabled also blocks the EXTERNAL
 * pattern when the license manager reports the community product.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.graph.edit.ConnectionGroupEditPart;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.plugin.connection.ConnectionPattern;
import com.tordarel.gui.plugin.connection.ConnectionPlugin;
import com.tordarel.gui.plugin.connection.ConnectionWizardFactory;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Action for adding connections.
 * <p>
 * What kind of connection will be added, is given by a {@code ConnectionPlugin}
 * instance.
 * 
 */
public class AddConnectionAction extends SelectionAction {

	/**
	 * Key and default text for the label of the compound command, which is shown for the whole
	 * batch.
	 */
	public static final TextResource COMMAND_TITLE = GraphEditor.getResources().createText("AddDBConnectionAction.Title", "Add connection");

	/**
	 * A single request sent to the selected edit part once per connection; that part must answer
	 * it with an AddConnectionCommand.
	 */
	private Request request = new Request("add children");

	private ConnectionPlugin connectionPlugin;
	private ConnectionPattern connectionPattern;

	public AddConnectionAction(String id, IWorkbenchPart part, ConnectionPlugin connectionPlugin, ConnectionPattern connectionPattern) {
		super(part);

		this.connectionPlugin = connectionPlugin;
		this.connectionPattern = connectionPattern;
		
		setId(id);
		// The pattern sets the label prefix: INTERNAL gives "Create " plus the plugin name,
		// EXTERNAL gives "Link " plus the name, and INDISCRIMINATE gives the bare name.
		switch (connectionPattern) {
		case INDISCRIMINATE:
			setText(connectionPlugin.getName());
			break;
		case INTERNAL:
			setText("Create " + connectionPlugin.getName());
			break;
		case EXTERNAL:
			setText("Link " + connectionPlugin.getName());
			break;
		default:
			Assert.fail("Unknown connection pattern: " + connectionPattern);
		}
		setToolTipText(connectionPlugin.getTooltip());
		setImageDescriptor(connectionPlugin.getIconDescriptor());
		setDisabledImageDescriptor(connectionPlugin.getIconDescriptor());
		
		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
	 */
	@Override
	protected boolean calculateEnabled() {
		// Only the first selected object is checked, and run acts only on that one as well.
		List selected = getSelectedObjects();
		if (selected.isEmpty())
			return false;
		return selected.get(0) instanceof ConnectionGroupEditPart || selected.get(0) instanceof ConnectionEditPart2;
	}

	@Override
	public void run() {
		EditPart selected = (EditPart) getSelectedObjects().get(0);
		ETLGraph graph = null;
		
		// A connection part gives its graph through its Connection model, while a group part holds
		// the graph itself.
		if (selected instanceof ConnectionEditPart2) {
			graph = ((Connection) ((ConnectionEditPart2) selected).getModel()).getGraph();
		} else {
			graph = ((ConnectionGroupEditPart) selected).getGraph();
		}

		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		ConnectionWizardFactory wizardFactory = connectionPlugin.getWizardFactory();
		// The active window's shell is the parent of the wizard; a null or empty result ends run
		// without running any command.
		Connection[] connections = wizardFactory.getAddConnectionSource(shell, graph, connectionPattern).getConnections();
		if(connections == null || connections.length == 0) {
			return;
		}
		// Running one compound command through the part's command stack makes the whole batch a
		// single undoable step.
		Command mainCmd = createAddConnectionCommand(graph, selected, connections);
		execute(mainCmd);
	}
	
	/**
	 * Obtains an add command from the selected edit part for each connection
	 * and puts the resulting commands into a compound command.
	 */
	protected CompoundCommand createAddConnectionCommand(ETLGraph graph, EditPart selected, Connection[] connections) {
		CompoundCommand mainCmd = new CompoundCommand(COMMAND_TITLE.toString());
		for (Connection connection : connections) {
			// A new command is obtained for each connection because each one holds its own
			// connection; for example, three connections give three commands inside one compound.
			AddConnectionCommand command = (AddConnectionCommand) selected.getCommand(request);
			command.setConnection(connection);
			command.setGraph(graph);
			mainCmd.add(command);
		}
		return mainCmd;
	}
	
	@Override
	public boolean isEnabled() {
		// Community product with EXTERNAL gives false whatever the selection is; with INTERNAL or
		// INDISCRIMINATE the result depends only on the selection-based check.
		boolean result = super.isEnabled() && 
			(!ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct()) ||
			!ConnectionPattern.EXTERNAL.equals(connectionPattern));
		return result;
	}

}
