/*
 * Builds a three-tab editor for a component transformation: a visual mapping viewer, a source text
 * viewer and a regex tester. Switching tabs moves code between the two viewers. Entering the
 * source tab copies the visual model's code into the source viewer when that model is fully
 * editable. Entering the visual tab schedules a background job that decides from the source text
 * whether the visual model can represent it, then applies the result on the display thread. The
 * source viewer holds the value returned by getValue, and createControl must run before the
 * methods that use the widgets it creates.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.CTLUtils;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.editors.ctl.MetadataContainer;
import com.tordarel.gui.editors.regex.RegexPanel;
import com.tordarel.gui.editors.transform.model.PortTE;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.editors.transform.model.TransformMappingModelTE;
import com.tordarel.gui.editors.transform.model.TransformParser;
import com.tordarel.gui.editors.transform.model.TransformsTE;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.property.RefResFlag;
import org.aldetec.util.string.StringUtils;

public class TransformEditor {
	private static final TextResource transformValidText = GraphEditor.getResources().createText("TransformEditor.TransformationIsValidLabel", "Transformation is valid");
	private static final TextResource ctlLiteWarningText = GraphEditor.getResources().createText("TransformEditor.CTLLiteWarning", "This transformation is in CTL Lite language. In most cases, we recommend using CTL language, please try conversion buttons above.");
	private ITransformConvertNotifier convertNotifier;
	
	private CTabFolder tabFolder;
	private CTabItem transformTab;
	private CTabItem sourceTab;
	private CTabItem regexTab;
	
	/**
	 * Source code the viewers are built from; the validation job replaces it with defaultValue
	 * when it is blank.
	 */
	private String originalValue;
	
	/**
	 * Assigned under lock in createControl and read under lock in getOutputMetadata, which the
	 * background validation job also calls; volatile makes the reference visible to threads that
	 * read it without the lock.
	 */
	private volatile TransformMappingViewer transformViewer;
	private Object lock = new Object();
	
	private TransformSourceViewer ctlViewer;
	
	private DataRecordMetadata[] inputMetadata;

	private Label statusLabel;
	/**
	 * Only the first caret text written by showStatus gets leading spaces; any call to showStatus
	 * or clearStatus turns this off.
	 */
	private boolean firstUpdate = true;

	private String defaultValue;

	/**
	 * Previously selected tab, so the tab listener syncs or validates only when the selection
	 * actually moves to a different tab.
	 */
	protected CTabItem lastSelectedTab;

	private TransformEditorConfiguration configuration;
	
	private static final TextResource transformTabTitle = GraphEditor.getResources().createText("TransformEditor.TransformTabTitle", "Transformations");
	private static final TextResource sourceTabTitle = GraphEditor.getResources().createText("TransformEditor.SourceTabTitle", "Source");
	private static final TextResource regexTesterTabTitle = GraphEditor.getResources().createText("TransformEditor.RegexTesterTabTitle", "Regex tester");
	
	/**
	 * 
	 * @param value
	 *   original source code
	 * @param defaultInitialValue
	 *   an initial source code in the CTL editor when there's no code in the <code>value</code>
	 * @param conf
	 *   editor configuration providing context information about the component
	 * @param convertNotifier
	 * @throws MetadataException
	 */
	public TransformEditor(String value, String defaultInitialValue, TransformEditorConfiguration conf, ITransformConvertNotifier convertNotifier) throws MetadataException {
		originalValue = value;
		defaultValue = defaultInitialValue;
		this.convertNotifier = convertNotifier;
		configuration = conf;
		// Input metadata is captured once here, while output metadata is rebuilt from the visual
		// model's ports each time it is needed.
		inputMetadata = conf.getComponentProvider().getInMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0]);
	}

	/**
	 * Stores the label for later caret updates; it is blanked while the visual tab is selected and
	 * otherwise shows the source viewer's caret position.
	 */
	public void updateStatusLabel(final Label label) {
		statusLabel = label;
		if (tabFolder.getSelection() == transformTab) {
			clearStatus();
		} else {
			showStatus();
		}
	}

	private void showStatus() {
		statusLabel.setText((firstUpdate ? "           " : "") + ctlViewer.getCaretPosition());
		if (firstUpdate) {
			firstUpdate = false;
		}
	}
	
	private void clearStatus() {
		statusLabel.setText(("                 "));
		firstUpdate = false;
	}
	
	public Control createControl(final Composite parent) {
		
		Composite rootComposite = new Composite(parent, SWT.NONE);
		{
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			rootComposite.setLayoutData(gridData);
		}
		{
			GridLayout gridLayout = new GridLayout(1, false);
			rootComposite.setLayout(gridLayout);
		}
		
		tabFolder = new CTabFolder(rootComposite, SWT.BORDER);
		{
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			tabFolder.setLayoutData(gridData);
		}
		tabFolder.setSimple(false);
		
		transformTab = new CTabItem(tabFolder, SWT.NONE);
		transformTab.setText(transformTabTitle.toString());

		// Input metadata comes from the configuration, but output metadata is read from the visual
		// model's current output ports, so port changes show through without rebuilding the
		// provider.
		IMetadataProvider metadataProvider = new IMetadataProvider() {
			@Override
			public MetadataContainer getInMetadata() {
				return configuration.getComponentProvider().getInMetadata();
			}
			@Override
			public MetadataContainer getOutMetadata() {
				return MetadataContainer.wrap(getOutputMetadata());
			}
		};
		// The viewer being constructed receives metadataProvider, whose output side reads
		// transformViewer under this same lock and gets an empty list while the field is still
		// null.
		synchronized (lock) {
			transformViewer = new TransformMappingViewer(tabFolder, originalValue, convertNotifier, metadataProvider, configuration) {
				@Override
				public void setErrorMessage(String message) {
					super.setErrorMessage(message);
					// Error messages are also forwarded to reportMessage, which does nothing here,
					// so an override of it receives them.
					reportMessage(message, IMessageProvider.ERROR);
				}
			};
		}
		transformTab.setControl(transformViewer.getControl());

		sourceTab = new CTabItem(tabFolder, SWT.NONE);
		sourceTab.setText(sourceTabTitle.toString());
		
		ctlViewer = new TransformSourceViewer(tabFolder, originalValue, convertNotifier, metadataProvider, configuration) {
			@Override
			public void showStatus(String message, int severity) {
				super.showStatus(message, severity);
				reportMessage(message, severity);
			}
		};
		// Every mouse and key event in the source text refreshes the caret position shown in the
		// status label.
		ctlViewer.getTextControl().addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				showStatus();
			}
			@Override
			public void mouseDown(MouseEvent e) {
				showStatus();
			}
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				showStatus();
			}
		});
		ctlViewer.getTextControl().addKeyListener(new KeyListener() {

			@Override
			public void keyReleased(KeyEvent e) {
				showStatus();
			}

			@Override
			public void keyPressed(KeyEvent e) {
				showStatus();
			}
			
		});
		sourceTab.setControl(ctlViewer.getControl());

		regexTab = new CTabItem(tabFolder, SWT.NONE);
		regexTab.setText(regexTesterTabTitle.toString());
		RegexPanel regexTester = new RegexPanel(tabFolder, SWT.NONE, true);
		regexTab.setControl(regexTester);

		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Copying is skipped when the state is EDITABLE_POSSIBLE_LOOSE, so source code the
				// visual model could not reproduce exactly is not replaced by the model's altered
				// version.
				if (tabFolder.getSelection() == sourceTab) {
					if (lastSelectedTab != sourceTab) {
						if (transformViewer.getModel().getEditableState() != TransformMappingModelTE.EditableState.EDITABLE_POSSIBLE_LOOSE) {
							syncFromTransformViewer();
						}
						ctlViewer.setSourceCode(ctlViewer.getSourceCode());
						showStatus();
					}
					// Selecting the regex tab leaves lastSelectedTab unchanged, so returning from
					// it to the tab last recorded triggers no sync or validation.
					lastSelectedTab = tabFolder.getSelection();
				}
				else if (tabFolder.getSelection() == transformTab) {
					if (lastSelectedTab != transformTab) {
						// Passing true lets the job flag a possible loss when the visual model
						// cannot reproduce the source code exactly.
						validateTransform(true, configuration.getEngineGraph());
						clearStatus();
					}
					lastSelectedTab = tabFolder.getSelection();
				}
			}
		});

		// selectSourceTab records lastSelectedTab itself, because selecting a tab through
		// setSelection does not go through the folder's selection listener.
		transformViewer.getSourceTabButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectSourceTab();
				super.widgetSelected(e);
			}
		});
		
		transformViewer.getVisualModeButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Validation from this button never raises the loss warning, so the state ends up
				// EDITABLE or NOT_EDITABLE.
				validateTransform(false, configuration.getEngineGraph());
				clearStatus();
				lastSelectedTab = tabFolder.getSelection();		
				super.widgetSelected(e);
			}
		});
				
		// Opens on the source tab when configured that way, in text-editor mode, or when the
		// original code differs from what the visual model would produce.
		if (configuration.isSourceTabDefault() || configuration.isCTLTextEditor() || !transformViewer.equalsVTECode(originalValue)) {
			selectSourceTab();
		} else {
			tabFolder.setSelection(transformTab);
			lastSelectedTab = transformTab;
			transformTab.getControl().setFocus();
		}
		return rootComposite;
	}
	
	
	private void selectSourceTab() {
		tabFolder.setSelection(sourceTab);
		lastSelectedTab = sourceTab;
		ctlViewer.setSourceCode(ctlViewer.getSourceCode());
		sourceTab.getControl().setFocus();
	}

	/**
	 * Builds an array indexed by port number, sized to the highest index plus one, so ports with
	 * indexes 0 and 2 give [m0, null, m2]. With no ports maxPortIndex stays -1 and the list is
	 * empty. Only the port array is read under lock; the loops run outside it.
	 */
	private List<DataRecordMetadata> getOutputMetadata() {
		PortTE[] ports;
		synchronized (lock) {
			if (transformViewer == null) {
				return new ArrayList<DataRecordMetadata>(0);
			}
			ports = transformViewer.getModel().getOutputPorts().getPorts();
		}
		int maxPortIndex = -1;
		for (PortTE port : ports) {
			maxPortIndex = Math.max(maxPortIndex, port.getIndex());
		}
		DataRecordMetadata[] metadataList = new DataRecordMetadata[maxPortIndex + 1];
		for (PortTE port : ports) {
			metadataList[port.getIndex()] = port.getEngineMetadata();
		}
		return Arrays.asList(metadataList);
	}
	
	/**
	 * Copies the visual model's code into the source viewer only in the EDITABLE state.
	 */
	private void syncFromTransformViewer() {
		if (transformViewer.getModel().getEditableState() != TransformMappingModelTE.EditableState.EDITABLE) {
			// visual model is not fully editable, nothing to sync back
		} else {
			ctlViewer.setSourceCode(transformViewer.getValue());
		}
	}

	/**
	 * Each one-element array carries a result from the job's thread to the callback that updates
	 * the widgets.
	 */
	private void validateTransform(boolean raiseWarning, TransformationGraph graph) {
		final boolean[] simpleTransform = new boolean[1];
		final String[] newValue = new String[1];
		Job task = new Job("Validation") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The check runs inside CTLUtils.runWithGraph so that it is evaluated with the
				// given graph.
				CTLUtils.runWithGraph(graph, new Runnable() {
					@Override
					public void run() {
						computeSimpleTransform();
					}
				});
				monitor.done();
				return Status.OK_STATUS;
			}

			private void computeSimpleTransform() {
				String ctlViewerValue = ctlViewer.getSourceCode();
				// Blank source text is validated as defaultValue, so an empty editor shows the
				// default code in the visual model.
				newValue[0] = StringUtils.isEmpty(ctlViewerValue.trim()) ? defaultValue : ctlViewerValue;

				simpleTransform[0] = false;

				if (StringUtils.isEmpty(originalValue.trim())) {
					originalValue = defaultValue;
				}
				
				// Graph parameter references are resolved only for the simplicity check; the
				// visual model is later given the unresolved newValue.
				String valueWithParameters = new ExString(newValue[0], configuration.getGraph()).getValue(RefResFlag.SPEC_CHARACTERS_OFF);
				DataRecordMetadata[] outActualMeta = getOutputMetadata().toArray(new DataRecordMetadata[0]);
				if (configuration.isCTL()) {
					simpleTransform[0] = configuration.isSimpleCTLTransform(graph, inputMetadata, outActualMeta, valueWithParameters);
				} else {
					// For non-CTL code a fresh non-CTL configuration parses the text, and the
					// transform counts as simple when the parse finds no code beyond plain
					// mappings.
					TransformEditorConfiguration conf = new TransformEditorConfiguration();
					conf.setCTL(false);
					conf.setNewCTL(false);
					simpleTransform[0] = !new TransformsTE(new TransformParser(transformViewer.getModel()), newValue[0], conf, true).isContainsCode();
				}
			}
		};
		task.setPriority(Job.SHORT);
		task.setSystem(true);
		task.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// Job listeners run off the display thread, so the widget updates are posted
				// through DisplayUtils.runAsync and skipped if the viewer was disposed in the
				// meantime.
				DisplayUtils.runAsync(new Runnable() {

					@Override
					public void run() {
						if (transformViewer.getControl().isDisposed()) {
							// control was disposed while computing 
						} else {
							if (simpleTransform[0]) {
								transformViewer.getModel().setEditableState(TransformMappingModelTE.EditableState.EDITABLE);
								// The value is set and then read back; if the model returns
								// different text, such as reordered or dropped statements, it
								// could not represent the code exactly.
								transformViewer.setValue(newValue[0]);
								String damagedValue = transformViewer.getValue();
								if (!newValue[0].equals(damagedValue) && raiseWarning) {
									transformViewer.getModel().setEditableState(TransformMappingModelTE.EditableState.EDITABLE_POSSIBLE_LOOSE);
									transformViewer.updateLabels(TransformMappingModelTE.EditableState.EDITABLE_POSSIBLE_LOOSE, damagedValue);
								} else {
									transformViewer.getModel().setEditableState(TransformMappingModelTE.EditableState.EDITABLE);
									transformViewer.updateLabels(TransformMappingModelTE.EditableState.EDITABLE, damagedValue);
								}
							} else { // not simple transform
								transformViewer.getModel().setEditableState(TransformMappingModelTE.EditableState.NOT_EDITABLE);
								transformViewer.updateLabels(TransformMappingModelTE.EditableState.NOT_EDITABLE, "");
							}
							// Reattaching the viewer's control refreshes the tab after its
							// editable state and labels change.
							transformTab.setControl(transformViewer.getControl());
							transformTab.getControl().setFocus();
						}
					}
				});
			}
		});
		task.schedule();
	}

	public void reportMessage(String message, int severity) {
	}

	/**
	 * On the visual tab a fully editable model is first copied into the source viewer, so the
	 * returned text includes visual edits.
	 */
	public String getValue() {
		if (tabFolder.getSelection() == transformTab) {
			syncFromTransformViewer();
		}
		return ctlViewer.getSourceCode();
	}

	public boolean saveMetadata() {
		return transformViewer.saveMetadata();
	}

	public void dispose() {
	
	}

	/**
	 * The CTL Lite text pairs with the WARNING severity from getDefaultSeverity, and the valid
	 * text with INFORMATION.
	 */
	public String getWarningText() {
		if (!configuration.isCTL()) {
			return ctlLiteWarningText.toString();
		} else {
			return transformValidText.toString();
		}
	}

	/**
	 * Returns the severity of the default message: a warning for non-CTL configurations and information for CTL.
	 */
	public int getDefaultSeverity() {
		if (!configuration.isCTL()) {
			return IMessageProvider.WARNING;
		} else {
			return IMessageProvider.INFORMATION;
		}
	}

}
