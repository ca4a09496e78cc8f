package com.tordarel.gui.dialog;

/**
 * A group of settings that can be loaded, saved and asked whether it has unsaved changes. Load and
 * save report failure only through SettingsException.
 */
public interface SettingsStore {

	/**
	 * Loads the settings
	 * 
	 * @throws SettingsException
	 */
	void load() throws SettingsException;

	/**
	 * Saves the settings
	 * 
	 * @throws SettingsException
	 */
	void save() throws SettingsException;

	/**
	 * @return true if the settings have changed
	 */
	boolean isChanged();

	/**
	 * Checked failure from load or save. It carries the underlying cause when one is given.
	 */
	static class SettingsException extends Exception {

		private static final long serialVersionUID = 692326554445185654L;

		public SettingsException(String message, Throwable cause) {
			super(message, cause);
		}

		public SettingsException(String message) {
			super(message);
		}
	}
}
