/*
 * Shows the regex tester view, finds its panel, takes the panel's first Text as the pattern and
 * its first and second StyledText as input and result, and presses Go three times. The first run
 * matches the whole input, the second switches the mode combo and finds two matches, and the third
 * reports an unclosed group.
 */
package com.tordarel.gui.editors.regex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;

/** The regex tester view matches, finds and reports a syntax error for what is typed in it. */
public class RegexTesterViewWorkbenchTest {

	@Test
	public void matchFindAndSyntaxError() throws Exception {
		RegexTesterView view = (RegexTesterView) WorkbenchFixture.page().showView("com.tordarel.gui.editors.regex.RegexTesterView");
		RegexPanel panel = WorkbenchFixture.find(WorkbenchFixture.shell(), RegexPanel.class).get(0);
		Text regex = WorkbenchFixture.find(panel, Text.class).get(0);
		StyledText input = WorkbenchFixture.find(panel, StyledText.class).get(0), result = WorkbenchFixture.find(panel, StyledText.class).get(1);
		regex.setText("(\\d+)-(\\d+)");
		input.setText("12-34");
		WorkbenchFixture.press(WorkbenchFixture.button(panel, "Go"));
		// The whole input "12-34" matches, so group 0 is all of it, and groups 1 and 2 are the two
		// digit runs.
		assertEquals("Input text matches:\n\ngroup #0 = 12-34\ngroup #1 = 12\ngroup #2 = 34\n", result.getText());

		Combo mode = WorkbenchFixture.find(panel, Combo.class).get(0);
		// Combo.select sends no Selection event, so the listeners are notified by hand to switch
		// the mode.
		mode.select(1);
		mode.notifyListeners(SWT.Selection, new Event());
		input.setText("1-2 and 3-4");
		WorkbenchFixture.press(WorkbenchFixture.button(panel, "Go"));
		// "1-2 and 3-4" holds two matches, and the first one covers offsets 0 to 3, the three
		// characters of "1-2".
		assertTrue(result.getText(), result.getText().startsWith("2 match(es) found: \n\nstart = 0, end = 3\n"));

		// The pattern lacks its closing parenthesis, so running it must report a syntax error.
		regex.setText("(\\d+");
		WorkbenchFixture.press(WorkbenchFixture.button(panel, "Go"));
		assertTrue(result.getText(), result.getText().contains("Unclosed group"));
		WorkbenchFixture.page().hideView(view);
	}
}
