package com.tordarel.gui.dialog.url.editor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.tordarel.gui.dialog.url.URLDialogDataElement;

/**
 * The query parameters page of the URL editor: the parameters read from a URL give back the same query.
 */
public class UrlParametersEditorTest {

	@Test
	public void queryComesBackUnchanged() {
		UrlParametersEditor editor = new UrlParametersEditor();
		// Encoded characters such as + and %25 must come back exactly as written.
		editor.setData(new URLDialogDataElement("http://localhost/data?a=1&b=x+y&c=50%25"));
		assertEquals("a=1&b=x+y&c=50%25", editor.getData().getURLDataOriginal());
	}
}
