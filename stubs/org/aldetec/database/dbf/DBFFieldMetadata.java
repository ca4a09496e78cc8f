// Stand-in for the engine's DBFFieldMetadata: one field descriptor of a DBF header.
package org.aldetec.database.dbf;

public class DBFFieldMetadata {
	public String name;
	public char type;
	public int length;
	public int decimals;
}
