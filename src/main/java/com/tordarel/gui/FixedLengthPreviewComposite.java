/*
 * Shows sample rows of a fixed-length record in a table whose columns map by position to the child
 * fields of the first top-level field of the metadata model. Clicking a column header opens a menu
 * to rename, resize, retype, split, merge, add or remove fields. Each of these runs as a command
 * on the metadata editor's command stack. Dragging a column edge turns the pixel change into a
 * character count and resizes the field. With "keep line width" on, the next field gives or takes
 * the same amount. Pixel widths are tracked in columnWidths, which onColumnsCreated must allocate
 * before onColumnCreated fills it.
 */
package com.tordarel.gui;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;

/** Preview pane for fixed-length records
 */
public class FixedLengthPreviewComposite extends AbstractPreviewComposite {
	/** Upper limit on the number of columns that can be added interactively by the user */
	private static final int MAX_ADDED_COLUMNS = 100;
	
	private static final TextResource keepLineWidthLabel = GraphEditor.getResources().createText("FixedLengthPreviewComposite.KeepLineWidth", "&Keep line width");
	private static final TextResource dragColumnsHint = GraphEditor.getResources().createText("FixedLengthPreviewComposite.DragColumnsLabel", "Hint: Drag table header column edges to change the size of fields");
	
	private static final TextResource renameColumnTitle = GraphEditor.getResources().createText("FixedLengthPreviewComposite.RenameColumnTitleLabel", "Column name");
	private static final TextResource renameColumnPrompt = GraphEditor.getResources().createText("FixedLengthPreviewComposite.RenameColumnLabel", "Enter new column name");
	private static final TextResource resizeColumnTitle = GraphEditor.getResources().createText("FixedLengthPreviewComposite.ResizeColumnTitleLabel", "Column size");
	private static final TextResource resizeColumnPrompt = GraphEditor.getResources().createText("FixedLengthPreviewComposite.ResizeColumnLabel", "Enter new column size");
	private static final TextResource retypeColumnTitle = GraphEditor.getResources().createText("FixedLengthPreviewComposite.RetypeColumnTitleLabel", "Column type");
	private static final TextResource retypeColumnPrompt = GraphEditor.getResources().createText("FixedLengthPreviewComposite.RetypeColumnLabel", "Enter new column type");
	private static final TextResource addColumnsTitle = GraphEditor.getResources().createText("FixedLengthPreviewComposite.AddColumnsTitleLabel", "Add columns");
	private static final TextResource addColumnPrompt = GraphEditor.getResources().createText("FixedLengthPreviewComposite.AddColumnLabel", "How many column to add?");
	
	/* Context menu actions */
	private static final TextResource menuRename = GraphEditor.getResources().createText("FixedLengthPreviewComposite.MenuRename", "Rename...");
	private static final TextResource menuResize = GraphEditor.getResources().createText("FixedLengthPreviewComposite.MenuResize", "Resize...");
	private static final TextResource menuRetype = GraphEditor.getResources().createText("FixedLengthPreviewComposite.MenuRetype", "Retype...");
	private static final TextResource menuSplitColumn = GraphEditor.getResources().createText("FixedLengthPreviewComposite.MenuSplitColumn", "Split column");
	private static final TextResource menuMergeColumn = GraphEditor.getResources().createText("FixedLengthPreviewComposite.MenuMergeColumn", "Merge column");
	private static final TextResource menuAddColumn = GraphEditor.getResources().createText("FixedLengthPreviewComposite.MenuAddColumn", "Add column");
	private static final TextResource menuAddColumns = GraphEditor.getResources().createText("FixedLengthPreviewComposite.MenuAddColumns", "Add columns...");
	private static final TextResource menuRemoveColumn = GraphEditor.getResources().createText("FixedLengthPreviewComposite.MenuRemoveColumn", "Remove column");
	
	/**
	 * Messages returned by the add-columns validator; the size limit is built into the text once,
	 * when the class is initialised.
	 */
	private static final TextResource errorNotNumber = GraphEditor.getResources().createText("FixedLengthPreviewComposite.ColumnCountNotNumberErrorMessage", "Column count must be a number");
	private static final TextResource errorNotPositive = GraphEditor.getResources().createText("FixedLengthPreviewComposite.ColumnCountNotPositiveErrorMessage", "Column count must be a positive number");
	private static final TextResource errorTooLarge = GraphEditor.getResources().createText("FixedLengthPreviewComposite.ColumnCountTooLargeMessage", "Unable to add more than " + MAX_ADDED_COLUMNS + " columns at once");

	/**
	 * Name, type and size given to every field created by createAddColumnsCommand;
	 * defaultCountText pre-fills the add-columns dialog.
	 */
	private static final String defaultFieldType = "string";
	private static final int defaultFieldSize = 3;
	private static final String defaultFieldName = "Field";
	private static final String defaultCountText = "1";
	
	/**
	 * Last known pixel width of each table column, indexed like the columns. The resize listener
	 * compares a new width against this to find how far the user dragged.
	 */
	private Integer[] columnWidths;
	
	private Combo charsetCombo;
	
	/**
	 * Every charset name the JVM supports, keyed by canonical name, used to fill the charset
	 * combo.
	 */
	private Map charsets = Charset.availableCharsets();
	
	/**
	 * Static, so the choice is shared by all instances of this composite; the resize listener
	 * reads it to decide whether the next field compensates.
	 */
	private static boolean keepLineWidth = true;
	private Button keepLineWidthButton;
	
	public FixedLengthPreviewComposite(Composite parent, int style, int exampleLines, boolean includeCharsetCombo) {
		super(parent, style, exampleLines, 1, true, includeCharsetCombo);
	}

	/**
	 * Matches the widgets createOptionsArea adds: the checkbox and the hint label, plus the
	 * charset combo when sizingColumns is set.
	 */
	@Override
	protected int getColumnCount() {
		return 2 + (sizingColumns ? 1 : 0);
	}

	@Override
	protected void createOptionsArea(Composite container) {
		// Charset combo box for selecting the character set of the record
		if (sizingColumns) { 
			charsetCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
			charsetCombo.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));
			charsetCombo.setVisibleItemCount(10);
			charsetCombo.setEnabled(true);
			// Each change of the combo text is written straight into the model as the record
			// charset name.
			charsetCombo.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					flatFileModel.setRecordCharsetName(charsetCombo.getText());
				}
			});
		}

		keepLineWidthButton = new Button(container, SWT.CHECK);
		keepLineWidthButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));
		keepLineWidthButton.setText(keepLineWidthLabel.toString());
		// The box starts checked whatever the static flag holds; the flag changes only when the
		// user toggles the box.
		keepLineWidthButton.setSelection(true);
		keepLineWidthButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				keepLineWidth = keepLineWidthButton.getSelection();
			}
		});

		Label hintLabel = new Label(container, SWT.NONE);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.END;
		hintLabel.setLayoutData(gd);
		hintLabel.setText(dragColumnsHint.toString());
		hintLabel.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
	}

	@Override
	public void addTextModifyListener(ModifyListener listener) {
		// Without a charset combo, the given listener is not registered anywhere.
		if (charsetCombo != null)
			charsetCombo.addModifyListener(listener);
	}
	
	@Override
	protected void onColumnsCreated(int length) {
		// Sized to the new column count; onColumnCreated then writes one entry per index, so this
		// must run first.
		this.columnWidths = new Integer[length];		
	}

	private void renameColumn(int columnIndex) {
		// The column index selects a child of the first top-level field, the same mapping every
		// column operation here uses.
		final FieldMetadata fm = flatFileModel.getMetadataModel().getFields().get(0).getChildFields().get(columnIndex);
		InputDialog dialog = new InputDialog(getShell(), renameColumnTitle.toString(), renameColumnPrompt.toString(), fm.getName().toString(), new IInputValidator() {
			@Override
			public String isValid(String newText) {
				MetadataAttribute attr = AttributeConstants.NAME;
				MessageHolder attrErr = attr.getError(newText, fm);
				return (attrErr == null) ? null : attrErr.toString();
			}
		});
		// The name runs through the NAME attribute's validator while the user types; on OK, the
		// value is applied as a SetPropertyCommand so it can be undone through the stack.
		if (dialog.open() == Dialog.OK)
			metadataEditor.getCommandStack().execute(new SetPropertyCommand(fm, AttributeConstants.NAME.getName(), dialog.getValue()));
	}

	private void resizeColumn(int columnIndex) {
		final FieldMetadata fm = flatFileModel.getMetadataModel().getFields().get(0).getChildFields().get(columnIndex);
		InputDialog dialog = new InputDialog(getShell(), resizeColumnTitle.toString(), resizeColumnPrompt.toString(), fm.getSize().toString(), new IInputValidator() {
			@Override
			public String isValid(String newText) {
				MetadataAttribute attr = AttributeConstants.SIZE;
				MessageHolder attrErr = attr.getError(newText, fm);
				return (attrErr == null) ? null : attrErr.toString();
			}
		});
		if (dialog.open() == Dialog.OK)
			metadataEditor.getCommandStack().execute(new SetPropertyCommand(fm, AttributeConstants.SIZE.getName(), dialog.getValue()));
	}

	private void retypeColumn(int columnIndex) {
		final FieldMetadata fm = flatFileModel.getMetadataModel().getFields().get(0).getChildFields().get(columnIndex);
		// No validator is attached here, so any text the user confirms is stored as the type.
		TextInputDialog dialog = new TextInputDialog(getShell(), retypeColumnTitle.toString(), retypeColumnPrompt.toString(), fm.getType().toString());
		if (dialog.open() == Dialog.OK)
			metadataEditor.getCommandStack().execute(new SetPropertyCommand(fm, AttributeConstants.TYPE.getName(), dialog.getValue()));
	}
	
	/**
	 * Builds one compound command that inserts countToAdd new fields at positions columnIndex,
	 * columnIndex+1 and so on. With keepSize, it also shrinks existing fields so that the record
	 * keeps its total width.
	 */
	private Command createAddColumnsCommand(int columnIndex, int countToAdd, boolean keepSize) {
		FieldMetadata pfm = flatFileModel.getMetadataModel().getFields().get(0);
		Set<String> addingBuffer = new HashSet<String>();
		CompoundCommand cc = new CompoundCommand();
		int sizeToDivide = 0;
		int j;
		ExString exNameBase = pfm.getChildFields().get(columnIndex).getName();
		// New names derive from the clicked column's name, or "Field" if it has none, followed by
		// an underscore and a number.
		String nameBase = ( exNameBase != null ? exNameBase.getValue() : defaultFieldName ) + "_";
		for (int i = 0; i < countToAdd; i++) {
			FieldMetadata newField = new FieldMetadata(flatFileModel.getMetadataModel(), pfm);
			// Finds the smallest free suffix. Example: with column "Amount" and an existing
			// "Amount_1", the first new field gets "Amount_2". The next one skips both buffered
			// names and gets "Amount_3".
			for (j = 1; !isNameAvailable(pfm, addingBuffer, nameBase + j);) 
				j++;
			newField.setName(new ExString(nameBase + j));
			newField.setType(new ExString(defaultFieldType));
			newField.setSize(new ExString(String.valueOf(defaultFieldSize)));
			cc.add(new AddChildFieldCommand(newField, columnIndex + i, pfm));
			// Running total of characters added, 3 per new field, which keepSize must take back
			// from existing fields.
			sizeToDivide += defaultFieldSize;
		}
		if (keepSize) {
			int sizeDecrease;
			int size;
			List<FieldMetadata> lfm = pfm.getChildFields();
			// lfm still holds the fields as they were before insertion, since the add commands
			// have not run yet. This loop shrinks the clicked field first and then the fields to
			// its right, one by one, until the added width is absorbed.
			for (int i = columnIndex + 1; i < lfm.size() + 1 && sizeToDivide > 0 ; i++) {
				size = getFieldSize(lfm.get(i - 1));
				sizeDecrease = sizeToDivide;
				// A field gives at most size-1 characters, so none drops below 1. Example: adding
				// 3 beside fields of sizes 2 and 10 shrinks the first to 1 (taking 1) and the
				// second to 8 (taking 2).
				sizeDecrease = Math.min(size - 1, sizeToDivide);
				if (sizeDecrease > 0)
					cc.add(new SetPropertyCommand(lfm.get(i - 1), AttributeConstants.SIZE.getName(), String.valueOf(size - sizeDecrease)));
				sizeToDivide -= sizeDecrease;
			}
			// Whatever the right side could not absorb is taken from fields to the left of the
			// clicked one, moving outward.
			for (int i = columnIndex - 1; i >= 0 && sizeToDivide > 0 ; i--) {
				size = Integer.valueOf(lfm.get(i).getSize().toString());
				sizeDecrease = sizeToDivide;
				sizeDecrease = Math.min(size - 1, sizeToDivide);
				if (sizeDecrease > 0)
					cc.add(new SetPropertyCommand(lfm.get(i), AttributeConstants.SIZE.getName(), String.valueOf(size - sizeDecrease)));
				sizeToDivide -= sizeDecrease;
			}
		}
		return cc;
	}
	
	/** Retrieves the size (length) of the field.
	 * @param fieldMetadata
	 * @return size of the field. 0 in case of error */
	private short getFieldSize(FieldMetadata fieldMetadata) {
		ExString sizeExString = fieldMetadata.getSize();
		//We do this just to prevent exception below
		if (sizeExString == null) {
			return 0;
		}
		String sizeString = sizeExString.getValue();
		if (sizeString == null) {
			return 0;
		}
		//Parse it
		try {
			// Short.valueOf also throws NumberFormatException for values outside the short range,
			// so these sizes give 0 as well.
			return Short.valueOf(sizeString);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void addColumn(int columnIndex, boolean keepSize) {
		// Even a single column goes through the compound builder, so the insert and any size
		// changes undo as one step.
		metadataEditor.getCommandStack().execute(createAddColumnsCommand(columnIndex, 1, keepSize));
	}
	
	private void promptAddColumns(int columnIndex, boolean keepSize) {
		InputDialog dialog = new InputDialog(getShell(), addColumnsTitle.toString(), addColumnPrompt.toString(),
				defaultCountText, new IInputValidator() {
			@Override
			public String isValid(String newText) {
				int count;
				try {
					// Rejects text that is not an integer, negative counts, and counts over
					// MAX_ADDED_COLUMNS; the dialog's OK stays unavailable while the validator
					// returns a message.
					count = Integer.valueOf(newText);
				}
				catch (NumberFormatException e) {
					return errorNotNumber.toString();
				}
				if (count < 0) {
					return errorNotPositive.toString();
				}
				if (count > MAX_ADDED_COLUMNS) {
					return errorTooLarge.toString();
				}
				return null;
			}
		});
		if (dialog.open() == Dialog.OK) {
			int countToAdd;
			try {
				// The confirmed text is parsed again, because the validator's parsed value is not
				// kept.
				countToAdd = Integer.valueOf(dialog.getValue());
			}
			catch (NumberFormatException e) {
				// Should not happen: validator should have already taken care of this error
				return;
			}
			metadataEditor.getCommandStack().execute(createAddColumnsCommand(columnIndex, countToAdd, keepSize));
		}	
	}

	/**
	 * Deletes one field. With doMerge, its width goes to a neighbour so the line width is kept;
	 * without it, the line simply gets shorter.
	 */
	private void mergeOrRemoveColumn(int columnIndex, boolean doMerge) {
		List<FieldMetadata> lfm = flatFileModel.getMetadataModel().getFields().get(0).getChildFields();
		FieldMetadata fm = lfm.get(columnIndex);
		// Size is read before the delete command is queued, so the width that is passed on is the
		// width of the field being deleted.
		int sizeToDivide = getFieldSize(fm);
		CompoundCommand cc = new CompoundCommand();		
		cc.add(new DeleteFieldsCommand(new FieldMetadata[]{fm}));
		if (doMerge) {
			//select target column
			if (columnIndex < lfm.size() - 1) {
				fm = lfm.get(columnIndex + 1);
			}
			else if (columnIndex > 0) {
				fm = lfm.get(columnIndex - 1);
			}
			else {
				//we deleted last column => no place for storing the data.
				//if user wants to delete this column, he should delete whole record
				return;
			}
			// When merging the only column, execution never gets here. The method returns before
			// executing anything, so the delete is dropped too.
			cc.add(new SetPropertyCommand(fm, AttributeConstants.SIZE.getName(), String.valueOf(getFieldSize(fm) + sizeToDivide)));
		}
		// Delete and size change run as one compound command, so one undo restores both.
		metadataEditor.getCommandStack().execute(cc);
	}
	
	@Override
	protected void onColumnCreated(TableColumn column, final int index) {
		// Records the starting pixel width that the resize listener measures drags against.
		this.columnWidths[index] = column.getWidth();
		column.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// A header click first selects the matching field in the metadata editor, then
				// builds a new popup menu on each click.
				metadataEditor.setFields(new FieldMetadata[]{flatFileModel.getMetadataModel().getFields().get(0).getChildFields().get(index)});
				// Create context menu for a column
				Menu menu = new Menu(getShell(), SWT.POP_UP);
				MenuItem item;
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(menuRename.toString());
				item.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event e) {
						renameColumn(index);
					}
				});
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(menuResize.toString());
				item.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event e) {
						resizeColumn(index);
					}
				});
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(menuRetype.toString());
				item.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event e) {
						retypeColumn(index);
					}
				});
				item = new MenuItem(menu, SWT.SEPARATOR);
				item = new MenuItem(menu, SWT.PUSH);
				// Split inserts a field with keepSize=true, so neighbouring fields shrink to make
				// room, while the two "Add" items below pass false and widen the line.
				item.setText(menuSplitColumn.toString());
				item.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event e) {
						addColumn(index, true);
					}
				});
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(menuMergeColumn.toString());
				item.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event e) {
						mergeOrRemoveColumn(index, true);
					}
				});
				item = new MenuItem(menu, SWT.SEPARATOR);		
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(menuAddColumn.toString());
				item.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event e) {
						addColumn(index, false);
					}
				});
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(menuAddColumns.toString());
				item.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event e) {
						promptAddColumns(index, false);
					}
				});
				item = new MenuItem(menu, SWT.PUSH);
				item.setText(menuRemoveColumn.toString());
				item.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event e) {
						mergeOrRemoveColumn(index, false);
					}
				});
				// The menu opens at the mouse position rather than at the header.
				menu.setLocation(event.display.getCursorLocation().x, event.display.getCursorLocation().y);
				menu.setVisible(true);
			}
		});
		column.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Drag-resizing is ignored while sizingColumns is set.
				if (AbstractPreviewComposite.sizingColumns) 
					return;
				int i;
				TableColumn column = (TableColumn) event.widget;
				TableColumn[] columns = column.getParent().getColumns();
				// Finds the resized column by identity among the table's columns to get its index
				// into columnWidths and the field list.
				for (i = 0; i < columns.length && columns[i] != column; i++) 
					;
				if (i == columns.length) {
					Assert.fail("Column being resized not found");
					return;
				}
				// Pixel drag since the last stored width; getFontSize serves as the pixel width of
				// one character.
				int delta = (column.getWidth() - columnWidths[i]);
				int charWidth = getFontSize();
				// Drags of at most one character width are ignored, and integer division truncates
				// the rest. Example: charWidth 7 and a width going from 70 to 92 give delta 22 and
				// charDelta 3.
				if (Math.abs(delta) > charWidth) {
					int charDelta = delta / charWidth;
					FieldMetadata rm = flatFileModel.getMetadataModel().getFields().get(0);
					// The last column has no right neighbour, so it is never resized by dragging
					// and no reload happens.
					if (i+1 >= rm.getChildFields().size()) {
						return;
					}
					FieldMetadata fm = rm.getChildFields().get(i);
					int currentColumnSize = getFieldSize(fm);
					fm = rm.getChildFields().get(i+1);
					int nextColumnSize = getFieldSize(fm);
		            // With keepLineWidth on, a next field of size 1 cannot shrink, so only a drag
		            // to the left (negative charDelta) gets through.
		            if (!keepLineWidth || (nextColumnSize > 1) || (charDelta < 0)) {
		                CompoundCommand cc;
		                if (keepLineWidth) {
		                    // Clamps so that both fields keep at least 1 character. Example:
		                    // current 5, next 4, charDelta 6 is reduced to 3, giving sizes 8 and
		                    // 1.
		                    charDelta = Math.min(charDelta, nextColumnSize - 1);
		                    charDelta = Math.max(charDelta, -currentColumnSize + 1);
		                }
		                cc = new CompoundCommand();
		                fm = flatFileModel.getMetadataModel().getFields().get(0).getChildFields().get(i);
		                // The command gets the shared columnWidths array, the column index and the
		                // pixel change charDelta*charWidth, along with the new size, which is
		                // floored at 1.
		                cc.add(new ColumnIndexAdjustCommand(fm, AttributeConstants.SIZE.getName(), String.valueOf(Math.max(1,getFieldSize(fm) + charDelta)), columnWidths, i, charDelta * charWidth));
		                if (keepLineWidth) {
		                    fm = flatFileModel.getMetadataModel().getFields().get(0).getChildFields().get(i + 1);
		                    // The neighbour changes by the opposite amount, so the two sizes
		                    // together stay the same.
		                    cc.add(new ColumnIndexAdjustCommand(fm, AttributeConstants.SIZE.getName(), String.valueOf(Math.max(1, nextColumnSize - charDelta)), columnWidths, i + 1, - charDelta * charWidth));
		                }
		                metadataEditor.getCommandStack().execute(cc);
		            }
    	            // The preview reloads after every drag past the threshold, including when the
    	            // guard above skipped the commands.
    	            reload(false);
				}
			}
		});
	}

	/**
	 * A name is free only if it is non-null, not already taken in this batch, and not used by any
	 * current child of the record. Children with no name are skipped.
	 */
	private boolean isNameAvailable(FieldMetadata record, Set<String> addingBuffer, String name) {
	    if (name == null)
	        return false;
	    if (addingBuffer.contains(name)) {
	        return false;
	    }
        // The name is reserved before the existing fields are checked, so a rejected candidate
        // also stays in the buffer; later iterations skip it either way.
        addingBuffer.add(name);
        List<FieldMetadata> fields = record.getChildFields();
        ExString nameString;
        String nameToCompare;
        for (FieldMetadata field : fields) {
            nameString = field.getName();
            if (nameString == null) {
                continue;
            }
            nameToCompare = nameString.getValue();
            if (name.equals(nameToCompare)) {
                return false;
            }
        }
        return true;
	}
	
	@Override
	protected void updateImpliedSettings(boolean forceImpliedSetting) {
	}

	@Override
	public void updateSampleRows() {
		// availableCharsets is sorted by canonical name, so the combo lists names alphabetically.
		Set charsetNameSet = charsets.keySet();
		String[] charsetNames = (String[]) charsetNameSet.toArray(new String[charsetNameSet.size()]);
		int defEncoding;
		// Case-insensitive search for the model's charset; defEncoding ends up equal to the array
		// length when no name matches.
		for (defEncoding = 0; defEncoding < charsetNames.length; defEncoding++) {
			if (charsetNames[defEncoding].equalsIgnoreCase(flatFileModel.getRecordCharsetName()))
				break;
		}
		
		// The combo exists only when sizingColumns is set. When no name matched, it receives the
		// items but its text is left unset.
		if (this.sizingColumns) {
			this.charsetCombo.setItems(charsetNames);
			if (defEncoding < charsetNames.length)
				this.charsetCombo.setText(charsetNames[defEncoding]);
		}
		
	}
}
