/*
 * Scans content with one rule that groups runs of whitespace into tokens; any other text falls to
 * the scanner's default token.
 */
package com.tordarel.gui;

import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.WhitespaceRule;

public class ContentScanner extends RuleBasedScanner {
	public ContentScanner(ColorManager manager) {
		IRule[] rules = new IRule[1];

		// Add generic whitespace rule.
		rules[0] = new WhitespaceRule(new WhitespaceDetector());

		setRules(rules);
	}
}
