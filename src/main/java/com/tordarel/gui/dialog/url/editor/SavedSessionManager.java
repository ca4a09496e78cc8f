/*
 * Keeps the saved URL strings for one settings key as a single string in a plugin dialog-settings
 * section, each entry followed by URLConstants.URL_SEPARATOR. The constructor loads that string.
 * createPanel builds a SavedSessionPanel, fills its list from the string and wires the Delete
 * button. The string is rebuilt from the list on delete and on dispose, and addSession appends to
 * both list and string; saveSettings writes the string back under the key. The panel reports Load
 * (button or double-click) and Save to its SessionListener objects, leaving the action to the
 * owner; addSession needs createPanel first.
 */
package com.tordarel.gui.dialog.url.editor;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.url.URLConstants;

import java.util.LinkedList;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

class SavedSessionManager {

	private String sessionKey;
	private SavedSessionPanel panel;
	private IDialogSettings settings;
	/**
	 * Joined form of the list; adding "a" then "b" gives "a", separator, "b", separator.
	 */
	private String savedSessions;

	/**
	 * One section holds the lists of every manager; each list is told apart by its sessionKey.
	 */
	private static final String SECTION_KEY = "CRemoteSavedSessionPanelSection";

	@SuppressWarnings("restriction")
	public SavedSessionManager(String sessionKey) {
		this.sessionKey = sessionKey;

		IDialogSettings rootSettings = GuiPlugin.getGuiPlugin().getDialogSettings();

		settings = rootSettings.getSection(SECTION_KEY);

		// The section is created on first use.
		if (settings == null) {
			settings = rootSettings.addNewSection(SECTION_KEY);
		}

		loadSettings();
	}

	public Composite createPanel(Composite parent, int style) {
		panel = new SavedSessionPanel(parent, style);

		// Rebuilds the string from the list as the panel is disposed.
		panel.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				updateSessionList();
			}
		});

		panel.deleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (panel.isDisposed()) {
					return;
				}

				// The list allows multiple selection, so every selected entry is removed before
				// the string is rebuilt.
				panel.sessionList.remove(panel.sessionList.getSelectionIndices());
				updateSessionList();
			}

		});

		populateList();

		return panel;
	}

	public void addSession(String urlString) {
		// List and string are extended together; a duplicate URL is added again rather than
		// skipped.
		panel.sessionList.add(urlString);
		savedSessions += urlString + URLConstants.URL_SEPARATOR;
	}

	private void updateSessionList() {
		StringBuilder sb = new StringBuilder();

		// Once the panel is disposed the string keeps its last value.
		if (panel.isDisposed()) {
			return;
		}

		for (String item : panel.sessionList.getItems()) {
			sb.append(item).append(URLConstants.URL_SEPARATOR);
		}

		savedSessions = sb.toString();

	}

	private void populateList() {
		if (savedSessions != null && !savedSessions.equals("")) {
			// split treats the separator as a regular expression and drops the trailing empty
			// entry left by the final separator.
			for (String item : savedSessions.split(URLConstants.URL_SEPARATOR)) {
				panel.sessionList.add(item);
			}
		} else {
			return;
		}
	}

	private void loadSettings() {
		try {
			// A missing key gives null, turned into an empty string below; if get throws,
			// savedSessions stays null and populateList adds nothing.
			savedSessions = settings.get(sessionKey);
		} catch (Exception e) {
			return;
		}

		if (savedSessions == null) {
			savedSessions = "";
		}
	}

	void saveSettings() {
		// Writes the current string; it reflects the list only as of the last add, delete or
		// dispose.
		settings.put(sessionKey, savedSessions);
	}

	static class SavedSessionPanel extends Composite {

		private List sessionList;
		/**
		 * Called in registration order; each bindSessionPanel call in LocalFileControl adds one
		 * listener.
		 */
		private java.util.List<SessionListener> listeners = new LinkedList<SessionListener>();
		private Button deleteButton;

		SavedSessionPanel(Composite parent, int style) {
			super(parent, style);

			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.verticalSpacing = 0;
			gridLayout.horizontalSpacing = 0;
			setLayout(gridLayout);

			createListPane(this);
			createButtonPane(this);
		}

		private void createListPane(Composite parent) {

			Composite leftComposite = new Composite(parent, SWT.NONE);

			leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginBottom = 0;
			gridLayout.marginLeft = 0;
			gridLayout.marginTop = 0;
			gridLayout.horizontalSpacing = 0;
			leftComposite.setLayout(gridLayout);

			Label label = new Label(leftComposite, SWT.NONE);
			label.setText(UrlEditorMessages.CSavedSessionPanel_savedSessions);

			sessionList = new List(leftComposite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			sessionList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// A double-click behaves like the Load button.
			sessionList.addMouseListener(new MouseAdapter() {
				public void mouseDoubleClick(MouseEvent e) {
					final int index = sessionList.getSelectionIndex();

					// With nothing selected the index is -1 and no listener is called.
					if (index == -1) {
						return;
					}

					fireLoad(sessionList.getItem(index));
				}
			});
		}

		private void createButtonPane(Composite parent) {
			Composite rightComposite = new Composite(parent, SWT.NONE);

			rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginBottom = 0;
			gridLayout.marginLeft = 5;
			gridLayout.marginTop = 20;
			gridLayout.verticalSpacing = 3;
			gridLayout.horizontalSpacing = 0;

			rightComposite.setLayout(gridLayout);

			Button bLoad = new Button(rightComposite, SWT.PUSH);
			bLoad.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			bLoad.setText(UrlEditorMessages.CSavedSessionPanel_load);
			bLoad.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					final int index = sessionList.getSelectionIndex();

					if (index == -1) {
						return;
					}

					fireLoad(sessionList.getItem(index));
				}
			});

			Button bSave = new Button(rightComposite, SWT.PUSH);
			bSave.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			bSave.setText(UrlEditorMessages.CSavedSessionPanel_save);
			bSave.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					fireSave();
				}
			});

			// The Delete action is wired by the manager in createPanel, because removing entries
			// must also rebuild the stored string.
			deleteButton = new Button(rightComposite, SWT.PUSH);
			deleteButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			deleteButton.setText(UrlEditorMessages.CSavedSessionPanel_delete);

		}

		interface SessionListener {
			public void onLoad(String sURL);

			public void onSave();
		}

		/**
		 * Save carries no data; each listener reads the current value itself.
		 */
		private void fireSave() {
			for (SessionListener listener : listeners)
				listener.onSave();
		}

		public void addListener(SessionListener listener) {
			listeners.add(listener);
		}

		private void fireLoad(String sURL) {
			for (SessionListener listener : listeners)
				listener.onLoad(sURL);
		}
	}
}
