/*
 * Read-only leaf of the driver tree that presents one built-in JDBC driver description. The class
 * name, URL hints, name, database and library URLs are read from the wrapped description on each
 * call, so the node keeps no copies. A library lookup that fails is logged and treated as having
 * no libraries.
 */
package com.tordarel.gui.wizard.dbconnection;

import com.tordarel.commons.collections.Collections;
import com.tordarel.gui.GuiPlugin;

import java.net.URL;
import java.util.Properties;

import org.aldetec.connection.jdbc.driver.JdbcDriverDescription;
import org.aldetec.connection.jdbc.specific.JdbcSpecificDescription;
import org.aldetec.exception.ComponentNotReadyException;

/**
 * Tree Item for JdbcDriverDescription
 * 
 */
public class DriverDescriptionItem extends DriverItem {
	
    private JdbcDriverDescription driverDescription;

	public DriverDescriptionItem(UserDriversItem parent, JdbcDriverDescription driverDescription) {
		super(parent, null);
		this.driverDescription = driverDescription;
	}

	@Override
	public String getDriverClassName() {
		return driverDescription.getDbDriver();
	}

	@Override
	public String[] getLibraryPaths() {
		return driverDescription.getUrlHints();
	}

	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public DriverTreeNode[] getChildren() {
		return (DriverTreeNode[]) Collections.EMPTY_ARRAY;
	}
	
	@Override
	public String getText(int column) {
		// Only the first column has text, the driver's name; the other columns stay blank.
		return column == 0 ? driverDescription.getName() : null;
	}
	
	@Override
	public boolean isContainer() {
		return false;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public void addChild(DriverTreeNode child) {
		// ignore
	}

	@Override
	public Properties toProperties() {
		Properties result = new Properties();
		result.setProperty("database", driverDescription.getDatabase()); //$NON-NLS-1$
		return result;
	}

	@Override
	public String getLibraryPath() {
		URL[] driverLibraryURLs = null;
		try {
			driverLibraryURLs = driverDescription.getDriverLibraryURLs();
		} catch (ComponentNotReadyException e) {
			GuiPlugin.log(e);
		}
		
		// A failed lookup or an empty list gives an empty string rather than null.
		if (driverLibraryURLs == null || driverLibraryURLs.length == 0) {
			return ""; //$NON-NLS-1$
		}
		
		StringBuffer buf = new StringBuffer();
		for (URL path: driverLibraryURLs) {
			// Each URL is followed by the separator, and the final substring drops the last
			// character of the buffer.
			buf.append(path.toString()).append(PATH_SEPARATOR_REGEX);
		}
		return buf.substring(0, buf.length() - 1);
	}
	
	@Override
	public int getLibraryCount() {
		URL[] driverLibraryURLs = null;
		try {
			driverLibraryURLs = driverDescription.getDriverLibraryURLs();
		} catch (ComponentNotReadyException e) {
			GuiPlugin.log(e);
		}
		// Uses the same lookup as getLibraryPath, so the count is 0 when the description cannot
		// supply its URLs.
		return driverLibraryURLs == null ? 0 : driverLibraryURLs.length;
	}

	public JdbcSpecificDescription getJdbcSpecificDescription() {
		return driverDescription.getJdbcSpecificDescription();
	}

}
