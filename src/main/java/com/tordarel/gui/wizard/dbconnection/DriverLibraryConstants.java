package com.tordarel.gui.wizard.dbconnection;

/**
 * Constants of JDBC driver library settings.
 */
public interface DriverLibraryConstants {

	/** Separates the library paths of a driver. */
	String PATH_SEPARATOR_REGEX = DriverItem.PATH_SEPARATOR_REGEX;

}
