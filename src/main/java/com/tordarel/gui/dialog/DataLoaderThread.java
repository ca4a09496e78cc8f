/*
 * Abstract loader thread that gets its target dialog through setDialog and reports from open
 * whether its setup worked.
 */
package com.tordarel.gui.dialog;

/**
 * This class represents loader's thread.
 * 
 */
public abstract class DataLoaderThread extends Thread {

	protected GridViewDataDialog dialog;
	
	public void setDialog(GridViewDataDialog dialog) {
		this.dialog = dialog;
	}
	
	public abstract boolean open();
}
