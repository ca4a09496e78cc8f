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
		String currentText = ((Text)e.getSource()).getText();
		String nameToVerify = currentText.substring(0, e.start) + e.text + currentText.substring(e.end);
		// The typed text replaces the edited range of the current text, and the edit is refused when the result
		// is not a valid graph name. An empty result passes, so the name can be cleared; the page
		// then reports it missing.
		e.doit = nameToVerify.isEmpty() || StringUtils.isValidGraphName(nameToVerify);
	}
	
}
