package com.tordarel.gui;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Damager and repairer that paints a whole partition (an XML comment) with one text attribute.
 */
public class CommentRepairer extends DefaultDamagerRepairer {

	public CommentRepairer(TextAttribute attribute) {
		// The scanner has no rules, so every character gets the default token and the whole region
		// takes one attribute.
		super(new RuleBasedScanner());
		((RuleBasedScanner) fScanner).setDefaultReturnToken(new Token(attribute));
	}
}
