/*
 * Builds the SWT editing area for a CTL expression. It has a menu bar with Find/Replace and Go to
 * line, and a tab folder with an expression tab and a regex tester tab. In the expression tab, two
 * sashes split the area into an input-field tree at top left, a functions tree with an operator
 * toolbar at top right, and the text pane across the bottom. The constructor only stores its
 * arguments; createControl must run before getExpression, selectRange, getSearchOffset or
 * getFindReplaceTarget, because those dereference the pane it creates. The caret's line and column
 * are shown in an optional status label, and errors from the pane are routed to onError.
 */
package com.tordarel.gui;

import com.tordarel.gui.dialog.DialogCallback;
import com.tordarel.gui.dialog.FindReplaceDialog;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.editors.regex.RegexPanel;
import com.tordarel.gui.editors.transform.model.SubexpressionTE;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.EditorPreferences;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Expression editor for CTL1 and CTL2 expressions. 
 * 
 * Can include finding/replacing, 'go to line' context actions and handle metadata/source mapping.
 */
@SuppressWarnings("restriction")
public class ExpressionEditor2 implements DialogCallback {

	/**
	 * Created only in createControl and null before that; updateStatusLabel checks for null, but
	 * the other delegating methods do not.
	 */
	private TextEditorPane editor;
	
	/**
	 * Passed to the pane's constructor and also applied later with setText once the pane is laid
	 * out.
	 */
	private String initialText;
	
	/**
	 * Optional; while it is null, updateStatusLabel computes nothing visible.
	 */
	private Label statusLabel;
	
	/**
	 * At most one find dialog at a time: non-null while one exists, so the menu item refocuses it
	 * instead of opening a second one.
	 */
	private FindReplaceDialog findDialog;
	
	private TransformLangParser parser;
	
	private SubexpressionTE subexpressionModel;
	
	private CTabFolder tabFolder;
	
	/**
	 * Both menu items are enabled only while the first (expression) tab is selected, since they
	 * act on the text pane.
	 */
	private MenuItem goToLineItem;
	
	private MenuItem findItem;
	
	/**
	 * Chooses between the CTL2 and CTL1 serializers and is also passed to the mapping tree,
	 * functions viewer and text pane.
	 */
	private boolean newCtl;
	
	/**
	 * Shortcut name used only in the menu labels, while accelKey is the modifier mask added to the
	 * letter to form the real accelerator.
	 */
	private String ctrlKey;
	
	private int accelKey;

	private IMetadataProvider metadataProvider;
	private ETLGraph graph;
	
	private MappingLabels mappingLabels;
	/**
	 * Buffers the setting until mappingLabels exists; createControl applies it before the tree
	 * control is built.
	 */
	private boolean showPortNumbers = true;

	/**
	 * No widgets are created here, so it is safe to construct this before a parent composite
	 * exists.
	 */
	public ExpressionEditor2(ETLGraph graph, IMetadataProvider metadataProvider, TransformLangParser parentParser, 
			SubexpressionTE subexpressionModel, String value, boolean isNewCTL) {
		super();
		this.graph = graph;
		this.initialText = value;
		this.parser = parentParser;
		this.subexpressionModel = subexpressionModel;
		this.newCtl = isNewCTL;
		this.metadataProvider = metadataProvider;
	}

	public void setStatusLabel(Label statusLabel) {
		this.statusLabel = statusLabel;
		// Refreshes right away so the label shows the current caret; before createControl this
		// returns without effect.
		updateStatusLabel();
	}

	/**
	 * Replaces the shell's menu bar, so calling createControl twice on the same shell discards the
	 * earlier bar.
	 */
	private void createMenuBar(final Shell shell) {
		Menu menuBar = new Menu(shell, SWT.BAR);
		
		ctrlKey = EditorPreferences.getShortcutKeyName();
		accelKey = EditorPreferences.getShortcutModifierMask();

		// Edit-menu
		MenuItem editMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		editMenuHeader.setText("&Navigate");

		Menu editMenu = new Menu(shell, SWT.DROP_DOWN);
		editMenuHeader.setMenu(editMenu);

		findItem = new MenuItem(editMenu, SWT.PUSH);
		findItem.setText("&Find/Replace...\t"+ ctrlKey + "+F");
		// The accelerator is the modifier mask plus the character code, so one integer encodes the
		// whole key combination.
		findItem.setAccelerator(accelKey + 'f');
		findItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog is given this object as its callback so it can query search offsets
				// and the find/replace target.
				if (findDialog == null) {
					findDialog = new FindReplaceDialog(shell, ExpressionEditor2.this);
					findDialog.create();
					findDialog.open();
				} else {
					findDialog.getShell().setFocus();
				}
			}
		});

		goToLineItem = new MenuItem(editMenu, SWT.PUSH);
		goToLineItem.setText("Go to &line...\t"+ ctrlKey + "+L");
		goToLineItem.setAccelerator(accelKey + 'l');
		goToLineItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IDocument document = editor.getDocument();
				int lastLine = 0;
				try {
					lastLine = document.getLineOfOffset(editor.getDocument().getLength()) + 1;
				} catch (BadLocationException ble) {
				}
				GotoLineDialog gotoLineDialog = new GotoLineDialog(shell, lastLine);
				if (gotoLineDialog.open() == Window.OK) {
					try {
						int line = Integer.parseInt(gotoLineDialog.getValue());
						int start = document.getLineOffset(line - 1);
						// Setting a selection at a single offset moves the caret to the start of
						// that line without selecting text.
						editor.getStyledText().setSelection(start);
						// Go to line moves the caret without a mouse or key event on the pane, so
						// the label is refreshed here explicitly.
						updateStatusLabel();
					} catch (NumberFormatException nfe) {
					} catch (BadLocationException ble) {
					}
				}
			}
		});

		shell.setMenuBar(menuBar);
	}

	public Control createControl(Composite parent) {
		createMenuBar(parent.getShell());
		
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		rootComposite.setLayout(layout);
		
		tabFolder = new CTabFolder(rootComposite, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index 0 is the expression tab because it is the first tab item created below.
				if (tabFolder.getSelectionIndex() == 0) {
					goToLineItem.setEnabled(true);
					findItem.setEnabled(true);
				} else {
					goToLineItem.setEnabled(false);
					findItem.setEnabled(false);
				}
			}
		});
		
		/*
		 *  "Expression" tab
		 */
		Composite sashsComposite = new Composite(tabFolder, SWT.NONE);
		sashsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashsComposite.setLayout(new FormLayout());

		{ // tab items setup
			CTabItem sourceItem = new CTabItem(tabFolder, SWT.NONE);
			sourceItem.setText("Expression");
			sourceItem.setToolTipText("CTL expression");
			sourceItem.setControl(sashsComposite);
			
			// "Regex tester" tab
			RegexPanel regexTester = new RegexPanel(tabFolder, SWT.NONE, true);
			CTabItem regexTesterItem = new CTabItem(tabFolder, SWT.NONE);
			regexTesterItem.setText("Regex tester");
			regexTesterItem.setToolTipText("Regular expression tester");
			regexTesterItem.setControl(regexTester);
			
			tabFolder.setSelection(sourceItem);
		}
		
		// The horizontal sash starts at half the height; dragging replaces that percentage with an
		// absolute pixel offset.
		final Sash horizontalSash = new Sash(sashsComposite, SWT.HORIZONTAL);
		FormData data = new FormData();
		data.top = new FormAttachment(50, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		horizontalSash.setLayoutData(data);
		horizontalSash.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				((FormData) horizontalSash.getLayoutData()).top = new FormAttachment(0, event.y);
				// Re-layout makes every control attached to the sash (trees above, text pane
				// below) follow the new position.
				horizontalSash.getParent().layout();
			}
		});

		{ // vertical sash and editor setup
			// The vertical sash spans only the top half (its bottom is attached to the horizontal
			// sash) and starts at 40% of the width.
			final Sash verticalSash = new Sash(sashsComposite, SWT.VERTICAL);
			data = new FormData();
			data.top = new FormAttachment(0, 0);
			data.bottom = new FormAttachment(horizontalSash, 0);
			data.left = new FormAttachment(40, 0);
			verticalSash.setLayoutData(data);
			verticalSash.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					((FormData) verticalSash.getLayoutData()).left = new FormAttachment(0, event.x);
					verticalSash.getParent().layout();
				}
			});
			
			// put top left tree at top left corner
			List<DataRecordMetadata> metadata = metadataProvider.getInMetadata().toEngineMetadataList();
			// The mapping tree must exist before the text pane, because it is wired to the pane
			// only after the pane is created.
			mappingLabels = new MappingLabels(sashsComposite, graph, metadata, newCtl);
			mappingLabels.setShowPortNumbers(showPortNumbers);	// must be set before getControl() is called
			Control inputPortsTree = mappingLabels.getControl();
			data = new FormData();
			data.top = new FormAttachment(0, 0);
			data.bottom = new FormAttachment(horizontalSash, 0);
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(verticalSash, 0);
			inputPortsTree.setLayoutData(data);
			
			// put top right "corner composite" at top right corner
			final Composite rightTopCornerComposite = new Composite(sashsComposite, SWT.NONE);
			data = new FormData();
			data.top = new FormAttachment(0, 0);
			data.bottom = new FormAttachment(horizontalSash, 0);
			data.left = new FormAttachment(verticalSash, 0);
			data.right = new FormAttachment(100, 0);
			rightTopCornerComposite.setLayoutData(data);
			GridLayout gl = new GridLayout(1, true);
			gl.marginWidth = 0;
			gl.marginHeight = 0;
			gl.marginBottom = 5;
			rightTopCornerComposite.setLayout(gl);
			
			// and put field functions tree in it
			FunctionsViewer functionsViewer = new FunctionsViewer(rightTopCornerComposite, newCtl);
			Control functionsTree = functionsViewer.getControl();
			GridData gridData = new GridData();
			gridData.horizontalAlignment = SWT.FILL;
			gridData.verticalAlignment = SWT.FILL;
			gridData.grabExcessHorizontalSpace = true;
			gridData.grabExcessVerticalSpace = true;
			functionsTree.setLayoutData(gridData);
			
			// bottom left corner - text component
			editor = new TextEditorPane(sashsComposite, graph, metadataProvider, parser, subexpressionModel, initialText, newCtl) {
				@Override
				public void reportError(String errorMessage) {
					ExpressionEditor2.this.onError(errorMessage);
				}
			};
			
			// The serializer is set before the initial text is applied and before the trees are
			// wired to the pane.
			if (newCtl) {
				EventSerializer ctl2Serializer = new InputFieldNameFormatter(
						metadata.toArray(new DataRecordMetadata[metadata.size()]), true);
				editor.setSerializer(ctl2Serializer);
			} else {
				EventSerializer ctl1Serializer = new CtlExpressionBuilder(
						metadata.toArray(new DataRecordMetadata[metadata.size()]), false);
				editor.setSerializer(ctl1Serializer);
			}
			
			Control expressionText = editor.getControl();
			data = new FormData();
			data.top = new FormAttachment(horizontalSash, 0);
			data.bottom = new FormAttachment(100, 0);
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, 0);
			expressionText.setLayoutData(data);

			// Applied after the layout data is set, so the text fills its final area.
			editor.setText(initialText);
			
			// fill in the double-click listeners
			functionsViewer.setExpressionViewer(editor);
			mappingLabels.setExpressionViewer(editor);
			
			// update the line and column statusLabel label
			editor.getTextWidget().addMouseListener(new MouseListener() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					updateStatusLabel();
				}

				@Override
				public void mouseDown(MouseEvent e) {
					updateStatusLabel();
				}

				@Override
				public void mouseUp(MouseEvent e) {
					updateStatusLabel();
				}
			});
			editor.getTextWidget().addKeyListener(new KeyListener() {
				@Override
				public void keyPressed(KeyEvent e) {
					updateStatusLabel();
				}

				@Override
				public void keyReleased(KeyEvent e) {
					updateStatusLabel();
				}
			});
			
			// custom toolbar
			ToolBarManager toolBarManager = new ToolBarManager(SWT.HORIZONTAL | SWT.WRAP);
			// The toolbar shares the single-column grid with the functions tree, so it sits below
			// the tree and fills only horizontally.
			toolBarManager.createControl(rightTopCornerComposite);
			
			gridData = new GridData();
			gridData.horizontalAlignment = SWT.FILL;
			gridData.grabExcessHorizontalSpace = true;
			toolBarManager.getControl().setLayoutData(gridData);
			
			// PLACE THE ACTIONS HERE
			
			// comparisons
			Action greaterAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection(">");
				}
			};
			greaterAction.setText(">");
			greaterAction.setToolTipText("greater than");
			toolBarManager.add(greaterAction);
			
			Action lesserAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("<");
				}
			};
			lesserAction.setText("<");
			lesserAction.setToolTipText("less than");
			toolBarManager.add(lesserAction);
			
			Action equalAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("==");
				}
			};
			equalAction.setText("==");
			equalAction.setToolTipText("equal");
			toolBarManager.add(equalAction);
			
			Action equalLessAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("<=");
				}
			};
			equalLessAction.setText("<=");
			equalLessAction.setToolTipText("less than or equal");
			toolBarManager.add(equalLessAction);
			
			Action equalGreaterAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection(">=");
				}
			};
			equalGreaterAction.setText(">=");
			equalGreaterAction.setToolTipText("greater than or equal");
			toolBarManager.add(equalGreaterAction);
			
			Action notEqualAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("!=");
				}
			};
			notEqualAction.setText("!=");
			notEqualAction.setToolTipText("unequal");
			toolBarManager.add(notEqualAction);

			toolBarManager.add(new Separator());
		
			// regex comparisons
			Action regexpAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("~=");
				}
			};
			regexpAction.setText("~=");
			regexpAction.setToolTipText("regexp compare");
			toolBarManager.add(regexpAction);
			
			Action regexContainsAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("?=");
				}
			};
			regexContainsAction.setText("?=");
			regexContainsAction.setToolTipText("regexp contains");
			toolBarManager.add(regexContainsAction);
		
			// InList
			Action inListAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("in(,)");
				}
			};
			inListAction.setText("in(,)");
			inListAction.setToolTipText("is contained in list\nin(myVar,myContainer)");
			toolBarManager.add(inListAction);
			
			toolBarManager.add(new Separator());
			
			// List
			Action listAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("[]");
				}
			};
			listAction.setText("[]");
			listAction.setToolTipText("list variable");
			toolBarManager.add(listAction);

			toolBarManager.add(new Separator());
			
			// logical operators
			Action andAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("AND");
				}
			};
			andAction.setText("AND");
			andAction.setToolTipText("logical AND");
			toolBarManager.add(andAction);
			
			Action orAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("OR");
				}
			};
			orAction.setText("OR");
			orAction.setToolTipText("logical OR");
			toolBarManager.add(orAction);
			
			Action notAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("NOT");
				}
			};
			notAction.setText("NOT");
			notAction.setToolTipText("logical NOT");
			toolBarManager.add(notAction);
			
			toolBarManager.add(new Separator());

			// date formats
			Action dateAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("yyyy-MM-dd");
				}
			};
			dateAction.setText("yyyy-MM-dd");
			dateAction.setToolTipText("date format");
			toolBarManager.add(dateAction);
			
			Action dateTimeAction = new Action() {
				@Override
				public void run() {
					editor.replaceSelection("yyyy-MM-dd HH:mm:ss");
				}
			};
			dateTimeAction.setText("yyyy-MM-dd HH:mm:ss");
			dateTimeAction.setToolTipText("date and time format");
			toolBarManager.add(dateTimeAction);

			// Forces the toolbar to build items for all the actions added above.
			toolBarManager.update(true);
		}
		
		// Initial refresh so the label shows 1 : 1 or the actual caret position as soon as the
		// control appears.
		updateStatusLabel();
		
		return rootComposite;
	}
	
	public void updateStatusLabel() {
		if (editor == null) {
			return;
		}
		StyledText text = editor.getStyledText();
		if (text == null) {
			return;
		}
		// Both values are shown one-based; for example, a caret at offset 7 on a line starting at
		// offset 5 gives column 7 - 5 + 1 = 3.
		int lineNum = text.getLineAtOffset(text.getCaretOffset());
		if (statusLabel != null) {
			statusLabel.setText(String.valueOf(lineNum + 1) + " : "
					+ String.valueOf(text.getCaretOffset() - text.getOffsetAtLine(lineNum) + 1));
		}
	}
	
	/**
	 * Handle errors reported by the editor.
	 * 
	 * This method should be overridden to display the information in question to the user somewhere.
	 */
	public void onError(String message) { }

	/**
	 * Get the current expression.
	 */
	public String getExpression() {
		// Throws NullPointerException if createControl has not run yet.
		return editor.getText();
	}

	public void selectRange(int beginLine, int beginColumn, int endLine, int endColumn) {
		editor.selectRange(beginLine, beginColumn, endLine, endColumn);
	}

	/**
	 * The selected range is (start, length); with a selection of start 10 and length 4, a forward
	 * search starts at 14 and a backward search at 9. With no selection, the caret offset is used,
	 * and a selection starting at 0 gives -1 for a backward search.
	 */
	public int getSearchOffset(boolean forward) {
		if (editor.getSelectedRange().y > 0) {
			if(forward) {
				return editor.getSelectedRange().x + editor.getSelectedRange().y;
			} else {
				return editor.getSelectedRange().x - 1;
			}
		} else {
			return editor.getStyledText().getCaretOffset();
		}
	}

	public void clearFindDialog() {
		// Once this is null, the next Find/Replace click creates and opens a fresh dialog instead
		// of focusing the old one.
		findDialog = null;
	}

	public IFindReplaceTarget getFindReplaceTarget() {
		return editor.getFindReplaceTarget();
	}
	
	public void setShowPortNumbers(boolean showPortNumbers) {
		// After createControl, the value goes straight to the mapping tree and the field is left
		// unchanged; before it, the field stores the value for createControl to apply.
		if (mappingLabels != null) {
			mappingLabels.setShowPortNumbers(showPortNumbers);
		} else {
			this.showPortNumbers = showPortNumbers;
		}
	}
}
