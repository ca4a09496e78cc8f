// Stand-in for the engine's DBFErrorException: a DBF file whose header cannot be read.
package org.aldetec.database.dbf;

public class DBFErrorException extends Exception {
	public DBFErrorException(String message) { super(message); }
}
