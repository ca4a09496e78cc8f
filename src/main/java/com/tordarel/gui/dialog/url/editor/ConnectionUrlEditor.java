/*
 * Edits a URL as one free text field, with the url field as the model: setData loads the original,
 * unresolved text, the modify listener and a final dispose listener copy the widget back, and
 * getData returns the text as entered. validate resolves graph references and then checks that the
 * target can be reached, opening a channel when FileURLParser finds an inner address and checking
 * a local file otherwise.
 */
package com.tordarel.gui.dialog.url.editor;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.URLStringUtils;
import com.tordarel.gui.model.ETLGraph;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;

class ConnectionUrlEditor implements UrlDataEditor {

	private LocalBasicPanel panel;
	
	/**
	 * Kept apart from the widget so setData and getData work before createPanel and after
	 * disposal.
	 */
	private java.lang.String url = ""; //$NON-NLS-1$
	
	private ETLGraph graph = URLDialogDataElement.getGraph();
	
	public LocalBasicPanel createPanel(Composite parent, int style) {
		panel = new LocalBasicPanel(parent, style);
	
		// Filled before the listener is added, so the initial text does not trigger it.
		updateText();
		
		panel.urlText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				url = panel.urlText.getText();
			}
		});
		
		panel.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Last copy of the text so the value survives disposal of the panel.
				url = panel.urlText.getText();
			}
		});
		
		return panel;
	}

	public URLDialogDataElement getData() {
		// A null or empty url yields an element holding an empty string.
		if (isEmpty()) {
			return new URLDialogDataElement(""); //$NON-NLS-1$
		}
		return new URLDialogDataElement(url);
	}
	
	private boolean isEmpty() {
		if (url != null && url.length() > 0) {
			return false;
		}
		
		return true;
	}

	private void updateText() {
		panel.urlText.setText(url);
	}

	/**
	 * A null element resets the url instead of being read. The original text is taken, not the
	 * resolved one, so references stay unresolved in the editor.
	 */
	public void setData(URLDialogDataElement dataElement) {
		if (dataElement == null) {
			clear();
			refreshView();
			return;
		}
		url = dataElement.getURLDataOriginal();
		refreshView();
	}

	private void refreshView() {
		if (panel == null || panel.isDisposed()) {
			return;
		}
		updateText();
	}

	public void clear() {
		url = ""; //$NON-NLS-1$
	}

	/**
	 * Checks in order: non-empty, then resolved through the graph, then reachable; each failure
	 * propagates as an exception.
	 */
	public void validate() throws Exception {
		if (url == null || url.length() == 0) {
			throw new MalformedURLException(UrlEditorMessages.LocalBasic_malformedUrl);
		}
		
		java.lang.String resolvedFile = URLStringUtils.resolveRef(graph, url);
		java.lang.String sPath = FileURLParser.getMostInnerAddress(resolvedFile);
		// When FileURLParser reports an innermost address different from the whole string, the
		// text counts as valid only if FileUtils can open a readable channel to it relative to the
		// project URL; any failure becomes FileNotFoundException naming the resolved text.
		if (!sPath.equals(resolvedFile)) {
			// extended protocol use
			try {
				FileUtils.getReadableChannel(graph.getProjectURL(), resolvedFile);
			} catch (Exception e) {
				throw new FileNotFoundException(resolvedFile);
			}
		} else {
			// Otherwise the text is resolved against the project URL, retried with a "file:"
			// prefix if that gives another protocol, and its path must exist on disk; e.g. project
			// URL "file:/p/" and "data/in.txt" give the path "/p/data/in.txt".
			URL fileURL = new URL(graph.getProjectURL(), resolvedFile, new UrlEditDialog.NullUrlStreamHandler());
			if (!fileURL.getProtocol().equals("file")) {
				fileURL = new URL(graph.getProjectURL(), "file:" + resolvedFile, new UrlEditDialog.NullUrlStreamHandler());
			}
			File file = new File(fileURL.getPath());
			if (!file.exists()) {
			    throw new FileNotFoundException(resolvedFile);
			}
		}

	}
	
	/**
	 * One labelled Text in a two-column group; the enclosing editor reads urlText directly.
	 */
	static class LocalBasicPanel extends Composite {
		
		private Text urlText;
		
		public LocalBasicPanel(Composite parent, int style) {
			super(parent, style);
			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginBottom = 0;
			gridLayout.marginLeft = 0;
			gridLayout.marginTop = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.horizontalSpacing = 0;
			setLayout(gridLayout);

	      createGroup(this);
	    }

		private Composite createGroup(Composite rightComposite) {
			Group standardGroup = new Group(rightComposite, SWT.NONE);
			standardGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout g2 = new GridLayout();
			g2.numColumns = 2;
			g2.marginHeight = 10;
			g2.marginWidth = 10;
			standardGroup.setLayout(g2);

			standardGroup.setText(UrlEditorMessages.LocalBasic_url);
			
			Label l;
			l = new Label(standardGroup, SWT.NONE);
			l.setText(UrlEditorMessages.LocalBasic_urlLabel);
			urlText = new Text(standardGroup, SWT.BORDER);
			urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			return standardGroup;
		}
	}
}
