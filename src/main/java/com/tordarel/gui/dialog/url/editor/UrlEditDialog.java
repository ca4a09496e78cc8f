/*
 * Resizable dialog that picks an editor controller from the input URL when it opens. It shows the
 * controller's page tree on the left and the selected page's panel on the right, and hands OK and
 * Cancel to that controller. setInputData must run before the contents are built, because
 * createEditorContents reads inputData to choose between RemoteUrlChecker.checkRemoteUrl and a
 * fresh UrlEditorPages. On OK a non-empty URL is validated first, and the user can keep or reject
 * data that fails. OK and Cancel both call save on the controller before closing, and getData
 * reads from the controller, so it needs the contents to exist.
 */
package com.tordarel.gui.dialog.url.editor;

import com.tordarel.gui.dialog.url.URLDialogDataElement;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class UrlEditDialog extends TitleAreaDialog  {
	
	private static final String SHELL_TITLE = UrlEditorMessages.URLEditDialog_editUrlDialog;
	private static final String DIALOG_TITLE = UrlEditorMessages.URLEditDialog_editUrl;
	final static String ENCODING = "UTF-8";
	private Composite detailComposite;
	/**
	 * Set in createEditorContents and null until then, so getData, okPressed and the button
	 * listeners depend on the dialog contents having been created.
	 */
	private EditorPage controller;
	/**
	 * Data given through setInputData; when it is null, an empty UrlEditorPages controller is
	 * used.
	 */
	private URLDialogDataElement inputData;
	
	public UrlEditDialog(Shell parentShell) {
		super(parentShell);
		// Adds minimize, maximize and resize to the default dialog shell style.
		setShellStyle(getShellStyle() | SWT.MIN | SWT.MAX | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(SHELL_TITLE);
		shell.setMinimumSize(640, 480);
	}

	/**
	 * Centers the shell on the monitor it opened on, after the default sizing. For a monitor at x
	 * 0 that is 1920 wide and a shell 800 wide, x = 0 + (1920 - 800) / 2 = 560.
	 */
	@Override
	protected void initializeBounds() {
		super.initializeBounds();

		Shell shell = getShell();
		Monitor primary = shell.getMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();

		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
			
		shell.setLocation(x, y);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Control control = super.createDialogArea(parent);
		// The title area keeps its natural height at the top, and the editor composite below it
		// takes all remaining space.
		control.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setTitle(DIALOG_TITLE);
		Composite remoteComposite = new Composite(parent, SWT.NONE);
		remoteComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		remoteComposite.setLayout(gridLayout);

		createEditorContents(remoteComposite);
		
		return remoteComposite;
	}

	/**
	 * Lays out two columns: a label and page tree on the left, and on the right an envelope
	 * composite that holds the controller's panels.
	 */
	private void createEditorContents(Composite parent) {
		Composite topParent = new Composite(parent, SWT.NONE);
		topParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout = new GridLayout(2, false);
		topParent.setLayout(gridLayout);
		
		final Composite leftComposite = new Composite(topParent, SWT.NONE);		
		leftComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 0;
		leftComposite.setLayout(gridLayout);
		new Label(leftComposite, SWT.NONE).setText(UrlEditorMessages.URLEditDialog_urlSetting);

		final Tree tree = new Tree(leftComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree.setHeaderVisible(false);
		TreeColumn column1 = new TreeColumn(tree, SWT.LEFT);
		column1.setWidth(140);

		// A stored URL with text selects a controller from its resolved form; no input, or an
		// empty original URL, gets the default page set.
		if (inputData != null && inputData.getURLDataOriginal().length() != 0) {
			this.controller = RemoteUrlChecker.checkRemoteUrl(inputData.getURLDataResolved());
		} else {
			this.controller = new UrlEditorPages();
		}
		controller.initTree(tree);
		final Composite rightComposite = new Composite(topParent, SWT.NONE);		
		rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 15;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		rightComposite.setLayout(gridLayout);
		
		final Composite rightEnvelopeComposite = new Composite(rightComposite, SWT.NONE);		
		rightEnvelopeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		rightEnvelopeComposite.setLayout(gridLayout);
		tree.addSelectionListener(new SelectionAdapter() {
						
			@Override 
			public void widgetSelected(SelectionEvent e) {
				// The controller returns null for an item without a panel, and the current panel
				// then stays. Otherwise the old panel is disposed and the new one is sized to the
				// envelope so it shows at once.
				Composite composite = controller.createItemPanel((TreeItem)e.item, rightEnvelopeComposite);				

				if(composite == null) {
					return;
				}
				if (detailComposite != null) {
					detailComposite.dispose();
				}
				detailComposite = composite;
				detailComposite.setSize(rightEnvelopeComposite.getBounds().width, rightEnvelopeComposite.getBounds().height);
			}
		});
				
		// The initial panel exists before clear and setData, so the data lands in live widgets.
		// clear runs first so that setData starts from an empty state, and inputData may be null
		// here.
		detailComposite = controller.createPanel(rightEnvelopeComposite);						
		controller.clear();
		this.controller.setData(inputData);
	}

	private void addValidateButton(Composite topParent) {
		// Button id 10 asks the controller to validate, using the dialog's shell as parent.
		Button validateButton = super.createButton(topParent, 10, UrlEditorMessages.URLEditDialog_calidate, false);
		validateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				controller.validateFile(getShell());
			}
		});
	}
	
	/**
	 * Returns the controller's current data; valid only once the dialog contents exist.
	 */
	public URLDialogDataElement getData() {
		return controller.getData();
	}

	public void setInputData(URLDialogDataElement initialData) {
		this.inputData = initialData;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The validate button is created before the standard buttons, so it comes ahead of OK and
		// Cancel.
		addValidateButton(parent);
		super.createButtonsForButtonBar(parent);
	}
	
	@Override
	protected void okPressed() {
		// Empty data skips validation. When validate throws, the user sees its message and
		// chooses: No returns and leaves the dialog open, and Yes falls through to save and close
		// with the data as it is.
		if (this.controller.getData().getURLDataOriginal().length() > 0) {
			try {
				this.controller.validate();
			} catch (Exception e) {
				if (!MessageDialog.openQuestion(getShell(), UrlEditorMessages.URLEditDialog_question,  UrlEditorMessages.URLEditDialog_errorMessage + e.getMessage() + UrlEditorMessages.URLEditDialog_validDataQuestion)) {
					return;
				}
			}
		}
		this.controller.save();
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		// Cancel also stores the controller state through save before closing.
		this.controller.save();
		super.cancelPressed();
	}
	
	/**
	 * Handler used only to parse URL text. Passing it to the URL constructor lets any scheme parse
	 * without a registered protocol handler, and openConnection returns null.
	 */
	static class NullUrlStreamHandler extends URLStreamHandler {

		@Override
		public URLConnection openConnection(URL u) throws IOException {
			return null;
		}
		
		@Override
		protected void parseURL(URL u, String spec, int start, int limit) {
			// Delegates to the standard parsing, so host, path and query split as for any
			// hierarchical URL.
			super.parseURL(u, spec, start, limit);
		}
	}

}
