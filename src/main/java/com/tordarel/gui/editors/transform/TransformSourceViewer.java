/*
 * Builds an SWT panel for editing transformation source and hosts one of three editors chosen by
 * the configuration: the newer CTL editor, the older CTL viewer, or a plain text viewer. Above it
 * sits a three-column row: a navigation drop-down (find/replace, go to line) with an optional CTL
 * function button, a hint label, and a tool bar filled by TransformToolbarGenerator. Every read,
 * write, search and navigation method branches on the same config flags to reach whichever editor
 * was built, so those flags must answer as they did at construction. Changes in the CTL editors
 * report errors through showStatus, which turns the generator's actions off while an error is
 * shown. saveSourceToFile wraps the text into a Java class stub through CodeParser and writes it
 * to a chosen file.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.CTLSourceViewer;
import com.tordarel.gui.CtlFunctionSelectionAction;
import com.tordarel.gui.CtlFunctionSelectionAction2;
import com.tordarel.gui.GotoLineDialog;
import com.tordarel.gui.InsertFunctionAction;
import com.tordarel.gui.dialog.DialogCallback;
import com.tordarel.gui.dialog.FindReplaceDialog;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.CTLEditor;
import com.tordarel.gui.editors.ctl.CtlSourceEditor;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.utils.EditorPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.aldetec.ctl.ErrorMessage;
import org.aldetec.interpreter.ParseException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.CodeParser;

/**
 * Class simulating the ctl/java and plain text source viewer.
 * Composite container consisting of toolbars and source editor
 */
  public class TransformSourceViewer {
	/**
	 * Holds the most recently constructed viewer; each constructor call overwrites it.
	 */
	public static TransformSourceViewer instance;
	private Composite parentComposite;
	private Composite container;
	private CTLSourceViewer oldCtlEditor;
	private CtlSourceEditor newCtlEditor;
	private TextViewer plainTextViewer;
	private TransformToolbarGenerator toolbarHelper;
	private TransformEditorConfiguration config;
    private final static TextResource invalidSourceTitle = GraphEditor.getResources().createText("TransformSourceViewer.InvalidSourceTargetTitle", "Invalid java source file");
    private final static TextResource invalidSourceMessage = GraphEditor.getResources().createText("TransformSourceViewer.InvalidSourceTargetMessage", 
    		"Valid java source file name is with 'java' extension. (*.java)");
    private final static TextResource metadataErrorTitle = GraphEditor.getResources().createText("TransformSourceViewer.MetadataErrorTitle", "Metadata initialization error");
    private final static TextResource metadataErrorMessage = GraphEditor.getResources().createText("TransformSourceViewer.MetadataErrorMessage", "Metadata initialization: ");

	
    /**
     * Shortcut key name and modifier bits, read once in createNavigateToolbar, used for the menu
     * labels and accelerators.
     */
    private String modifierLabel;
    private int modifierMask;
    
    /**
     * Created in createNavigateToolbar only for CTL configurations; for plain text it stays null.
     */
    private InsertFunctionAction insertFunctionAction;

	/**
	 * Package-private, so only code in this package can build the panel. value is the initial
	 * source text and conf selects the editor kind.
	 */
	TransformSourceViewer(Composite parent, String value, ITransformConvertNotifier convertNotifier, IMetadataProvider metadataProvider, TransformEditorConfiguration conf) {
		super();
		instance = this;
		this.parentComposite = parent;
		// config must be set before createNavigateToolbar runs, because that method reads config
		// to decide on the function button and the hint.
		config = conf;
		
		// create the container
		container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gl = new GridLayout();
		container.setLayout(gl);
		Composite toolbarComposite = new Composite(container, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		toolbarComposite.setLayout(new GridLayout(3, false));

		createNavigateToolbar(toolbarComposite);
		
		ToolBar toolbar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.RIGHT);
		toolbar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));

		// create the source viewer
		if (conf.isCTL()) {
			if (conf.isNewCTL()) {
				newCtlEditor = new CtlSourceEditor(container, value, null,
						true, metadataProvider, conf.getGraph(), true,
						0, conf.getCharset());
				// Works only because createNavigateToolbar, called above, has already created
				// insertFunctionAction for CTL configurations.
				insertFunctionAction.setViewer(newCtlEditor);
				newCtlEditor.getControl().setLayoutData(
						new GridData(SWT.FILL, SWT.FILL, true, true));
				newCtlEditor.addModifyListener(new ModifyListener() {

					@Override
					public void modifyText(ModifyEvent e) {
						// Only the first error in the list is reported. With an import URL, the
						// text becomes "url[line:column]: message", e.g. "lib.ctl[12:5]: unknown
						// function"; otherwise it is just the message.
						List<ErrorMessage> errors = newCtlEditor.getErrors();
						if (errors != null && !errors.isEmpty()) {
							ErrorMessage error = errors.get(0);
							StringBuilder errorMessage = new StringBuilder();
							if (error.getImportFileUrl() != null) {
								errorMessage.append(
										error.getImportFileUrl())
										.append("[");
								errorMessage.append(error
										.getLocalLocation().getBeginLine())
										.append(":");
								errorMessage.append(error
										.getLocalLocation()
										.getBeginColumn()).append(
										"]: ");
							}
							errorMessage.append(error.getErrorMessage());
							// Warnings are passed as WARNING, which showStatus treats like no
							// error, so only ERROR-level messages disable the toolbar actions.
							showStatus(
									errorMessage.toString(),
									error.getErrorLevel() == ErrorMessage.ErrorLevel.WARN ? IMessageProvider.WARNING
											: IMessageProvider.ERROR);
						} else {
							showStatus(null, IMessageProvider.INFORMATION);
						}
					}
				});
				newCtlEditor.getTextWidget().addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						// Both shortcuts are checked independently and either letter case is
						// accepted. The modifier test is a bitwise AND with the preference mask,
						// so any modifier bit that overlaps the mask counts.
						if (isGotoLineKey(e))
							openGotoLineDialog();
						if (isFindKey(e))
							openFindReplaceDialog();
					}

					private boolean isGotoLineKey(KeyEvent e) {
						return (e.stateMask
								& EditorPreferences.getShortcutModifierMask()) > 0
								&& (e.keyCode == 'l' || e.keyCode == 'L');
					}

					private boolean isFindKey(KeyEvent e) {
						return (e.stateMask
								& EditorPreferences.getShortcutModifierMask()) > 0
								&& (e.keyCode == 'f' || e.keyCode == 'F');
					}

				});
			} else {
				oldCtlEditor = new CTLSourceViewer(container, value, null,
						true, metadataProvider, conf.getGraph(), true, 0);
				insertFunctionAction.setViewer(oldCtlEditor);
				oldCtlEditor.getControl().setLayoutData(
						new GridData(SWT.FILL, SWT.FILL, true, true));
				oldCtlEditor.addModifyListener(new ModifyListener() {

					@Override
					public void modifyText(ModifyEvent e) {
						// Skips the parse check when config no longer reports CTL.
						if (!config.isCTL())
							return;
						ParseException parseException = oldCtlEditor
								.getParseException();

						// A null parse exception means the text parsed, so the status clears and
						// the actions are re-enabled.
						if (parseException == null)
							showStatus(null, IMessageProvider.INFORMATION);
						else
							showStatus(parseException.getMessage(),
									IMessageProvider.ERROR);
					}
				});
				oldCtlEditor.getTextWidget().addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent e) {
						if (isGotoLineKey(e))
							openGotoLineDialog();
						if (isFindKey(e))
							openFindReplaceDialog();
					}

					private boolean isGotoLineKey(KeyEvent e) {
						return (e.stateMask
								& EditorPreferences.getShortcutModifierMask()) > 0
								&& (e.keyCode == 'l' || e.keyCode == 'L');
					}

					private boolean isFindKey(KeyEvent e) {
						return (e.stateMask
								& EditorPreferences.getShortcutModifierMask()) > 0
								&& (e.keyCode == 'f' || e.keyCode == 'F');
					}

				});
			}
		} else {
			// The plain text path gets no modify listener, so showStatus is never called from here
			// and the toolbar actions keep their current state.
			plainTextViewer = new TextViewer(container, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER);
			plainTextViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
			plainTextViewer.getControl().setFont(EditorPreferences.getMonospaceFont());
			plainTextViewer.setEditable(true);
			plainTextViewer.getTextWidget().setWordWrap(false);
			// With a null value no Document is attached here.
			if (value != null) {
				plainTextViewer.setDocument(new Document(value));
			}
		}
		// Anonymous subclass so toolbar actions always read the live text of whichever editor was
		// built, rather than a copy taken at construction.
		toolbarHelper = new TransformToolbarGenerator (toolbar, conf, convertNotifier) {
			@Override
			public String getSourceCode() {
				return TransformSourceViewer.this.getSourceCode();
			}

		};
		toolbarHelper.createToolBarManager();
	}

	/**
	 * Fills the first two columns of the three-column row: the navigation tool bar, then the hint
	 * label. The constructor adds the right-aligned transform tool bar as the third column
	 * afterwards, so the order of widget creation sets the layout.
	 */
	private void createNavigateToolbar(Composite toolbarComposite) {
        modifierLabel = EditorPreferences.getShortcutKeyName();
        modifierMask = EditorPreferences.getShortcutModifierMask();

        ToolBar navigateToolbar = new ToolBar(toolbarComposite, SWT.FLAT | SWT.RIGHT);
        navigateToolbar.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
        ToolBarManager toolbarManager = new ToolBarManager(navigateToolbar);

		// A custom contribution item is used because a drop-down ToolItem with its own Menu cannot
		// be expressed as a plain action.
		IContributionItem navigateItem = new ContributionItem() {
			@Override
			public void fill(ToolBar parent, int index) {
				ToolItem navigateItem = new ToolItem(parent, SWT.DROP_DOWN);
				navigateItem.setText("&Navigate");
				final Menu menu = new Menu(parent);
				
				MenuItem findItem = new MenuItem(menu, SWT.PUSH);
				findItem.setText("&Find/Replace...\t" + modifierLabel + "+F");
				// The accelerator is the modifier bit mask plus the character code, the SWT form
				// for a key combination such as Ctrl+F.
				findItem.setAccelerator(modifierMask + 'f');
				findItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openFindReplaceDialog();
					}
				});
	    		
				MenuItem gotoLineItem = new MenuItem(menu, SWT.PUSH);
				gotoLineItem.setText("Go to &line...\t" + modifierLabel + "+L");
				gotoLineItem.setAccelerator(modifierMask + 'l');
				gotoLineItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openGotoLineDialog();
					}
				});
	    		
	    		// Clicking the drop-down opens the menu just below the item. The item bounds are
	    		// relative to the tool bar, so they are converted to display coordinates first,
	    		// and the item height is added to y.
	    		navigateItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						ToolItem item = (ToolItem) e.widget;
				        Rectangle rect = item.getBounds();
				        Point pt = item.getParent().toDisplay(new Point(rect.x, rect.y));				        
				        menu.setLocation(pt.x, pt.y + rect.height);
				        menu.setVisible(true);
					}
	    		});
			}
			
		};
		
		toolbarManager.add(navigateItem);
		
		// Picks the function-selection action that matches the CTL kind. Its viewer is attached
		// later in the constructor, once the editor exists.
		if (config.isCTL()) {
			if (config.isNewCTL()) {
				insertFunctionAction = new CtlFunctionSelectionAction2(null);
			} else {
				insertFunctionAction = new CtlFunctionSelectionAction(null);
			}
			ActionContributionItem addFunctionItem = new ActionContributionItem(insertFunctionAction);
			// Adds force-text mode to the existing mode bits so the button also shows its label.
			addFunctionItem.setMode(addFunctionItem.getMode() | ActionContributionItem.MODE_FORCE_TEXT);
			toolbarManager.add(addFunctionItem);
		}
		
		// Forces the manager to create the tool items now, so the drop-down and button exist
		// before the rest of the layout is built.
		toolbarManager.update(true);
		
		// content assist hint
		Label hintLabel = new Label(toolbarComposite, SWT.NONE);
		// The hint label is always created so the grid keeps three columns. It only gets text for
		// CTL, and for plain text it stays empty.
		hintLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		
		if (config.isCTL()) {
			hintLabel.setText("    " + CTLEditor.contentAssistHint.toString());
		}
		
		hintLabel.setForeground(CTLEditor.hintColor);		
	
	}
	/**
	 * @return the container
	 */
	Control getControl() {
		return container;
	}

	/**
	 * Asks for a target file, defaulting to Transform.java. Then it parses the current source
	 * against the component's input and output record metadata, adds a transform class stub named
	 * after the file, and writes the result.
	 */
	protected void saveSourceToFile() {
        FileDialog dialog = new FileDialog(parentComposite.getShell(), SWT.SAVE);
        dialog.setFilterNames(new String[] { "Java source (*.java)", "All Files (*.*)"});
        dialog.setFilterExtensions(new String[] { "*.java", "*.*"});
        dialog.setFileName("Transform.java");
        String result = dialog.open();

        // Nothing happens unless the dialog yields a non-empty path.
        if (!StringUtils.isEmpty(result)) {
        	try {
        		String fileName = new File(result).getName();
        				
        		// Only names ending in .java are accepted. Any other name shows an error and
        		// writes nothing.
        		if (fileName.endsWith(".java")) {
        			// toEngineMetadataListStrictly may throw MetadataException, which is reported
        			// in the metadata error dialog below and stops the save.
        			CodeParser codeParser = new CodeParser(config.getComponentProvider().getInMetadata().toEngineMetadataListStrictly().toArray(new DataRecordMetadata[0]),
        					config.getComponentProvider().getOutMetadata().toEngineMetadataListStrictly().toArray(new DataRecordMetadata[0]));
        			codeParser.setSourceCode(getSourceCode());
        			codeParser.parse();
        			// The class name is the file name without its extension, e.g.
        			// "MyTransform.java" gives "MyTransform".
        			codeParser.addTransformCodeStub(fileName.substring(0, fileName.lastIndexOf(".java")));
        			String sourceCode = codeParser.getSourceCode();
        			
        			// write to file
        			BufferedWriter out = new BufferedWriter(new FileWriter(result));
        			out.write(sourceCode);
        			out.close();
        		} else {
                     // This error dialog uses the workbench shell, while the I/O and metadata
                     // errors below pass a null parent.
                     MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                    		 invalidSourceTitle.toString(), invalidSourceMessage.toString());
                	 return;
        		}
        	} catch (IOException e) {
        		MessageDialog.openError(null, "I/O error", "File could not be created.");
        	} catch (MetadataException e) {
        		MessageDialog.openError(null,  metadataErrorTitle.toString(), metadataErrorMessage.toString() + e.getMessage());
        	}
        }

	}


	/**
	 * @param value the sourceCode to set
	 */
	public void setSourceCode(String value) {
		// Replaces the whole document of the active editor. Only the editor chosen in the
		// constructor exists, so the others would be null here.
		if (config.isCTL()) {
			if (config.isNewCTL()) {
				newCtlEditor.getDocument().set(value);
			} else {
				oldCtlEditor.getDocument().set(value);
			}
		} else {
			plainTextViewer.getDocument().set(value);
		}
	}

	/**
	 * @return the sourceCode
	 */
	public String getSourceCode() {
		// Returns the full text of the editor selected by the same config flags as the
		// constructor.
		if (config.isCTL()) {
			if (config.isNewCTL()) {
				return newCtlEditor.getDocument().get();
			} else {
				return oldCtlEditor.getDocument().get();
			}
		} else {
			return plainTextViewer.getDocument().get();
		}
	}

	/**
	 * A non-empty message with ERROR severity disables the generator's actions. Any other
	 * combination enables them, including warnings, information and an empty error message.
	 */
	public void showStatus(String message, int severity) {
		if (!StringUtils.isEmpty(message) && severity == IMessageProvider.ERROR) {
			toolbarHelper.setActionsEnabled(false);
		} else {
			toolbarHelper.setActionsEnabled(true);
		}
	}
	/**
	 * Adapts a CTL editor to the find/replace dialog. Each constructor fills only one of the two
	 * fields, and getFindReplaceTarget picks a field by config.isNewCTL, so the adapter must be
	 * built with the editor kind that matches the config.
	 */
	private class FindReplaceAdapter implements DialogCallback {

		private CtlSourceEditor newEditor;
		private CTLSourceViewer oldEditor;

		public FindReplaceAdapter(CtlSourceEditor ctlViewer) {
			this.newEditor = ctlViewer;
		}

		public FindReplaceAdapter(CTLSourceViewer ctlViewer) {
			this.oldEditor = ctlViewer;
		}

		@Override
		public void dispose() {

		}

		@Override
		public IFindReplaceTarget getFindReplaceTarget() {
			return config.isNewCTL() ? newEditor.getFindReplaceTarget()
					: oldEditor.getFindReplaceTarget();
		}

		/**
		 * With a selection, forward search starts right after it and backward search one character
		 * before it. For example, a selection at 10 of length 4 gives 14 forward and 9 backward.
		 * With no selection, the search starts at the caret.
		 */
		@Override
		public int getSearchOffset(boolean forward) {

			if (config.isNewCTL()) {
				if (newEditor.getSelectedRange().y > 0) {
					if (forward)
						return newEditor.getSelectedRange().x
								+ newEditor.getSelectedRange().y;
					else
						return newEditor.getSelectedRange().x - 1;
				} else
					return newEditor.getTextWidget().getCaretOffset();
			} else {
				if (oldEditor.getSelectedRange().y > 0) {
					if (forward)
						return oldEditor.getSelectedRange().x
								+ oldEditor.getSelectedRange().y;
					else
						return oldEditor.getSelectedRange().x - 1;
				} else
					return oldEditor.getTextWidget().getCaretOffset();
			}
		}

	}

	/**
	 * Formats the caret as "line : column", both 1-based. For example, caret offset 25 on line
	 * index 2 starting at offset 20 gives "3 : 6". It returns an empty string when the matching
	 * editor or its text widget is missing.
	 */
	public String getCaretPosition() {
		StyledText text = null;
		if (config.isCTL()) {
			if ((config.isNewCTL() && newCtlEditor == null)
					|| (!config.isNewCTL() && oldCtlEditor == null))
				return "";
			else if (config.isNewCTL())
				text = newCtlEditor.getTextWidget();
			else
				text = oldCtlEditor.getTextWidget();
		} else {
			if (plainTextViewer == null)
				return "";
			else
				text = plainTextViewer.getTextWidget();
		}

		if (text == null)
			return "";

		int lineNum = text.getLineAtOffset(text.getCaretOffset());
		return String.valueOf(lineNum + 1)
				+ " : "
				+ String.valueOf(text.getCaretOffset()
						- text.getOffsetAtLine(lineNum) + 1);

	}
	
	/**
	 * Gives callers the raw StyledText of the active editor, e.g. for focus or key handling.
	 */
	public Control getTextControl(){
		if(config.isCTL()){
			if(config.isNewCTL()){
				return newCtlEditor.getTextWidget();
			}else{
				return oldCtlEditor.getTextWidget();
			}
		}else{
			return plainTextViewer.getTextWidget();
		}
	}
	
	/**
	 * Builds a callback for the active editor and opens the shared find/replace dialog on this
	 * panel's shell. The plain text callback uses the same offset rule as FindReplaceAdapter.
	 */
	private void openFindReplaceDialog() {
		DialogCallback callback;
		if (config.isCTL()) {
			callback = config.isNewCTL() ? new FindReplaceAdapter(newCtlEditor): new FindReplaceAdapter(oldCtlEditor);
		} else {
			callback = new DialogCallback() {
				@Override
				public void dispose() {
				}

				@Override
				public IFindReplaceTarget getFindReplaceTarget() {
					return plainTextViewer.getFindReplaceTarget();
				}

				@Override
				public int getSearchOffset(boolean forward) {
					Point range = plainTextViewer.getSelectedRange();
					if (range.y > 0)
						return forward ? range.x + range.y : range.x - 1;
					return plainTextViewer.getTextWidget().getCaretOffset();
				}
			};
		}
        // create() builds the dialog's widgets before open() shows it.
        FindReplaceDialog dialog = new FindReplaceDialog(getControl().getShell(), callback);
        dialog.create();
        dialog.open();
	}
	
	private void openGotoLineDialog() {
		// Uses the editor that matches the configuration.
		IDocument document = !config.isCTL() ? plainTextViewer.getDocument() : config.isNewCTL() ? newCtlEditor.getDocument() : oldCtlEditor.getDocument(); 
		int lastLine = 0;
		try {
			lastLine = document.getLineOfOffset(document.getLength()) + 1;
		} catch (BadLocationException e1) {
			// ignore
		}
		GotoLineDialog gotoLineDialog = new GotoLineDialog(getControl().getShell(), lastLine);
		
		if (gotoLineDialog.open() == Window.OK) {
			try {
				// Non-numeric input or a line outside the document throws, and both exceptions are
				// swallowed, so the caret simply stays where it was.
				int line = Integer.parseInt(gotoLineDialog.getValue());
				// The dialog value is 1-based while the document lines are 0-based, so entering 1
				// jumps to offset 0.
				int start = document.getLineOffset(line - 1);
				if(!config.isCTL()){
					plainTextViewer.setSelectedRange(start, 0);
					plainTextViewer.revealRange(start, 0);
					plainTextViewer.getTextWidget().setFocus();
				}else if(config.isNewCTL()){
					newCtlEditor.setSelectedRange(start, 0);
					newCtlEditor.revealRange(start, 0);
					newCtlEditor.getTextWidget().setFocus();
				}else{
					oldCtlEditor.setSelectedRange(start, 0);
					oldCtlEditor.revealRange(start, 0);
					oldCtlEditor.getTextWidget().setFocus();
				}
			} catch (NumberFormatException x) {
			} catch (BadLocationException x) {
			}
		}
	}


}
