/*
 * Adds database connections to an ETL graph from the current selection, in one of two modes chosen
 * per instance: linking existing shared connection files picked in a URL dialog, or creating a new
 * internal connection through a wizard. run finds the graph from the selected edit part, asks the
 * matching static helper for connections, and wraps one add command per connection into a single
 * compound command. The helpers return null on cancel. isEnabled also blocks the linking mode
 * under a community license.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.ElementFactory;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.StringValidator;
import com.tordarel.gui.commands.AddConnectionCommand;
import com.tordarel.gui.dialog.url.URLConstants;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.graph.edit.ConnectionGroupEditPart;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.dbconnection.DBConnectionPage;
import com.tordarel.gui.wizard.dbconnection.DBWizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.file.FileURLParser;

public class DBConnectionChooser extends SelectionAction {
	
	/**
	 * Each instance sets exactly one of these ids, from its external flag, so the linking and
	 * creating variants exist as distinct actions.
	 */
	public static final String INTERNAL_ID = "AddDBConnectionAction.INTERNAL";
	public static final String EXTERNAL_ID = "AddDBConnectionAction.EXTERNAL";
	
    /**
     * Picks the run path (dialog or wizard) and is also read by isEnabled for the license check.
     */
    private boolean external;
	/**
	 * Reused for every getCommand call in run; REQ_ADD asks the selected edit part for an
	 * add-child command.
	 */
	private Request addChildrenRequest = new Request(RequestConstants.REQ_ADD);

    /**
     * Instantiate either create-new or link-existing connection action
     * @param part workbench part
     * @param external true = link an existing shared connection, false = create a new internal connection
     */
    public DBConnectionChooser(IWorkbenchPart part, boolean external) {
        super(part);
        this.external = external;
        if (external) {
			setId(EXTERNAL_ID);
			setText(ActionsMessages.AddDBConnectionAction_linkDBConnection);
			setToolTipText(ActionsMessages.AddDBConnectionAction_linkedSharedConnection);
			setImageDescriptor(IconRegistry.getDescriptor("icons/connection-external-16.png"));
			setDisabledImageDescriptor(IconRegistry.getDescriptor("icons/connection-external-16.png"));
        } else {
			setId(INTERNAL_ID);
			setText(ActionsMessages.AddDBConnectionAction_createDBConnection);
			setToolTipText(ActionsMessages.AddDBConnectionAction_createInternalConnection);
			setImageDescriptor(IconRegistry.getDescriptor("icons/connection-16.png"));
			setDisabledImageDescriptor(IconRegistry.getDescriptor("icons/connection-16.png"));
        }
    }

    /**
     * Only the first selected object matters; an empty selection disables the action, and any
     * further selected objects are ignored.
     */
    protected boolean calculateEnabled() {
        List<?> selected = getSelectedObjects();
        if (selected.isEmpty()) {
            return false;
        }
        return selected.get(0) instanceof ConnectionGroupEditPart || selected.get(0) instanceof ConnectionEditPart2;
    }

    @Override
    public void run() {
        DBConnection[] connToPass = new DBConnection[0];
        // calculateEnabled has guaranteed that the first object is a connection part or a group
        // part, so exactly one of the two casts below applies.
        EditPart selected = (EditPart) getSelectedObjects().get(0);
        // get graph
        ETLGraph graph = null;
        if (selected instanceof ConnectionEditPart2) {
			graph = ((DBConnection) ((ConnectionEditPart2) selected).getModel()).getGraph();
        } else {
			graph = ((ConnectionGroupEditPart) selected).getGraph();
        }
        // choose or create DB connections
        if (this.external) {
            // A null result means the user canceled; an array with no elements can still come back
            // when every chosen location was rejected.
            connToPass = chooseDBConnections(graph, true);
            if (connToPass == null) {
				return;
            }
        } else {
            DBConnection newConn = createDBConnection((IStructuredSelection)getSelection());
            if (newConn == null) {
				return;
            }
            else {
				connToPass = new DBConnection[]{newConn};
            }
        }
        
        // execute add command for each DB connection
        CompoundCommand mainCmd = new CompoundCommand(ActionsMessages.AddDBConnectionAction_addDBConnection);
        for (DBConnection dbConnection : connToPass) {
			// Each connection gets its own command from the part; the cast assumes the part
			// answers REQ_ADD with an AddConnectionCommand.
			AddConnectionCommand command = (AddConnectionCommand) selected.getCommand(addChildrenRequest);
			command.setConnection(dbConnection);
			command.setGraph(graph);
			mainCmd.add(command);
		}
        // GEF's SelectionAction.execute runs the compound command on the command stack, so all
        // added connections undo as one step.
        execute(mainCmd);
    }

	/**
	 * Opens a selection dialog.
	 * @param graph
	 * @param multiLink 
	 * @return array of created database connections or <code>null</code> if canceled.
	 */
	static public DBConnection[] chooseDBConnections(ETLGraph graph, boolean multiLink) {

		final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		List<StringValidator> lRestrictions = new ArrayList<StringValidator>();
		// Archive URLs need the user's yes to be accepted; answering No rejects that resource,
		// while every other URL passes.
		lRestrictions.add(new StringValidator() {

			@Override
			public boolean isValid(String urlResource) {
				if (FileURLParser.isArchiveURL(urlResource)) {
					return MessageDialog.openQuestion(shell, ActionsMessages.AddDBConnectionAction_question,
							ActionsMessages.AddDBConnectionAction_notaccessibleFileSelectQuestion + urlResource);
				}
				return true;
			}
		});
		
		URLDialogConfiguration conf = new URLDialogConfiguration(graph);
		conf.addResourceRestriction(lRestrictions);

		// A null string means the dialog was canceled, which is passed on to run as null.
		String result = ResourceUtil.getStringFromURLDialog(shell, conf);
		if (result == null) {
			return null;
		}
		
		// The dialog can return several locations joined by URL_SEPARATOR; each is turned into
		// connections on its own.
		String[] locations = result.split(URLConstants.URL_SEPARATOR);

		List<DBConnection> connToPassList = new ArrayList<DBConnection>(locations.length);
		ElementFactory factory = ElementFactory.getInstance();

		// create a connections
		StringBuilder warnings = new StringBuilder();
		for (int i = 0; i < locations.length; i++) {
			ExString location = new ExString(locations[i].toString());
			// A null array marks an unreadable location, and an array may also contain connections
			// that are not database connections; both end up as warning lines.
			Connection[] connections = factory.createConnections(graph, location, false);

			// test the correctness of the connections
			if (connections != null) {
				for (Connection connection : connections) {
					if (connection instanceof DBConnection) {
						DBConnection dbConnection = (DBConnection) connection;

						// test if the new connection is not linked on the graph and all its elements are unique
						boolean alreadyInGraph = graph.containsElement(dbConnection, factory.getElementName(dbConnection));
						if (!alreadyInGraph) {
							connToPassList.add(dbConnection);
						} else {
							warnings.append(" - ").append(NLS.bind(ActionsMessages.AddDBConnectionAction_alreadyLinked, location)).append("\n");
						}
					} else {
						warnings.append(" - ").append(NLS.bind(ActionsMessages.AddDBConnectionAction_notDBConfigFile, location)).append("\n");
					}
				}
			} else {
				warnings.append(" - ").append(NLS.bind(ActionsMessages.AddDBConnectionAction_invalidDBConfigFile, location)).append("\n");
			}
		}

		// Warnings are shown once, after all locations. Example: three locations, two linked and
		// one already linked, give the linked-count sentence with count 2 and the plural word,
		// then the couldNotLink text and one warning line.
		if (warnings.length() > 0) {
			int createdConnections = connToPassList.size();
			
			String message = "";

			if (createdConnections > 0) {
				message = NLS.bind(ActionsMessages.AddDBConnectionAction_connectionLinked, 
						Integer.valueOf(createdConnections), 
						(createdConnections > 1 ? ActionsMessages.AddDBConnectionAction_connectionPl : ActionsMessages.AddDBConnectionAction_connectionSg)
				) + "\n\n"; //$NON-NLS-1$
			}

			message += ActionsMessages.AddDBConnectionAction_couldNotLink + "\n" + warnings; //$NON-NLS-1$
			MessageDialog.openError(shell,
					ActionsMessages.AddDBConnectionAction_couldNotLinkDialogTitle, message);
		}

		// add connections
		return connToPassList.toArray(new DBConnection[0]);
	}

    public static DBConnection createDBConnection(IStructuredSelection selection) {
        DBWizard wizard = new DBWizard(false);
        wizard.init(PlatformUI.getWorkbench(), selection);
        // The anonymous dialog subclass hooks buttonPressed so the page can save its settings when
        // OK is pressed.
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard) {
            
            @Override
            protected void buttonPressed(int buttonId) {
                // saveState runs before super.buttonPressed, which finishes the wizard and closes
                // the dialog; the page is looked up by the databaseConnection message as its name.
                if (buttonId == IDialogConstants.OK_ID) {
                    IWizardPage page = getWizard().getPage(ActionsMessages.AddDBConnectionAction_databaseConnection);
                    ((DBConnectionPage) page).saveState();
                }
                super.buttonPressed(buttonId);
            }
        };
        dialog.create();

        int retCode = dialog.open();

        // Only CANCEL returns null; any other return code builds a connection from the wizard's
        // values.
        if (retCode == Window.CANCEL) {
            return null;
        }

        // create a connection
        return new DBConnection(null, wizard.getConnectionConfiguration(), wizard.getEncryptPassword());
    }

    @Override
	public boolean isEnabled() {
    	// Under a community license only the creating variant stays enabled; the linking variant
    	// is disabled whatever the selection.
    	return super.isEnabled() && (!ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct()) || !external);
    }
}
