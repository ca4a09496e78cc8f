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
		// The check uses the current text with the inserted text appended at its end. A leading
		// '-' is stripped first when negatives are allowed.
		String text = ((Text)e.getSource()).getText();
		if (!positiveOnly) {
			if (text.length() == 0) {
				//allow only '-' or digit as the first character
				if ("-".equals(e.text)) {
					// A '-' is let through only as the first character of an empty field.
					e.doit = true;
					return;
				}
			} else if ('-' == text.charAt(0)) {
				text = text.substring(1);
			}
		}
		text += e.text;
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
