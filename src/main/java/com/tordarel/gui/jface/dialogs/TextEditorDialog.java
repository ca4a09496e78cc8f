/*
 * A resizable dialog that edits plain text, Java or XML in a JFace SourceViewer, with a menu for
 * find/replace and go-to-line, a line:column caret label and an optional validator error panel.
 * createDialogArea builds the nested layout and a viewer over an empty document.
 * createButtonsForButtonBar then loads the initial text and only afterwards attaches the text
 * listener, so the initial load is not treated as an edit. Each later edit runs validate, which
 * drives showError and the OK button state, and sets modified, which makes closing the window ask
 * whether to save. buttonPressed stores the document text on OK and null otherwise, and that value
 * is what getInputText returns.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.ColorManager;
import com.tordarel.gui.XmlPartitionScanner;
import com.tordarel.gui.XmlViewerConfiguration;
import com.tordarel.gui.dialog.DialogCallback;
import com.tordarel.gui.dialog.FindReplaceDialog;
import com.tordarel.gui.jface.LineNumberValidator;
import com.tordarel.gui.utils.EditorPreferences;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.PreferenceConstants;
import org.eclipse.jdt.ui.text.JavaSourceViewerConfiguration;
import org.eclipse.jdt.ui.text.JavaTextTools;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.internal.texteditor.TextEditorPlugin;

/**
 * Dialog with a source viewer for editing plain text, Java or XML, offering find/replace and go-to-line actions.
 * 
 */
public class TextEditorDialog extends TrayDialog implements DialogCallback {

    /**
     * Selects the syntax setup in configureSourceViewer and the ruler set in createDialogArea.
     * SIMPLE_TEXT is the constructor default and gets no partitioner or highlighting.
     */
    public static enum EditorType {
        JAVA_EDITOR,
        XML_EDITOR,
        SIMPLE_TEXT;
    }

    private String dialogTitle;
    /**
     * Holds the initial text until the buttons are created. After a button press it holds the
     * result: the document text after OK in editable mode, and null after any other button.
     */
    private String inputText = ""; //$NON-NLS-1$
    private IInputValidator validator;
    private Button okButton;
    protected SourceViewer sourceViewer;
    /**
     * Set on the first text change after the initial load. It is never reset, so undoing an edit
     * still leaves the dialog marked modified.
     */
    private boolean modified = false;
    protected Text errorText;
    protected Label errorIconLabel;
    protected Label caretPositionLabel;
    /**
     * At most one find/replace dialog is kept. findDialogClosed clears this field so that the next
     * menu request creates a fresh dialog.
     */
    protected FindReplaceDialog findReplaceDialog;
    protected boolean editable;
    /**
     * The label text and the modifier mask both come from the editor preferences, so the menu text
     * and the real accelerators match.
     */
    private String modifierKeyName = EditorPreferences.getShortcutKeyName();
    private int acceleratorModifier = EditorPreferences.getShortcutModifierMask();
    private EditorType editorType;
    /**
     * Only created for XML editors, and disposed in close.
     */
    private ColorManager colorManager;
    /**
     * Guards against re-entry. updateScrollBars toggles scroll bar visibility, and the resize
     * listener that calls it may fire while it is still running.
     */
    private boolean updatingScrollBars;

    private Composite dialogComposite;
    private Composite optionalComposite;
    /**
     * A FormLayout container holding either the sash-separated pair of areas or just the editor
     * column.
     */
    private Composite splitComposite;
    /**
     * Sits to the right of the sash in the split layout. Without a split pane it stays null, yet
     * createLeftArea is still called with it.
     */
    private Composite leftComposite;
    /**
     * Holds the source viewer, the caret label and, when a validator exists, the error panel.
     */
    private Composite rightComposite;

    /**
     * Default constructor - allows editing.
     * 
     * @param parentShell
     * @param dialogTitle
     * @param initialValue
     * @param validator
     */
    public TextEditorDialog(Shell parentShell, String dialogTitle, String initialValue, IInputValidator validator) {
        // Delegates with editable set to true.
        this(parentShell, dialogTitle, initialValue, validator, true);
    }

    /**
     * @param parentShell
     * @param dialogTitle
     * @param initialValue
     * @param validator
     * @param editable if not editable, the text is shown read-only with word wrapping and only a Close button
     */
    public TextEditorDialog(Shell parentShell, String dialogTitle, String initialValue, IInputValidator validator, boolean editable) {
        super(parentShell);
        // Adds resize and maximise to the inherited shell style so the editor can be enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
        this.dialogTitle = dialogTitle;
        // A null initial value becomes an empty string, so createButtonsForButtonBar still loads a
        // document.
        if (initialValue == null) {
            this.inputText = ""; //$NON-NLS-1$
        } else { 
            this.inputText = initialValue;
        }
        this.validator = validator;
        this.editable = editable;
        // The type is read while the dialog area is built, so setEditorType must be called before
        // the dialog is created.
        editorType = EditorType.SIMPLE_TEXT;
    }

    /**
     * Subclass hook. It is called only when hasOptionalArea returns true, and receives the
     * full-width composite above the editor.
     */
    protected void createOptionalArea(Composite parent) {
    }

    protected boolean hasOptionalArea() {
        return false;
    }

    /**
     * Subclass hook for the side area. It is called unconditionally, so without a split pane its
     * parent argument is null.
     */
    protected void createLeftArea(Composite parent) {
    }

    /**
     * Returning true adds a draggable vertical sash, initially at 70% of the width, with the side
     * area to its right.
     */
    protected boolean hasSplitPane() {
        return false;
    }

    /**
     * Closing the window after an edit asks Save / Don't Save / Cancel. Index 0 saves through the
     * OK path and index 1 discards. Any other result, including Cancel (also the default button),
     * keeps the dialog open.
     */
    @Override
    protected void handleShellCloseEvent() {
        if (!modified) {
            super.handleShellCloseEvent();
        } else {
            MessageDialog confirm = new MessageDialog(getShell(), "Unsaved Changes", //$NON-NLS-1$
                    null, "There are unsaved changes. Do you want to save them?", //$NON-NLS-1$
                    MessageDialog.QUESTION, new String[] { "Save", "Don't Save", //$NON-NLS-1$ //$NON-NLS-2$
                            "Cancel" }, 2); //$NON-NLS-1$
            int result = confirm.open();
            if (result == 1) {
                super.handleShellCloseEvent();
            } else if (result == 0) {
                // Routing the save through buttonPressed captures the text into inputText and
                // closes the dialog as if OK were pressed.
                buttonPressed(IDialogConstants.OK_ID);
            }
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Only OK in editable mode copies the document. Every other button sets inputText to null,
        // so callers can tell acceptance from dismissal by null.
        if (editable && buttonId == IDialogConstants.OK_ID) {
            inputText = sourceViewer.getDocument().get();
        } else {
            inputText = null;
        }
        // The base Dialog.buttonPressed reacts only to the OK and Cancel ids, so Close is mapped
        // to cancel here. super still runs afterwards with the Close id.
        if (IDialogConstants.CLOSE_ID == buttonId) {
            cancelPressed();
        }
        super.buttonPressed(buttonId);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        if (dialogTitle != null) {
            newShell.setText(dialogTitle);
        }
    }

    @Override
    protected Control createContents(Composite parent) {
        Control control = super.createContents(parent);
        // Re-lays out the whole shell tree once the base contents exist, so the nested composites
        // are sized before the dialog opens.
        getShell().layout(true, true);
        return control;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Read-only dialogs get a single Close button. Editable ones get OK, which is kept in
        // okButton for showError, plus Cancel.
        if (editable) {
            okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        } else {
            createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
        }
        sourceViewer.getControl().setFocus();
        // Runs after createDialogArea, so the viewer and its document already exist. The else
        // branch covers a viewer without a document.
        if (inputText != null) {
            if (sourceViewer.getDocument() != null) {
                sourceViewer.getDocument().set(inputText);
            } else {
                sourceViewer.setDocument(new Document(inputText));
            }
            // Editable text starts fully selected, so typing replaces it.
            if (editable) {
                sourceViewer.getTextWidget().selectAll();
            }
        }
        // Attached after the initial text is loaded, so that load neither sets modified nor runs
        // validate. Validation therefore first happens on the first edit.
        sourceViewer.addTextListener(new ITextListener() {
            public void textChanged(final TextEvent event) {
                validate();
                modified = true;
            }
        });
        getShell().layout(true, true);
    }

    /**
     * Creates a DefaultInformationControl on the given parent shell.
     */
    class InformationControlCreator implements IInformationControlCreator {
        public IInformationControl createInformationControl(Shell parent) {
            return new DefaultInformationControl(parent);
        }
    }

    /**
     * Has no effect on a viewer that has already been built.
     */
    public void setEditorType(EditorType editorType) {
        this.editorType = editorType;
    }

    /**
     * Configures structured source viewer for java or xml document.
     * 
     * @param text
     * @param doc
     */
    private void configureSourceViewer(SourceViewer text, Document doc) {
        // For Java, the document gets JDT's Java partitioner and the viewer is configured from the
        // JDT preference store and color manager.
        if (editorType == EditorType.JAVA_EDITOR) {
            JavaTextTools tools = new JavaTextTools(PreferenceConstants.getPreferenceStore());
            tools.setupJavaDocumentPartitioner(doc);
            JavaSourceViewerConfiguration config =   new JavaSourceViewerConfiguration(JavaUI.getColorManager(), PreferenceConstants
                    .getPreferenceStore(), null, null);
            text.configure(config);
        } else if (editorType == EditorType.XML_EDITOR) {
            // The ColorManager is created only for XML; close disposes it when this dialog
            // closes.
            colorManager = new ColorManager();
        	XmlViewerConfiguration config = new XmlViewerConfiguration(colorManager);
            text.configure(config);
            // The partitioner splits the document into the two XML content types listed. It is
            // connected to the document and then installed on it.
            IDocumentPartitioner partitioner = new FastPartitioner(
                    new XmlPartitionScanner(),
                    new String[] {
                        "__xml_tag", //$NON-NLS-1$
                        "__xml_comment" }); //$NON-NLS-1$
            partitioner.connect(doc);
            doc.setDocumentPartitioner(partitioner);
        }
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        
        // Created first so that its Ctrl-style accelerators for find and go-to-line belong to this
        // dialog's shell.
        createMenuBar();
        
        
        // A zero-margin single-column grid that stacks the optional area above the split area.
        dialogComposite = new Composite(composite, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        dialogComposite.setLayout(gl);
        dialogComposite.setLayoutData(gd);

        if (hasOptionalArea()) {
	        optionalComposite = new Composite(dialogComposite, SWT.NONE);
			gl = new GridLayout(1, false);
	        gl.marginHeight = 0;
	        gl.marginWidth = 0;
	        // Fills horizontally but does not take extra height, so the editor area receives the
	        // vertical space.
	        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
	        optionalComposite.setLayout(gl);
	        optionalComposite.setLayoutData(gd);
        }
        
        splitComposite = new Composite(dialogComposite, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        splitComposite.setLayout(new FormLayout());
        splitComposite.setLayoutData(gd);
        
        if (hasSplitPane()) {
	    	//------------------ vertical sash
	        final Sash verticalSash = new Sash(splitComposite, SWT.VERTICAL);
	        // The sash spans the full height, with its left edge at 70% of the container width.
	        FormData fData = new FormData();
	        fData.top = new FormAttachment(0, 0);
	        fData.bottom = new FormAttachment(100, 0);
	        fData.left = new FormAttachment(70, 0);
	        verticalSash.setLayoutData(fData);
	        
	    	// Dragging replaces the percentage anchor with the absolute pixel x of the drag.
	    	// Re-laying out the parent then lets both neighbours follow, since they are attached
	    	// to the sash.
	    	verticalSash.addSelectionListener(new SelectionAdapter() {
	    		@Override
	    		public void widgetSelected(SelectionEvent event) {
	    			((FormData)verticalSash.getLayoutData()).left = new FormAttachment(0, event.x);
	    			verticalSash.getParent().layout();
	    		}
	    	});
	        
	    	//------------------ side area composite, placed right of the sash
			leftComposite = new Composite(splitComposite, SWT.NONE);
			// The side area runs from 5 px right of the sash to 5 px inside the right edge.
			gl = new GridLayout(1, false);
			fData = new FormData();
			fData.top = new FormAttachment(0, 0);
			fData.bottom = new FormAttachment(100, 0);
			fData.left = new FormAttachment(verticalSash, 5);
			fData.right = new FormAttachment(100, -5);
			leftComposite.setLayout(gl);
			leftComposite.setLayoutData(fData);
				
	    	//------------------ editor composite, placed left of the sash
			rightComposite = new Composite(splitComposite, SWT.NONE);
			// The editor column runs from 5 px inside the left edge to 5 px left of the sash.
			gl = new GridLayout(1, false);
			fData = new FormData();
			fData.top = new FormAttachment(0, 0);
			fData.bottom = new FormAttachment(100, 0);
			fData.left = new FormAttachment(0, 5);
			fData.right = new FormAttachment(verticalSash, -5);
			rightComposite.setLayout(gl);
			rightComposite.setLayoutData(fData);
        } else {
	    	//------------------ editor composite filling the whole area
			rightComposite = new Composite(splitComposite, SWT.NONE);
			// Without a split, the editor column fills the container on all four sides with no
			// inset.
			gl = new GridLayout(1, false);
			FormData fData = new FormData();
			fData.top = new FormAttachment(0, 0);
			fData.bottom = new FormAttachment(100, 0);
			fData.left = new FormAttachment(0, 0);
			fData.right = new FormAttachment(100, 0);
			rightComposite.setLayout(gl);
			rightComposite.setLayoutData(fData);        	
        }
        
        // Runs after the split layout exists but before the viewer is created, so this hook cannot
        // use sourceViewer.
        if (hasOptionalArea()) {
            createOptionalArea(optionalComposite);
        }
		
		//source viewer composite
		Composite sourceViewerComposite = new Composite(rightComposite, SWT.BORDER);
        GridLayout layout = new GridLayout();
        layout.marginLeft = 0;
        layout.marginRight = 0;
        layout.marginTop = 0;
        layout.marginBottom = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        sourceViewerComposite.setLayout(layout);
        sourceViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
		//source viewer
        Document doc = new Document();
        ISharedTextColors sharedColors= EditorsUI.getSharedTextColors();
        // A 12 px overview ruler using the editors' shared colors. Only the Java viewer is given
        // it.
        IOverviewRuler overviewRuler = new OverviewRuler(null, 12, sharedColors);
        // A composite vertical ruler with a 12 px gap between columns. No columns are added to it
        // here.
        CompositeRuler ruler = new CompositeRuler(12);
        final int viewerStyle=SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER;
        
        // XML and plain text get a viewer with only the vertical ruler. Java also gets the
        // overview ruler, with annotation overview shown (the true argument).
        if (editorType == EditorType.XML_EDITOR) {
        	sourceViewer = new SourceViewer(sourceViewerComposite, ruler, viewerStyle);
        } else if (editorType == EditorType.JAVA_EDITOR) {
        	sourceViewer = new SourceViewer(sourceViewerComposite, ruler, overviewRuler, true, viewerStyle);
        } else {
            sourceViewer = new SourceViewer(sourceViewerComposite, ruler, viewerStyle);
        }
        
        sourceViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        sourceViewer.getControl().setFont(EditorPreferences.getMonospaceFont());
        sourceViewer.setEditable(editable);

        // Read-only text wraps long lines, while editable text scrolls horizontally instead.
        sourceViewer.getTextWidget().setWordWrap(!editable);
        sourceViewer.getTextWidget().setFont(JFaceResources.getTextFont());

        // Clicks can move the caret, so every mouse event refreshes the line:column label.
        sourceViewer.getTextWidget().addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				updateCaretPosition();
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				updateCaretPosition();
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				updateCaretPosition();
			}
		});
        
        // Typing and navigation can move the caret and change the content extent, so both the
        // caret label and the scroll bars are refreshed.
        sourceViewer.getTextWidget().addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				updateCaretPosition();
				updateScrollBars();
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				updateCaretPosition();
				updateScrollBars();
			}
		});
        
        // A resize changes how much content fits, so scroll bar visibility is recomputed.
        sourceViewer.getTextWidget().addControlListener(new ControlAdapter() {
        	@Override
        	public void controlResized(ControlEvent e) {
        		updateScrollBars();
        	}
		});
        
        createLeftArea(leftComposite);
		
		//caret position label
        caretPositionLabel = new Label(rightComposite, SWT.NONE);
        caretPositionLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Refreshed immediately, so the empty document shows "1 : 1" (caret offset 0 on line index
        // 0).
        updateCaretPosition();
        
        // The error panel exists only with a validator. Without one, errorIconLabel and errorText
        // stay null and showError does nothing.
        if (validator != null) {
	        Composite errorPanel = new Composite(rightComposite, SWT.NONE);
	        GridLayout errorPanelGridLayout = new GridLayout(2, false);
	        GridData errorPanelGridData = new GridData(GridData.FILL_HORIZONTAL);
	        errorPanel.setLayout(errorPanelGridLayout);
	        errorPanel.setLayoutData(errorPanelGridData);
			
	        Composite errorIconWrapper = new Composite(errorPanel, SWT.NONE);
	        GridLayout errorIconWrapperGridLayout = new GridLayout(1, false);
	        errorIconWrapperGridLayout.marginWidth = 0;
	        errorIconWrapperGridLayout.marginHeight = 0;
	        errorIconWrapper.setLayout(errorIconWrapperGridLayout);
	        errorIconWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	        errorIconLabel = new Label(errorIconWrapper, SWT.TOP);
	        // The warning icon comes from the JFace image registry and is fixed at 16x16. It stays
	        // hidden until showError reports a message.
	        ImageDescriptor warnImageDescriptor = JFaceResources.getImageRegistry().getDescriptor("dialog_messasge_warning_image"); //$NON-NLS-1$
	        errorIconLabel.setImage(warnImageDescriptor.createImage());
	        GridData errorIconGridData = new GridData(16, 16);
	        errorIconLabel.setLayoutData(errorIconGridData);
	        errorIconLabel.setVisible(false);
	        // A read-only multi-line text, 40 px high and painted with the widget background
	        // colour, that holds the validator's message.
	        errorText = new Text(errorPanel, SWT.MULTI | SWT.READ_ONLY);
	        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
	        gridData.heightHint = 40;
	        errorText.setLayoutData(gridData);
	        errorText.setBackground(errorText.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        }
        applyDialogFont(composite);        
        // Syntax setup runs before the document is attached, so the viewer first shows an already
        // partitioned document.
        configureSourceViewer(sourceViewer, doc);
        // The annotation model is connected to the same document and handed to the viewer with it,
        // which gives the rulers a model to read.
        AnnotationModel annotationModel = new AnnotationModel();
        annotationModel.connect(doc);
        sourceViewer.setDocument(doc, annotationModel);
        return composite;
    }
    
    
    protected void createMenuBar() {
		Menu menuBar = new Menu(getShell(), SWT.BAR);
		//navigate
		MenuItem editMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		editMenuHeader.setText("&Navigate"); //$NON-NLS-1$
		Menu editMenu = new Menu(getShell(), SWT.DROP_DOWN);
		editMenuHeader.setMenu(editMenu);
		
        MenuItem  findItem = new MenuItem(editMenu, SWT.PUSH);
        // The accelerator is the preference modifier mask plus the 'f' character, matching the
        // shortcut shown in the label.
        findItem.setText("&Find/Replace...\t" + modifierKeyName + "+F"); //$NON-NLS-1$ //$NON-NLS-2$
        findItem.setAccelerator(acceleratorModifier + 'f');
        findItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A second request focuses the open dialog instead of opening another. This dialog
                // is passed in as the DialogCallback.
                if (findReplaceDialog == null) {
                    findReplaceDialog = new FindReplaceDialog(getShell(), TextEditorDialog.this);
                    findReplaceDialog.create();
                    findReplaceDialog.open();
                } else {
                    findReplaceDialog.getShell().setFocus();
                }
            }
        });
        
        MenuItem  goToLineItem = new MenuItem(editMenu, SWT.PUSH);
        goToLineItem.setText("Go to &line...\t" + modifierKeyName + "+L");
        goToLineItem.setAccelerator(acceleratorModifier + 'l');
        goToLineItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

					// The line count is the line index of the end offset plus one. For example,
					// "a\nb" (length 3) ends on line index 1, giving 2. An empty document gives 1.
					IDocument document = sourceViewer.getDocument();
					int lastLine = 0;
					try {
						lastLine = document.getLineOfOffset(
								sourceViewer.getDocument().getLength()
								) + 1;
					} catch (BadLocationException x) {
						// ignore - lastLine is 0
					}

					// The prompt and validator both use the range 1..lastLine, so OK is only
					// reachable with an in-range number.
					GoToLineDialog gotoLineDialog = new GoToLineDialog(
							getShell(), lastLine);
					if (gotoLineDialog.open() == Window.OK) {
						try {
							int line = Integer.parseInt(gotoLineDialog.getValue());
							int start = document.getLineOffset(line - 1);
							sourceViewer.getTextWidget().setSelection(
									start);
							// Moving the caret programmatically fires no mouse or key event, so
							// the label is refreshed explicitly.
							updateCaretPosition();
						} catch (NumberFormatException x) {
							// ignore - button is disabled when line number is invalid
						} catch (BadLocationException x) {
							// ignore - button is disabled when line number is invalid
						}
					}
            }        
        });
		
		getShell().setMenuBar(menuBar);
	}

	public void updateCaretPosition() {
		// The label shows the 1-based line and the 1-based column, where the column is the caret
		// offset minus the line's start offset. For "abc\ndefg" with the caret at offset 7, line
		// index 1 starts at 4, so the label reads "2 : 4". Each tab counts as one column.
		int lineNum = sourceViewer.getTextWidget().getLineAtOffset(sourceViewer.getTextWidget().getCaretOffset());
		caretPositionLabel.setText(String.valueOf(lineNum + 1) + " : " + String.valueOf(sourceViewer.getTextWidget().getCaretOffset() - sourceViewer.getTextWidget().getOffsetAtLine(lineNum) + 1));
	}

	protected Button getOkButton() {
        return okButton;
    }

    protected IInputValidator getValidator() {
        return validator;
    }

    /**
     * Returns the string typed into this input dialog.
     * 
     * @return the input string
     */
    public String getInputText() {
        return inputText;
    }

    protected void setInputText(String value) {
        // Replacing the document text fires the text listener once it is attached, which runs
        // validate and sets modified. The scroll bars and the stored result are then brought in
        // line.
        sourceViewer.getDocument().set(value);
        updateScrollBars();
        this.inputText = value;
    }

    /**
     * Validates the input.
     * <p>
     * The default implementation of this framework method delegates the
     * request to the supplied input validator object; if it finds the input
     * invalid, the error message is displayed in the dialog's message line.
     * This hook method is called whenever the text changes in the input field.
     * </p>
     */
    protected void validate() {
        String errorMessage = null;
        if (validator != null) {
            // A null message from the validator means the text is valid.
            errorMessage = validator.isValid(sourceViewer.getDocument().get());
        }
        showError(errorMessage);
    }

    /**
     * Subclasses return true to keep OK enabled while an error is shown.
     */
    protected boolean allowsSubmitWhenInvalid() {
        return false;
    }

    public void showError(String errorMessage) {
        // With a message, the icon is shown and OK is disabled unless submit is allowed while
        // invalid. Without one, the icon is hidden and OK is re-enabled. update repaints the panel
        // immediately.
        if (errorIconLabel != null && errorText != null) {
            if (StringUtils.isEmpty(errorMessage)) {
                errorIconLabel.setVisible(false);
                okButton.setEnabled(true);
            } else {
                errorIconLabel.setVisible(true);
                if (!allowsSubmitWhenInvalid()) {
                    okButton.setEnabled(false);
                }
            }
            errorText.setText(errorMessage == null ? "" : errorMessage); //$NON-NLS-1$
            errorText.getParent().update();
        }
    }

    public int getSearchOffset(boolean forward) {
        // With a selection, a forward search starts just past it and a backward search one
        // character before its start. Otherwise both start at the caret. For example, x=10 and y=4
        // give 14 forward and 9 backward, and a selection starting at 0 gives -1 backward.
        if (sourceViewer.getSelectedRange().y > 0) {
            if (forward) {
                return sourceViewer.getSelectedRange().x + sourceViewer.getSelectedRange().y;
            } else {
                return sourceViewer.getSelectedRange().x - 1;
            }
        } else {
            return sourceViewer.getTextWidget().getCaretOffset();
        }
    }

    public void findDialogClosed() {
    	findReplaceDialog = null;
    }

    @Override
    public boolean close() {
    	// Colors are disposed only if the close actually happened, because a vetoed close leaves
    	// the viewer still drawing with them.
    	boolean closed = super.close();
    	if (closed && colorManager != null) {
        	colorManager.disposeColors();
    	}
    	return closed;
    }

    public IFindReplaceTarget getFindReplaceTarget() {
        return sourceViewer.getFindReplaceTarget();
    }
    
    protected void updateScrollBars() {
    	// Skips nested calls that arrive while the bars are being toggled below.
    	if (updatingScrollBars) 
    		return;
    	updatingScrollBars = true;
    	int selection = 0;
    	
    	// Redraw is suspended so the temporary visibility toggles do not flicker.
    	sourceViewer.getControl().setRedraw(false);
    	
    	ScrollBar bar = sourceViewer.getTextWidget().getHorizontalBar();
    	// A hidden bar is made visible just long enough to read its selection, then hidden again.
    	if (!bar.isVisible()) { 
    		bar.setVisible(true);
    		selection = bar.getSelection();
    		bar.setVisible(false);
        } else {
    		selection = bar.getSelection();
        }
    	
    	// The bar stays hidden only when it sits at position 0 and its maximum does not exceed the
    	// compared size. Otherwise it is shown.
    	if (selection == 0 && bar.getMaximum() <= bar.getSize().y) {
        	bar.setVisible(false);
        } else {
        	bar.setVisible(true);
        }
    	
    	// Reset so the vertical bar's decision does not inherit the horizontal bar's selection.
    	selection = 0;
    	
    	bar = sourceViewer.getTextWidget().getVerticalBar();
    	if (!bar.isVisible()) { 
    		bar.setVisible(true);
    		selection = bar.getSelection();
    		bar.setVisible(false);
        } else {
    		selection = bar.getSelection();
        }
    	if (selection == 0 && bar.getMaximum() <= bar.getSize().x) {
        	bar.setVisible(false);
        } else {
        	bar.setVisible(true);
        }
    	
    	sourceViewer.getControl().setRedraw(true);
    	
    	// Cleared last, so later key and resize events can run the update again.
    	updatingScrollBars = false;
    }
        
    /**
     * An input dialog whose prompt and LineNumberValidator share the range 1..lastLine. For
     * example, lastLine 42 gives the prompt "Enter line number (1..42)".
     */
    class GoToLineDialog extends InputDialog {
    	public GoToLineDialog(Shell parent, int lastLine) {
			super(parent, "Go to Line", "Enter line number (1.." + lastLine + ")", null,   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								new LineNumberValidator(1, lastLine));
		}
        @Override
        protected Control createDialogArea(Composite parent) {
            Control result = super.createDialogArea(parent);
            // The entry field gets focus when it opens, so the user can type the number straight
            // away.
            this.getText().setFocus();
            applyDialogFont(result);
            return result;
        }

        @Override
        protected int getDialogBoundsStrategy() {
            // Persists only the dialog's location, not its size.
            return DIALOG_PERSISTLOCATION;
        }

       @Override
        protected IDialogSettings getDialogBoundsSettings() {
            // Bounds are stored in a section named after this class plus "_dialogBounds" within
            // the text editor plugin's dialog settings. The section is created on first use.
            String sectionName = this.getClass().getName() + "_dialogBounds"; //$NON-NLS-1$
            IDialogSettings settings = TextEditorPlugin.getDefault().getDialogSettings();
            IDialogSettings section = settings.getSection(sectionName);
            if (section == null) {
                section = settings.addNewSection(sectionName);
            }
            return section;
        }
        
    }
}
