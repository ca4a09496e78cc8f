/*
 * Shows a read-only, monospace preview of sample lines from a flat file, with a MaximizeRestoreBar
 * to its right. showSample either reads the first lines from the model's reader or cuts the text
 * already shown down to fewer lines. Selection listeners added to the panel are passed on to the
 * bar.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MaximizeRestoreBar;
import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.utils.EditorPreferences;

import java.io.BufferedReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FlatFileSamplePanel extends Composite {

	private Text previewText;
	MaximizeRestoreBar metadataView;
	
	public FlatFileSamplePanel(Composite parent, int style) {
		super(parent, style);
		
		// The panel sets its own GridData, so its parent is expected to use a GridLayout.
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.setLayout(new GridLayout());

		createControls(this, style);
	}

	public void createControls(Composite composite, int style) {
		// inputFrame:
		Composite inputFrame = new Composite(composite, SWT.BORDER);
		inputFrame.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		// Two columns: the preview text on the left and the bar on the right.
		layout.numColumns = 2;
		inputFrame.setLayout(layout);
		
		// previewText:
		previewText = new Text(inputFrame, SWT.READ_ONLY | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		previewText.setEditable(false);
		previewText.setFont(EditorPreferences.getMonospaceFont());
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		previewText.setLayoutData(data);

		// gui:
		metadataView = new MaximizeRestoreBar(inputFrame);
		// The bar stays at the top of its cell and does not grab extra space.
		metadataView.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
	}
	
	public void addSelectionListener(SelectionListener listener) {
		// The bar is null only until createControls has run.
		if (metadataView != null) {
			metadataView.addSelectionListener(listener);
		}
	}
	
	public void showSample(boolean cut, int exampleLines, FlatFileMetadataModel importedMetadata) {
		StringBuffer buf = new StringBuffer();

		// In read mode the reader from the model is wrapped and read from its current position.
		if (!cut) {
			try {
				BufferedReader reader = new BufferedReader(importedMetadata.getReader());

				String line = reader.readLine();
				// Empty input shows a placeholder and returns early, so the final setText is
				// skipped.
				if (line == null) {
					previewText.setText("[ Input empty ]");
					return;
				}
				// At most exampleLines lines are read; for example, a limit of 5 on a 3-line input
				// shows all 3 lines.
				for (int i=0; i<exampleLines && line != null; i++) {
					buf.append(line + "\n");
					line = reader.readLine();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Cut mode reuses the displayed text instead of reading again; for example, 10 shown
			// lines with exampleLines 4 keep the first 4.
			String[] currentData = previewText.getText().split("\n");
			for (int i=0; i<exampleLines && i<currentData.length; i++) {
				buf.append(currentData[i] + "\n");
			}
		}
		previewText.setText(buf.toString());
	}
}
