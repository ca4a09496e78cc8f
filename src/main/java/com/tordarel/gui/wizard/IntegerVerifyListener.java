package com.tordarel.gui.wizard;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class IntegerVerifyListener implements VerifyListener {
	
	public boolean positiveOnly;
	
	public IntegerVerifyListener(boolean positiveOnly) {
		this.positiveOnly = positiveOnly;
	}
	
	@Override
	public void verifyText(VerifyEvent e) {
		// The check uses the text that results from applying the edit to the current text. A leading
		// '-' is stripped first when negatives are allowed.
		String text = ((Text)e.getSource()).getText();
		text = text.substring(0, e.start) + e.text + text.substring(e.end);
		if (!positiveOnly && text.length() > 0 && '-' == text.charAt(0)) {
			text = text.substring(1);
		}
		int len = text.length();
		int i = 0;
		for (i = 0; i < len; i++) {
			if (Character.isDigit(text.charAt(i)) == false) {
				break;
			}
		}
		// All remaining characters must be digits. For example, "-12" plus "3" checks "123" and
		// passes, while "12" plus "a" is rejected.
		e.doit = (i == len);
	}

}
