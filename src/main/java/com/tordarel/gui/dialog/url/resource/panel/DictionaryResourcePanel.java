/*
 * Lets the user pick an entry of the graph's dictionary and a processing type, and turns that
 * choice into an address of the form dict:entryName or dict:entryName:processingType. A read-only
 * DictionaryViewer reports selections and activations, which store the entry name and then notify
 * through the inherited fireSelectionChanged or fireResourceSelected. Changing the combo also
 * fires a selection change. setDictionaryType fills the combo, setGraph followed by
 * reloadDictionary fills the viewer, and setInitialData parses an existing address back into the
 * widgets.
 */
package com.tordarel.gui.dialog.url.resource.panel;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.data.BookMark;
import com.tordarel.gui.dialog.url.resource.data.ResourceDirection;
import com.tordarel.gui.editors.dictionary.AbstractDictEntryListener;
import com.tordarel.gui.editors.dictionary.DictionaryViewer;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This panel enables user to walk through dictionary entries.
 *
 */
public class DictionaryResourcePanel extends AResourcePanel {

	private static final Image dictionaryIcon = IconRegistry.getImage("icons/dictDown.png");
	/**
	 * Written by buildAddress and required at the start of resolved URLs by isAddressSupported.
	 */
	private static final String dictPrefix = "dict:";
	private static final String dictionaryName = "Dictionary";

	private DictionaryViewer dictionaryEditor;
	private Combo processingTypeCombo;

	/**
	 * The empty first item means no processing type, and buildAddress then omits the suffix.
	 */
	private static final String[] inputProcessingTypes = new String[] { "", "discrete", "source" };
	private static final String[] outputProcessingTypes = new String[] { "", "discrete", "stream", "source" };

	private ResourceDirection dictionaryType;
	private String selectedEntryName;

	private ETLGraph graph;

	public DictionaryResourcePanel(Composite parent, int style) {
		super(parent, style);
		// Inherited field, set here to a fixed literal name.
		resourceName = dictionaryName;

		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 10;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		Composite leftComposite = new Composite(this, SWT.NONE);
		leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 5;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		leftComposite.setLayout(gridLayout);

		new org.eclipse.swt.widgets.Label(leftComposite, SWT.NONE).setText(DialogUrlResourcePanelMessages.CDictionaryPanel_dictionaryEntry);

		dictionaryEditor = new DictionaryViewer(leftComposite, DictionaryViewer.STYLE_READ_ONLY | DictionaryViewer.STYLE_SIMPLE);
		dictionaryEditor.addListener(new AbstractDictEntryListener() {

			@Override
			public void onSelectionChanged(GraphDictEntry graphDictEntry) {
				// The name must be stored before notifying, because getCurrentValues builds the
				// address from selectedEntryName.
				selectedEntryName = graphDictEntry.getName();
				notifySelectionChanged();
			}

			@Override
			public void onEntryActivated(GraphDictEntry graphDictEntry) {
				// Activation updates the name the same way but reports a final choice through
				// fireResourceSelected instead of a selection change.
				selectedEntryName = graphDictEntry.getName();
				notifyResourceSelected();
			}
		});

		Composite rightComposite = new Composite(this, SWT.NONE);
		rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 0;
		rightComposite.setLayout(gridLayout);

		// The combo composite spans column - 1 = 1 cell and gets a one-column grid of its own.
		int column = 2;

		Label lProcessingType = new Label(rightComposite, SWT.NONE);
		lProcessingType.setText(DialogUrlResourcePanelMessages.CDictionaryPanel_processingType);
		lProcessingType.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		Composite comboComposite = new Composite(rightComposite, SWT.NONE);
		comboComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, column - 1, 1));
		comboComposite.setLayout(new GridLayout(column - 1, true));
		processingTypeCombo = new Combo(comboComposite, SWT.READ_ONLY | SWT.BORDER);
		processingTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// Changing the processing type re-sends the current address. With no entry selected,
		// getCurrentValues is empty and nothing fires.
		processingTypeCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				notifySelectionChanged();
			}
		});
	}

	/**
	 * Once the combo has items, later calls store the new direction but leave the items unchanged.
	 */
	public void setDictionaryType(ResourceDirection dictionaryEnum) {
		this.dictionaryType = dictionaryEnum;
		updateProcessingTypes();
	}

	private void updateProcessingTypes() {
		// Fills the combo only once, so the first direction set decides its items.
		if (processingTypeCombo.getItemCount() > 0) {
			return;
		}
		if (dictionaryType == ResourceDirection.INPUT) {
			processingTypeCombo.setItems(inputProcessingTypes);
			// Both lists default to "source", which is index 2 for input and index 3 for output.
			processingTypeCombo.setText(inputProcessingTypes[2]);
		} else {
			processingTypeCombo.setItems(outputProcessingTypes);
			processingTypeCombo.setText(outputProcessingTypes[3]);
		}
	}

	private void notifySelectionChanged() {
		URLDialogDataElement[] currentValues = getCurrentValues();
		// An empty array means no entry is selected yet, and such changes are dropped.
		if (currentValues == null || currentValues.length == 0) {
			return;
		}
		fireSelectionChanged(currentValues);
	}

	private void notifyResourceSelected() {
		URLDialogDataElement[] currentValues = getCurrentValues();
		// Only null is checked here, so an empty array is still passed on to fireResourceSelected.
		if (currentValues == null) {
			return;
		}
		fireResourceSelected(currentValues);
	}

	@Override
	public void setInitialData(URLDialogDataElement dataElement) throws Exception {
		// inputURL is an inherited field. parseAddress splits that field, so it must be assigned
		// before the call.
		inputURL = dataElement.getURLDataOriginal();
		String[] aElements = parseAddress(inputURL);
		applyAddressParts(aElements);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void freeResource() {
	}

	// dict:entryName[:processingType]
	private String[] parseAddress(String address) throws Exception {
		// Example: "dict:rate:discrete" splits into three parts and "dict:rate" into two, while
		// "dict" alone throws with the address appended to the message.
		String[] aElements = inputURL.split(":");
		if (aElements.length < 2) {
			throw new Exception(DialogUrlResourcePanelMessages.CDictionaryPanel_wrongAddressSyntax + address);
		}
		return aElements;
	}

	private void applyAddressParts(String[] aElements) {
		// A third part is matched against the combo's items. An unknown type returns early,
		// leaving both the combo and the viewer selection unchanged.
		if (aElements.length == 3) {
			int i = processingTypeCombo.indexOf(aElements[2]);
			if (i == -1) {
				return;
			}
			processingTypeCombo.select(i);
		}
		// The second part is the entry name; the first part is not compared with the prefix here.
		dictionaryEditor.selectByName(aElements[1]);
	}

	public String buildAddress() {
		StringBuilder sb = new StringBuilder(128);
		sb.append(dictPrefix);
		sb.append(selectedEntryName);
		// Example: entry "rate" with "discrete" gives "dict:rate:discrete", and with the empty
		// item it gives "dict:rate".
		if (!processingTypeCombo.getText().isEmpty()) {
			sb.append(":");
			sb.append(processingTypeCombo.getText());
		}
		return sb.toString();
	}

	@Override
	public boolean isAddressSupported(URLDialogDataElement dataElement) {
		// Checks the resolved URL, while setInitialData parses the original one.
		return dataElement.getURLDataResolved().startsWith(dictPrefix);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void restoreDefaultSettings() {
	}

	@Override
	public boolean isPanelValid() {
		// Always reports valid; an unselected entry simply yields no current values.
		return true;
	}

	@Override
	public void setBookMarks(BookMark[] bookMarks) {
	}

	@Override
	public boolean canDispatch(URLDialogDataElement dataElement) {
		return isAddressSupported(dataElement);
	}

	@Override
	public Image getResourceImage() {
		return dictionaryIcon;
	}

	@Override
	public URLDialogDataElement getDefaultValue() {
		// null stands for no default address.
		return null;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void storeHistory(URLDialogDataElement[] historyURLs) {
	}

	@Override
	public URLDialogDataElement[] getCurrentValues() {
		// A null or empty name yields an empty array rather than an address without an entry.
		if (selectedEntryName == null || selectedEntryName.equals("")) {
			return new URLDialogDataElement[0];
		}
		return new URLDialogDataElement[] { new URLDialogDataElement(buildAddress()) };
	}

	@Override
	public boolean isDirectory(URLDialogDataElement inputURL) {
		// Dictionary addresses are never treated as directories.
		return false;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void selectResource(URLDialogDataElement inputURL) {
	}

	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}

	public void reloadDictionary() {
		// Uses the graph stored by setGraph, so setGraph must be called first; loadModel then
		// loads the viewer's model.
		dictionaryEditor.setGraph(graph);
		dictionaryEditor.loadModel();
	}
}
