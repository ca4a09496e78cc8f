package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Allows to search in the strings of a SWT table. The search scope can be set
 * to all columns, visible columns or a single column. The dialog includes
 * options to match case, to search for the whole cell contents instead of a
 * substring of the cell and to search by a regular expression instead of a
 * normal string. The matches get highlighted in the table. Clicking the Find
 * button searches with the set parameters for a next match; when the end of
 * the data is reached, the search continues from the beginning. The Find all
 * button searches for all matches and prints the number of them.
 */
public class SearchDialog extends Dialog {
	private static final TextResource searchLabelText = GraphEditor.getResources().createText("SearchDialog.SearchLabel", "Search for:");
	private static final TextResource findButtonText = GraphEditor.getResources().createText("SearchDialog.FindButton", "Find");
	private static final TextResource findAllButtonText = GraphEditor.getResources().createText("SearchDialog.FindAllButton", "Find all");
	private static final TextResource matchCaseButtonText = GraphEditor.getResources().createText("SearchDialog.CaseButton", "Match case");
	private static final TextResource entireCellsButtonText = GraphEditor.getResources().createText("SearchDialog.EntireCellsButton", "Entire cells");
	private static final TextResource regexButtonText = GraphEditor.getResources().createText("SearchDialog.RegularExpressionButton", "Regular expression");
	private static final TextResource directionLabelText = GraphEditor.getResources().createText("SearchDialog.DiretionLabel", "Search direction");
	private static final TextResource rowsButtonText = GraphEditor.getResources().createText("SearchDialog.RowsButton", "Rows");
	private static final TextResource columnsButtonText = GraphEditor.getResources().createText("SearchDialog.ColumnsButton", "Columns");
	private static final TextResource dataEndText = GraphEditor.getResources().createText("SearchDialog.DataEnd", "Reached end of data, searching from the beginning");
	private static final TextResource noMoreFoundText = GraphEditor.getResources().createText("SearchDialog.NoMoreFound", "No more found");
	private static final TextResource foundNumberText = GraphEditor.getResources().createText("SearchDialog.FoundNumber", "occurences found");
	private static final TextResource columnsLabelText = GraphEditor.getResources().createText("SearchDialog.ColumnsLabel", "Columns");
	private static final TextResource allColumnsItemText = GraphEditor.getResources().createText("SearchDialog.AllColumnsItem", "All");
	private static final TextResource visibleColumnsItemText = GraphEditor.getResources().createText("SearchDialog.VisibleColumnsItem", "Visible");
	private static Color backgroundColor = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	private static Color highlightColor = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	private String title;
	// the reference point to determine the start of a next search
	// if it is (-1, -1) then the search starts from the beginning
	private Point lastFoundCell = new Point(-1, -1);
	private Button okButton, regexButton;
	private Table table;
	private Button rowsRadio, columnsRadio;
	private Button matchCaseButton, entireCellsButton;
	private Text searchText;
	private Label statusLabel;
	private Combo scopeCombo;
	// memorize highlighted for possible un-highlight
	private List<Point> highlightedCells = new ArrayList<>();
	// to remember the string last searched for - if the text to search for
	// changes and the Find button is clicked, set the start not from the last
	// found string 
	private String lastSearchText;

	/**
	 * The table is borrowed, not owned: the dialog only recolours its cells and reads their text,
	 * so every stored Point refers to the table's current rows and columns.
	 */
	public SearchDialog(Shell parentShell, String title, Table table) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.title = title;
		this.table = table;
		// reset the foreground of all cells highlighted by a previous search
		for (int i = 0; i < table.getItemCount(); i++) {
			for (int j = 0; j < table.getColumnCount(); j++) {
				if (!table.getItem(i).getForeground(j).equals(backgroundColor)) {
					table.getItem(i).setForeground(j, backgroundColor);
				}
			}
		}
	}

	/**
	 * Gets rid of all the highlights of matches, does not leave any residue.
	 */
	private void clearHighlights() {
		// Points are stored as (column, row), so x is passed as the column index and y selects the
		// item.
		for (Point item : highlightedCells) {
			table.getItem(item.y).setForeground(item.x, backgroundColor);
		}
		highlightedCells.clear();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * Prompts for all the settings.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		Label label = new Label(composite, SWT.NONE);
		label.setText(searchLabelText.toString());
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button findButton = new Button(composite, SWT.PUSH);
		findButton.setText(findButtonText.toString());
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		// The width is derived from the longer "Find all" label so both buttons come out equally
		// wide, about 8 pixels per character; for "Find all" that is 8 * 8 = 64.
		gd.widthHint = findAllButtonText.toString().length() * 8;
		findButton.setLayoutData(gd);
		findButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				SearchDialog.FindRunnable findAction = new SearchDialog.FindRunnable();
				try {
					ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
					// The first true lets the runnable be forked and the second makes it
					// cancelable; the work itself is still pushed back onto the UI thread with
					// syncExec.
					progressMonitorDialog.run(true, true, findAction);
				} catch (Exception ex) {
					// Any failure, including an invalid regular expression thrown from
					// Pattern.compile inside the runnable, ends up here as a generic status text.
					statusLabel.setText("Finding failed.");
				}
			}
		});
		
		searchText = new Text(composite, SWT.BORDER);
		searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		searchText.setFocus();
		searchText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Changing the text invalidates earlier matches, so the highlights go;
				// lastFoundCell is reset separately in the Find action when the text differs.
				clearHighlights();
				statusLabel.setText("");
			}
		});

		Button findAllButton = new Button(composite, SWT.PUSH);
		findAllButton.setText(findAllButtonText.toString());
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.widthHint = findAllButtonText.toString().length() * 8;
		findAllButton.setLayoutData(gd);
		findAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				SearchDialog.FindAllRunnable findAllAction = new SearchDialog.FindAllRunnable();
				try {
					ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
					progressMonitorDialog.run(true, true, findAllAction);
				} catch (Exception ex) {
					statusLabel.setText("Finding failed.");
				}
			}
		});

		matchCaseButton = new Button(composite, SWT.CHECK);
		matchCaseButton.setText(matchCaseButtonText.toString());
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		matchCaseButton.setLayoutData(gd);
		matchCaseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				clearHighlights();
				statusLabel.setText("");
			}
		});
		
		entireCellsButton = new Button(composite, SWT.CHECK);
		entireCellsButton.setText(entireCellsButtonText.toString());
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		entireCellsButton.setLayoutData(gd);
		entireCellsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				clearHighlights();
				statusLabel.setText("");
			}
		});


		
		regexButton = new Button(composite, SWT.CHECK);
		regexButton.setText(regexButtonText.toString());
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		regexButton.setLayoutData(gd);
		regexButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				clearHighlights();
				statusLabel.setText("");
			}
		});
		

		label = new Label(composite, SWT.NONE);
		label.setText(directionLabelText.toString());
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalSpan = 2;
		label.setLayoutData(gd);
		
		Composite directionComposite = new Composite(composite, SWT.NONE);
		directionComposite.setLayout(new GridLayout());
		gd = new GridData(GridData.FILL_BOTH);
		gd.verticalSpan = 2;
		directionComposite.setLayoutData(gd);

		rowsRadio = new Button(directionComposite, SWT.RADIO);
		rowsRadio.setText(rowsButtonText.toString());
		rowsRadio.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		rowsRadio.setSelection(true);

		columnsRadio = new Button(directionComposite, SWT.RADIO);
		columnsRadio.setText(columnsButtonText.toString());
		columnsRadio.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


		label = new Label(composite, SWT.NONE);
		label.setText(columnsLabelText.toString());
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Item indexes are significant: 0 means all columns, 1 means visible columns and index k
		// from 2 on means table column k - 2, as isColumnInScope relies on.
		scopeCombo = new Combo(composite, SWT.READ_ONLY);
		scopeCombo.add(allColumnsItemText.toString());
		scopeCombo.add(visibleColumnsItemText.toString());
		for (TableColumn column : table.getColumns()) {
			scopeCombo.add(column.getText());
		}
		scopeCombo.select(0);
		scopeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		statusLabel = new Label(composite, SWT.NONE);

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		// The label is sized for the longest status message, at about 6 pixels per character.
		gd.widthHint = dataEndText.toString().length() * 6;
		statusLabel.setLayoutData(gd);

		applyDialogFont(composite);

		return composite;
	}

	/**
	 * Reports if the string to search for matches the cell text, either as
	 * the entire cell or as a substring of it.
	 * @param matched The string to compare
	 * @param needle the string to search for
	 * @param matchCase Whether the search should be case sensitive
	 * @param entireCell whether the matched string should be entirely the needle 
	 * @return whether the needle matches within the cell
	 */
	static boolean matchText(String matched, String needle, boolean matchCase, boolean entireCell) {
		if (entireCell) {
			if (matchCase) {
				// No null check: matched and needle both come from widget text in this class.
				return matched.equals(needle);
			}
			return matched.equalsIgnoreCase(needle);
		}
		if (matchCase) {
			return matched.contains(needle);
		}
		// Both sides are lower-cased with the default locale before the substring test.
		return matched.toLowerCase().contains(needle.toLowerCase());
	}
	
	/**
	 * Reports if a regexp pattern matches the string. Whether the matches should be entire is parameterized. 
	 * @param matched The string to compare
	 * @param pattern The pattern to search for
	 * @param entireCell whether the matched string should reflect the whole pattern 
	 * @return whether the pattern matches within the cell
	 */
	static boolean matchPattern(String matched, Pattern pattern, boolean entireCell) {
		if (entireCell) {
			// matches() demands the whole cell, while find() accepts any substring match.
			return pattern.matcher(matched).matches();
		}
		return pattern.matcher(matched).find();
	}
	
	/**
	 * Searches a regular expression or the search text in a cell, checks its
	 * presence with all flags and if it wasn't searched already (if last found
	 * cell is "after") and highlights it in case.
	 * 
	 * @param pattern
	 *            pattern to search, or null to search for the plain text
	 * @param column
	 * @param row
	 * @param rowsDirection
	 *            searching rows (true) or columns (false) first
	 * @return true if pattern found, false otherwise
	 */
	boolean searchCell(Pattern pattern, int column, int row, boolean rowsDirection) {
		// Only a cell that is in scope and lies strictly after lastFoundCell can be a match, so
		// repeated Find calls move forward one hit at a time.
		if (isColumnInScope(column)) {
			if (isAfterInDirection(column, row, lastFoundCell.x, lastFoundCell.y, rowsDirection)) {
				// search by regexp or by text?
				if (null != pattern) {
					// check the match using regexp
					if (matchPattern(table.getItem(row).getText(column), pattern, entireCellsButton.getSelection())) {
						// matching the text, if it was found before, inform
						if (table.getItem(row).getForeground(column).equals(highlightColor)) {
							statusLabel.setText(noMoreFoundText.toString());
						}
						// highlight
						table.getItem(row).setForeground(column, highlightColor);
						// The same cell can be added more than once across Find calls;
						// clearHighlights just resets it again.
						highlightedCells.add(new Point(column, row));
						// scroll the found cell into view
						table.showItem(table.getItem(row));
						table.showColumn(table.getColumn(column));
						// Storing the hit as the new reference point makes the next search begin
						// after it.
						lastFoundCell.x = column;
						lastFoundCell.y = row;
						return true;
					}
				} else {
					if (matchText(table.getItem(row).getText(column), searchText.getText(), matchCaseButton.getSelection(), entireCellsButton.getSelection())) {
						if (table.getItem(row).getForeground(column).equals(highlightColor)) {
							statusLabel.setText(noMoreFoundText.toString());
						}
						// highlight
						table.getItem(row).setForeground(column, highlightColor);
						highlightedCells.add(new Point(column, row));
						// scroll the found cell into view
						table.showItem(table.getItem(row));
						table.showColumn(table.getColumn(column));
						lastFoundCell.x = column;
						lastFoundCell.y = row;
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Compares two cells to determine whether one is or isn't "after" the other
	 * one, depending on the search direction.
	 * 
	 * @param column
	 *            column from which the next cell of the search should be
	 *            compared
	 * @param row
	 * @param lastColumn
	 * @param lastRow
	 * @param rowsDirection
	 *            rows or columns direction first?
	 * @return whether the tested coordinates lie after the last found cell in
	 *         the desired search direction
	 */
	boolean isAfterInDirection(int column, int row, int lastColumn, int lastRow, boolean rowsDirection) {
		// diagonally before or after
		if (column < lastColumn && row < lastRow) {
			// With lastFoundCell at (-1, -1), every real cell has both coordinates greater, so the
			// search starts from the first cell.
			return false;
		}
		if (column > lastColumn && row > lastRow) {
			return true;
		}
		// otherwise decide by the axis of the direction being searched
		if (column < lastColumn && !rowsDirection) {
			return false;
		}
		if (column > lastColumn && !rowsDirection) {
			return true;
		}
		if (row < lastRow && rowsDirection) {
			return false;
		}
		if (row > lastRow && rowsDirection) {
			return true;
		}
		// if nothing else helped but one is at the direction, compare the axis
		// from which the direction goes
		if (column == lastColumn) {
			if (row <= lastRow) {
				return false;
			} else {
				return true;
			}
		}
		if (row == lastRow) {
			if (column <= lastColumn) {
				return false;
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reports whether the column is in the set search scope.
	 * @param column the column number to report
	 * @return whether the column is in the searched scope
	 */
	boolean isColumnInScope(int column) {
		// all columns
		if (scopeCombo.getSelectionIndex() == 0) {
			return true;
			// only visible columns
		} else if (scopeCombo.getSelectionIndex() == 1) {
			// A column hidden by zero width counts as not visible.
			return table.getColumn(column).getWidth() > 0;
			// only the one selected
		} else {
			// Index 2 maps to column 0, index 3 to column 1, and so on.
			return scopeCombo.getSelectionIndex() - 2 == column;
		}
	}

	/**
	 * Class to handle the progress monitor of finding.
	 *
	 */
	private class FindRunnable implements IRunnableWithProgress {
		Pattern pattern;
		
		/**
		 * This method starts the search. It is called by the progress monitor
		 * dialog that opens once the Find button is clicked.
		 */
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			monitor.beginTask("Finding ...", IProgressMonitor.UNKNOWN);
			searchInBackground();
			monitor.done();
		}

		/**
		 * Searches for next occurrence of the text and highlights it.
		 */
		private void searchInBackground() {
			// the search accesses the widgets, so it is run on the UI thread
			Display.getDefault().syncExec(new Runnable() {
						public void run() {
						    String newText = searchText.getText();
							// if the search should restart because the last
							// text to search for is different then the one to 
							// search for now, reset the last found location
							if ((lastSearchText != null) && !lastSearchText.equals(newText)) {
								lastFoundCell.x = -1;
								lastFoundCell.y = -1;
							}
							lastSearchText = newText;
							if (!regexButton.getSelection()) {
								// Rows first direction
								if (rowsRadio.getSelection()) {
									// Rows first direction works from top down
									for (int j = 0; j < table.getItemCount(); j++) {
										for (int i = 0; i < table.getColumnCount(); i++) {
											if (searchCell(null, i, j, true)) {
												return;
											}
										}
									}
								// Columns first if searched for first
								} else {
									// Columns first direction works from left down
									for (int i = 0; i < table.getColumnCount(); i++) {
										for (int j = 0; j < table.getItemCount(); j++) {
											if (searchCell(null, i, j, false)) {
												return;
											}
										}
									}
								}
							// Using regex to search
							} else {
								// prepare the regular expression to search for a match
								// based on the "Match case" button
								if (matchCaseButton.getSelection()) {
									// The pattern is compiled on each click; a malformed
									// expression throws and no search takes place.
									pattern = Pattern.compile(searchText.getText());
								} else {
									// if not matching case, it means IGNORing case
									pattern = Pattern.compile(searchText.getText(), Pattern.CASE_INSENSITIVE);
								}
								if (rowsRadio.getSelection()) {
									// Rows first direction works from top down
									for (int j = 0; j < table.getItemCount(); j++) {
										for (int i = 0; i < table.getColumnCount(); i++) {
											if (searchCell(pattern, i, j, true)) {
												return;
											}
										}
									}
								// Columns first if searched for first
								} else {
									// Columns first direction works from left down
									for (int i = 0; i < table.getColumnCount(); i++) {
										for (int j = 0; j < table.getItemCount(); j++) {
											if (searchCell(pattern, i, j, false)) {
												return;
											}
										}
									}
								}
							}
							// if no more was found on one run, search only until end and if it still ain't there, that's it.
							if (lastFoundCell.x == -1 && lastFoundCell.y == -1) {
								statusLabel.setText(noMoreFoundText.toString());
							} else {
								statusLabel.setText(dataEndText.toString());
								lastFoundCell.x = -1;
								lastFoundCell.y = -1;
								searchInBackground();
							}
						}
					});
		}

	}
	/**
	 * Class to handle the progress monitor of finding all matches.
	 *
	 */
	private class FindAllRunnable implements IRunnableWithProgress {
		Pattern pattern;
		
		/**
		 * This method starts the search. It is called by the progress monitor
		 * dialog that opens once the Find all button is clicked.
		 */
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			monitor.beginTask("Finding all ...", IProgressMonitor.UNKNOWN);
			collectAllMatches();
			monitor.done();
		}

		/**
		 * Searches for all occurrences of the text from the beginning and
		 * reports their number.
		 */
		private void collectAllMatches() {
			// the search accesses the widgets, so it is run on the UI thread
			Display.getDefault().syncExec(new Runnable() {
						public void run() {
							// Every cell is after (-1, -1) only for the first hit; each hit
							// advances lastFoundCell, and because the scan is row-major and uses
							// the rows direction, every later cell stays after it.
							lastFoundCell.x = -1;
							lastFoundCell.y = -1;
							int counter = 0;
							if (!regexButton.getSelection()) {
								// Rows first direction
								for (int j = 0; j < table.getItemCount(); j++) {
									for (int i = 0; i < table.getColumnCount(); i++) {
										if (searchCell(null, i, j, true)) {
											counter++;
										}
									}
								}
							} else {
								// prepare the regular expression to search for a match
								// based on the "Match case" button
								if (matchCaseButton.getSelection()) {
									pattern = Pattern.compile(searchText.getText());
								} else {
									// if not matching case, it means IGNORing case
									pattern = Pattern.compile(searchText.getText(), Pattern.CASE_INSENSITIVE);
								}
								// The regex branch always scans row-major, ignoring the direction
								// radio buttons, so the order agrees with the true rowsDirection
								// argument.
								for (int j = 0; j < table.getItemCount(); j++) {
									for (int i = 0; i < table.getColumnCount(); i++) {
										if (searchCell(pattern, i, j, true)) {
											counter++;
										}
									}
								}
							}
							// After this the next Find continues after the last cell counted here.
							statusLabel.setText(counter + " " + foundNumberText.toString());
						}
					});
		}

	}

}
