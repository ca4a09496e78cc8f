/*
 * Cell editor that edits a URL string in a URL selection dialog, configured from a model element
 * and from options copied out of a selection configuration at construction. Each time the dialog
 * opens, it builds a fresh dialog configuration. That configuration is tied to the component when
 * the element is one, otherwise to the element's graph. It is then filled with the stored
 * direction, single-URL, mandatory-file and selection mode settings. Subclasses read and change
 * those settings through the protected accessors before the next open.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.dialog.url.resource.data.ResourceDirection;
import com.tordarel.gui.dialog.url.resource.data.ResourceDirectionType;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertySource;

public class URLDialogCellEditor extends EditableDialogCellEditor {

	private ElementBase element;

	private ResourceDirectionType fieldEnum;

	private ResourceDirection dictionaryEnum;

	private boolean singleURL;

	private boolean mandatoryFile;

	private SelectionModeEnum selectionMode;
	
	// stays null unless a property source is set
	private IPropertySource propertySource = null; 

	/**
	 * Options are read once here; later changes go through the setters and affect only dialogs
	 * opened afterwards.
	 */
	public URLDialogCellEditor(Composite parent, ElementBase element, UrlSelectionConfiguration configuration) {
		super(parent, ExString.class);
		this.element = element;
		this.fieldEnum = configuration.getFieldEnum();
		this.dictionaryEnum = configuration.getDictionaryEnum();
		this.singleURL = configuration.isSingleURL();
		this.mandatoryFile = configuration.isMandatoryFile();
		this.selectionMode = configuration.getSelectionMode();
	}

	/**
	 * Public counterpart of changeSelectionMode; both set the same field.
	 */
	public void setSelectionMode(SelectionModeEnum selectionModeEnum) {
		this.selectionMode = selectionModeEnum;
	}
	
	public void setPropertySource(IPropertySource source) {
		this.propertySource = source;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// A null value opens the dialog with empty input.
		String value = (getValue() == null ? "" : ((ExString) getValue()).toString());

		URLDialog dialog = new URLDialog(getControl().getShell());
		dialog.setInputData(value);

		URLDialogConfiguration conf;

		// Non-component elements fall back to their graph, so element must not be null.
		if (element instanceof ETLComponent) {
			conf = new URLDialogConfiguration((ETLComponent) element);
		} else {
			conf = new URLDialogConfiguration(element.getGraph());
		}
		conf.setDictionaryEnum(dictionaryEnum);
		conf.setFieldEnum(fieldEnum);
		conf.setSingleURL(singleURL);
		conf.setMandatoryExistingFile(mandatoryFile);
		conf.setSelectionModeEnum(selectionMode);

		dialog.setConfiguration(conf);

		// Cancel returns the current text as a plain String rather than the ExString held by the
		// editor.
		return dialog.open() == Dialog.OK ? dialog.getResult() : value;
	}

	protected ElementBase getElement() {
		return element;
	}

	protected void setElement(ElementBase element) {
		this.element = element;
	}

	protected ResourceDirectionType getFieldEnum() {
		return fieldEnum;
	}

	protected void setFieldEnum(ResourceDirectionType fieldEnum) {
		this.fieldEnum = fieldEnum;
	}

	protected ResourceDirection getDictionaryEnum() {
		return dictionaryEnum;
	}

	protected void setDictionaryEnum(ResourceDirection dictionaryEnum) {
		this.dictionaryEnum = dictionaryEnum;
	}

	protected boolean isSingleURL() {
		return singleURL;
	}

	protected void setSingleURL(boolean singleURL) {
		this.singleURL = singleURL;
	}

	protected boolean isMandatoryFile() {
		return mandatoryFile;
	}

	protected void setMandatoryFile(boolean mandatoryFile) {
		this.mandatoryFile = mandatoryFile;
	}

	protected SelectionModeEnum getSelectionMode() {
		return selectionMode;
	}

	protected void changeSelectionMode(SelectionModeEnum selectionModeEnum) {
		this.selectionMode = selectionModeEnum;
	}
	
	/**
	 * SchemaNamespaceCellEditor reads bindings through this and skips its update when it returns
	 * null.
	 */
	protected IPropertySource getPropertySource() {
		return propertySource;
	}
}
