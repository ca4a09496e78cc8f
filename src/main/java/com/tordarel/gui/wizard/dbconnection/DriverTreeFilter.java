package com.tordarel.gui.wizard.dbconnection;

import org.aldetec.connection.jdbc.driver.JdbcDriverDescription;
import org.aldetec.connection.jdbc.specific.JdbcSpecificDescription;

/**
 * Default filter: it accepts every driver and every specific, and reports both flags as true.
 * Override its methods to narrow the tree.
 */
public class DriverTreeFilter {
	
	public boolean accept(JdbcDriverDescription jdbcDriver) {
		return true;
	}
	
	public boolean accept(JdbcSpecificDescription jdbcSpecific) {
		return true;
	}
	

	public boolean isSelectable() {
		return true;
	}
	
	public boolean isContainer() {
		return true;
	}

	/**
	 * @return true if the user may add own drivers to the tree
	 */
	public boolean allowsUserDrivers() {
		return true;
	}

}
