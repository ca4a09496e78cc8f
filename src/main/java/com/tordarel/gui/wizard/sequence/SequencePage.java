/*
 * Builds the wizard page that edits a sequence's name, start, step, cache size and optional
 * backing file, and reads the result. It keeps the settings in a shared Properties map. Each text
 * field's listener converts the typed text and writes it into that map, and into the sequence
 * unless the sequence is external. The listener then recomputes the sequence type from the file
 * field and revalidates. Validation reports problems only through the page error message, and
 * isPageComplete is derived from that message. createControl must run before createSequence or
 * getProperties, because the map, and the sequence for a new entry, are only set up there.
 */
package com.tordarel.gui.wizard.sequence;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExLong;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.StringValueConverter;

import java.util.Properties;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.property.PropertyRefResolver;
import org.aldetec.util.string.StringUtils;

public class SequencePage extends WizardPage {
	
	public final static TextResource PAGE_NAME = GraphEditor.getResources().createText("SequencePage.Name", "Sequence");
	private final static TextResource PAGE_TITLE = GraphEditor.getResources().createText("SequencePage.Title", "Sequence");
	private final static TextResource ICON_PATH = GraphEditor.getResources().createText("SequencePage.Icon", "icons/editor64.png");
	private final static TextResource PAGE_DESCRIPTION = GraphEditor.getResources().createText("SequencePage.Description", "Create or edit a sequence");
	private final static TextResource NAME_LABEL = GraphEditor.getResources().createText("SequencePage.NameLabel", "Name");
	private final static TextResource NUMERIC_LABEL = GraphEditor.getResources().createText("SequencePage.NumericLabel", "Numeric options");
	private final static TextResource START_LABEL = GraphEditor.getResources().createText("SequencePage.StartLabel", "Start");
	private final static TextResource STEP_LABEL = GraphEditor.getResources().createText("SequencePage.StepLabel", "Step");
	private final static TextResource CACHE_LABEL = GraphEditor.getResources().createText("SequencePage.CacheLabel", "Cached");
	private final static TextResource FILE_LABEL = GraphEditor.getResources().createText("SequencePage.FileLabel", "File");
	private final static TextResource VALUE_LABEL = GraphEditor.getResources().createText("SequencePage.ValueLabel", "Current value");
	private final static TextResource RESET_LABEL = GraphEditor.getResources().createText("SequencePage.ResetLabel", "Reset");
	private final static TextResource BROWSE_LABEL = GraphEditor.getResources().createText("SequencePage.ButtonLabel", " &Browse ");
	private final static TextResource FILE_OPTIONS_LABEL = GraphEditor.getResources().createText("SequencePage.FileOptions", "File options");
	/**
	 * Chosen by updateInfoLabel when the file field is empty. PERSISTENT_LABEL is shown in every
	 * other case.
	 */
	private final static TextResource NO_FILE_LABEL = GraphEditor.getResources().createText(
			"SequencePage.PrimitiveTypeLabel",
		    "No file selected: The sequence will be non-persistent and refresh with every graph run.");
	private final static TextResource PERSISTENT_LABEL = GraphEditor.getResources().createText(
			"SequencePage.SimpleTypeLabel",
		    "Sequence will be persistent and start with last saved value in the sequence file.");
	/**
	 * Shown in the read-only value field whenever the sequence reports no current value.
	 */
	public final static TextResource UNAVAILABLE_VALUE_LABEL = GraphEditor.getResources().createText(
			"SequencePage.UnavailableValueLabel",
		    "<unavailable value>");
	private final static TextResource PERMISSIONS_MESSAGE = GraphEditor.getResources().createText(
			"SequencePage.PermissionsMessage",
 	        "Can't read or write sequence file");
	private final static TextResource DIRECTORIES_MESSAGE = GraphEditor.getResources().createText(
			"SequencePage.DirectoriesMessage",
			"Can't create directories for");
	private final static TextResource CREATE_MESSAGE = GraphEditor.getResources().createText(
			"SequencePage.CreateMessage",
		    "Can't create sequence file");
	private final static TextResource DELETE_MESSAGE = GraphEditor.getResources().createText(
			"SequencePage.DeleteMessage",
			"Can't delete sequence file");
	private final static TextResource EMPTY_FIELD_MESSAGE = GraphEditor.getResources().createText(
			"SequencePage.EmptyFieldMessage",
			"A required field is empty");
	private final static TextResource INIT_ERROR_MESSAGE = GraphEditor.getResources().createText(
			"SequencePage.SequenceInitializationErrorMessage",
			"Can't initialize sequence: ");
	private final static TextResource INVALID_VALUE_MESSAGE = GraphEditor.getResources().createText(
			"SequencePage.InvalidValue",
			"Invalid value");
	private final static TextResource UNKNOWN_PARAMETER_MESSAGE = GraphEditor.getResources().createText(
			"SequencePage.UnknownParameter",
			"Unknown parameter or incorrect parameter value: ");
	
	/**
	 * These are system colors resolved once from the default display when the class loads. SWT
	 * system colors must not be disposed, so they can be shared across page instances.
	 */
	private final static Color ERROR_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);
	private final static Color VALID_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	
	private final static String NAME_KEY = GraphSequence.NAME_PROPERTY;
	private final static String START_KEY = GraphSequence.START_PROPERTY;
	private final static String STEP_KEY = GraphSequence.STEP_PROPERTY;
	private final static String CACHED_KEY = GraphSequence.CACHED_PROPERTY;
	private final static String FILE_KEY = GraphSequence.FILE_PROPERTY;
	private final static String TYPE_KEY = GraphSequence.TYPE_PROPERTY;
	/**
	 * FILE_KEY is deliberately absent: validate treats only name, start, step and cached as
	 * required, and an empty file simply makes the sequence primitive.
	 */
	private final static String[] PROPERTY_KEYS = new String[] {NAME_KEY, START_KEY, STEP_KEY, CACHED_KEY};
	
	private Text nameText;
	private Text startText;
	private Text stepText;
	private Text cacheText;
	private Text fileText;
	private Text valueText;
	
	private Label infoLabel;
	
	private ETLGraph graph;
	/**
	 * Stays null until createControl runs when the page is opened for a new sequence. It is filled
	 * there with a blank GraphSequence bound to the graph.
	 */
	private GraphSequence sequence;
	
	private PropertyRefResolver parameterResolver;
	private NumericValidator startValidator;
	private NumericValidator stepValidator;
	private NumericValidator cacheValidator;
	
	/**
	 * Working copy of the settings, shared by the listeners, validate, updateType, createSequence
	 * and getProperties. It is null before createControl. Values begin as Ex objects from
	 * setDefaults or from the loaded sequence data. They become plain strings once a listener has
	 * fired.
	 */
	private Properties properties;
	
	/**
	 * Bound to one text field and one property key. The Class is the target type for
	 * StringValueConverter, for example ExInteger for start, step and cached.
	 */
	private class PropertyModifyListener implements ModifyListener {
		private String propertyName;
		private Class propertyType;
		
		public PropertyModifyListener(String propertyName, Class type) {
			super();
			this.propertyName = propertyName;
			this.propertyType = type;
		}
		
		public void modifyText(ModifyEvent e) {
			// The converted value's string form is what goes into the map, so after the first edit
			// validate sees a String here rather than the Ex object that setDefaults placed.
			properties.setProperty(propertyName, StringValueConverter.convert(((Text)e.widget).getText(), propertyType).toString());
			// An external sequence is never written to from this page; only the properties map
			// tracks the edits.
			if (!sequence.isExternal()) {
				sequence.setPropertyValue(propertyName, StringValueConverter.convert(((Text)e.widget).getText(), propertyType));
			}
			// The type must be recomputed before validate because a change to the file field can
			// switch the sequence between primitive and simple.
			updateType();
			validate();
		}
		
	}

	/**
	 * The parameter resolver is built only when a graph is given, from that graph's parameters.
	 */
	private SequencePage(ETLGraph graph) {
		super(PAGE_NAME.toString(), PAGE_TITLE.toString(), IconRegistry.getDescriptor(ICON_PATH.toString()));
		setDescription(PAGE_DESCRIPTION.toString());
		
		this.graph = graph;
		if (graph != null) {
			this.parameterResolver = new PropertyRefResolver(graph.getGraphParametersAsProperties());
		}
	}

	/**
	 * Passing null for sequenceToEdit means "create new": createControl then builds the sequence
	 * and fills in defaults.
	 */
	public SequencePage(ETLGraph graph, GraphSequence sequenceToEdit) {
		this(graph);
		this.sequence = sequenceToEdit;
	}

	/**
	 * The work happens in three steps: widgets are built, the properties are loaded, and the
	 * listeners are attached before the fields are filled. SWT fires Modify on setText, so filling
	 * the fields at the end already runs every listener once. That first pass converts all five
	 * values to strings and leaves a validated page. It also requires properties and sequence to
	 * be non-null by then.
	 */
	public void createControl(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.verticalSpacing = 10;
		content.setLayout(layout);
		// name
		{
			Label label = new Label(content, SWT.NONE);
			label.setText(NAME_LABEL.toString());
			GridData data = new GridData(SWT.BEGINNING);
			label.setLayoutData(data);
	
			nameText = new Text(content, SWT.BORDER | SWT.SINGLE);
			data = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
			data.horizontalIndent = 15;
			nameText.setLayoutData(data);
		}
		// numeric options
		{
			Group numericContainer = new Group(content, SWT.NONE);
			numericContainer.setText("Numeric options");
			GridLayout numericLayout = new GridLayout();
			numericLayout.numColumns = 2;
			numericContainer.setLayout(numericLayout);
			GridData numericData = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
			numericData.horizontalSpan = 2;
			numericContainer.setLayoutData(numericData);
			// start
			Label label = new Label(numericContainer, SWT.NONE);
			label.setText(START_LABEL.toString());
			GridData data = new GridData(SWT.BEGINNING);
			label.setLayoutData(data);
	
			startText = new Text(numericContainer, SWT.BORDER | SWT.SINGLE);
			data = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
			startText.setLayoutData(data);
			startValidator = new NumericValidator(startText);
			// step
			label = new Label(numericContainer, SWT.NONE);
			label.setText(STEP_LABEL.toString());
			data = new GridData(SWT.BEGINNING);
			label.setLayoutData(data);
	
			stepText = new Text(numericContainer, SWT.BORDER | SWT.SINGLE);
			data = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
			stepText.setLayoutData(data);
			stepValidator = new NumericValidator(stepText);
			// cached
			label = new Label(numericContainer, SWT.NONE);
			label.setText(CACHE_LABEL.toString());
			data = new GridData(SWT.BEGINNING);
			label.setLayoutData(data);
	
			cacheText = new Text(numericContainer, SWT.BORDER | SWT.SINGLE);
			data = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
			cacheText.setLayoutData(data);
			cacheValidator = new NumericValidator(cacheText);
		}
		// Declared outside the file block so the Reset button further down can copy its preferred
		// size.
		Button buttonBrowse;
		// file group
		{
			Group fileContainer = new Group(content, SWT.NONE);
			fileContainer.setText(FILE_LABEL.toString());
			GridLayout fileLayout = new GridLayout();
			fileLayout.numColumns = 2;
			fileLayout.marginHeight = 7;
			fileLayout.marginWidth = 7;
			fileContainer.setLayout(fileLayout);
			GridData fileData = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
			fileData.horizontalSpan = 2;
			fileContainer.setLayoutData(fileData);
			// file
			fileText = new Text(fileContainer, SWT.BORDER | SWT.SINGLE);
			fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING));
			
			buttonBrowse = new Button(fileContainer, SWT.PUSH);
			buttonBrowse.setText(BROWSE_LABEL.toString());
			buttonBrowse.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			buttonBrowse.addSelectionListener(new SelectionAdapter() {
	
				@Override
				public void widgetSelected(SelectionEvent event) {
					URLDialog dialog = new URLDialog(getShell());
					// Paths are made relative to the graph's project when a graph exists, and the
					// chosen file need not exist yet, so a new sequence file can be named. Cancel
					// leaves the field untouched.
					URLDialogConfiguration conf = new URLDialogConfiguration(graph);
					if (graph != null) {
						conf.setRelativePath(FileUtils.convertUrlToString(graph.getProjectURL()));
					}
					conf.setMandatoryExistingFile(false);
					conf.useFileSelectionOnly();
					dialog.setConfiguration(conf);
					dialog.setInputData(fileText.getText());
					if (dialog.open() == Window.CANCEL) {
						return;
					}
					// setText fires the property listeners, so the chosen file also updates the
					// map, the type and the validation state.
					fileText.setText(dialog.getResult());
					updateInfoLabel();
				}
				
			});
			// info label
			infoLabel = new Label(fileContainer, SWT.NONE);
			GridData infoLabelData = new GridData(SWT.BEGINNING);
			infoLabel.setLayoutData(infoLabelData);
		}
		// values
		if (sequence != null && sequence.getType().equals("SIMPLE_SEQUENCE")) {
			Group valueContainer = new Group(content, SWT.NONE);
			valueContainer.setText(VALUE_LABEL.toString());
			GridLayout valueLayout = new GridLayout();
			valueLayout.numColumns = 2;
			valueLayout.marginHeight = 7;
			valueLayout.marginWidth = 7;
			valueContainer.setLayout(valueLayout);
			GridData valueData = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
			valueData.horizontalSpan = 2;
			valueContainer.setLayoutData(valueData);
			valueText = new Text(valueContainer, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
			valueText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING));
			
			// The Reset button gets the Browse button's preferred width and height so the two line
			// up in the column.
			Point buttonSize = buttonBrowse.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			
			Button buttonReset = new Button(valueContainer, SWT.PUSH);
			buttonReset.setText(RESET_LABEL.toString());
			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING);
			data.heightHint = buttonSize.y;
			data.widthHint = buttonSize.x;
			buttonReset.setLayoutData(data);
			buttonReset.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent event) {
					if (sequence != null) {
						setErrorMessage(null);
						// reset returns an error text or null. A non-null text becomes the page
						// error before the displayed value is refreshed and the page revalidated.
						String reset = sequence.reset();
						if (reset != null) {
							setErrorMessage(reset);
						}
						updateCurrentValue();
						validate();
					}
				}
				
			});
			updateCurrentValue();
		}
		
		if (sequence != null) {
			properties = null;
			try {
				// Any exception while reading the sequence data falls back to a fresh map with
				// defaults, so the page can still open for a sequence whose data can't be read.
				properties = sequence.getSequenceData(false);
			} catch (Exception e) {
				properties = new Properties();
				setDefaults(properties);
			}
		}
		
		// Name and file are converted as ExString, and the three numeric fields as ExInteger.
		nameText.addModifyListener(new PropertyModifyListener(NAME_KEY, ExString.class));
		startText.addModifyListener(new PropertyModifyListener(START_KEY, ExInteger.class));
		stepText.addModifyListener(new PropertyModifyListener(STEP_KEY, ExInteger.class));
		cacheText.addModifyListener(new PropertyModifyListener(CACHED_KEY, ExInteger.class));
		fileText.addModifyListener(new PropertyModifyListener(FILE_KEY, ExString.class));
		// A second listener on the file field keeps the info label in step with every edit,
		// including typed ones.
		fileText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				updateInfoLabel();
			}
		});
					
		setControl(content);
	
		// Registers the "SequencePage" help context on the page's top-level control.
		HelpSupport.setHelp(getControl(), "SequencePage");
		
		// For a new sequence, a blank GraphSequence bound to the graph is created here. If
		// getSequenceData throws, properties falls back to a fresh map with the defaults.
		if (sequence == null) {
			sequence = new GraphSequence(null);
			sequence.setGraph(graph);
			try {
				properties = sequence.getSequenceData(false);
				// setDefaults overwrites the five keys even when getSequenceData succeeds. A new
				// sequence therefore always starts with start 1, step 1, cached 8, an empty name
				// and no file.
				setDefaults(properties);
			} catch (Exception e) {
				properties = new Properties();
				setDefaults(properties);
			}
		}
		// These setText calls run the listeners attached above, which rewrite every value as a
		// string and push it into the sequence.
		nameText.setText(toText(properties.get(NAME_KEY)));
		startText.setText(toText(properties.get(START_KEY)));
		stepText.setText(toText(properties.get(STEP_KEY)));
		cacheText.setText(toText(properties.get(CACHED_KEY)));
		fileText.setText(toText(properties.get(FILE_KEY)));
		updateInfoLabel();
		
		validate();
	}
	
	/**
	 * Maps a missing property to an empty field rather than the text "null".
	 */
	private String toText(Object object) {
		if (object == null) {
			return "";
		}
		return object.toString();
	}

	/**
	 * These values seed new sequences and any sequence whose data can't be read. The empty name
	 * then fails validate as an empty required field until the user types one.
	 */
	private void setDefaults(Properties prop) {
		prop.put(NAME_KEY, new ExString(""));
		prop.put(START_KEY, new ExInteger(1));
		prop.put(STEP_KEY, new ExInteger(1));
		prop.put(CACHED_KEY, new ExInteger(8));
		prop.put(FILE_KEY, new ExString(""));
	}

	/**
	 * Does nothing when the value group wasn't built. Otherwise it shows the sequence's current
	 * value, or the unavailable label when there is none.
	 */
	private void updateCurrentValue() {
		if (valueText != null) {
			if (sequence != null && sequence.getCurrentValue() != null) {
				valueText.setText(sequence.getCurrentValue().toString());
			} else {
				valueText.setText(UNAVAILABLE_VALUE_LABEL.toString());
			}
		}
	}
	
	/**
	 * An empty or missing file path means non-persistent, so the non-persistent text is shown. Any
	 * other path gets the persistent text.
	 */
	private void updateInfoLabel() {
		if (StringUtils.isEmpty(fileText.getText())) {
			infoLabel.setText(NO_FILE_LABEL.toString());
		} else {
			infoLabel.setText(PERSISTENT_LABEL.toString());
		}
	}
	
	/**
	 * The error message is cleared first, then the required keys are checked in order, stopping at
	 * the first empty one. For example, an empty name gives EMPTY_FIELD_MESSAGE and returns
	 * without running the numeric checks. Otherwise each numeric validator may set its own message
	 * and recolor its field. A later failure overwrites an earlier message, while each field keeps
	 * its own color.
	 */
	private void validate() {
		setErrorMessage(null);
		for (int i = 0; i < PROPERTY_KEYS.length; i++) {
			Object propertyValue = properties.get(PROPERTY_KEYS[i]);
			// Ex values count as empty when they report null or print as empty. Plain strings
			// written by the listeners are only checked for emptiness.
			if (propertyValue instanceof ExType) {
				if (((ExType) propertyValue).isNull() || StringUtils.isEmpty(((ExType) propertyValue).toString())) {
					setErrorMessage(EMPTY_FIELD_MESSAGE.toString());
					return;
				}
			} else if (propertyValue == null || StringUtils.isEmpty(propertyValue.toString())) {
				setErrorMessage(EMPTY_FIELD_MESSAGE.toString());
				return;
			}
		}
		startValidator.validate();
		stepValidator.validate();
		if (cacheValidator != null) {
			cacheValidator.validate();
		}
		// Page completion mirrors the error state, because isPageComplete below is just "no error
		// message".
		setPageComplete(isPageComplete());
	}

	@Override
	public boolean canFlipToNextPage() {
		// Requires a valid page, an owning wizard and a following page. Without a wizard, as in
		// SequenceDialog, Next is never enabled.
		if (!isPageComplete()) {
			return false;
		}
		IWizard wizard = getWizard();
		if (wizard == null) {
			return false;
		}
		IWizardPage next = wizard.getNextPage(this);
		if (next == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Primitive means no file. For example, a missing or empty file value gives true, and
	 * "seq.txt" gives false. Only the FILE_KEY entry is consulted.
	 */
	public boolean isPrimitive(Properties p) {
		Object propertyValue = p.get(FILE_KEY);
		if (propertyValue != null && !propertyValue.toString().isEmpty()) {
			return false;
		}
		return true;
	}
	
	@Override
	public boolean isPageComplete() {
		return getErrorMessage() == null;
	}
	
	/**
	 * Needs createControl to have run, since sequence is null before that. The type is set on the
	 * result of createCopy from the file setting. A primitive copy also has its file cleared, and
	 * the copy then takes the given id.
	 */
	public GraphSequence createSequence(String id) {
		GraphSequence copy = sequence.createCopy();
		if (isPrimitive(properties)) {
			copy.setPropertyValue(GraphSequence.TYPE_PROPERTY, "PRIMITIVE_SEQUENCE");
			copy.setPropertyValue(FILE_KEY, "");
		} else {
			copy.setPropertyValue(GraphSequence.TYPE_PROPERTY, "SIMPLE_SEQUENCE");
		}
		copy.setId(id);
		@SuppressWarnings("unused")
		Object currentValue = copy.getCurrentValue();
		return copy;
	}
	
	/**
	 * Stores the type in the properties map so that anything written from getProperties, such as
	 * the wizard's .cfg output, records it.
	 */
	private void updateType() {
		String type = isPrimitive(properties) ? "PRIMITIVE_SEQUENCE" : "SIMPLE_SEQUENCE";
		properties.setProperty(TYPE_KEY, type);
	}

	/**
	 * Returns the live map rather than a copy. It is null until createControl has run.
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Checks one numeric field by parsing its text as an ExLong, with the current sequence passed
	 * as context. It reports problems through the page error message and the field's text color.
	 */
	class NumericValidator {
		private Text textField;
		
		NumericValidator(Text widget) {
			textField = widget;
		}
	
		public void validate() {
			ExLong number = new ExLong(textField.getText(), sequence);
			// A null or unparseable value is marked invalid and colored red.
			if (number.isNull() || number.isValid() != null) {
				setErrorMessage(INVALID_VALUE_MESSAGE.toString());
				textField.setForeground(ERROR_COLOR);
			} else {
				// Getting the fallback Long.MIN_VALUE back is read as an unresolved parameter, and
				// the raw text is added to the message. A literal equal to Long.MIN_VALUE also
				// lands in this branch.
				if (number.getValue(Long.MIN_VALUE, null) == Long.MIN_VALUE) {
					setErrorMessage(UNKNOWN_PARAMETER_MESSAGE + number.toString());
					textField.setForeground(ERROR_COLOR);
				} else {
					textField.setForeground(VALID_COLOR);
				}
			}
		}
	}
	
}
