/*
 * Lets the user edit a parser feature string of the form name:=boolean, with entries separated by
 * semicolons, as a two-column table with a preset chooser above it. The caller passes the string
 * with setXmlFeatures before the dialog opens. createDialogArea then parses it into
 * XmlFeatureSource rows, loads them into XmlFeaturesComposite and selects the matching preset.
 * Adding, removing or editing rows fires FeatureChangeListener, which re-detects the preset so the
 * combo follows the rows. Picking a preset replaces the rows without firing it. getXmlFeatures
 * writes the table's current rows back in the same string format.
 */
package com.tordarel.gui.dialog;

import com.tordarel.gui.dialog.XmlFeaturesDialog.XmlFeaturesComposite.FeatureChangeListener;
import com.tordarel.gui.dialog.XmlFeaturesDialog.XmlFeaturesComposite.XmlFeatureSource;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/** This dialog provides editing of XmlFeatures strings */
public class XmlFeaturesDialog extends TitleAreaDialog {

	/**
	 * Applied as the shell's minimum size once the button bar is built, so resizing the shell
	 * cannot shrink it below this.
	 */
	private static final int MIN_WIDTH = 450;
	private static final int MIN_HEIGHT = 400;

	private Label presetLabel;
	private Combo presetCombo;
	/**
	 * Rows kept while another preset is shown, so choosing Custom again restores them; refreshed
	 * only when the combo leaves Custom.
	 */
	private List<XmlFeatureSource> savedFeatures;
	/**
	 * Reference lists built once in the constructor: the same five features all false or all true.
	 * detectPreset matches against them, and the table only ever receives copies, because cell
	 * edits change row objects in place.
	 */
	private List<XmlFeatureSource> noValidationFeatures;
	private List<XmlFeatureSource> allValidationFeatures;

	/**
	 * Original string
	 */
	private String xmlFeatures;

	/**
	 * Composite for editing xmlFeatures string
	 */
	private XmlFeaturesComposite featureTable;
	/**
	 * True while the combo shows Custom (index 0); read on the next combo change to decide whether
	 * the table's rows must be saved first.
	 */
	private boolean customSelected;

	// Used for decomposing xmlFeatures string
	private final static String FEATURE_SEPARATOR = ";";
	/**
	 * Both separators are also passed to String.split as regular expressions; neither contains a
	 * character that is special there.
	 */
	private final static String NAME_VALUE_SEPARATOR = ":=";
	
	public XmlFeaturesDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX | SWT.RESIZE);

		this.savedFeatures = new ArrayList<XmlFeatureSource>();

		this.noValidationFeatures = new ArrayList<XmlFeatureSource>();
		// The two presets differ only in the boolean given to every entry.
		populatePresetList(noValidationFeatures, false);

		this.allValidationFeatures = new ArrayList<XmlFeatureSource>();
		populatePresetList(allValidationFeatures, true);
	}

	/**
	 * Appends the same five feature URIs in a fixed order, each with the given value; detectPreset
	 * compares ignoring order, so the order here only sets row order in the table.
	 */
	private void populatePresetList(List<XmlFeatureSource> validationData, boolean value) {
		validationData.add(new XmlFeatureSource(FeatureName.F_025.toString(), value));// EXTERNAL DTD
		validationData.add(new XmlFeatureSource(FeatureName.F_026.toString(), value));// EXTERNAL DTD
		validationData.add(new XmlFeatureSource(FeatureName.F_004.toString(), value));// DYNAMIC
		validationData.add(new XmlFeatureSource(FeatureName.F_006.toString(), value));// SCHEMA FULL CHECKING
		validationData.add(new XmlFeatureSource(FeatureName.F_009.toString(), value));// AUGMENT PSVI
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Xml Features");
		setTitle("Set xml features");
		Composite composite = (Composite) super.createDialogArea(parent);

		FillLayout layout = new FillLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		createControls(composite);
		return composite;
	}

	/**
	 * Builds the preset row and the table, then loads the parsed string. featureTable must exist
	 * before the combo listener can run, and createTable must run before setFeatures because it
	 * creates the viewer, the name editor and featureNames.
	 */
	private void createControls(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite topComposite = new Composite(parent, SWT.NONE);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		topComposite.setLayout(new GridLayout(2, false));

		presetLabel = new Label(topComposite, SWT.NONE);
		presetLabel.setText("  Preselection: ");
		presetLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		presetCombo = new Combo(topComposite, SWT.BORDER | SWT.READ_ONLY);
		presetCombo.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false));
		// Entries are added in the order the switch below and detectPreset rely on: 0 Custom, 1
		// Default, 2 No validations, 3 All validations.
		presetCombo.add(PresetSetting.CUSTOM_SETINGS.toString());
		presetCombo.add(PresetSetting.DEFAULT_SETINGS.toString());
		presetCombo.add(PresetSetting.NO_VALIDATIONS.toString());
		presetCombo.add(PresetSetting.ALL_VALIDATIONS.toString());

		presetCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int value = presetCombo.getSelectionIndex();
				// Leaving Custom keeps its rows. Example: Custom shows two rows and the user picks
				// No validations, so savedFeatures holds those two rows and the table shows five
				// false entries; picking Custom then brings the two rows back.
				if (customSelected) {
					savedFeatures = featureTable.getFeatures();
				}
				customSelected = value == 0? true: false;
				switch (value) {
				case 0:
					// Default is an empty list, which featuresToString turns into an empty string.
					featureTable.setFeatures(savedFeatures);
					break;
				case 1:
					featureTable.setFeatures(new ArrayList<XmlFeatureSource>());
					break;
				case 2:
					// Copies, so editing a cell after choosing a preset does not alter the
					// reference list that detectPreset uses.
					featureTable.setFeatures(copyFeatures(noValidationFeatures));
					break;
				case 3:
					featureTable.setFeatures(copyFeatures(allValidationFeatures));
					break;
				}
			}

		});

		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tableComposite.setLayout(new GridLayout(1, false));
		
		featureTable = new XmlFeaturesComposite(tableComposite, tableComposite.getStyle());
		featureTable.createTable();
		// Each row change reselects the combo entry; for example, removing all rows selects
		// Default.
		featureTable.addChangeListener(new FeatureChangeListener() {
			
			@Override
			public void changed() {
				updatePreselection();
			}
		});

		// Requires setXmlFeatures to have been called, since parseXmlFeatures splits that string.
		featureTable.setFeatures(parseXmlFeatures());
		updatePreselection();

		// If the initial string is custom, save it now so it survives a switch to a preset and
		// back with no edit in between.
		if (customSelected) {
			savedFeatures = featureTable.getFeatures();
		}
	}

	/**
	 * Maps the current rows to a combo index and keeps customSelected consistent with it.
	 */
	private void updatePreselection() {
		int index = detectPreset(featureTable.getFeatures());
		customSelected = index == 0;
		presetCombo.select(index);	}

	/**
	 * Builds new XmlFeatureSource objects with the same name and value, since setFeatures keeps
	 * the list it is given and cell edits mutate its elements.
	 */
	private List<XmlFeatureSource> copyFeatures(List<XmlFeatureSource> sourceList) {
		List<XmlFeatureSource> copiedList = new ArrayList<XmlFeatureSource>();
		for (XmlFeatureSource xmlFeatureSource : sourceList) {
			copiedList.add(new XmlFeatureSource(xmlFeatureSource.getName(), xmlFeatureSource.getValue()));
		}
		return copiedList;
	}

	/**
	 * Return Index of Preselected values
	 */
	private int detectPreset(List<XmlFeatureSource> validationData) {
		// No rows means Default. The two presets are tested next, and anything else falls back to
		// 0, Custom.
		if (validationData == null || validationData.size() == 0) {
			return 1;
		}
		if (sameFeatures(noValidationFeatures, validationData)) {
			return 2;
		}
		if (sameFeatures(allValidationFeatures, validationData)) {
			return 3;
		}
		return 0;
	}

	/**
	 * Checks whether both lists have the same size and every feature of the
	 * first list is contained in the second one.
	 */
	private boolean sameFeatures(List<XmlFeatureSource> validationData, List<XmlFeatureSource> validationDataRef) {
		// Equal size plus containment is enough because each preset has five distinct entries: if
		// all five occur in a five-row list, both lists hold the same rows in some order. contains
		// uses XmlFeatureSource.equals, so name and value must both match, and one flipped value
		// gives Custom.
		if (validationData.size() != validationDataRef.size()) {
			return false;
		}
		boolean ok = true;
		for (XmlFeatureSource source : validationData) {
			if (!validationDataRef.contains(source)) {
				ok = false;
				break;
			}
		}
		return ok;
	}

	/**
	 * Splits on semicolons, then splits each part on :=, keeping only parts with exactly two
	 * pieces. Example: "a:=true;b;c:=TRUE;d:=yes" gives a=true, c=true and d=false, and b is
	 * dropped. parseBoolean is true only for "true" in any case. A trailing semicolon adds no
	 * entry, and an empty string yields no rows.
	 */
	private List<XmlFeatureSource> parseXmlFeatures() {
		List<XmlFeatureSource> result = new ArrayList<XmlFeatureSource>();
		String[] aFeatures = xmlFeatures.split(FEATURE_SEPARATOR);
		for (String oneFeature : aFeatures) {
			String[] statement = oneFeature.split(NAME_VALUE_SEPARATOR);
			if (statement.length == 2) {
				result.add(new XmlFeatureSource(statement[0], Boolean.parseBoolean(statement[1])));
			}
		}
		return result;
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// Runs while the dialog's shell is being built, so getShell() is available here.
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

	}

	/**
	 * Sets dialog data. All data are needed for showing dialog and are
	 * essential.
	 * 
	 * @param xmlFeatures features string to edit
	 */
	public void setXmlFeatures(String xmlFeatures) {
		// Must be called before the dialog opens. The string is read only once, when the dialog
		// area is created, so later calls do not change the table.
		this.xmlFeatures = xmlFeatures;
	}

	/**
	 * Result methods
	 */

	public String getXmlFeatures() {
		// Reads the table's current rows, not the string given to setXmlFeatures, so the result
		// reflects all edits and preset choices.
		return featureTable.featuresToString();
	}

	/**
	 * Table of feature rows with a column of add and remove buttons beside it. The row list is
	 * also the viewer's input, so the button handlers change the list and then refresh the viewer.
	 * createTable must be called before setFeatures or any other use.
	 */
	public static class XmlFeaturesComposite extends Composite {

		private Button addButton;
		private Button removeButton;
		private Button removeAllButton;

		private List<XmlFeatureSource> features = new ArrayList<XmlFeatureSource>();

		private final static String[] COLUMN_NAMES = new String[] { "Feature name", "Value" };
		private TableViewer viewer;
		private Table table;
		private ComboBoxCellEditor nameEditor;
		private List<String> featureNames;

		/**
		 * The style argument is not used: the composite always gets SWT.NONE and a two-column
		 * grid, with the table on the left and the buttons on the right.
		 */
		public XmlFeaturesComposite(Composite parent, int style) {
			super(parent, SWT.NONE);
			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			this.setLayout(new GridLayout(2, false));
		}

		/**
		 * Notified in registration order after each add, remove, remove-all or cell edit;
		 * setFeatures does not notify.
		 */
		List<FeatureChangeListener> changeListeners = new ArrayList<XmlFeaturesDialog.XmlFeaturesComposite.FeatureChangeListener>();
		public void addChangeListener(FeatureChangeListener modifyListener){
			changeListeners.add(modifyListener);
		}
		
		/**
		 * Returns a new list holding the same row objects, so adding or removing in the result
		 * leaves the table alone, but editing a row in it would not.
		 */
		public List<XmlFeatureSource> getFeatures() {
			List<XmlFeatureSource> result = new ArrayList<XmlFeatureSource>();
			result.addAll(features);
			return result;
		}

		public void createTable() {
			viewer = new TableViewer(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
			// Column properties are the header texts; the cell modifier maps them back to column
			// indices.
			viewer.setColumnProperties(COLUMN_NAMES);
			viewer.setContentProvider(new ArrayContentProvider());
			viewer.setLabelProvider(new FeatureLabelProvider());

			table = viewer.getTable();
			table.setLayoutData(new GridData(GridData.FILL_BOTH));
			table.setHeaderVisible(true);
			table.setLinesVisible(true);

			TableColumn tcRowInd = new TableColumn(table, SWT.LEFT);
			tcRowInd.setText(COLUMN_NAMES[0]);
			tcRowInd.setWidth(400);

			TableColumn tcFilterExp = new TableColumn(table, SWT.LEFT);
			tcFilterExp.setText(COLUMN_NAMES[1]);
			tcFilterExp.setWidth(80);

			CellEditor[] editors = new CellEditor[COLUMN_NAMES.length];
			// The name editor is not read-only, so a name can be typed. Its items come from
			// featureNames, which featureNameItems fills here.
			editors[0] = nameEditor = new ComboBoxCellEditor(table, featureNameItems());

			// The item order false, true makes the selected index 0 or 1 match the boolean, as
			// getValue and modify assume.
			editors[1] = new ComboBoxCellEditor(table, new String[] { Boolean.FALSE.toString(), Boolean.TRUE.toString() }, SWT.READ_ONLY);

			viewer.setCellEditors(editors);

			viewer.setCellModifier(new FeatureCellModifier());

			table.setTopIndex(95);
			table.pack();

			table.setSize(460, 130);

			createButtons();

		}

		/**
		 * Resets featureNames to every URI in FeatureName, in declaration order, and returns them
		 * as the name editor's items.
		 */
		private String[] featureNameItems() {
			FeatureName[] featureNameValues = FeatureName.allFeatures();
			String[] result = new String[featureNameValues.length];
			featureNames = new ArrayList<String>();
			for (int i = 0; i < featureNameValues.length; i++) {
				featureNames.add(featureNameValues[i].toString());
			}
			return featureNames.toArray(result);
		}

		private void createButtons() {
			// Create a composite containing 3 buttons
			Composite buttonComposite = new Composite(this, SWT.NONE);
			GridData data = new GridData();
			data.grabExcessHorizontalSpace = false;
			data.grabExcessVerticalSpace = false;
			data.verticalAlignment = SWT.FILL;

			buttonComposite.setLayoutData(data);
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 1;
			gridLayout.marginTop = 5;
			buttonComposite.setLayout(gridLayout);

			// Add Button
			addButton = new Button(buttonComposite, SWT.PUSH);
			addButton.setToolTipText("Add feature");
			addButton.setImage(IconRegistry.getImage("icons/addField.gif"));
			addButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A new row starts with an empty name and false. featuresToString writes it as
					// ":=false;", which parseXmlFeatures reads back as a row with an empty name.
					features.add(new XmlFeatureSource("", false));
					viewer.refresh();
					
					for (FeatureChangeListener listener : changeListeners) {
						listener.changed();
					}
					
				}
			});

			// Remove Button
			removeButton = new Button(buttonComposite, SWT.PUSH);
			removeButton.setToolTipText("Remove feature");
			removeButton.setImage(IconRegistry.getImage("icons/remove-16.png"));
			removeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Only the first selected row is removed, even though the table allows
					// multiple selection.
					IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
					if (selection.isEmpty()) {
						return; // no selection
					}
					XmlFeatureSource selectedItem = (XmlFeatureSource) selection.getFirstElement();
					int index = features.indexOf(selectedItem);
					if (index < features.size()) {
						features.remove(selectedItem);
					} else {
						return;
					}

					viewer.refresh();
					for (FeatureChangeListener listener : changeListeners) {
						listener.changed();
					}
				}

			});

			// Remove All Button
			removeAllButton = new Button(buttonComposite, SWT.PUSH);
			removeAllButton.setToolTipText("Remove all features");
			removeAllButton.setImage(IconRegistry.getImage("icons/removeAll.gif"));
			removeAllButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					features.clear();
					viewer.refresh();

					for (FeatureChangeListener listener : changeListeners) {
						listener.changed();
					}
				}

			});
		}
		
		/**
		 * Takes the given list as is: it becomes both the viewer's input and the row list used by
		 * the buttons and featuresToString. Names not yet in featureNames are added first so the
		 * name editor can show them.
		 */
		public void setFeatures(List<XmlFeatureSource> sources) {
			viewer.getTable().removeAll();
			for (XmlFeatureSource xmlFeatureSource : sources) {
				if (!featureNames.contains(xmlFeatureSource.getName())) {
					featureNames.add(xmlFeatureSource.getName());
				}				
			}
			nameEditor.setItems(featureNames.toArray(new String[featureNames.size()]));

			viewer.setInput(sources);
			features = sources;
		}
		
		public TableViewer getViewer() {
			return viewer;
		}

		private class FeatureLabelProvider extends LabelProvider implements ITableLabelProvider {
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			/**
			 * Return label text
			 */
			public String getColumnText(Object element, int columnIndex) {
				XmlFeatureSource source = (XmlFeatureSource) element;
				switch (columnIndex) {
				case 0:
					return source.getName();
				case 1:
					return Boolean.toString(source.getValue());
				default:
					return "";
				}
			}
		}

		/**
		 * Class for modifying content of cells
		 */
		private class FeatureCellModifier implements ICellModifier {
			public boolean canModify(Object element, String property) {
				return true;
			}

			/**
			 * ComboBoxCellEditor works with item indices. The name column returns the name's index
			 * in featureNames, or -1 if the name is absent, and the value column returns 1 for
			 * true and 0 for false.
			 */
			public Object getValue(Object element, String property) {
				int columnIndex = property.equals(COLUMN_NAMES[0]) ? 0 : 1;

				Object result = null;
				XmlFeatureSource source = (XmlFeatureSource) element;

				switch (columnIndex) {
				case 0:
					result = new Integer(indexOfFeatureName(source.getName()));
					break;
				case 1:
					result = new Integer(source.getValue()? 1: 0);
					break;
				}

				return result;
			}

			/**
			 * Here the element is a TableItem, so the row is taken from its data.
			 */
			public void modify(Object element, String property, Object value) {
				int columnIndex = property.equals(COLUMN_NAMES[0]) ? 0 : 1;

				XmlFeatureSource source = (XmlFeatureSource) ((TableItem) element).getData();
				switch (columnIndex) {
				case 0:
					// The name is read from the combo's text rather than from the index passed in,
					// so typed names are accepted. A non-empty name not yet in featureNames is
					// appended and the editor items refreshed; empty text clears the row's name.
					String newValue = ((CCombo) nameEditor.getControl()).getText();
					if (!newValue.equals("")) {
						boolean found = false;
						for (int i = 0; i < featureNames.size(); i++) {
							if (featureNames.get(i).equals(newValue)) {
								found = true; 
								break;
							}
						}
						if (!found) {
							featureNames.add(newValue);
						}
					}
					nameEditor.setItems(featureNames.toArray(new String[featureNames.size()]));
					source.setName(newValue);
					viewer.refresh();
					break;
				case 1:
					// Index 0 means false; any other index means true.
					source.setValue(((Integer)value) != 0);
					break;
				}

				// Listeners run after every edit, even one that leaves the value unchanged, so the
				// preset combo is always re-detected.
				viewer.refresh();
				for (FeatureChangeListener listener : changeListeners) {
					listener.changed();
				}
			}

		}
		
		/**
		 * Linear search by exact string match; returns -1 when the name is unknown.
		 */
		public int indexOfFeatureName(String value) {
			for (int i = 0; i < featureNames.size(); i++) {
				if (featureNames.get(i).equals(value)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Out-of-range indices, including -1, give an empty string.
		 */
		public String featureNameAt(int index) {
			if (index  < 0 || index >= featureNames.size()) {
				return "";
			}
			return featureNames.get(index);
		}
		

		/**
		 * One table row: a feature name and its boolean value. Cell edits mutate instances in
		 * place.
		 */
		public static class XmlFeatureSource {
			private String name;
			private boolean value;

			public XmlFeatureSource(String xmlFeature, boolean value) {
				this.name = xmlFeature;
				this.value = value;
			}

			public String getName() {
				return name;
			}

			public void setName(String xmlFeature) {
				this.name = xmlFeature;
			}

			public boolean getValue() {
				return value;
			}

			public void setValue(boolean value) {
				this.value = value;
			}

			@Override
			public boolean equals(Object object) {
				if (!(object instanceof XmlFeatureSource)) {
					return false;
				}
				XmlFeatureSource xmlFeatureSource = (XmlFeatureSource) object;
				return xmlFeatureSource.getValue() == this.value && xmlFeatureSource.getName().equals(name);
			}
		}
		
		/**
		 * Every entry, including the last, is followed by a semicolon: rows a=true and b=false
		 * give "a:=true;b:=false;". No rows give an empty string.
		 */
		public String featuresToString() {
			if (features.size() == 0) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (XmlFeatureSource xmlFeatureSource : features) {
				sb.append(xmlFeatureSource.getName());
				sb.append(XmlFeaturesDialog.NAME_VALUE_SEPARATOR);
				sb.append(xmlFeatureSource.getValue());
				sb.append(XmlFeaturesDialog.FEATURE_SEPARATOR);
			}
			return sb.toString();
		}
		
		public static interface FeatureChangeListener {
			void changed();
		}
		
	}

	/**
	 * Feature names suported by Apache
	 */
	private static enum FeatureName {
		/**
		 * toString returns the URI, which is what the table shows and the string stores; the
		 * constant names never appear in it.
		 */
		F_001("http://xml.org/sax/features/namespaces"), 
		F_003("http://xml.org/sax/features/validation"), 
		F_004("http://apache.org/xml/features/validation/dynamic"), 
		F_005("http://apache.org/xml/features/validation/schema"), 
		F_006("http://apache.org/xml/features/validation/schema-full-checking"), 
		F_007("http://apache.org/xml/features/validation/schema/normalized-value"), 
		F_008("http://apache.org/xml/features/validation/schema/element-default"), 
		F_009("http://apache.org/xml/features/validation/schema/augment-psvi"), 
		F_014("http://xml.org/sax/features/external-general-entities"), 
		F_015("http://xml.org/sax/features/external-parameter-entities"), 
		F_020("http://apache.org/xml/features/validation/warn-on-duplicate-attdef"), 
		F_022("http://apache.org/xml/features/warn-on-duplicate-entitydef"), 
		F_023("http://apache.org/xml/features/allow-java-encodings"), 
		F_024("http://apache.org/xml/features/continue-after-fatal-error"), 
		F_025("http://apache.org/xml/features/nonvalidating/load-dtd-grammar"), 
		F_026("http://apache.org/xml/features/nonvalidating/load-external-dtd"), 
		F_027("http://apache.org/xml/features/scanner/notify-char-refs"), 
		F_028("http://apache.org/xml/features/scanner/notify-builtin-refs"), 
		F_029("http://apache.org/xml/features/disallow-doctype-decl"), 
		F_030("http://apache.org/xml/features/standard-uri-conformant"), 
		F_037("http://xml.org/sax/features/namespace-prefixes"), 
		F_039("http://xml.org/sax/features/lexical-handler/parameter-entities"), 
		F_041("http://xml.org/sax/features/resolve-dtd-uris"), 
		F_042("http://xml.org/sax/features/unicode-normalization-checking"), 
		F_047("http://xml.org/sax/features/allow-dtd-events-after-endDTD");

		private String uri;

		/**
		 * Returns a copy of values(), so callers may change the array.
		 */
		public static FeatureName[] allFeatures() {
			return values().clone();
		}

		/**
		 * Matches the constant name, such as F_001, not the URI; valueOf throws
		 * IllegalArgumentException for an unknown name.
		 */
		public static FeatureName parseName(String name) {
			return Enum.valueOf(FeatureName.class, name);
		}

		private FeatureName(String id) {
			this.uri = id;
		}

		public static FeatureName lookupById(String id) {
			return lookupByIdOrDefault(id, null);
		}

		/**
		 * Case-insensitive match against the URI; null or no match gives defaultValue.
		 */
		public static FeatureName lookupByIdOrDefault(String id, FeatureName defaultValue) {
			if (id == null)
				return defaultValue;
			for (FeatureName item : FeatureName.allFeatures())
				if (id.equalsIgnoreCase(item.uri))
					return item;

			return defaultValue;
		}

		@Override
		public String toString() {
			return uri;
		}
	}

	/**
	 * 
	 * Representation of predefined setting for features
	 * 
	 */
	private static enum PresetSetting {
		/**
		 * The descriptions are the combo texts. createControls adds them in this order, which
		 * gives the combo indices 0 to 3.
		 */
		CUSTOM_SETINGS("Custom parser setting"), DEFAULT_SETINGS("Default parser setting"), NO_VALIDATIONS("No validations"), ALL_VALIDATIONS(
				"All validations");

		private String description;

		public static PresetSetting[] allPresets() {
			return values().clone();
		}

		public static PresetSetting parseName(String name) {
			return Enum.valueOf(PresetSetting.class, name);
		}

		private PresetSetting(String id) {
			this.description = id;
		}

		public static PresetSetting lookupById(String id) {
			return lookupByIdOrDefault(id, null);
		}

		/**
		 * Case-insensitive match against the description; null or no match gives defaultValue.
		 */
		public static PresetSetting lookupByIdOrDefault(String id, PresetSetting defaultValue) {
			if (id == null)
				return defaultValue;
			for (PresetSetting item : PresetSetting.allPresets())
				if (id.equalsIgnoreCase(item.description))
					return item;

			return defaultValue;
		}

		@Override
		public String toString() {
			return description;
		}
	}

}
