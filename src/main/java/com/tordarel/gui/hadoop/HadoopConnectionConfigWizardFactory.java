/*
 * Supplies wizard sources for connections defined in files: ExternalConnectionSource for adding
 * and EditConnectionSource for editing. Both receive this factory, and initConnectionId lets them
 * set a connection's id from the name stored in its file.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ConnectionException;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.connection.ConnectionPattern;
import com.tordarel.gui.plugin.connection.ConnectionSource;
import com.tordarel.gui.plugin.connection.ConnectionWizardFactory;

import org.eclipse.swt.widgets.Shell;
import org.aldetec.util.string.StringUtils;

public class HadoopConnectionConfigWizardFactory implements ConnectionWizardFactory {

	@Override
	public ConnectionSource getAddConnectionSource(Shell shell, ETLGraph graph, ConnectionPattern idPattern) {
		return new ExternalConnectionSource(this, shell, graph);
	}

	/**
	 * Loads the file first, so a ConnectionException from loadFromFile stops the method before the
	 * id changes.
	 */
	final void initConnectionId(ExternalHadoopConnection con) throws ConnectionException {
		con.loadFromFile();
		
		String name;
		ExString str = (ExString) con.getPropertyValue(HadoopConnectionModel.NAME_PROPERTY);
		
		if (str != null) {
			name = str.getValue();
			// A missing or empty name leaves the current id as it is; otherwise the id becomes the
			// normalized name in upper case.
			if (!StringUtils.isEmpty(name)) {
				name = StringUtils.normalizeName(name).toUpperCase();
				con.setId(name);
			}
		}
	}
	
	@Override
	public ConnectionSource getEditConnectionSource(Shell shell, ETLGraph graph, Connection conn) {
		return new EditConnectionSource(this, conn, shell, graph);
	}
}
