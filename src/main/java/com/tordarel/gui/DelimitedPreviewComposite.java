/*
 * Builds the preview options bar for delimited flat files and keeps it in step with the flat-file
 * model in both directions. createOptionsArea makes the charset, delimiter, quote, name-extraction
 * and reparse widgets, and their listeners write most choices straight into flatFileModel.
 * updateSampleRows copies model values back into the widgets. refreshAll is the one place the
 * delimiter combo text is turned back into a model delimiter before the base class reparses.
 * Clicking a column header opens a popup that renames or retypes that column's field through the
 * metadata editor's command stack.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.flat.heuristic.DelimitedFormatGuesser;
import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.model.FieldMetadata;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;
import org.aldetec.util.string.StringUtils;

/** Preview composite with options for delimited flat files. */
public class DelimitedPreviewComposite extends AbstractPreviewComposite {

	//DELIMITERS OPTIONS
	private final static String[][] delimiterOptions = {
		{"None", null},
		{"Comma", ","},
		{"Colon", ":"},
		{"Semicolon", ";"},
		{"Tab", "\t"},
		{"Space", " "},
		{"Pipe", "|"}
	};
	
	//QUOTE OPTIONS
	private final static String EMPTY_STRING = "";
	/**
	 * Display label for quoting with either quote mark; in the model it corresponds to quoting on
	 * with a null quote char.
	 */
	private final static String BOTH_QUOTES = "Both \" and '";
	/**
	 * Item order in the quote combo; the empty first entry means quoted strings are turned off.
	 */
	private final static String[] quoteOptions = {EMPTY_STRING, "\"", "'", BOTH_QUOTES};

	/**
	 * Each text resource pairs a lookup key with the English default shown in dialogs and menus.
	 */
	private final static TextResource retypeColumnTitle = GraphEditor.getResources().createText("FixedLengthPreviewComposite.RetypeColumnTitleLabel", "Column type");
	private final static TextResource retypeColumnLabel = GraphEditor.getResources().createText("FixedLengthPreviewComposite.RetypeColumnLabel", "Enter new column type");
	private final static TextResource reparseConfirmation = GraphEditor.getResources().createText("DelimitedPreviewComposite.ReparseConfirmation", "Input file will be reparsed, your editing will be lost and no undo possible. Are you sure?");

	private final static TextResource renameColumnTitle = GraphEditor.getResources().createText("FixedLengthPreviewComposite.RenameColumnTitleLabel", "Column name");
	private final static TextResource renameColumnLabel = GraphEditor.getResources().createText("FixedLengthPreviewComposite.RenameColumnLabel", "Enter new column name");
	private final static TextResource menuRename = GraphEditor.getResources().createText("FixedLengthPreviewComposite.MenuRename", "Rename...");
	private final static TextResource menuRetype = GraphEditor.getResources().createText("FixedLengthPreviewComposite.MenuRetype", "Retype...");

	private Button extractNamesButton;
	private Button normalizeNamesButton;
	private Combo delimiterCombo;
	private Composite parentComposite = null;
	/**
	 * Stays null unless the options area is built in skip-source-rows mode with
	 * includeCharsetCombo set, so each use checks for null or for that flag.
	 */
	private Combo charsetCombo; //can be set null
	private ComboViewer quoteCharViewer;
	/**
	 * Mapping from charset name to Charset, whose key set fills the charset combo in
	 * updateSampleRows.
	 */
	private Map<String, Charset> charsets = Charset.availableCharsets();
	private Button reparseButton;
	private ModifyListener delimiterModifyListener;

	private boolean isSkipSourceRowsMode() {
		// The options widgets are created only when this returns true; otherwise every widget
		// field stays null.
		return getMaximizeButtonPlacement() == 1;
	}
	
	public DelimitedPreviewComposite(Composite parent, int style, int exampleLines, boolean reparseAllowed, boolean includeCharsetCombo) {
		// Passes 1 as the placement argument when reparsing is allowed and 2 otherwise;
		// isSkipSourceRowsMode compares getMaximizeButtonPlacement() with 1.
		super(parent, style, exampleLines, reparseAllowed ? 1 : 2, false, includeCharsetCombo);
	}
	
	@Override
	protected int getColumnCount() {
		// Reserves one extra grid column when the charset combo is included, so the widgets stay
		// on one row.
		return 9 + (includeCharsetCombo ? 1 : 0);
	}

	@Override
	protected void createOptionsArea(Composite composite) {
		parentComposite = composite;
		Label label;
		if (isSkipSourceRowsMode()) {
			// Rebuilds the charset map if it has been cleared.
			if (charsets == null) {
				charsets = Charset.availableCharsets();
			}
			
			if (includeCharsetCombo) { 
				//ENCODING WIDGET
				charsetCombo = new Combo(parentComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
				charsetCombo.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));
				charsetCombo.setVisibleItemCount(10);
				charsetCombo.setEnabled(true);
				charsetCombo.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent e) {
						// Each change in the charset combo, whether picked by the user or set by
						// updateSampleRows, is stored as the record charset name.
						flatFileModel.setRecordCharsetName(charsetCombo.getText());
					}
				});
			}
			//DELIMITER WIDGET
			label = new Label(parentComposite, SWT.NONE);
			label.setText("Delimiter:");
			label.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
			delimiterCombo = new Combo(parentComposite, SWT.DROP_DOWN | SWT.BORDER);
						
			String[] items = new String[delimiterOptions.length];
			for (int i = 0; i < items.length; i++) {
				// For the None entry dlm stays null, and string concatenation prints it as the
				// word null inside the quotes.
				String dlm = delimiterOptions[i][1] == null ? null : StringUtils.specCharToString(delimiterOptions[i][1]);
				items[i] = delimiterOptions[i][0] + " \"" + dlm + "\"";
			}
			delimiterCombo.setItems(items);
			
			// Starts on the None item, so the delimiter listeners below keep Reparse disabled
			// until another delimiter is chosen.
			delimiterCombo.setText(items[0]);
			delimiterCombo.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {

					int selectionIndex = delimiterCombo.getSelectionIndex();
					// Reparse is turned off for the None item, or when nothing from the list is
					// selected and the typed text is empty; any other item or typed text turns it
					// on.
					if ((selectionIndex == 0) || ((selectionIndex == -1) && (delimiterCombo.getText().equals(EMPTY_STRING)))) {
						reparseButton.setEnabled(false);
					} else {
						reparseButton.setEnabled(true);
					}
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			delimiterCombo.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));
			delimiterCombo.pack();
			// Repeats the selection rule for typed edits, because typing into an SWT.DROP_DOWN
			// combo sends modify events but no selection event.
			delimiterModifyListener = new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					int selectionIndex = delimiterCombo.getSelectionIndex();
					if ((selectionIndex == 0) || ((selectionIndex == -1) && (delimiterCombo.getText().equals(EMPTY_STRING)))) {
						reparseButton.setEnabled(false);
					} else {
						reparseButton.setEnabled(true);
					}
				}
			};
			delimiterCombo.addModifyListener(delimiterModifyListener);

			//ENCAPSULATOR WIDGET
			label = new Label(parentComposite, SWT.NONE);
			label.setText(" Quote char:");
			label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
			quoteCharViewer = new ComboViewer(parentComposite, SWT.BORDER);
			quoteCharViewer.setContentProvider(new ArrayContentProvider());
			quoteCharViewer.setInput(quoteOptions);
			
			quoteCharViewer.getCombo().addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					Combo quoteCombo = (Combo) e.widget;
					String text = quoteCombo.getText();
					// A typed quote longer than one character, unless it is the both-quotes label,
					// is cut to its first character, and the caret is placed after it.
					if (!text.equals(BOTH_QUOTES) && text.length() > 1) {
						quoteCombo.setText(text.substring(0, 1));
						quoteCombo.setSelection(new Point(1, 1));
					}
					
					if (!EMPTY_STRING.equals(text)) {
						flatFileModel.setQuotedStrings(true);
						// A null quote char together with quoting on stands for both quote marks;
						// updateSampleRows reads it back the same way.
						flatFileModel.setQuoteChar(BOTH_QUOTES.equals(text) ? null : text.charAt(0));
					} else {
						flatFileModel.setQuotedStrings(false);
						flatFileModel.setQuoteChar(null);
					}
				}
			});

			extractNamesButton = new Button(parentComposite, SWT.CHECK);
			extractNamesButton.setText("&Extract names");
			extractNamesButton.setToolTipText("Extract field names from the first line of the input file");
			extractNamesButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			extractNamesButton.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					boolean selected = ((Button)e.getSource()).getSelection();
					// Ticking Extract names makes the model skip one source row, the header line
					// that supplies the names.
					flatFileModel.setSkipSourceRows(selected ? 1 : 0);
					// Normalizing only applies to extracted names, so its checkbox is usable only
					// while Extract names is ticked.
					normalizeNamesButton.setEnabled(selected);
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			normalizeNamesButton = new Button(parentComposite, SWT.CHECK);
			normalizeNamesButton.setText("&Normalize names");
			normalizeNamesButton.setToolTipText("Normalize extracted field names so that they do not contain invalid characters");
			normalizeNamesButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			normalizeNamesButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					flatFileModel.setNormalizeNames(((Button)e.getSource()).getSelection());
				}
			});

			reparseButton = new Button(parentComposite, SWT.NONE);
			reparseButton.setText("&Reparse");
			reparseButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			reparseButton.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Reparsing discards edits and cannot be undone, so refreshAll runs only after
					// the user confirms.
					if (MessageDialog.openQuestion(getShell(), "Warning", reparseConfirmation.toString())) {
						refreshAll();
					}
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}
	}

	/**
	 * Adds given listener to charsetCombo (if set)
	 */
	@Override
	public void addTextModifyListener(ModifyListener listener) {
		if (charsetCombo != null) {
			charsetCombo.addModifyListener(listener);
		}
	}
	
	@Override
	protected void onColumnCreated(final TableColumn column, final int index) {
		column.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				// The column index is looked up among the child fields of the first top-level
				// field, so column N of the preview is child N of that record.
				metadataEditor.setFields(new FieldMetadata[] {
					flatFileModel.getMetadataModel().getFields().get(0)
						.getChildFields().get(index)
				});
				
				Menu menu = new Menu(getShell(), SWT.POP_UP);
				
				MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText(menuRename.toString());
				item.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(org.eclipse.swt.widgets.Event e) {
						renameColumn(index);
					}
				});
				
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(menuRetype.toString());
				item.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(org.eclipse.swt.widgets.Event e) {
						retypeColumn(index);
					}
				});
		
				// The popup opens at the cursor rather than at the header, and a new Menu is
				// created on each click.
				menu.setLocation(event.display.getCursorLocation().x, event.display.getCursorLocation().y);
				menu.setVisible(true);
			}
		});
	}

	private void renameColumn(final int columnIndex) {
		final FieldMetadata fm = flatFileModel.getMetadataModel()
		.getFields().get(0).getChildFields().get(columnIndex);
		InputDialog dialog = new InputDialog(getShell(), renameColumnTitle.toString(), renameColumnLabel.toString(), fm.getName().toString(), new IInputValidator() {
			@Override
			public String isValid(String newText) {
				// The dialog's validator returns null for a valid name and the error text
				// otherwise; InputDialog shows that text and blocks OK while it is non-null.
				MessageHolder attrErr = AttributeConstants.NAME.getError(newText, fm);
				return (attrErr == null ? null : attrErr.toString());
			}
		});
		if (dialog.open() == InputDialog.OK) {
			// The new name is set with a SetPropertyCommand run through the metadata editor's
			// command stack instead of writing the field directly.
			metadataEditor.getCommandStack().execute(new SetPropertyCommand(fm, AttributeConstants.NAME.getName(), dialog.getValue()));
		}
	}

	private void retypeColumn(final int columnIndex) {
		final FieldMetadata fm = flatFileModel.getMetadataModel()
		.getFields().get(0).getChildFields().get(columnIndex);
		// No validator is given here, so any type text the user enters is passed on to the
		// command.
		TextInputDialog dialog = new TextInputDialog(getShell(), retypeColumnTitle.toString(), retypeColumnLabel.toString(), fm.getType().toString());
		if (dialog.open() == InputDialog.OK) {
			metadataEditor.getCommandStack().execute(new SetPropertyCommand(fm, AttributeConstants.TYPE.getName(), dialog.getValue()));
		}
	}

	/**
	 * Stores the delimiter chosen in the delimiter combo into the model (a displayed option text
	 * is converted back to its delimiter) and refreshes the composite.
	 */
	@Override
	protected void refreshAll() {
		String delimiterString;
		int selectionIndex = delimiterCombo.getSelectionIndex();
		// An index of -1 means the combo text does not come from picking a list item: it was
		// typed, or set by updateSampleRows.
		if (selectionIndex == -1) {
			delimiterString = delimiterCombo.getText();
			// Turns an item label back into a delimiter, but only for the option whose escaped
			// delimiter equals the model's current delimiter and whose label equals the combo
			// text; in every other case the text is stored as typed.
			for (String[] delimiter : delimiterOptions) {
				// Skips the None entry, which has no delimiter to match.
				if (delimiter[1] == null || delimiter[1].length() != 1) {
					continue;
				}
				String dlm = StringUtils.specCharToString(delimiter[1]);
				if (!dlm.equals(flatFileModel.getDelimiter())) {
					continue;
				}
				String itemText = delimiter[0] + " \"" + dlm + "\"";
				if (delimiterString.equals(itemText)) {
					delimiterString = dlm;
					break;
				}
			}
		} else {
			// A picked list item maps straight to its delimiter, passed through specCharToString
			// as in the labels.
			delimiterString = StringUtils.specCharToString(delimiterOptions[selectionIndex][1]);
		}
		flatFileModel.setDelimiter(delimiterString);
		// The delimiter must be stored before the base class refreshes, because that refresh
		// reparses using the model.
		super.refreshAll();
	}
	
	/**
	 * Updates this composite with delimiters, quote character, etc.
	 */
	@Override
	public void updateSampleRows() {
		boolean setUp = false;
		//DELIMITER
		for (String[] delimiter : delimiterOptions) {
			// Searches the same single-character options as refreshAll, so a label written here
			// can be mapped back there.
			if (delimiter[1] == null || delimiter[1].length() != 1) {
				continue;
			}
			String dlm = StringUtils.specCharToString(delimiter[1]);
			if (!dlm.equals(flatFileModel.getDelimiter())) {
				continue;
			}
			String itemText = delimiter[0] + " \"" + dlm + "\"";
			// Shows the option label instead of the raw delimiter; setText fires the modify
			// listener, which runs the Reparse rule again.
			delimiterCombo.setText(itemText);
			reparseButton.setEnabled(true);
			extractNamesButton.setSelection(flatFileModel.getSkipSourceRows() == 1);
					
			setUp = true;
			break;
		}
		if (!setUp) {
			String delimiter = flatFileModel.getDelimiter();
			// No escaped option matched, so setErrorMessage either finds an option by the raw or
			// unescaped delimiter or returns the delimiter itself.
			delimiterCombo.setText(setErrorMessage(delimiter));
			// Reparse stays available only when the model holds a non-empty delimiter.
			reparseButton.setEnabled(delimiter != null && !delimiter.equals(EMPTY_STRING));
			extractNamesButton.setSelection(flatFileModel.getSkipSourceRows() == 1);
		}
		// Uses the same rule as the Extract names listener: normalizing is usable only while
		// extraction is ticked.
		normalizeNamesButton.setEnabled(extractNamesButton.getSelection());
		normalizeNamesButton.setSelection(flatFileModel.isNormalizeNames());

		//ENCAPSULATOR
		if (flatFileModel.isQuotedStrings()) {
			if (flatFileModel.getQuoteChar() == null) {
				quoteCharViewer.setSelection(new StructuredSelection(BOTH_QUOTES));
			} else {
				// A single quote char is written as combo text, which also runs the quote modify
				// listener and stores the same values back in the model.
				quoteCharViewer.getCombo().setText(flatFileModel.getQuoteChar().toString());
			}
		} else {
			quoteCharViewer.setSelection(new StructuredSelection(EMPTY_STRING));
		}
		
		//ENCODING
		Set<String> charsetNameSet = charsets.keySet();
		String[] charsetNames = charsetNameSet.toArray(new String[charsetNameSet.size()]);
		int defEncoding = 0;
		// With no matching name, defEncoding ends equal to the array length, which the check below
		// treats as no default.
		for (; defEncoding < charsetNames.length; defEncoding++) {
			// Matching ignores case. If nothing matches, defEncoding ends up equal to
			// charsetNames.length and no default value is set below.
			if (charsetNames[defEncoding].equalsIgnoreCase(flatFileModel.getRecordCharsetName())) {
				break;
			}
		}
		if (includeCharsetCombo) {
			// Replaces all items each time, so the list always holds every name in the charsets
			// map.
			charsetCombo.setItems(charsetNames); //all charset options
			if (defEncoding < charsetNames.length) {
				charsetCombo.setText(charsetNames[defEncoding]); //default value
			}
		}
	}
	
	/**
	 * Returns the combo item text of the option matching given delimiter,
	 * or the delimiter itself if no option matches.
	 */
	private String setErrorMessage(String delimiter) {
		for (int i = 0; i < delimiterOptions.length; i++) {
			String[] delimitersEntry = delimiterOptions[i];
			// An entry matches in three cases: None matches a null delimiter, the stored delimiter
			// equals the option, or it equals the option after stringToSpecChar converts an
			// escaped form back.
			if ((delimitersEntry[1] == null && delimiter == null) ||
					(delimitersEntry[1] != null && delimitersEntry[1].equals(delimiter)) ||
					(delimitersEntry[1] != null && delimitersEntry[1].equals(StringUtils.stringToSpecChar(delimiter)))
				) {
				String dlm = delimiterOptions[i][1] == null ? null : StringUtils.specCharToString(delimiterOptions[i][1]);
				// Builds the label the same way as the combo items, so the returned text is one of
				// those items.
				return delimiterOptions[i][0] + " \"" + dlm + "\"";
			}
		}
		// Falls back to the delimiter itself, which is null if the model has no delimiter.
		return delimiter;
	}
	
	/**
	 * Tries to automatically guess field properties from the data
	 * and sets them into metadata model.
	 */
	@Override
	protected void updateImpliedSettings(boolean forceImpliedSettings) {
		try {
			// The guesser reads the sample data from flatFileModel and writes the guessed field
			// settings back into it; forceImpliedSettings is passed on unchanged.
			DelimitedFormatGuesser.guess(flatFileModel, forceImpliedSettings);
		} catch (IOException e) {
		}
	}
}
