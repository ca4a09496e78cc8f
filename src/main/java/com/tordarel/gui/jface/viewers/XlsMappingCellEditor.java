/*
 * Opens a dialog mapping record fields to spreadsheet column names and returns the mapping text.
 * openDialogBox resolves the file pattern to file names, then reads column names from the first
 * file in a background thread watched by a cancelable progress dialog. When no names are read it
 * falls back to letter-style names, one per metadata field. OK returns the dialog's mapping value;
 * any other result keeps the current value, and a preset error message shows a warning instead of
 * the dialog.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.XlsMappingDialog;
import com.tordarel.gui.model.primitive.ExString;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.aldetec.data.Defaults;
import org.aldetec.data.parser.XLSParser;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.file.WcardPattern;

/**
 * Shows XLS field mapping dialog.
 * 
 */
public class XlsMappingCellEditor extends EditableDialogCellEditor {

	private Composite parentComposite;
	/**
	 * When set, opening the cell shows this warning and no mapping dialog.
	 */
	private String errorMessage;
	private DataRecordMetadata metadata;
    private URL parentUrl;
	private String filePattern;
    private XLSParser parser;
	
	public XlsMappingCellEditor(Composite parent, ILabelProvider labelProvider, DataRecordMetadata metadata, XLSParser parser, URL parentUrl, String filePattern) {
		super(parent,ExString.class);
		parentComposite = parent;
        this.parser = parser;
        this.parentUrl = parentUrl;
        this.filePattern = filePattern;
		this.metadata = metadata;

	}

	public void setErrorMessage(String message) {
		errorMessage = message;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The error path returns the text as a String, not as an ExString.
		String old = getValue()==null?"":((ExString)getValue()).toString();
		if (errorMessage != null) {
			MessageBox msg = new MessageBox(parentComposite.getShell(), SWT.ICON_WARNING);
			msg.setMessage(errorMessage);
			msg.open();
			return old;
		}
        String[] xlsNames = null;
        
        // File names are resolved relative to parentUrl; the pattern may hold several entries
        // split by the path separator regex.
        WcardPattern pat = new WcardPattern();
        pat.setParent(parentUrl);
        pat.addPattern(filePattern, Defaults.DEFAULT_PATH_SEPARATOR_REGEX);

        Iterator<String> filenameItor;
        try {
            filenameItor = pat.filenames().iterator();
        } catch (IOException e1) {
            ArrayList<String> files = new ArrayList<String>();
            for (String fileName: filePattern.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX)) {
                files.add(fileName);
            }
            filenameItor = files.iterator();
        }
        XlsFieldsExtractor xlsFieldsExtractor = new XlsFieldsExtractor(parser, filenameItor);
        Exception e = null;
        try {
            // The parser is initialised before the extraction runs; the progress dialog is forked
            // and cancelable.
            parser.init();

            new ProgressMonitorDialog(cellEditorWindow.getShell()).run(true, true, xlsFieldsExtractor);

            xlsNames = xlsFieldsExtractor.getNames();
        }
        catch (Exception ex) {
            e = ex;
        }
        
        // Names stay null when no file was listed, reading failed or the user cancelled; an error
        // box appears only when an exception was caught, with an InvocationTargetException
        // unwrapped to its cause.
        if (xlsNames == null) {
            if (e != null) {
                MessageBox msg = new MessageBox(getControl().getShell(), SWT.ICON_ERROR);
                msg.setText("Failed to read input file");
                msg.setMessage(e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException().toString() : e.getMessage());
                msg.open();
            }

            // One placeholder per metadata field, counting up from the character A: three fields
            // give #A, #B, #C.
            xlsNames = new String[metadata.getNumFields()];
            for (int i = 0; i < xlsNames.length; i++) {
                xlsNames[i] = "#" + (char) (65 + i);
            }
        }

		XlsMappingDialog dlg = new XlsMappingDialog(getControl().getShell(), old,
				metadata,xlsNames);
        dlg.create();

		ShellUtils.centerMedium(dlg.getShell());

		if (dlg.open() != Window.OK) return getValue();
		
		return dlg.getMappingValue();
	}
	
    /**
     * Runs inside the progress dialog and starts its own thread for the read, polling it so
     * cancellation can be noticed.
     */
    private class XlsFieldsExtractor implements IRunnableWithProgress {

        /**
         * Delay between checks for cancellation and completion of the read thread.
         */
        private final static long POLL_INTERVAL_MS = 1000;

        private final TextResource progressMessage =
        	GraphEditor.getResources().createText("UIXlsMappingPropertyToolkit.ProgressMessage", "Extracting xls fields");

        private final TextResource cancelledMessage =
        	GraphEditor.getResources().createText("UIXlsMappingPropertyToolkit.CancelledMessage", "Cancelled");

        private XLSParser parser;
        private IProgressMonitor monitor;
        private Exception failure;
        private Iterator<String> filenameIterator;
        /**
         * Written by the read thread and read by getNames after run has returned.
         */
        protected String[] names;

        XlsFieldsExtractor(XLSParser parser, Iterator<String> filenameItor) {
            this.parser = parser;
            this.filenameIterator = filenameItor;
        }

        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            this.monitor = monitor;
            this.monitor.beginTask(progressMessage.toString(), 100);

            failure = null;
            
            // create extraction thread
            Thread executor = new Thread() {
                @Override
				public void run() {
                	try {
                        // Only the first file name is read; with none, names stays null and the
                        // caller uses placeholders.
                        if (filenameIterator.hasNext()) {
                            XlsFieldsExtractor.this.monitor.worked(10);
                            parser.setDataSource(FileUtils.getFileURL(parentUrl, filenameIterator.next()).openStream());
                            XlsFieldsExtractor.this.monitor.worked(10);
                            names = parser.getNames();
                            // Column names are sorted alphabetically before the dialog lists them.
                            Arrays.sort(names);
                            XlsFieldsExtractor.this.monitor.worked(10);
                        }
                    } catch (Exception e) {
                        failure = e;
                    }
				}
            };

            // monitor extraction thread
            executor.start();
            // On cancel the read thread is interrupted and InterruptedException is thrown;
            // openDialogBox catches it and shows its message.
            while (executor.isAlive()) {
                if (monitor.isCanceled()) {
                    executor.interrupt();
                    this.monitor.done();
                    throw new InterruptedException(cancelledMessage.toString());            
                }
                
                Thread.sleep(POLL_INTERVAL_MS);
            }

            this.monitor.done();

            // A read failure is wrapped so the progress dialog passes it to openDialogBox, which
            // shows the cause.
            if (failure != null) {
                throw new InvocationTargetException(failure);
            }
        }

        public String[] getNames() {
            return names;
        }
    }



}
