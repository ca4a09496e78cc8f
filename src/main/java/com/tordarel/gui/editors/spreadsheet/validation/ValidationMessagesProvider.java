/*
 * Read interface for validation messages: those attached to a cell, those attached to a metadata
 * field, and the full list.
 */
package com.tordarel.gui.editors.spreadsheet.validation;

import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.aldetec.metadata.DataFieldMetadata;

public interface ValidationMessagesProvider {
	List<ValidationMessages.Message> getCellMessages(Point cell);
	List<ValidationMessages.Message> getFieldMessages(DataFieldMetadata field);
	List<ValidationMessages.Message> getMessages();
}
