/*
 * Provides a dialog cell editor that fills a sheet-name property from the sheets found in the
 * configured Excel input. When the dialog opens, SheetNameCellEditor reads the fileURL and parser
 * properties and runs SheetNameLoader in a progress dialog to collect sheet names from every
 * source of that URL. The user then selects one or more names, which are joined with commas into
 * the new value. Missing input, a load failure, cancellation or a closed dialog each return the
 * current value unchanged.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.SheetSelectionDialog;
import com.tordarel.gui.jface.viewers.EditableDialogCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.data.formatter.XLSFormatter.XLSType;
import org.aldetec.data.parser.JExcelXLSDataParser;
import org.aldetec.data.parser.XLSParser;
import org.aldetec.data.parser.XLSXDataParser;
import org.aldetec.util.ReadableChannelIterator;
import org.aldetec.util.string.StringUtils;

/**
 * Property toolkit for entering sheet names for reading of data from Excel
 * files.
 * 
 * @see JExcelXLSDataParser
 */
public class SheetNameToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		// The graph supplies the project URL that is passed on to the loader along with the file
		// URL.
		return new SheetNameCellEditor(parent, getPropertySource(), ((ETLComponent) getEditableValue()).getGraph());
	}

	/**
	 * Dialog cell editor for editing of Excel sheet names.
	 */
	private static class SheetNameCellEditor extends EditableDialogCellEditor {

		private ETLGraph graph;
		private IPropertySource propertySource;

		/**
		 * These are the names of sibling properties read from the property source each time the
		 * dialog opens.
		 */
		private final static String FILE_URL_PROPERTY = "fileURL";
		private final static String PARSER_PROPERTY = "parser";

		private final static String SHEET_SEPARATOR = ",";

		public SheetNameCellEditor(Composite composite, IPropertySource propertySource, ETLGraph graph) {
			super(composite, ExString.class);
			this.propertySource = propertySource;
			this.graph = graph;
		}

		@Override
		protected Object openDialogBox(Control cellEditorWindow) {
			Shell shell = cellEditorWindow.getShell();

			final String url = ((ExString) propertySource.getPropertyValue(FILE_URL_PROPERTY)).getValue();
			final URL projectURL = graph.getProjectURL();

			// An empty URL ends with an information message and the current value, since no sheets
			// can be listed.
			if (StringUtils.isEmpty(url)) {
				MessageDialog.openInformation(shell, "Input file not specified",
						"List of sheet names is not available unless input file URL is specified.");
				return getValue();
			}

			ExString parserTypeStr = (ExString) propertySource.getPropertyValue(PARSER_PROPERTY);
			// Without a parser property the type stays AUTO, and the loader then picks the parser
			// by file extension.
			XLSType parserType = XLSType.AUTO;
			if (parserTypeStr != null) {
				parserType = XLSType.valueOfIgnoreCase(parserTypeStr.getValue());
			}

			ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
			SheetNameLoader loadOperation = new SheetNameLoader(url, projectURL, parserType);
			try {
				// Runs the loader in a forked thread with no cancel option. A failure shows the
				// exception chain in an error dialog, is logged to the plugin log, and returns the
				// current value.
				progressDialog.run(true, false, loadOperation);
			} catch (InvocationTargetException e) {
				MessageDialog.openError(shell, "Loading sheet names failed", "Failed to load sheet names.\n\n"
						+ ExceptionUtils.exceptionChainToString(e, "\n\nCaused by: ", 1));
				GuiPlugin.getDefault().getLog()
						.log(new Status(Status.ERROR, GuiPlugin.getID(), "Failed to load sheet names", e));
				return getValue();
			} catch (InterruptedException e) {
				// operation cancelled
				return getValue();
			}

			// The dialog lists whatever the loader collected, and multi-selection allows several
			// sheets to be chosen at once.
			SheetSelectionDialog dialog = new SheetSelectionDialog(shell, "Select sheet name", "Available sheets:");
			dialog.setContentProvider(new ArrayContentProvider());
			dialog.setInput(loadOperation.getSheetNames());
			dialog.setAllowMultiselect(true);
			if (dialog.open() != Dialog.OK) {
				return getValue();
			} else {
				// Selected names are joined with commas; for example, Sheet1 and Sheet2 give
				// "Sheet1,Sheet2". An empty selection yields an empty string.
				StringBuilder sb = new StringBuilder();
				for (Object sheetName : dialog.getSelection().toArray()) {
					sb.append(sheetName);
					sb.append(SHEET_SEPARATOR);
				}
				if (sb.length() > 0) {
					sb.setLength(sb.length() - 1); // remove last separator
				}
				return new ExString(sb.toString());
			}
		}

	}

	/**
	 * {@link IRunnableWithProgress} loading Excel sheet names.
	 */
	private static class SheetNameLoader implements IRunnableWithProgress {

		/**
		 * These inputs are fixed at construction. sheetNames is filled only by a run that
		 * completes without an exception.
		 */
		private String url;
		private URL projectURL;
		private XLSType parserType;

		private String[] sheetNames;

		public SheetNameLoader(String url, URL projectURL, XLSType parserType) {
			this.url = url;
			this.projectURL = projectURL;
			this.parserType = parserType;
		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			try {
				monitor.beginTask("Loading sheet names", IProgressMonitor.UNKNOWN);
				XLSParser parser = createParser(parserType, url);
				parser.setSheetNumber("0");
				List<String> loadedNames = new ArrayList<String>();

				// Each source the iterator yields is parsed in turn and its sheet names are
				// appended. A name that occurs in several files therefore appears more than once.
				ReadableChannelIterator channelIterator = new ReadableChannelIterator(null, projectURL, url);
				channelIterator.init();
				while (channelIterator.hasNext()) {
					Object source = channelIterator.next();
					monitor.subTask("Processing " + channelIterator.getCurrentFileName());

					parser.setDataSource(source);
					loadedNames.addAll(Arrays.asList(parser.getSheets()));
				}

				sheetNames = loadedNames.toArray(new String[loadedNames.size()]);
			} catch (Exception e) {
				throw new InvocationTargetException(e, "Failed to load sheet names");
			} finally {
				monitor.done();
			}
		}

		/**
		 * Creates a parser of the specified type (or evaluated type for
		 * {@link XLSType#AUTO}).
		 */
		private XLSParser createParser(XLSType parserType, String url) {
			// && binds before ||, so XLSX parsing is chosen for an explicit XLSX type, or for AUTO
			// with a name ending in .xlsx in any letter case. For example, AUTO with data.XLSX
			// gives XLSXDataParser, while AUTO with data.xls or an explicit XLS type gives
			// JExcelXLSDataParser.
			if (parserType == XLSType.AUTO && url.matches("^.*\\.[Xx][Ll][Ss][Xx]$") || parserType == XLSType.XLSX) {
				return new XLSXDataParser(null);
			} else {
				return new JExcelXLSDataParser(null);
			}
		}

		/**
		 * @return a list of sheet names or null if not loaded yet.
		 */
		public String[] getSheetNames() {
			return sheetNames;
		}

	}

}
