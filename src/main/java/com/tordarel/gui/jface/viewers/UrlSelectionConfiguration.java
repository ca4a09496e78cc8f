/*
 * Holds options for a URL selection: two resource direction values, a selection mode and two
 * flags. singleURL is off and mandatoryFile is on by default. copyTo writes all five values onto
 * another instance through its setters, replacing what it held; object references are copied as
 * they are, not cloned.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.dialog.url.resource.data.ResourceDirection;
import com.tordarel.gui.dialog.url.resource.data.ResourceDirectionType;

/**
 * Contains configuration for URL selection.
 */
public class UrlSelectionConfiguration {

	private ResourceDirectionType fieldEnum;
	private ResourceDirection dictionaryEnum;
	private SelectionModeEnum selectionMode;
	private boolean singleURL = false;
	private boolean mandatoryFile = true;
	
	public ResourceDirectionType getFieldEnum() {
		return fieldEnum;
	}
	public void setFieldEnum(ResourceDirectionType fieldEnum) {
		this.fieldEnum = fieldEnum;
	}
	public ResourceDirection getDictionaryEnum() {
		return dictionaryEnum;
	}
	public void setDictionaryEnum(ResourceDirection dictionaryEnum) {
		this.dictionaryEnum = dictionaryEnum;
	}
	public SelectionModeEnum getSelectionMode() {
		return selectionMode;
	}
	public void setSelectionMode(SelectionModeEnum selectionModeEnum) {
		this.selectionMode = selectionModeEnum;
	}
	public boolean isSingleURL() {
		return singleURL;
	}
	public void setSingleURL(boolean singleURL) {
		this.singleURL = singleURL;
	}
	public boolean isMandatoryFile() {
		return mandatoryFile;
	}
	public void setMandatoryFile(boolean mandatoryFile) {
		this.mandatoryFile = mandatoryFile;
	}

	/**
	 * The target must be non-null; this instance is only read.
	 */
	public void copyTo(UrlSelectionConfiguration c) {
		c.setDictionaryEnum(this.dictionaryEnum);
		c.setFieldEnum(this.fieldEnum);
		c.setMandatoryFile(this.mandatoryFile);
		c.setSelectionMode(this.selectionMode);
		c.setSingleURL(this.singleURL);
	}

	
}
