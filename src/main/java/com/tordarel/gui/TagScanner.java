/*
 * Colors XML-like tag contents: quoted strings with backslash escapes in teal, attribute names in
 * purple and equals signs in black. Rules are tried in array order at each position, so quotes
 * take precedence over names.
 */
package com.tordarel.gui;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

public class TagScanner extends RuleBasedScanner {

	private static final char[] EXTRA_WORD_CHARS;
	
	static {
		EXTRA_WORD_CHARS = new char[] {'_', ':', ',', '-'};
	}
	
	public TagScanner(ColorManager manager) {
		IToken string = new Token(new TextAttribute(manager.getColor(ColorKeys.TEAL)));
		IToken attribute = new Token(new TextAttribute(manager.getColor(ColorKeys.PURPLE)));
		IToken equalsSign = new Token(new TextAttribute(manager.getColor(ColorKeys.BLACK)));

		IRule[] rules = new IRule[5];
		rules[0] = new SingleLineRule("\"", "\"", string, '\\');
		rules[1] = new SingleLineRule("'", "'", string, '\\');
		rules[2] = new WordRule(new AttributeNameDetector(), attribute);
		rules[3] = new WordRule(new EqualsDetector(), equalsSign);
		rules[4] = new WhitespaceRule(new WhitespaceDetector());
		setRules(rules);
	}

	private static class AttributeNameDetector implements IWordDetector {
		
		@Override
		public boolean isWordPart(char c) {
			// Letters, digits and the four extra characters continue an attribute name, so
			// "xsi:type" or "data-id" stays one token.
			return Character.isLetter(c) || Character.isDigit(c) || c == EXTRA_WORD_CHARS[0] || c == EXTRA_WORD_CHARS[1] || c == EXTRA_WORD_CHARS[2] || c == EXTRA_WORD_CHARS[3];
		}

		@Override
		public boolean isWordStart(char c) {
			// A name token must start with a space, so the space before a name is colored along
			// with it.
			return c == ' ';
		}
		
	}

	private static class EqualsDetector implements IWordDetector {

		@Override
		public boolean isWordPart(char c) {
			// No part characters, so each '=' is a one-character token.
			return false;
		}

		@Override
		public boolean isWordStart(char c) {
			return c == '=';
		}
		
	}
}
