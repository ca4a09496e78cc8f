/*
 * Wizard page that lets the user browse a database through an embedded SQL query editor. Its name,
 * title, icon path and description are read from the editor's text resources, with the strings
 * given here as defaults. Messages from the query editor are mirrored into the page's message
 * area.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.query.SQLQueryEditor;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DBConnectionWizard extends WizardPage {
	
	public static final TextResource NAME = GraphEditor.getResources().createText("BrowseDBConnectionPage.Name", "Browse database");
	private static final TextResource TITLE = GraphEditor.getResources().createText("BrowseDBConnectionPage.Title", "Browse database");
	private static final TextResource ICON = GraphEditor.getResources().createText("BrowseDBConnectionPage.Icon", "icons/editor64.png");
	private static final TextResource DESCRIPTION = GraphEditor.getResources().createText("BrowseDBConnectionPage.Description", "Browse database");
	/**
	 * Connection handed to the query editor; the no-argument constructor leaves it null.
	 */
	private DBConnection dbConnection;
	
	public DBConnectionWizard() {
		super(NAME.toString(), TITLE.toString(), IconRegistry.getDescriptor(ICON.toString()));
		setDescription(DESCRIPTION.toString());
	}
	
	public DBConnectionWizard(DBConnection connection) {
		this();
		this.dbConnection = connection;
	}

	@Override
	public void createControl(Composite parent) {
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayout(new GridLayout(1, false));
		
		// The editor starts with an empty query that is bound to the same connection.
		final SQLQueryEditor queryEditor = new SQLQueryEditor(dbConnection, new ExString("", dbConnection), SWT.NONE) {

			@Override
			public void showMessage(String msg) {
				super.showMessage(msg);
				// Blank messages become null, so setMessage clears the page message instead of
				// showing an empty one.
				if (StringUtils.isEmpty(msg)) {
					msg = null;
				}
				
				DBConnectionWizard.this.setMessage(msg);
			}
			 
		};
		queryEditor.createControl(rootComposite);
		
		// The page displays whatever control is set here, so the composite holding the editor must
		// be registered.
		setControl(rootComposite);
	}
}
