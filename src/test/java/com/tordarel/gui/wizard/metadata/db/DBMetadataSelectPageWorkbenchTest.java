package com.tordarel.gui.wizard.metadata.db;

import static org.junit.Assert.assertEquals;

import com.tordarel.gui.WorkbenchFixture;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.database.sql.DBConnection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.junit.Test;

/** The select page of the DB metadata wizard on the local PostgreSQL. */
public class DBMetadataSelectPageWorkbenchTest {

	/** The page hears from its query editor that a typed query is invalid and that it is valid once validated. */
	@Test
	public void pageIsToldWhenTheQueryTurnsInvalidAndValid() throws Exception {
		List<Boolean> told = new ArrayList<>();
		// Records every validChanged call, then passes it on to the page.
		DBMetadataSelectPage page = new DBMetadataSelectPage() {
			@Override
			public void validChanged(boolean isValid) {
				told.add(isValid);
				super.validChanged(isValid);
			}
		};
		Wizard wizard = new Wizard() {
			@Override
			public void addPages() {
				addPage(page);
			}

			@Override
			public boolean performFinish() {
				return true;
			}
		};
		WizardDialog dialog = new WizardDialog(WorkbenchFixture.shell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		DBConnection connection = DbSchemaLoaderTest.connect(DbSchemaLoaderTest.env("PGPASSWORD", "postgres"));
		try {
			page.setConnection(connection);
			// Typing the query makes it invalid (false) until Validate succeeds (true).
			WorkbenchFixture.find((Composite) page.getControl(), StyledText.class).get(0).setText("select 1 as id");
			WorkbenchFixture.press(WorkbenchFixture.button((Composite) page.getControl(), "Validate"));
			// Exactly two calls, in this order; any extra notice fails the test.
			assertEquals(List.of(false, true), told);
		} finally {
			dialog.close();
			connection.free();
		}
	}
}
