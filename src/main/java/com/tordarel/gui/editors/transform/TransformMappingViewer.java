/*
 * Builds the visual mapping editor for a transformation and keeps its views in step with the
 * model's generated source. Two panels share one parent: a read-only notice panel and an editable
 * mapping panel, and getControl picks between them from the model's editable state. The editable
 * panel places the input ports, the transform table with its bottom tabs, and the output ports
 * around two vertical sashes. Those sashes also act as canvases for Bezier curves that link
 * selected transform rows to their fields. Callbacks from the transform, variable and output views
 * go through applyCodeChange, which re-validates the source and points the first error at a
 * mapping or variable row, while metadata listeners add, remove or rename input fields until
 * dispose removes them.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.FunctionsViewer;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.CTLUtils;
import com.tordarel.gui.editors.ctl.CtlSourceEditor;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.editors.transform.model.FieldTE;
import com.tordarel.gui.editors.transform.model.PortTE;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.editors.transform.model.TransformMappingModelTE;
import com.tordarel.gui.editors.transform.model.TransformTE;
import com.tordarel.gui.editors.transform.model.VisualNode;
import com.tordarel.gui.jface.viewers.RecordGenerateCellEditor;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.aldetec.ctl.ErrorLocation;
import org.aldetec.ctl.ErrorMessage;
import org.aldetec.ctl.TLCompiler;
import org.aldetec.interpreter.ParseException;
import org.aldetec.interpreter.Token;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.CodeParser;
import org.aldetec.util.property.RefResFlag;

/**
 * A class that encapsulates the entire transformation editor. Handles all the
 * user input and refreshing the data model and triggers the update of the
 * source code model.
 */

@SuppressWarnings("restriction")
public class TransformMappingViewer implements PropertyChangeListener {

	/**
	 * Parent of both the read-only and the editable panel; saveAsJavaCode also takes its shell for
	 * the file dialog.
	 */
	private Composite parentComposite;
	/**
	 * Mapping panel returned by getControl when the model is EDITABLE; it is created hidden.
	 */
	private Composite editableComposite;
	
	/**
	 * Vertical sash between the input tree and the middle column. Its paint listener draws the
	 * curves from input fields to the selected transforms.
	 */
	private Sash leftSash = null;
	/**
	 * Vertical sash between the middle column and the output tree. Its paint listener draws the
	 * curves from the selected transforms to output fields.
	 */
	private Sash rightSash = null;

	/**
	 * Model shared by every sub-viewer. Replace it only through setModel, which moves the metadata
	 * listeners from the old model to the new one.
	 */
	private TransformMappingModelTE model;

	/**
	 * Package-visible sub-viewers; the transforms, variables and output viewers are anonymous
	 * subclasses whose callbacks trigger re-validation.
	 */
	InputPortsViewer inputPortsViewer;
	TransformsViewer transformsViewer;
	OutputPortsViewer outputPortsViewer;
	FunctionsViewer functionsTab;
	VariablesViewer variablesTab;
	SequenceTable sequencesTab;
	DictionaryPanel dictionaryTab;
	ParameterTableViewer parametersTab;

	/**
	 * Panel returned by getControl for every state other than EDITABLE.
	 */
	private Composite readonlyComposite;
	private Composite generatedComposite;
	/**
	 * Warning text; updateLabels replaces it depending on the editable state.
	 */
	private Label infoLabel;
	/**
	 * Read-only preview that updateLabels fills with the code passed as damagedValue.
	 */
	private CtlSourceEditor generatedCodeEditor;

	/**
	 * Both buttons are exposed through package getters, and no listener is attached to them here.
	 */
	private final Button backToSourceButton;
	private final Button activateVisualButton;

	/**
	 * Built only for old-style CTL and null otherwise. validateCode reuses it through ReInit, and
	 * the constructor hands it to TransformsViewer.
	 */
	private TransformLangParser ctlParser;
	/**
	 * Created only when CTL-to-Java conversion is enabled; setErrorMessage does nothing while it
	 * is null.
	 */
	private TransformToolbarGenerator ctl2JavaPanel;
	/**
	 * Rebuilt on every new-CTL validation by createCompiler.
	 */
	private TLCompiler ctlCompiler;

	private TransformEditorConfiguration configuration;
	private IMetadataProvider metadataProvider;
	
	/**
	 * Localized texts, each given by a resource key and a default text used as the fallback.
	 */
	private static final TextResource functionsTabTitle = GraphEditor.getResources().createText("TransformMappingViewer.FunctionsTabTitle", "Functions");
	private static final TextResource variablesTabTitle = GraphEditor.getResources().createText("TransformMappingViewer.VariablesTabTitle", "Variables");
	private static final TextResource sequencesTabTitle = GraphEditor.getResources().createText("TransformMappingViewer.SequencesTabTitle", "Sequences");
	private static final TextResource dictionaryTabTitle = GraphEditor.getResources().createText("TransformMappingViewer.DictionaryTabTitle", "Dictionary");
	private static final TextResource parametersTabTitle = GraphEditor.getResources().createText("TransformMappingViewer.ParametersTabTitle", "Parameters");
	private static final TextResource addTooltip = GraphEditor.getResources().createText("TransformMappingViewer.PlusTooltip", "Add");
	private static final TextResource removeTooltip = GraphEditor.getResources().createText("TransformMappingViewer.MinusTooltip", "Remove");
	private static final TextResource topTooltip = GraphEditor.getResources().createText("TransformMappingViewer.TopTooltip", "Move top");
	private static final TextResource upTooltip = GraphEditor.getResources().createText("TransformMappingViewer.UpTooltip", "Move up");
	private static final TextResource downTooltip = GraphEditor.getResources().createText("TransformMappingViewer.DownTooltip", "Move down");
	private static final TextResource floorTooltip = GraphEditor.getResources().createText("TransformMappingViewer.FloorTooltip", "Move floor");
	private static final TextResource asteriskTooltip = GraphEditor.getResources().createText("TransformMappingViewer.AsteriskTooltip", "Automap by name");
	private static final TextResource saveAsTooltip = GraphEditor.getResources().createText("TransformMappingViewer.SaveAsTooltip", "Save as java code");
	private static final TextResource validateTooltip = GraphEditor.getResources().createText("TransformMappingViewer.ValidateTooltip", "Validate");
	private static final TextResource invalidSourceTitle = GraphEditor.getResources().createText("TransformMappingViewer.InvalidSourceTargetTitle", "Invalid java source file");
	private static final TextResource invalidSourceMessage = GraphEditor.getResources().createText("TransformMappingViewer.InvalidSourceTargetMessage", "Valid java source file name is with 'java' extension. (*.java)");
	private static final TextResource metadataErrorTitle = GraphEditor.getResources().createText("TransformMappingViewer.MetadataErrorTitle", "Metadata initialization error");
	private static final TextResource metadataErrorMessage = GraphEditor.getResources().createText("TransformMappingViewer.MetadataErrorMessage", "Metadata initialization: ");
	private static final TextResource cannotEditCtlMessage = GraphEditor.getResources().createText("TransformMappingViewer.UnableToEditAsMappingMessage",
			"Warning:\n"
		+	"  This transformation cannot be edited in visual mapping editor.\n\n"
		+ 	"  Only simple CTL mappings without any errors can be edited.\n"
		+	"  That means the CTL source may contain only global variable \n"
		+	"  declarations and a single transform() function which contains\n"
		+	"  only mappings (e.g. fields to fields). For more complicated\n"
		+	"  transformations, please use the source editor.\n"
		+	"  Also, please check the correct syntax of your CTL source code.\n");
	private static final TextResource cannotEditLiteMessage = GraphEditor.getResources().createText("TransformMappingViewer.UnableToEditAsMappingMessage",
			"Warning:\n"
		+	"  This transformation cannot be edited in visual mapping editor.\n\n"
		+	"  Editor for CTL Lite works with simple transformation only. One\n"
		+	"  per line. If you want to use any additional custom Java code,\n"
		+ 	"  you must use standard editor. Please consider also using CTL language.\n" 
		);
	private static final TextResource editNotRecommendedMessage = GraphEditor.getResources().createText("TransformMappingViewer.EditNotRecommendedMessage",
			"Warning:\n\n"
		+	"The underlying CTL code seems to contain manual edits.\n"
		+	"Switching to the visual mapping mode may potentially lead to the loss formatting, comments or elements of code.\n"
		+	"If the generated code below differs from the original please do not switch to visual mode and return to Source tab.\n"
		);

	/**
	 * Pixel width of each vertical sash. It is also the x at which a curve touches the sash edge
	 * next to the transform table (left sash) or the output tree (right sash); the opposite edge
	 * is x = 0.
	 */
	private static final int SASH_WIDTH = 25;
	
	/**
	 * Creates the transformation editor with the specified contents.
	 */
	public TransformMappingViewer(Composite parent, String value,
			ITransformConvertNotifier convertNotifier,
			IMetadataProvider metadataProvider,
			TransformEditorConfiguration configuration) {
		// The factory parses the source text into a model under the given configuration, and
		// construction continues with that model.
		this(parent, new TransformMappingModelTE.Factory().create(configuration, value), convertNotifier, metadataProvider, configuration);
	}

	/**
	 * Creates the transformation editor with the specified model.
	 */
	public TransformMappingViewer(Composite parent,
			final TransformMappingModelTE model,
			ITransformConvertNotifier convertNotifier,
			IMetadataProvider metadataProvider,
			TransformEditorConfiguration configuration) {
		
		this.metadataProvider = metadataProvider;
		this.parentComposite = parent;
		this.configuration = configuration;
		// Old-style CTL needs a parser over the initial source before setModel runs and before
		// TransformsViewer is created with it.
		if (!configuration.isNewCTL()) {
			ctlParser = createParser(model.getValue());
		}
		// Every sub-viewer is still null here, so this call only stores the model and registers
		// metadata listeners; its view refreshes are skipped.
		this.setModel(model);
		
		// create parent composite
		readonlyComposite = new Composite(parent, SWT.BORDER);
		readonlyComposite.setBackground(readonlyComposite.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		readonlyComposite.setLayout(new GridLayout(1, false));
		readonlyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Hidden until its tab shows it: only the panel set as the tab's control is visible.
		readonlyComposite.setVisible(false);

		infoLabel = new Label(readonlyComposite, SWT.TOP);
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		infoLabel.setBackground(readonlyComposite.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));

		// Initial warning depends on CTL versus Lite; updateLabels may later swap it for the
		// manual-edit warning.
		if (configuration.isCTL()) {
			infoLabel.setText(cannotEditCtlMessage.toString());
		} else {
			infoLabel.setText(cannotEditLiteMessage.toString());
		}

		// Holds the two buttons and the generated-code preview; updateLabels shows it only in the
		// EDITABLE_POSSIBLE_LOOSE state.
		generatedComposite = new Composite(readonlyComposite, SWT.TOP);
		generatedComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		generatedComposite.setBackground(readonlyComposite.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		generatedComposite.setLayout(new GridLayout(1, false));
	
		Composite buttonComposite = new Composite(generatedComposite, SWT.TOP);
		buttonComposite.setLayout(new GridLayout(2, false));
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		buttonComposite.setBackground(readonlyComposite.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));

		activateVisualButton = new Button(buttonComposite, SWT.TOP);
		activateVisualButton.setText("Activate Visual mode");
		backToSourceButton = new Button(buttonComposite, SWT.TOP);
		backToSourceButton.setText("Back to Source tab");
		backToSourceButton.setSelection(true);

		Label generatedCodeLabel = new Label(generatedComposite, SWT.TOP);
		generatedCodeLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		generatedCodeLabel.setText("\nGenerated code:\n\n");
		generatedCodeLabel.setBackground(readonlyComposite.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		// CTL editor for the preview, starting with empty text and made non-editable below.
		generatedCodeEditor = new CtlSourceEditor(generatedComposite,
				"", null, true, metadataProvider, configuration.getGraph(), true, SWT.BORDER, configuration.getCharset());
		generatedCodeEditor.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		generatedCodeEditor.setEditable(false);
		generatedCodeEditor.getTextWidget().setWordWrap(false);
		generatedCodeEditor.getTextWidget().setBackground(readonlyComposite.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));


		// Second panel of the pair; it also starts hidden, and callers show whichever one
		// getControl returns.
		editableComposite = new Composite(parent, SWT.NONE);
		editableComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		editableComposite.setVisible(false);
		// Two columns: the editing toolbar on the left and the conversion toolbar aligned to the
		// right, with the sash area spanning both below.
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		editableComposite.setLayout(gl);
		
		ToolBar toolbar = new ToolBar(editableComposite, SWT.FLAT | SWT.RIGHT);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		
		ToolBar toolbar2 = new ToolBar(editableComposite, SWT.FLAT | SWT.RIGHT);
		toolbar2.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));

		// composite that contains both ports tables and the transformation table
		
		Composite sashsComposite = new Composite(editableComposite, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		sashsComposite.setLayoutData(gd);
		// FormLayout lets each sash move by swapping its FormAttachment and re-laying out the
		// parent.
		sashsComposite.setLayout(new FormLayout());
		// create left sash

		leftSash = new Sash(sashsComposite, SWT.VERTICAL);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		// Starts at 24% of the width; after a drag the attachment becomes an absolute pixel offset
		// from the left edge.
		data.left = new FormAttachment(24, 0);
		data.width = SASH_WIDTH;
		leftSash.setLayoutData(data);
		leftSash.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The drag is accepted only while the new x stays left of the right sash, so the
				// two sashes cannot cross. With the right sash at x = 500, a drag to 520 is
				// ignored.
				if (event.x < rightSash.getBounds().x) {
					 ((FormData) leftSash.getLayoutData()).left = new FormAttachment(0, event.x);
					 // Re-layout moves every control attached to this sash along with it.
					 leftSash.getParent().layout();
				 }
			}
		});
		leftSash.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// The left sash draws the input-side curves; paintCurves tells the sides apart by
				// comparing the control with leftSash.
				paintCurves(e.gc, leftSash);
			}
		});
		leftSash.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Curve end points depend on the sash's size, so a resize needs a repaint.
				leftSash.redraw();
			}
		});

		// create right sash
		rightSash = new Sash(sashsComposite, SWT.VERTICAL);
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		// Starts at 72% of the width; it becomes an absolute offset after a drag, like the left
		// sash.
		data.left = new FormAttachment(72, 0);
		data.width = SASH_WIDTH;
		rightSash.setLayoutData(data);
		rightSash.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Accepted only right of the left sash's right edge (its x plus its width), which
				// keeps the middle column from collapsing past it.
				if (event.x > (leftSash.getBounds().x+leftSash.getBounds().width)) {
					 ((FormData) rightSash.getLayoutData()).left = new FormAttachment(0, event.x);
					 rightSash.getParent().layout();
				 }
			}
		});
		rightSash.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				paintCurves(e.gc, rightSash);
			}
		});
		rightSash.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				rightSash.redraw();
			}
		});
		
		// Splits the middle column into the transform table above and the tab folder below. It
		// starts at 50% height, and a drag sets an absolute y.
		final Sash horizontalSash1 = new Sash(sashsComposite, SWT.HORIZONTAL);
		data = new FormData();
		data.left = new FormAttachment(leftSash, 0);
		data.right = new FormAttachment(rightSash, 0);
		data.top = new FormAttachment(50, 0);
		horizontalSash1.setLayoutData(data);
		horizontalSash1.addSelectionListener(new SelectionAdapter() {
			 @Override
			public void widgetSelected(SelectionEvent event) {
				 ((FormData) horizontalSash1.getLayoutData()).top = new FormAttachment(0, event.y);
				 horizontalSash1.getParent().layout();
			 }
		});
		
		// Input tree fills the left column up to the left sash.
		inputPortsViewer = new InputPortsViewer(sashsComposite, configuration, model, this);
		Control inputPortsControl = inputPortsViewer.getControl();
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		if (configuration.getTransformType() == RecordGenerateCellEditor.ID) {
			// this transform type shows the function parameters editor below the input ports tree
			data.bottom = new FormAttachment(49, 6);
		} else {
			// Without the parameter editor, the input tree fills the whole column height.
			data.bottom = new FormAttachment(100, 0);
		}
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(leftSash, 0);
		inputPortsControl.setLayoutData(data);
		
		// Curve end points follow the pixel position of tree rows, so any scroll must repaint the
		// sashes or the curves would point at stale rows.
		inputPortsViewer.getTree().getVerticalBar().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				leftSash.redraw();
				rightSash.redraw();
			}
		});
		inputPortsViewer.getTree().addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseScrolled(MouseEvent e) {
				leftSash.redraw();
			}
		});
		// A change in the toolbar text alters the visible input rows, so the input curves are
		// repainted.
		inputPortsViewer.getToolbar().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				leftSash.redraw();
			}
		});

		if (configuration.getTransformType() == RecordGenerateCellEditor.ID) {
			// The parameter editor sits in the lower half of the left column and follows the input
			// tree's selection.
			final FunctionParameterEditor parametersViewer = new FunctionParameterEditor(sashsComposite, configuration);
			inputPortsViewer.getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					Object selected = ((TreeSelection) event.getSelection()).getFirstElement();
 					// Selections that are not fields, such as ports, are ignored, and the editor
 					// keeps the last field it was given.
 					if (!(selected instanceof FieldTE)) return;
					parametersViewer.setEditedField((FieldTE) selected);
				}
			});
			// The getFunctionName callback refreshes the input tree after a parameter change so
			// the tree labels match the edited field.
			parametersViewer.addParameterChangeListener(new FunctionParameterEditor.ParameterChangeListener() {
				@Override
				public void getFunctionName() {
					inputPortsViewer.getTreeViewer().refresh();
				}
			});
			FormData paramFormData = new FormData();
			// Starts 2 px below the middle, just under the input tree, which ends at 49% plus 6
			// px.
			paramFormData.top = new FormAttachment(50, 2);
			paramFormData.bottom = new FormAttachment(100, 0);
			paramFormData.left = new FormAttachment(0, 0);
			paramFormData.right = new FormAttachment(leftSash, 0);
			parametersViewer.getControl().setLayoutData(paramFormData);
		}
		
		// redrawMappings is overridden so that every mapping redraw also re-validates the current
		// generated source. ctlParser is null here for new-style CTL.
		transformsViewer = new TransformsViewer(sashsComposite, configuration, model, this, ctlParser) {
			@Override
			public void redrawMappings() {
				super.redrawMappings();
				applyCodeChange(TransformMappingViewer.this.getValue());
			}
		};
		Control transformsControl = transformsViewer.getControl();
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		// The table ends at the horizontal sash, so dragging that sash resizes it.
		data.bottom = new FormAttachment(horizontalSash1, 0);
		data.left = new FormAttachment(leftSash, 0);
		data.right = new FormAttachment(rightSash, 0);
		transformsControl.setLayoutData(data);
		
		
		// Table rows anchor curves on both sides, so a table scroll repaints both sashes.
		transformsViewer.getTable().getVerticalBar().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				leftSash.redraw();
				rightSash.redraw();
			}
		});
		transformsViewer.getTable().addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseScrolled(MouseEvent e) {
				leftSash.redraw();
				rightSash.redraw();
			}
		});

		// Bottom tab folder fills the space below the horizontal sash between the two vertical
		// sashes.
		CTabFolder bottomTabFolder = new CTabFolder(sashsComposite, SWT.BORDER);
		data = new FormData();
		data.top = new FormAttachment(horizontalSash1, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(leftSash, 0);
		data.right = new FormAttachment(rightSash, 0);
		bottomTabFolder.setLayoutData(data);
		bottomTabFolder.setSimple(false);

		// create Functions tab
		CTabItem functionsItem = new CTabItem(bottomTabFolder, SWT.NONE);
		functionsItem.setText(functionsTabTitle.toString());
		functionsTab = new FunctionsViewer(bottomTabFolder, true);
		functionsItem.setControl(functionsTab.getControl());
		// The Functions tab is the one selected when the editor opens.
		bottomTabFolder.setSelection(functionsItem);
		functionsItem.setImage(IconRegistry.getImage("icons/ctl/function.gif"));
		
		// create Variables tab
		CTabItem variablesItem = new CTabItem(bottomTabFolder, SWT.NONE);
		variablesItem.setText(variablesTabTitle.toString());
		// onChanged re-validates the source after any edit in the variables tab.
		variablesTab = new VariablesViewer(bottomTabFolder, model, configuration, this) {
			@Override
			public void onChanged() {
				applyCodeChange(TransformMappingViewer.this.getValue());
			}
		};
		variablesItem.setControl(variablesTab.getComposite());
		variablesItem.setImage(IconRegistry.getImage("icons/ctl/variable.gif"));

		// create Sequences tab
		CTabItem sequencesItem = new CTabItem(bottomTabFolder, SWT.NONE);
		sequencesItem.setText(sequencesTabTitle.toString());
		sequencesTab = new SequenceTable(bottomTabFolder, model,this);
		sequencesItem.setControl(sequencesTab.getControl());
		sequencesItem.setImage(IconRegistry.getImage("icons/" + "sequence-16.png"));
		
		// create Parameters tab
		CTabItem parametersItem = new CTabItem(bottomTabFolder, SWT.NONE);
		parametersItem.setText(parametersTabTitle.toString());
		parametersTab = new ParameterTableViewer(bottomTabFolder, model, this);
		parametersItem.setControl(parametersTab.getControl());
		parametersItem.setImage(IconRegistry.getImage("icons/" + "parameter-group-16.png"));
		
		// create dictionary tab
		CTabItem dictionaryItem = new CTabItem(bottomTabFolder, SWT.NONE);
		dictionaryItem.setText(dictionaryTabTitle.toString());
		dictionaryTab = new DictionaryPanel(bottomTabFolder, configuration, this);
		dictionaryItem.setControl(dictionaryTab.getControl());
		dictionaryItem.setImage(IconRegistry.getImage("icons/" + "dictionary-16.png"));
		
		// refreshViews re-validates after an output change, then refreshes the input tree and the
		// transform table, which show state derived from the outputs.
		outputPortsViewer = new OutputPortsViewer(sashsComposite, configuration, model, this) {
			@Override
			public void refreshViews() {
				applyCodeChange(TransformMappingViewer.this.getValue());
				inputPortsViewer.getTreeViewer().refresh();
				transformsViewer.getViewer().refresh();
			}
		};
		Control outputPortsControl = outputPortsViewer.getControl();
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(rightSash, 0);
		data.right = new FormAttachment(100, 0);
		// Output tree fills the right column from the right sash to the right edge.
		outputPortsControl.setLayoutData(data);

		outputPortsViewer.getTree().getVerticalBar().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				leftSash.redraw();
				rightSash.redraw();
			}
		});
		// The mouse wheel on the output tree only moves output rows, so only the right sash is
		// repainted.
		outputPortsViewer.getTree().addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseScrolled(MouseEvent e) {
				rightSash.redraw();
			}
		});

		// A change in the footer text alters the visible output rows, so the output curves are
		// repainted.
		outputPortsViewer.getFooter().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				rightSash.redraw();
			}
		});
		
		// Editing actions on the main toolbar; each handler method first commits any open cell
		// edit.
		ToolBarManager toolBarManager = new ToolBarManager(toolbar);
		Action plusAction = new Action() {
			public void run() {
				addTransform();
			}
		};
		plusAction.setImageDescriptor(IconRegistry.getDescriptor("icons/addField.gif"));
		// Keyboard accelerators '+' and '-' add and remove transforms.
		plusAction.setAccelerator('+');
		plusAction.setToolTipText(addTooltip.toString());
		toolBarManager.add(plusAction);
		
		Action minusAction = new Action() {
			public void run() {
				removeTransform();
			}
		};
		minusAction.setImageDescriptor(IconRegistry.getDescriptor("icons/removeField.gif"));
		minusAction.setAccelerator('-');
		minusAction.setToolTipText(removeTooltip.toString());
		toolBarManager.add(minusAction);

		toolBarManager.add(new Separator());

		Action topAction = new Action() {
			public void run() {
				moveToTop();
			}
		};
		topAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navTop.png"));
		topAction.setToolTipText(topTooltip.toString());
		toolBarManager.add(topAction);
		
		Action upAction = new Action() {
			public void run() {
				moveUp();
			}
		};
		upAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navUp.png"));
		upAction.setToolTipText(upTooltip.toString());
		toolBarManager.add(upAction);
		
		Action downAction = new Action() {
			public void run() {
				moveDown();
			}
		};
		downAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navDown.png"));
		downAction.setToolTipText(downTooltip.toString());
		toolBarManager.add(downAction);
		
		Action floorAction = new Action() {
			public void run() {
				moveToFloor();
			}
		};
		floorAction.setImageDescriptor(IconRegistry.getDescriptor("icons/navFloor.png"));
		floorAction.setToolTipText(floorTooltip.toString());
		toolBarManager.add(floorAction);
		
		toolBarManager.add(new Separator());
		// The label is given to the constructor and MODE_FORCE_TEXT is set, so this toolbar button
		// shows its text next to the icon.
		Action asteriskAction = new Action(asteriskTooltip.toString()) {
			public void run() {
				automapByName();
			}
		};
		asteriskAction.setImageDescriptor(IconRegistry.getDescriptor("icons/asterix.gif"));
		asteriskAction.setToolTipText(asteriskTooltip.toString());
		ActionContributionItem asteriskActionCI = new ActionContributionItem(asteriskAction);
		asteriskActionCI.setMode(asteriskActionCI.getMode() | ActionContributionItem.MODE_FORCE_TEXT);
		toolBarManager.add(asteriskActionCI);
		
		toolBarManager.add(new Separator());
		Action validateAction = new Action() {
			public void run() {
				validateSource();
			}
		};
		validateAction.setImageDescriptor(IconRegistry.getDescriptor("icons/validate.gif"));
		validateAction.setToolTipText(validateTooltip.toString());
		// The action is added disabled.
		validateAction.setEnabled(false);
		toolBarManager.add(validateAction);
		
		toolBarManager.add(new Separator());
		// Saving as Java code is offered only for non-CTL transformations.
		if (!configuration.isCTL()) {
			Action saveAsAction = new Action() {
				public void run() {
					saveAsJavaCode();
				}
			};
			saveAsAction.setImageDescriptor(IconRegistry.getDescriptor("icons/saveAs.gif"));
			saveAsAction.setToolTipText(saveAsTooltip.toString());
			toolBarManager.add(saveAsAction);
		}
		// update(true) forces the manager to create the toolbar items for all actions added above.
		toolBarManager.update(true);
		
		// The conversion panel fills the second toolbar and reads the current source through
		// getSourceCode whenever it needs it.
		if (configuration.isCtl2JavaConversionEnabled()) {
			ctl2JavaPanel = new TransformToolbarGenerator(toolbar2, configuration, convertNotifier) {
				@Override
				public String getSourceCode() {
					return TransformMappingViewer.this.getValue();
				}
			};
			ctl2JavaPanel.createToolBarManager();
		}
	}

	/**
	 * Runs validateCode inside CTLUtils.runWithGraph for the configuration's engine graph. The
	 * sub-viewer callbacks pass the model's current source.
	 */
	private void applyCodeChange(final String newValue) {
		CTLUtils.runWithGraph(configuration.getEngineGraph(), new Runnable() {
			@Override
			public void run() {
				validateCode(newValue);
			}
		});
	}
	
	/**
	 * Validates only when the configuration is CTL, so Lite sources get no check. The source is
	 * first resolved through ExString against the graph, so error lines refer to the resolved
	 * text. New CTL uses a fresh TLCompiler; old CTL uses the reused ctlParser together with a
	 * second parser.
	 */
	private void validateCode(String source) {
		List parseExceptions = null;
		String sourceWithParameters = new ExString(source, configuration.getGraph()).getValue(RefResFlag.SPEC_CHARACTERS_OFF);
		if (configuration.isCTL()) {
			if (configuration.isNewCTL()) {
				// Clearing first re-enables the conversion actions; a found error disables them
				// again.
				setErrorMessage(null);
				ctlCompiler = createCompiler(sourceWithParameters);
				List<ErrorMessage> messages = ctlCompiler.validate(sourceWithParameters);
				// Clears the row highlights so that only the row of a current error stays
				// selected.
				transformsViewer.selectIndex(-1);
				variablesTab.selectIndex(-1);
				// Only the first compiler message is reported.
				if (messages.size() > 0) {
					ErrorMessage message = messages.get(0);
					ErrorLocation location = message.getLocation();
					Integer mappedLine = -1;
					Integer mappedVariable = -1;						
					if (model.getVariables().hasLineMapping()
							&& model.getTransforms().isLineModelMappingInitialized()) {
						mappedLine = model.getTransforms().getMappedLine(location.getBeginLine() - 1);
						mappedVariable = model.getVariables().getTransformsLine(location.getBeginLine() - 1);
					}
					// A mapping row wins over a variable row when the line maps to both.
					if (mappedLine > -1) {
						setErrorMessage(message.getErrorMessage() + " at mapping " + (mappedLine+1) + ", column " + location.getBeginColumn());
						transformsViewer.selectIndex(mappedLine);
					} else if (mappedVariable > -1) {
						setErrorMessage(message.getErrorMessage() + " at variable " + (mappedVariable+1) + ", column " + location.getBeginColumn());
						variablesTab.selectIndex(mappedVariable);
					} else {
						setErrorMessage(message.getErrorMessage());
					}
				}
			} else {
				setErrorMessage(null);
				// The reused parser is reset on the new source, and its errors are read later
				// through getParseExceptions. A second parser built with the provider's current
				// metadata supplies the exception whose message is shown.
				ctlParser.ReInit(sourceWithParameters, true);
				DataRecordMetadata[] outMetadata = metadataProvider.getOutMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0]);
				DataRecordMetadata[] inMetadata = metadataProvider.getInMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0]);
				TransformLangParser parser = new TransformLangParser(inMetadata, outMetadata, sourceWithParameters);
				// Tab size 1 makes reported columns count characters.
				parser.setTabSize(1);
				
				try {
					ctlParser.Start();
				}
				catch (ParseException e) {
					// errors of ctlParser are read from getParseExceptions() below
				}
				try {
					parser.Start();
				}
				catch (ParseException e) {
					String message = e.getMessage();
					Token next;
					// The error lies at the token after currentToken when there is one; otherwise
					// currentToken itself is used.
					if (e.currentToken != null && e.currentToken.next != null) {
						next = e.currentToken.next;
					} else {
						next = e.currentToken;
					}
					if (next != null) {
						Pattern atLinePattern = Pattern.compile(" at line ");
						Pattern columnPattern = Pattern.compile(", column ");
						String[] messageParts = atLinePattern.split(message);
						String[] columnParts = {"", ""};
						
						Integer mappedLine = -1;
						Integer mappedVariable = -1;						
						// Line mapping is attempted only when the message contains " at line ";
						// otherwise both indexes stay -1 and the raw message is used.
						if (messageParts.length > 1) {
							columnParts = columnPattern.split(messageParts[1]);
							mappedLine = model.getTransforms().getMappedLine(next.beginLine-1);
							mappedVariable = model.getVariables().getTransformsLine(next.beginLine-1);
						}
						if (mappedLine > -1) {
							setErrorMessage(messageParts[0] + " at mapping " + (mappedLine+1) + ", column " + columnParts[1]);
						} else if (mappedVariable > -1) {
							setErrorMessage(messageParts[0] + " at variable " + (mappedVariable+1) + ", column " + columnParts[1]);
						} else {
							setErrorMessage(message);
						}
					} else {
						setErrorMessage(message);
					}
					// The old parser's collected errors drive the row highlighting below. When it
					// collected none, the second parser's exception is added so its row can still
					// be highlighted.
					parseExceptions = ctlParser.getParseExceptions();
					if (parseExceptions.size() == 0) {
						parseExceptions.add(e);
					}
				}
				
				// parseExceptions is set only when the second parser failed. Each exception's
				// token line then selects the matching mapping and variable row.
				if (parseExceptions != null) {
					transformsViewer.selectIndex(-1);
					variablesTab.selectIndex(-1);
					for (Throwable e : (List<Throwable>)parseExceptions) {
						if (e instanceof ParseException) {
							ParseException e1 = (ParseException) e;
							Token next;
							if (e1.currentToken != null && e1.currentToken.next != null) {
								next = e1.currentToken.next;
							} else {
								next = e1.currentToken;
							}
							if (next != null) {
								Integer mappedLine = model.getTransforms().getMappedLine(next.beginLine-1);
								if (mappedLine > -1) {
									transformsViewer.selectIndex(mappedLine);
								}
								Integer mappedVariable = model.getVariables().getTransformsLine(next.beginLine-1);
								if (mappedVariable > -1) {
									variablesTab.selectIndex(mappedVariable);
								}
							}
						}
					}
				} else {
					// No parse error, so both row highlights are cleared.
					transformsViewer.selectIndex(-1);
					variablesTab.selectIndex(-1);
				}
			}
		}
	}
	
	/**
	 * Builds a parser from the component provider's metadata and parses the initial source. Parse
	 * errors are swallowed and the parser is returned in whatever state Start left it.
	 */
	private TransformLangParser createParser(String value) {
		DataRecordMetadata[] inMeta = configuration.getComponentProvider().getInMetadata().toEngineMetadataList()
				.toArray(new DataRecordMetadata[0]);
		DataRecordMetadata[] outMeta = configuration.getComponentProvider().getOutMetadata().toEngineMetadataList()
				.toArray(new DataRecordMetadata[0]);
		
		TransformLangParser parentParser = new TransformLangParser(inMeta, outMeta, value);

		try {
			parentParser.Start();
		}
		catch (ParseException e) {
			// parse errors are ignored here
		}
		return parentParser;
	}
	
	/**
	 * Uses the metadata provider's in and out metadata, the engine graph and the charset. Tab size
	 * 1 keeps columns in characters, as for the old parser.
	 */
	private TLCompiler createCompiler(String sourceCode) {
		DataRecordMetadata[] inMeta = metadataProvider.getInMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0]);
		DataRecordMetadata[] outMeta = metadataProvider.getOutMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0]);
		TLCompiler compiler = new TLCompiler(configuration.getEngineGraph(), inMeta, outMeta, configuration.getCharset());
		compiler.setTabSize(1);
		return compiler;
	}
	
	public Control getControl() {
		// Only EDITABLE gets the mapping panel; every other state, EDITABLE_POSSIBLE_LOOSE
		// included, gets the read-only panel.
		if (model.getEditableState() == TransformMappingModelTE.EditableState.EDITABLE) {
			return editableComposite;			
		} else {
			return readonlyComposite;
		}
	}
	
	/**
	 * Draws the curves for one sash: the left sash links input fields to the table, and the right
	 * sash links the table to output fields. Only selected transform rows get curves. When fields
	 * are selected in that side's tree, curves are drawn only to those fields; otherwise each
	 * selected row links to all its visible fields. Black marks explicit field membership and dark
	 * gray marks wildcard matches.
	 */
	private void paintCurves(GC gc, Control control) {
		boolean input = control == leftSash;

		// get selected fields from the input or the output ports tree
		
		List<Object> selectionList = new ArrayList<Object>();
		if (input) {
			// A selected VisualNode such as a port stands for its direct FieldTE children, so
			// selecting a port counts as selecting each of its fields.
			selectionList.addAll(((IStructuredSelection) inputPortsViewer.getTreeViewer().getSelection()).toList());
		} else {
			selectionList.addAll(((IStructuredSelection) outputPortsViewer.getViewer().getSelection()).toList());
		}
		
		List<FieldTE> fieldsSelected = new ArrayList<FieldTE>(); 
		for (Object element: selectionList) {
			if (element instanceof FieldTE) {
				fieldsSelected.add((FieldTE)element);				
			} else if (element instanceof VisualNode) {
				VisualNode treeElement = (VisualNode) element;
				List<? extends VisualNode> children = treeElement.getVisualChildren();
				for (VisualNode child: children) {
					if (child instanceof FieldTE) {
						fieldsSelected.add((FieldTE)child);
					}
				}
			}
		}
		
		// map the visible fields to their tree items
		Map<FieldTE, TreeItem> fieldItems = new HashMap<FieldTE, TreeItem>();
		// Maps each visible field to the row that shows it. A field row counts only under an
		// expanded parent, and a collapsed VisualNode row stands in for all its field children, so
		// curves end at that collapsed row.
		for (TreeItem root: input ? inputPortsViewer.getTree().getItems() : outputPortsViewer.getTree().getItems()) {
			List<TreeItem> leafItems = getLeafItems(root);
			for (TreeItem item: leafItems) {
				if (item.getData() instanceof FieldTE && item.getParentItem() != null && item.getParentItem().getExpanded()) {
					fieldItems.put((FieldTE)item.getData(), item);
				} else if (item.getData() instanceof VisualNode) {
					VisualNode treeElement = (VisualNode) item.getData();
					List<? extends VisualNode> visualChildren = treeElement.getVisualChildren();
					for (VisualNode child : visualChildren) {
						if (child instanceof FieldTE) {
							fieldItems.put((FieldTE)child, item);
						}
					}
				}
			}
		}
		
		Rectangle treeViewport = input ? inputPortsViewer.getTree().getClientArea() : outputPortsViewer.getTree().getClientArea(); 
		
		// Get the boundaries of table area
		Rectangle tableViewport = transformsViewer.getTable().getClientArea();
		
		// get selected transforms from transforms table
		Set<TransformTE> transformsSelected = new HashSet<TransformTE>();
		// Selections from the viewer and from the table widget are merged; the set drops
		// duplicates.
		transformsSelected.addAll(transformsViewer.getSelectedTransforms());
		for (TableItem item : transformsViewer.getTable().getSelection()) {
			if (item.getData() instanceof TransformTE) {
				transformsSelected.add((TransformTE)item.getData());
			}
		}
		
		List<FieldTE> highlightedFields = null;
		// Used only to filter wildcard curves when no tree field is selected; null means no
		// filter.
		FieldTE[] tmpHighlightedFields = input ? inputPortsViewer.getSelection() : outputPortsViewer.getSelection();
		if (tmpHighlightedFields != null && tmpHighlightedFields.length > 0) {
			highlightedFields = Arrays.asList(tmpHighlightedFields);
		}
		
		// iterate over all selected table rows
		for (TransformTE transformTE : transformsSelected) {
			TableItem tableItem = (TableItem)transformsViewer.getViewer().testFindItem(transformTE);
			// A transform with no table item, for example one not shown in the table, is skipped.
			if (tableItem == null) {
				continue;
			}
			
			Rectangle transformItemBounds = tableItem.getBounds();
			// Table-side anchor: x = SASH_WIDTH on the left sash, touching the table at its right
			// edge, or x = 0 on the right sash.
			Point tablePoint = new Point(input ? SASH_WIDTH : 0, 0);
			computeAnchorY(transformItemBounds, tableViewport, tablePoint);

			if (!fieldsSelected.isEmpty()) {
				for (final FieldTE field: fieldsSelected) {
					// A wildcard row draws gray curves only to fields it matches, and to every row
					// whose field name equals the selected one ignoring case.
					if (transformTE.isWildcard() && (input ? transformTE.getMatchingInputField(field) : transformTE.getMatchingOutputField(field)) != null) {
						for (TreeItem treeItem : findTreeItems(fieldItems, field)) {
							drawFieldCurve(input, treeItem, treeViewport, tablePoint, gc, gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));
						}
					} else if (input ? transformTE.getInputFieldsAsList().contains(field) : transformTE.getOutputFieldsAsList().contains(field)) {
						for (TreeItem treeItem : findTreeItems(fieldItems, field)) {
							drawFieldCurve(input, treeItem, treeViewport, tablePoint, gc, gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
						}
					}
				}
			} else {
				
				// Without a field selection, a wildcard row links to every visible field it
				// matches, limited to the tree's highlighted fields when there are any.
				if (transformTE.isWildcard()) {
					// draw gray curves connecting wildcards and all corresponding fields  
					for (FieldTE field: fieldItems.keySet()) {
						if (highlightedFields != null && !highlightedFields.contains(field)) {
							continue;
						}
						
						FieldTE matchingField = input ? transformTE.getMatchingOutputField(field) : transformTE.getMatchingInputField(field);
						if (matchingField != null) {
							TreeItem treeItem = fieldItems.get(field);
							if (treeItem == null) {
								continue;
							}
							
							drawFieldCurve(input, treeItem, treeViewport, tablePoint, gc, gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));
						}
					}
				} else {
					// draw black curves for explicit transform rows to table item relation
					for (FieldTE field: input ? transformTE.getInputFieldsAsList() : transformTE.getOutputFieldsAsList()) {
						TreeItem treeItem = fieldItems.get(field);
						if (treeItem == null) {
							continue;
						}
						
						drawFieldCurve(input, treeItem, treeViewport, tablePoint, gc, gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
					}
				}
			}
		}
	}

	/**
	 * Collects the rows of all visible fields whose names match ignoring case, so one selection
	 * may draw several curves. Example: selecting "Id" also reaches fields "id" and "ID" in other
	 * ports. The returned list cannot be modified.
	 */
	private List<TreeItem> findTreeItems(Map<FieldTE, TreeItem> fieldItems, FieldTE field) {
		List<TreeItem> items = new ArrayList<TreeItem>();
		for (FieldTE key : fieldItems.keySet()) {
			if (key.getName().equalsIgnoreCase(field.getName())) {
				items.add(fieldItems.get(key));
			}
		}
		return Collections.unmodifiableList(items);
	}

	/**
	 * Tree-side anchor: x = 0 on the left sash, next to the input tree, or SASH_WIDTH on the right
	 * sash, next to the output tree. Curves are always drawn from left to right.
	 */
	private void drawFieldCurve(boolean input, TreeItem treeItem,
			Rectangle treeViewport, Point tablePoint, GC gc, Color color) {
		Rectangle fieldItemBounds = treeItem.getBounds();
		final Point treePoint = new Point(input ? 0 : SASH_WIDTH, 0);
		computeAnchorY(fieldItemBounds, treeViewport, treePoint);
		
		if (input) {
			drawLine(gc, treePoint, tablePoint, color);
		} else {
			drawLine(gc, tablePoint, treePoint, color);
		}
	}

	/**
	 * Writes into point.y a y relative to the viewport top. Example: viewport y = 0, height 200,
	 * item y = 50, height 20 gives 60. An item above the viewport clamps to 0 and one below clamps
	 * to 200.
	 */
	private void computeAnchorY(Rectangle bounds, Rectangle viewport, Point point) {
		// Check whether the sashs drawn point is out of the view
		if (bounds.y < viewport.y) {
			// line must be drawn in the top of viewport
			point.y = 0;
		} else if (bounds.y > viewport.y + viewport.height) {
			// line must be drawn in the bottom of viewport
			point.y = viewport.height;
		} else {
			// line must be drawn in the middle of the item
			point.y = bounds.y - viewport.y + (bounds.height / 2);
		}
	}
	
	// Draw the coupling line
	protected void drawLine(GC gc, Point from, Point to, Color color) {
		// Being protected, this can be overridden to change how a link is drawn; it turns
		// antialiasing on and draws a Bezier curve in the given color.
		gc.setAntialias(SWT.ON);
		gc.setForeground(color);
		BezierCurve.drawCurve(gc, from.x, from.y, to.x, to.y);
	}

	/**
	 * Returns the rows that are visible ends of the tree under the given item, in depth-first
	 * order.
	 */
	private List<TreeItem> getLeafItems(TreeItem item) {
		List<TreeItem> items = new ArrayList<TreeItem>();
		collectLeafItems(item, items);
		return items;
	}
	
	private void collectLeafItems(TreeItem item, List<TreeItem> items) {
		// A row counts as a leaf when it has no children or is collapsed. A collapsed record row
		// is collected itself, and its hidden fields are not.
		if (item.getItemCount() == 0 || !item.getExpanded()) {
			items.add(item);			
		} else {
			for (TreeItem ti: item.getItems()) {
				collectLeafItems(ti, items);
			}
		}
	}
	
	protected void moveToFloor() {
		// Each toolbar handler commits the cell being edited before changing the rows, so a
		// pending edit is kept and not lost to the reorder, removal or insertion.
		transformsViewer.applyCellEditorValue();
		transformsViewer.moveSelectedTransformsToBottom();
	}
	
	protected void moveDown() {
		transformsViewer.applyCellEditorValue();
		transformsViewer.moveSelectedTransformsDown();
	}
	
	protected void moveUp() {
		transformsViewer.applyCellEditorValue();
		transformsViewer.moveSelectedTransformsUp();
	}
	
	protected void moveToTop() {
		transformsViewer.applyCellEditorValue();
		transformsViewer.moveSelectedTransformsToTop();
	}
	
	protected void removeTransform() {
		transformsViewer.applyCellEditorValue();
		transformsViewer.deleteSelectedTransforms();
	}
	
	protected void addTransform() {
		transformsViewer.applyCellEditorValue();
		// Adds a row whose mapping text is empty.
		transformsViewer.addTransform("");
	}
	
	protected void automapByName() {
		// The model creates transforms that map fields by name. The new rows and their fields are
		// added to the selections of all three views so their curves show at once.
		List<TransformTE> newTransforms = this.model.runAsteriskAction();
		transformsViewer.addSelectedTransforms(newTransforms);
		for (TransformTE transform : newTransforms) {
			inputPortsViewer.addSelectedFields(transform.getInputFieldsAsList());
			outputPortsViewer.addAllToSelection(transform.getOutputFieldsAsList());
		}
		transformsViewer.getViewer().refresh();
		redrawCurves();
	}
	
	protected void validateSource() {
		// not implemented
	}
	
	protected void saveAsJavaCode() {
		// The file dialog suggests "Transform.java" and filters for Java sources first. Nothing
		// happens when no path is chosen.
		FileDialog dialog = new FileDialog(parentComposite.getShell(), SWT.SAVE);
		dialog.setFilterNames(new String[] { "Java source (*.java)", "All Files (*.*)" });
		dialog.setFilterExtensions(new String[] { "*.java", "*.*" });
 		dialog.setFileName("Transform.java");
		String selectedPath = dialog.open();
		if (!StringUtils.isEmpty(selectedPath)) {
			try {
				String name = new File(selectedPath).getName();
				// Only a name ending in ".java" is accepted. For "Transform.java" the class stub
				// gets the name "Transform", cut at the last ".java".
				if (!name.endsWith(".java")) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), invalidSourceTitle.toString(),
									invalidSourceMessage.toString());
					return;
				}

				// Uses the strict metadata lists, which can throw MetadataException. The current
				// source is parsed, wrapped with a class stub, and written to the chosen file.
				CodeParser parser = new CodeParser(
						configuration.getComponentProvider().getInMetadata().toEngineMetadataListStrictly().toArray(new DataRecordMetadata[0]),
						configuration.getComponentProvider().getOutMetadata().toEngineMetadataListStrictly().toArray(new DataRecordMetadata[0]));
				parser.setSourceCode(getValue());
				parser.parse();
				parser.addTransformCodeStub(name.substring(0, name.lastIndexOf(".java")));
				
				String sourceCode = parser.getSourceCode();
				BufferedWriter writer = new BufferedWriter(new FileWriter(selectedPath));
				writer.write(sourceCode);
				writer.close();
			} catch (IOException e) {
				// I/O and metadata failures are reported in dialogs and are not rethrown.
				MessageDialog.openError(null, "I/O error", "File could not be created.");
			} catch (MetadataException e) {
				MessageDialog.openError(null, metadataErrorTitle.toString(), metadataErrorMessage.toString() + e.getMessage());
			}
		}
	}

	public boolean saveMetadata() {
		// Passes the model's output ports to the component provider and returns the provider's
		// result.
		PortTE[] ports = model.getOutputPorts().getPorts();
		return configuration.getComponentProvider().saveMetadata(ports);
	}
	
	/**
	 * Sets the value of this transformation editor and refreshes the views.
	 */
	public void setValue(String value) {
		model.setValue(value);
		if (transformsViewer != null) {
			// Transforms and variables are handed to their viewers again from the model, while the
			// port trees keep their input and are only refreshed. The null checks let this run
			// while the viewers do not yet exist.
			transformsViewer.setTransforms(model.getTransforms());
		}
		if (variablesTab != null) {
			variablesTab.setVariables(model.getVariables());
		}
		if (inputPortsViewer != null) {
			inputPortsViewer.getTreeViewer().refresh();
		}
		if (outputPortsViewer != null) {
			outputPortsViewer.getViewer().refresh();
		}
	}
	
	public void updateLabels(TransformMappingModelTE.EditableState editableState, String damagedValue) {
		// In the possible-loss state the manual-edit warning and the code preview are shown. A
		// null damagedValue keeps the preview's previous document.
		if (editableState == TransformMappingModelTE.EditableState.EDITABLE_POSSIBLE_LOOSE) {
			infoLabel.setText(editNotRecommendedMessage.toString());
			generatedComposite.setVisible(true);
			if (damagedValue != null) {
				generatedCodeEditor.setDocument(new Document(damagedValue));
			}
		} else {
			// Every other state restores the default warning and hides the preview.
			if (configuration.isCTL()) {
				infoLabel.setText(cannotEditCtlMessage.toString());
			} else {
				infoLabel.setText(cannotEditLiteMessage.toString());
			}
			generatedComposite.setVisible(false);
		}
	}

	/**
	 * Sets the transformation model of this transformation editor.
	 */
	public void setModel(TransformMappingModelTE model) {
		// Listeners move from the old model to the new one before the field changes. Both steps
		// run over the configuration's input metadata.
		if (this.model != null) {
			unregisterMetadataListeners(this.model);
		}
		if (model != null) {
			registerMetadataListeners(model);
		}
		this.model = model;
		// The null checks are needed because the constructor calls this before any viewer exists.
		// Once the viewers exist, the port trees also get the new model's ports as input.
		if (transformsViewer != null) {
			transformsViewer.setTransforms(model.getTransforms());
		}
		if (variablesTab != null) {
			variablesTab.setVariables(model.getVariables());
		}
		if (inputPortsViewer != null) {
			inputPortsViewer.getTreeViewer().setInput(model.getInputPorts());
			inputPortsViewer.getTreeViewer().refresh();
		}
		if (outputPortsViewer != null) {
			outputPortsViewer.getViewer().setInput(model.getOutputPorts());
			outputPortsViewer.getViewer().refresh();
		}
	}
	
	/**
	 * Gets the value of the editor.
	 */
	public String getValue() {
		// The model's generated source; validation, conversion, saving and equalsVTECode all read
		// it from here.
		return model.getValue();
	}
	
	/**
	 * Gets the transformation model of this transformation editor.
	 */
	public TransformMappingModelTE getModel() {
		return model;
	}
	
	public OutputPortsViewer getOutputPortsViewer() {
		return outputPortsViewer;
	}
	
	public void redrawCurves() {
		// The disposed checks skip redraws after the widgets are gone, since SWT throws on a
		// disposed widget.
		if (!leftSash.isDisposed()) {
			leftSash.redraw();
		}
		if (!rightSash.isDisposed()) {
			rightSash.redraw();
		}
	}
	
	public void redrawInputCurves() {
		leftSash.redraw();
	}
	
	public void redrawOutputCurves() {
		if (!rightSash.isDisposed()) {
			rightSash.redraw();
		}
	}
	
	public void setErrorMessage(String message) {
		// Only the conversion actions react: enabled for a null or empty message and disabled
		// otherwise. The text itself is not displayed here, and without a conversion panel the
		// call does nothing.
		if (ctl2JavaPanel != null) {
			if (StringUtils.isEmpty(message)) {
				ctl2JavaPanel.setActionsEnabled(true);
			} else {
				ctl2JavaPanel.setActionsEnabled(false);
			}
		}
	}
	
	public void refresh() {
		// Refreshes the three main views and then repaints the curves, which depend on the
		// refreshed rows.
		inputPortsViewer.getTreeViewer().refresh();
		outputPortsViewer.getViewer().refresh();
		transformsViewer.getViewer().refresh();
		redrawCurves();
	}
	
	/**
	 * Handles only FieldMetadata events. For "childFields", a new value with a null old value
	 * means a field was added, and a null new value with an old field means it was removed. "name"
	 * events carry ExString values and rename a field.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getSource() instanceof FieldMetadata && "childFields".equals(event.getPropertyName())) {
			if (event.getNewValue() instanceof FieldMetadata && event.getOldValue() == null) {
				addChildField((FieldMetadata)event.getSource(), (FieldMetadata)event.getNewValue());
			}
			if (event.getNewValue() == null && event.getOldValue() instanceof FieldMetadata) {
				removeChildField((FieldMetadata)event.getSource(), (FieldMetadata)event.getOldValue());
			}
		}
		if (event.getSource() instanceof FieldMetadata && "name".equals(event.getPropertyName())) {
			renameField((FieldMetadata)event.getSource(), (ExString)event.getOldValue(), (ExString)event.getNewValue());
		}
	}

	public boolean equalsVTECode(String source) {
		// False for null; otherwise an exact comparison with the current generated source.
		return source != null && source.equals(getValue());		
	}
	
	/**
	 * Changes only ports whose graph metadata equals the renamed field's parent metadata; none
	 * means nothing happens. In each such port only the first field with the old name counts.
	 */
	private void renameField(FieldMetadata metadata, ExString oldName, ExString newName) {
		List<PortTE> matchingPorts = new ArrayList<PortTE>();
		for (PortTE port: model.getInputPorts().getPorts()) {
			if (((Object) port.getGraphMetadata()).equals(metadata.getParentMetadata())) {
				matchingPorts.add(port);
			}
		}
		
		if (matchingPorts.isEmpty()) {
			return;
		}
		
		List<FieldTE> renamedFields = new ArrayList<FieldTE>();
		for (PortTE port: matchingPorts) {
			for (FieldTE field: port.getFields()) {
				if (oldName.getValue().equals(field.getName())) {
					renamedFields.add(field);
					break;
				}
			}
		}
		
		inputPortsViewer.getTreeViewer().refresh();
		
		// Non-wildcard rows that use a renamed field get their text rewritten. Example: old "id",
		// new "key" turns "$in.0.id" into "$in.0.key" but leaves "$in.0.idx". Quoting keeps regex
		// and replacement characters in the names literal.
		for (TransformTE transform: model.getTransforms().getTransforms()) {
			if (transform.isWildcard()) {
				// nothing to do
			} else if (!Collections.disjoint(renamedFields, transform.getInputFieldsAsList())) {
				// replace whole field references only, not other fields starting with the old name
				transform.setModel(transform.getModel().toString().replaceAll("\\." + Pattern.quote(oldName.getValue()) + "\\b",
						Matcher.quoteReplacement("." + newName.getValue())));
			}
		}

		transformsViewer.getViewer().refresh();
	}
	
	/**
	 * Removes, from each port built on the parent metadata, the field whose model is this very
	 * child object (identity, not equality). The child's name listener is dropped, then the tree
	 * is reset, expanded and the input curves repainted.
	 */
	private void removeChildField(FieldMetadata metadata, FieldMetadata childField) {
		List<PortTE> matchingPorts = new ArrayList<PortTE>();
		for (PortTE port: model.getInputPorts().getPorts()) {
			if (((Object) port.getGraphMetadata()).equals(metadata.getParentMetadata())) {
				matchingPorts.add(port);
			}
		}
		
		if (matchingPorts.isEmpty()) {
			return;
		}
		
		for (PortTE port: matchingPorts) {
			for (FieldTE field: port.getFields()) {
				if (childField == field.getModel()) {
					port.removeField(field);
				}
			}
		}
		childField.removePropertyChangeListener("name", this);
		inputPortsViewer.getTreeViewer().setInput(model.getInputPorts());
		inputPortsViewer.getTreeViewer().refresh();
		inputPortsViewer.getTreeViewer().expandAll();
		redrawInputCurves();
	}
	
	/**
	 * Adds a new FieldTE for the child to each port built on the parent metadata. The child's name
	 * listener is added so later renames reach renameField, then the tree is reset and expanded.
	 */
	private void addChildField(FieldMetadata metadata, FieldMetadata childField) {
		List<PortTE> matchingPorts = new ArrayList<PortTE>();
		for (PortTE port: model.getInputPorts().getPorts()) {
			if (((Object) port.getGraphMetadata()).equals(metadata.getParentMetadata())) {
				matchingPorts.add(port);
			}
		}
		
		if (matchingPorts.isEmpty()) {
			return;
		}
		
		for (PortTE port: matchingPorts) {
			port.addField(new FieldTE(childField, port, model));
		}
		childField.addPropertyChangeListener("name", this);
		inputPortsViewer.getTreeViewer().setInput(model.getInputPorts());
		inputPortsViewer.getTreeViewer().refresh();
		inputPortsViewer.getTreeViewer().expandAll();
		redrawInputCurves();
	}
	
	/**
	 * Undoes registerMetadataListeners: removes the childFields listener from the first field of
	 * each input metadata and the name listeners from that field's children. Null or field-less
	 * metadata is skipped.
	 */
	private void unregisterMetadataListeners(TransformMappingModelTE model) {
		for (GraphMetadata metadata: configuration.getComponentProvider().getInMetadata().toGuiMetadataList()) {
			if (metadata == null || metadata.getFields().isEmpty()) {
				continue;
			}
			FieldMetadata metadata1 = metadata.getFields().get(0);
			metadata1.removePropertyChangeListener("childFields", this);
			for (FieldMetadata metadata2: metadata1.getChildFields()) {
				metadata2.removePropertyChangeListener("name", this);
			}
		}	
	}
	
	private void registerMetadataListeners(TransformMappingModelTE model) {
		// Listens on the first field of each input metadata for childFields and on each of its
		// children for name. Dynamic metadata is logged at OK level and skipped.
		for (GraphMetadata metadata: configuration.getComponentProvider().getInMetadata().toGuiMetadataList()) {
			if (metadata == null) {
				continue;
			}
			
			if (metadata.isDynamic()) {
				GuiPlugin.log(new Status(IStatus.OK, GuiPlugin.getID(), MessageFormat.format(TransformMessages.getString("TransformMappingViewer_dynamic_metadata_info"), metadata.getId())));
				continue;
			}

			// External metadata is loaded first so its fields exist. A load failure is logged, and
			// registration continues with whatever fields the metadata has.
			if (metadata.isExternal()) {
				try {
					metadata.loadExternalMetadata();
				} catch (Exception e) {
					GuiPlugin.logErrorMessage(TransformMessages.getString("TransformMappingViewer_external_metadata_load_error"), e);
				}
			}
			
			List fields = metadata.getFields();
			if (fields.size() > 0) {
				FieldMetadata metadata1 = (FieldMetadata) fields.get(0);
				metadata1.addPropertyChangeListener("childFields", this);
				for (FieldMetadata metadata2 : metadata1.getChildFields()) {
					metadata2.addPropertyChangeListener("name", this);
				}
			}
		}
	}
	
	public void dispose() {
		// Removes the metadata listeners so the metadata objects stop calling back into this
		// viewer.
		if (model != null) {
			unregisterMetadataListeners(model);
		}
	}

	/**
	 * Callers attach their own listeners to these buttons.
	 */
	Button getSourceTabButton() {
		return backToSourceButton;
	}
	
	Button getVisualModeButton() {
		return activateVisualButton;
	}
}
