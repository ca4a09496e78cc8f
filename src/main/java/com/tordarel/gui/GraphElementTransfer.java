package com.tordarel.gui;

import org.eclipse.gef.dnd.SimpleObjectTransfer;

/**
 * This class is used when a graph element is dragged.
 * It defines the type of transferred data.
 * 
 * @see SimpleObjectTransfer
 */
public class GraphElementTransfer extends SimpleObjectTransfer {
	
	/**
	 * Must be declared before typeName, because static initialisers run in order and typeName
	 * reads instance.hashCode().
	 */
	private static final GraphElementTransfer instance = new GraphElementTransfer();
	/**
	 * The time and hash make the name unique per run, so this type does not collide with another
	 * registration of the same class.
	 */
	private static final String typeName = "Graph element transfer" + System.currentTimeMillis() + ":"
			+ instance.hashCode();
	private static final int typeId = registerType(typeName);

	private GraphElementTransfer() {
	}

	/**
	 * @return the singleton instance of this <code>Transfer</code> subclass
	 */
	public static GraphElementTransfer getInstance() {
		return instance;
	}

	protected int[] getTypeIds() {
		return new int[] { typeId };
	}

	protected String[] getTypeNames() {
		return new String[] { typeName };
	}

}
