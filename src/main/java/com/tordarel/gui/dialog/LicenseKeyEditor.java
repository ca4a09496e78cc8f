/*
 * A composite for entering a license key, either by loading a file or by pasting text into a
 * multi-line field. Loading a file copies its whole content into the text field and shows the
 * file's path. Any edit to the text, including that load, rewrites line breaks to CRLF and clears
 * the path, so the path is set only after the text. getLicenseKey returns the field's text with
 * the line breaks around the BEGIN LICENSE and END LICENSE headers turned into spaces.
 */
package com.tordarel.gui.dialog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import com.tordarel.gui.utils.EditorPreferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LicenseKeyEditor extends Composite {

    private Text licenseText;
    private Text licenseFilePath;
    
    public LicenseKeyEditor(Composite parent, int style) {
        super(parent, style);
        buildControls();
    }
    
    private void buildControls() {
        // Fills the parent's grid cell; this layout data only works if the parent uses a
        // GridLayout.
        this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout();
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        this.setLayout(layout);
        
        // Composite for controls from license key file
        Composite licenseFileComposite = new Composite(this, SWT.NONE);
        licenseFileComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Three columns: the caption, the path field and the browse button.
        layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        licenseFileComposite.setLayout(layout);
        
        // file field - gives path of file with input data, is filled in after choosing browse..
        Label licenseFileLabel = new Label(licenseFileComposite, SWT.NONE);
        licenseFileLabel.setText("License key in a file:");
        
        licenseFilePath = new Text(licenseFileComposite, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        licenseFilePath.setLayoutData(gd);        
        // browse button - brings up file editor, chosen file's path is put into data - file field
        Button browseButton = new Button(licenseFileComposite, SWT.NONE);
        GridData gridData = new GridData();
        gridData.widthHint = 100;
        browseButton.setLayoutData(gridData);
        browseButton.setText("Browse...");
        browseButton.addSelectionListener(new SelectionAdapter() {
			
            @Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
				// open() returns null when the user cancels, which leaves both fields unchanged.
				String result = fileDialog.open();
				
				try{
					if(result != null) {
						StringBuffer fileData = new StringBuffer(1000);
						BufferedReader reader = new BufferedReader(new FileReader(result));
						char[] buf = new char[1024];
						int numRead=0;
						// Reads in 1024-char chunks until read returns -1, appending only the
						// numRead chars actually filled.
						while((numRead=reader.read(buf)) != -1) {
							String readData = String.valueOf(buf, 0, numRead);
							fileData.append(readData);
							buf = new char[1024];
						}
						reader.close();
						
						// The text is set first because setting it fires the modify listener,
						// which clears the path field; the path must be written after it.
						licenseText.setText(fileData.toString());
						licenseFilePath.setText(result);
					}
				}
				catch (FileNotFoundException ex) {
					ex.printStackTrace();
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
        
        // Controls for license key as text
        Label copyPasetKeyLabel = new Label(this, SWT.NONE);
        // && shows a literal ampersand, since a single & marks a mnemonic in SWT.
        copyPasetKeyLabel.setText("License key as text (copy&&paste):");
        
        licenseText = new Text(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        licenseText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        licenseText.setFont(EditorPreferences.getMonospaceFont());
        licenseText.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent focusEvent) {
			}

			@Override
			public void focusGained(FocusEvent focusEvent) {
				// Selecting everything on focus lets a pasted key replace the old one at once.
				if (focusEvent.getSource() instanceof Text) {
					Text text = (Text)focusEvent.getSource();
					text.selectAll();
				}
			}
		});
        
        // normalizes line separators of the entered text to CRLF
        licenseText.addModifyListener(new ModifyListener() {
        	
			public void modifyText(ModifyEvent event) {
				if (event.getSource() instanceof Text) {
					Text text = (Text)event.getSource();
				
					// Collapsing CRLF to LF first keeps the second step from doubling the CR. For
					// example, "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc".
					String newText = text.getText().replaceAll("\\r\\n","\n");
					newText = newText.replaceAll("\\n","\r\n");
					
					// Writing back only when the text changed stops endless recursion: setText
					// fires this listener again, and on that pass the text is already normalized.
					if (newText != null && !newText.equals(text.getText())) {
						text.setText(newText);
					}
				}
				
				licenseFilePath.setText(""); // clears the file path (when user edits text, it is no longer from file)
			}
		});
    }

	/**
	 * Returns the license contents from the child control
	 */
    public String getLicenseKey() {
        // Relies on the CRLF form the modify listener keeps. A dash line broken from the header,
        // such as "-----\r\nBEGIN LICENSE\r\n-----", is joined into "----- BEGIN LICENSE -----".
        String licenseText = getLicenseText().getText();
	if (licenseText != null) {
		licenseText = licenseText.replaceAll("-\\r\\nBEGIN LICENSE", "- BEGIN LICENSE");
		licenseText = licenseText.replaceAll("BEGIN LICENSE\\r\\n-", "BEGIN LICENSE -");
		licenseText = licenseText.replaceAll("-\\r\\nEND LICENSE", "- END LICENSE");
		licenseText = licenseText.replaceAll("END LICENSE\\r\\n-", "END LICENSE -");
	}
	
	return licenseText;
    }
    
    public Text getLicenseText() {
        return licenseText;
    }

    /**
     * Only swaps the reference: getLicenseKey then reads the given control, while the listeners
     * stay on the control built here.
     */
    public void setLicenseText(Text licenseText) {
        this.licenseText = licenseText;
    }

}
