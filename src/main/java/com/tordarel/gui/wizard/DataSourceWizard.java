package com.tordarel.gui.wizard;

/**
 * Wizard that can be given a (meta)data source object.
 */
public interface DataSourceWizard {

	/**
	 * The source is passed as Object. Implementers must check its type.
	 */
	public void setDataSource(Object obj);

}
