package com.tordarel.gui.hadoop;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.wizard.SinglePageWizard;

import java.net.URL;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.util.property.PropertyRefResolver;

/**
 * Dialog editing a Hadoop connection on a {@link HadoopConnectionPage}; a null connection means a
 * new one.
 */
public class HadoopConnectionDialog extends WizardDialog {

	private final HadoopConnectionPage page;
	private Connection result;
	private URL projectURL;

	public HadoopConnectionDialog(Shell shell, HadoopConnectionModel connection) {
		// The title follows whether a connection is given. The page gets no graph here, so
		// setGraph must follow.
		this(shell, HadoopConnectionPage.create(connection == null ? "New Hadoop connection" : "Edit Hadoop connection", connection, null));
	}

	private HadoopConnectionDialog(Shell shell, HadoopConnectionPage page) {
		super(shell, new SinglePageWizard(page));
		this.page = page;
	}

	public void setGraph(ETLGraph graph) {
		page.setGraph(graph);
	}

	public void setRefResolver(PropertyRefResolver refResolver) {
		page.setRefResolver(refResolver);
	}

	/** The URL of the project the connection's relative paths belong to */
	public void setProjectURL(URL projectURL) {
		this.projectURL = projectURL;
	}

	@Override
	protected void finishPressed() {
		// Read while the dialog is still open; the page keeps its values, so this does not depend
		// on its controls.
		result = page.getConnection();
		super.finishPressed();
	}

	/** @return the connection defined in the dialog, or null if it was cancelled */
	public Connection getConnection() {
		// Null until Finish was pressed.
		return result;
	}
}
