package com.tordarel.gui.wizard;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;
import org.aldetec.util.string.StringUtils;

/**
 * Singleton. Event listener ensuring TordaRel graph naming criteria.
 */
public final class GraphNameVerifyListener implements VerifyListener {
	
	/**
	 * Holds no state, so one instance can be shared by every text field.
	 */
	private static final GraphNameVerifyListener INSTANCE = new GraphNameVerifyListener();
	
	private GraphNameVerifyListener() {}
	
	public static GraphNameVerifyListener getInstance() {
		return INSTANCE;
	}
	
	@Override
	public void verifyText(VerifyEvent e) {
		String nameToVerify = ((Text)e.getSource()).getText() + e.text;
		// The typed text is appended to the current text, and the edit is refused when the result
		// is not a valid graph name.
		e.doit = nameToVerify == null || StringUtils.isValidGraphName(nameToVerify);
	}
	
}
