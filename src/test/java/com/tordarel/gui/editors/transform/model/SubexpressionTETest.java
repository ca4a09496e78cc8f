package com.tordarel.gui.editors.transform.model;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.aldetec.ctl.ErrorLocation;
import org.aldetec.ctl.ErrorMessage;
import org.junit.Test;

public class SubexpressionTETest {

	/** An error inside the expression of a transform row is kept for it, as the transforms viewer's cell editor shows it. */
	@Test
	public void errorInsideTheExpressionIsKept() {
		SubexpressionTE subexpression = new SubexpressionTE("function integer transform() {\n\tif(", "$in.0.nme", " == null) {}\n}");
		ErrorMessage error = new ErrorMessage(ErrorMessage.ErrorLevel.ERROR, new ErrorLocation(2, 5, 2, 13), "Field 'nme' does not exist", null);
		assertEquals(1, subexpression.filterErrorMessages(Collections.singletonList(error)).size());
	}
}
