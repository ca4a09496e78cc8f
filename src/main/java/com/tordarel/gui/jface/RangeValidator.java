/*
 * Checks range text made of semicolon-separated groups, one per port. Each group holds intervals
 * such as <a,b) or (a,b>, and both bounds must parse as the metadata field at the interval's
 * position. Returns null when the text is empty or valid, otherwise a message about the first
 * problem found.
 */
package com.tordarel.gui.jface;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.primitive.ExString;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.aldetec.data.DataField;
import org.aldetec.data.DataFieldFactory;
import org.aldetec.exception.BadDataFormatException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class RangeValidator implements IInputValidator {

	private DataRecordMetadata metadata;
	/**
	 * Number of ports; the text needs at least portNo - 1 groups.
	 */
	private int portNo;
	
	public static final TextResource TOO_FEW_RANGES_MESSAGE = GraphEditor.getResources()
			.createText("RangeValidator.TooLittleRanges", "Too little ranges defined");
	public static final TextResource UNEXPECTED_CHAR_MESSAGE = GraphEditor.getResources()
			.createText("RangeValidator.NotExpectedChar", "Expected {0} or {1}, but found {2}");
	public static final TextResource LACKING_RANGE_MESSAGE = GraphEditor.getResources()
			.createText("RangeValidator.LackingRange", "Lacking range definition for field ");
	
	public RangeValidator(DataRecordMetadata metadata, int portNo) {
		this.metadata = metadata;
		this.portNo = portNo;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IInputValidator#isValid(java.lang.String)
	 */
	@Override
	public String isValid(String newText) {
		int index;
		int tmpIndex;
		int j;
		int intervalNumbers;
		String value;
		List<String> ranges;
		
		if (newText == null || StringUtils.isEmpty(newText)) return null;
		
		ranges = new ArrayList<String>(portNo);
		ranges.addAll(Arrays.asList(StringUtils.split(newText, ";")));
		// With portNo 3, "<1,5);<5,9)" has two groups and passes.
		if (ranges.size() < portNo - 1) 
			return TOO_FEW_RANGES_MESSAGE.toString();
		
		// "<1,5)(7,9>" splits into three pieces, giving 2 intervals. Zero accepts the text
		// unchecked.
		intervalNumbers =ranges.get(0).split("[(<]").length - 1;
		if (intervalNumbers == 0) return null;
		
		for (int i = 0; i < ranges.size(); i++) {
			String range = ranges.get(i).trim();
			if (range.length() == 0) {
				// A blank group is reported against field 0.
				return LACKING_RANGE_MESSAGE.toString() + metadata.getField(0).getName();
			}
			index = 0;
			j = 0;
			// Each pass checks one interval against field j, with j restarting at 0 for each
			// group. The loop stops when the fields run out, and any further intervals go
			// unchecked.
			do {
				if (range.charAt(index) != '(' && range.charAt(index) != '<') {
					return MessageFormat.format(UNEXPECTED_CHAR_MESSAGE.toString(), '(', '<', range.charAt(index));
				}
				if (range.indexOf(',', index) == -1) {
					return MessageFormat.format(UNEXPECTED_CHAR_MESSAGE.toString(), ',', ',', range.charAt(range.length() - 1));
				}
				// The lower bound is the trimmed text between the bracket and the comma, parsed by
				// a temporary field of field j's type.
				value = new ExString(range.substring(index + 1, range.indexOf(',', index)).trim()).getValue();
				DataField tmp = DataFieldFactory.createDataField(metadata.getField(j), false);
				try {
					tmp.fromString(value);
				} catch (BadDataFormatException e) {
					return e.getMessage() + ": " + e.getOffendingValue();
				}

				index = range.indexOf(',' , index);
				// The closing bracket is whichever of > or ) comes first after the comma.
				tmpIndex = range.indexOf('>', index);
				if (tmpIndex == -1) {
					tmpIndex = range.indexOf(')', index);
				} else if (range.indexOf(')', index) != -1) {
					tmpIndex = Math.min(tmpIndex, range.indexOf(')', index));
				}
				if (tmpIndex == -1 || range.charAt(tmpIndex) != '>' && range.charAt(tmpIndex) != ')') {
					return MessageFormat.format(UNEXPECTED_CHAR_MESSAGE.toString(), '>', ')', 
							tmpIndex != -1 ? range.charAt(tmpIndex) : range.charAt(range.length() - 1));
				}
				value = new ExString(range.substring(index + 1, tmpIndex).trim()).getValue();
				try {
					tmp.fromString(value);
				} catch (BadDataFormatException e) {
					return e.getMessage() + ": " + e.getOffendingValue();
				}
				j++;
				index = range.indexOf('<', tmpIndex);
				if(index == -1) {
					index = range.indexOf('(', tmpIndex);
				} else if (range.indexOf('(' , tmpIndex) != -1) {
					index = Math.min(index, range.indexOf('(', tmpIndex));
				}
				// With two fields, the group "<1,5)" stops after field 0, so field 1 is reported.
				if (index == -1 && j < metadata.getNumFields()) {
					return LACKING_RANGE_MESSAGE.toString() + metadata.getField(j).getName();
				}
			} while (index > -1 && j < metadata.getNumFields());
		}
		return null;

	}

}
