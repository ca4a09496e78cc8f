/*
 * Wizard that builds record metadata from a database through three pages: connection setup, a
 * selection page and the metadata editor, plus a save page when results are saved. addPages
 * derives the connection to edit and the owning graph from the current selection. getStartingPage
 * can then skip ahead when a component is selected: if it names a connection, that connection and
 * its query are loaded into the pages; otherwise a temporary connection is built from the
 * component's own properties.
 */
package com.tordarel.gui.wizard.metadata.db;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.graph.edit.ConnectionEditPart2;
import com.tordarel.gui.graph.edit.ConnectionGroupEditPart;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.ETLComponentEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.wizard.DataSourceWizard;
import com.tordarel.gui.wizard.dbconnection.DBConnectionPage;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;
import com.tordarel.gui.wizard.metadata.MetadataWizard;

import java.util.Properties;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;

public class DBMetadataWizard extends MetadataWizard implements DataSourceWizard, INewWizard {

	private DBConnectionPage connectionPage;
	private DBMetadataSelectPage selectPage;
	
	public DBMetadataWizard(boolean editMetadata) {
		super(editMetadata);
	}
	
	public DBMetadataWizard() {
		super();
	}

	@Override
	public void addPages() {
		DBConnection connToEdit = null;
		String errMesg = null;
		ETLGraph graph = null;
		// selection comes from the parent wizard; its first element decides both the connection to
		// edit and the graph.
		Object firstSelectedElement = selection.getFirstElement();
		if (!selection.isEmpty() && firstSelectedElement instanceof ConnectionEditPart2) {
			DBConnection conn = (DBConnection)((ConnectionEditPart2) firstSelectedElement).getModel();
			try {
				// The page edits a copy instead of the model object shown in the graph; if copying
				// fails the page starts with no connection and a warning.
				connToEdit = conn.createCopy();
			} catch (Exception e) {
				errMesg = WizardMetadataDBMessages.DBMetadataWizard_failedToLoadProperties;
			}
			// For a connection part the graph is reached through its parent, the connection group
			// part.
			graph = ((ConnectionGroupEditPart) ((ConnectionEditPart2) firstSelectedElement).getParent()).getGraph();
		} else if (!selection.isEmpty()) {
        	if (firstSelectedElement instanceof MetadataTreeEditPart){
            	graph = ((MetadataTreeGroupEditPart)((MetadataTreeEditPart)firstSelectedElement).getParent()).getGraph();
			} else if (firstSelectedElement instanceof ConnectorEditPart2) {
				graph = ((ConnectorEditPart2) firstSelectedElement).getGraph();
			} else if (firstSelectedElement instanceof MetadataTreeGroupEditPart){
				graph = ((MetadataTreeGroupEditPart)firstSelectedElement).getGraph();
			} else if (firstSelectedElement instanceof ConnectorEditPart){
				graph = ((Connector) (((ConnectorEditPart)firstSelectedElement).getModel())).getGraph();
			} else if (firstSelectedElement instanceof ETLComponentEditPart){
				graph = ((ETLComponent) (((ETLComponentEditPart)firstSelectedElement).getModel())).getGraph();
			}
		}
		connectionPage = new DBConnectionPage(connToEdit, graph, false);
		// errMesg stays null unless copying failed, so normally no warning is shown.
		connectionPage.setMessage(errMesg, IMessageProvider.WARNING);
		selectPage = new DBMetadataSelectPage();
		selectPage.setGraph(graph);
		metadataPage = new MetadataEditorWizardPage();
		
		// Pages are shown in the order they are added.
		addPage(connectionPage);
		addPage(selectPage);
		addPage(metadataPage);
		
		// add DB connection save page
		if (saveResult) {
			addSavePage();
		}
	}

	@Override
	public void setDataSource(Object datasource) {
		// A string is taken as a file URL of a connection and a Connection model object as a ready
		// connection; anything else is only logged.
		if (datasource instanceof String) {
			connectionPage.setFileUrlDataSource((String) datasource);
		} else if (datasource instanceof Connection) {
			connectionPage.setConnectionDataSource(datasource);
		} else {
			GuiPlugin.logWarning(WizardMetadataDBMessages.DBMetadataWizard_datasourceNotSupported, null);
		}
	}

	@Override
	public IWizardPage getStartingPage() {
		// Skips ahead only for a selected component: with a dbConnection property and a query that
		// yields metadata it starts at the metadata page, with the connection alone at the select
		// page, and in every other case at the parent's start page.
		Object selected = selection.getFirstElement();
		if (selected instanceof ETLComponentEditPart) {
			ETLComponentEditPart part = (ETLComponentEditPart) selected;
			if (part.getModel() instanceof ETLComponent){
				ETLComponent component = (ETLComponent)part.getModel();
				if (component.isPropertySet("dbConnection")){
					ExString exConnection = (ExString)component.getPropertyValue("dbConnection");
					// The property holds the connection id, which is looked up in the component's
					// graph.
					Connection connection = component.getGraph().getConnection(exConnection.toString());
					connectionPage.setConnectionDataSource(connection);
					org.aldetec.database.sql.DBConnection dbConnection = null;
					try {
						// On failure the error is shown and dbConnection stays null, which is
						// still handed to the select page below.
						dbConnection = connectionPage.getConnectionInEngineFormat();
					} catch (Exception e) {
						GuiPlugin.log(e);
						MessageDialog.openError(Display.getDefault().getActiveShell(), WizardMetadataDBMessages.DBMetadataWizard_connectionError, WizardMetadataDBMessages.DBMetadataWizard_unableToExtablishDbConnection + e.getMessage());
					}
					// The select page's answer decides between skipping ahead and the default
					// start.
					if (selectPage.setConnection(dbConnection)) {
						if (component.isPropertySet("sqlQuery")){
							ExString query = (ExString)component.getPropertyValue("sqlQuery");
							selectPage.setQuery(query);
							// The metadata page becomes the start only when the select page could
							// derive a model from the query.
							GraphMetadata metaData = selectPage.getMetadataModel();
							if (metaData != null){
								metadataPage.setMetadataModel(metaData);
								return metadataPage;
							}
						}
						return selectPage;
					}
				}
				else {
					// With no named connection, one is built from the component's type and
					// properties under a fresh id from the graph, and the default start page is
					// used.
					Properties connProps = createConnectionProperties(component.getType().getValue(), component.getPropertiesAsProperties());
					DBConnection dbcon = new DBConnection(component.getGraph().createConnectionId("temp"), connProps);
					connectionPage.setConnectionDataSource(dbcon);
				}
			}
		}
		return super.getStartingPage();
	}

	
	/**
	 * Maps a writer component type to connection properties: each known type picks a driver, a
	 * jdbcSpecific tag, a default port and a URL pattern. host defaults to localhost and database
	 * to database. A host of dbhost gets :3306 appended in the first branch, while dbhost:4000 is
	 * kept. An unknown type leaves url, driver and jdbcSpecific empty.
	 */
	private Properties createConnectionProperties(String componentType, Properties props) {
		Properties connProps = new Properties();
		String driver = "";
		String jdbcSpecific = "";

		String host = props.getProperty("host", "localhost");
		String database = props.getProperty("database", "database");
		String user = props.getProperty("username", "");
		String password = props.getProperty("password", "");
		String url = "";
		if ("MYSQL_DATA_WRITER".equals(componentType) || "INFOBRIGHT_DATA_WRITER".equals(componentType)) {
			driver = "org.gjt.mm.mysql.Driver";
			jdbcSpecific = "MYSQL";
			
			if (!hasPort(host)) {
				host += ":3306";
			}
			
			url = String.format("jdbc:mysql://%s/%s", host, database);
		
		} else if ("MS_SQL_DATA_WRITER".equals(componentType)) {
			driver = "net.sourceforge.jtds.jdbc.Driver";
			jdbcSpecific = "MSSQL";
			
			// This branch takes the host from serverName instead of host, and its URL carries no
			// database.
			host = props.getProperty("serverName", "localhost");
			if (!hasPort(host)) {
				host += ":1433";
			}
			
			url = String.format("jdbc:jtds:sqlserver://%s/", host);
		
		} else if ("ORACLE_DATA_WRITER".equals(componentType)) {
			jdbcSpecific = "ORACLE";
			driver = "oracle.jdbc.OracleDriver";
			
			if (!hasPort(host)) {
				host += ":1521";
			}

			// Here the port is followed by the tnsname property instead of the database.
			url = String.format("jdbc:oracle:thin:@%s:%s", host, props.getProperty("tnsname", "tnsname"));
		
		} else if ("POSTGRESQL_DATA_WRITER".equals(componentType)) {
			jdbcSpecific = "POSTGRE";
			driver = "org.postgresql.Driver";
			
			if (!hasPort(host)) {
				host += ":5432";
			}

			url = String.format("jdbc:postgresql://%s/%s", host, database);
			
		} else if ("DB2_DATA_WRITER".equals(componentType)) {
			jdbcSpecific = "DB2";
			// This branch reads the user from userName, and, like the next one, sets no driver
			// class.
			user = props.getProperty("userName", "");
			
			if (!hasPort(host)) {
				host += ":50000";
			}
			
			url = String.format("jdbc:db2://%s/%s", host, database);
		
		} else if ("INFORMIX_DATA_WRITER".equals(componentType)) {
			jdbcSpecific = "INFORMIX";
			
			if (!hasPort(host)) {
				host += ":1525";
			}

			// The server part of this URL is the fixed text servername, not a property.
			url = String.format("jdbc:informix-sqli://%s/%s:INFORMIXSERVER=%s", host, database, "servername");			
		}
		
		connProps.setProperty("dbURL", url);
		connProps.setProperty("user", user);
		connProps.setProperty("password", password);
		connProps.setProperty("dbDriver", driver);
		connProps.setProperty("jdbcSpecific", jdbcSpecific);
		
		return connProps;
	}

	/**
	 * A port is assumed whenever the host contains a colon anywhere.
	 */
	private boolean hasPort(String host) {
		int pos = host.indexOf(':');
		
		return pos > -1;
	}


}
