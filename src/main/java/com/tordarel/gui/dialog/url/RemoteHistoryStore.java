/*
 * Persists a bounded list of recent address strings under a caller-chosen key in the plugin's
 * dialog settings, within one shared section. The list is stored as one string in which each entry
 * is followed by URLConstants.URL_SEPARATOR. getHistory splits that string back into entries and
 * caches the raw value. addHistory merges new entries into that cached value, so it should be
 * called after getHistory.
 */
package com.tordarel.gui.dialog.url;

import com.tordarel.gui.GuiPlugin;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;

public class RemoteHistoryStore {
	private static final String SECTION_NAME = "ResultPanelXHistoryProvider"; //$NON-NLS-1$
	/**
	 * Caps both how many entries joinValues takes from the input and how many entries the merged
	 * list may hold.
	 */
	private static final int MAX_HISTORY_SIZE = 20;

	private IDialogSettings settings;
	private String storedValue;
	private String historyKey;
	
	public RemoteHistoryStore(String historyKeyName) {
		IDialogSettings rootSettings = GuiPlugin.getGuiPlugin().getDialogSettings();
		settings = rootSettings.getSection(SECTION_NAME);
		if (settings == null) {
			settings = rootSettings.addNewSection(SECTION_NAME);
		}
		historyKey = historyKeyName;
	}

	public String[] getHistory() {
		try {
			// A failing read and a missing key both yield null, which callers treat as no history.
			storedValue = settings.get(historyKey);
		} catch (Exception e) {
			return null;
		}
		if (storedValue == null) {
			return null;
		}
		return storedValue.split(URLConstants.URL_SEPARATOR);
	}

	public void addHistory(String[] aValue) {
		if (aValue == null || aValue.length == 0) {
			return;
		}
		String newValue = joinValues(aValue);
		int newCount = newValue.split(URLConstants.URL_SEPARATOR).length;

		// With no cached history, or when the new entries alone reach the cap, they replace the
		// stored list without merging.
		if (storedValue == null || newCount >= MAX_HISTORY_SIZE) {
			settings.put(historyKey, newValue);
			return;
		}
		
		String[] aHistory = storedValue.split(URLConstants.URL_SEPARATOR);

		// we convert aValue array to Set to find duplicities in string array
		Set<String> set = new HashSet<String>();
		for (String value : aValue) {
			if (value == null || value.length() == 0) {
				continue;
			}
			set.add(value);
		}

		// Old entries are appended after the new ones, skipping blanks and any already given, e.g.
		// new {a,b} with stored a,c,b gives a,b,c. The loop stops once the count reaches 20.
		for (String sHistory : aHistory) {
			if (sHistory.length() == 0 || set.contains(sHistory)) {
				continue;
			}
			newValue += sHistory + URLConstants.URL_SEPARATOR;
			if (++newCount >= MAX_HISTORY_SIZE) {
				break;
			}
		}
		settings.put(historyKey, newValue);
	}

	private String joinValues(String[] aValue) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aValue.length && i < MAX_HISTORY_SIZE; i++) {
			if (aValue[i] == null || aValue[i].length() == 0) {
				continue;
			}
			sb.append(aValue[i]).append(URLConstants.URL_SEPARATOR);
		}
		return sb.toString();
	}
}
