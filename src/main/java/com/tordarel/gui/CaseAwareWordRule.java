/*
 * Word rule for JFace scanners that can match keywords regardless of case. When case-insensitive,
 * addWord stores words lower-cased and evaluate lower-cases the scanned word before lookup.
 * setCaseSensitive(false) must therefore come before the words are added, because words added
 * earlier stay stored as given.
 */
package com.tordarel.gui;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

public class CaseAwareWordRule extends WordRule {

	/**
	 * Word buffer.
	 */
	private StringBuffer wordBuffer= new StringBuffer();
	
	protected boolean caseSensitive = true;
	
	public CaseAwareWordRule(IWordDetector detector) {
		super(detector);
	}
	
	@Override
	public void addWord(String word, IToken token) {
		if (!caseSensitive && word != null) {
			super.addWord(word.toLowerCase(), token);
		} else {
			super.addWord(word, token);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.text.rules.IRule#evaluate(org.eclipse.jface.text.rules.ICharacterScanner)
	 */
	public IToken evaluate(ICharacterScanner scanner) {
		
		// Steps back one character to read the one before the current position, then the current
		// one, so a word starts only after a non-word character: inside "xab", "ab" is not
		// matched.
		scanner.unread();
		int s= scanner.read();
		int c= scanner.read();
			
		if (! fDetector.isWordPart((char) s) && fDetector.isWordStart((char) c)) {
			// With a column set, the word must start there; getColumn() - 1 is the column of c,
			// which has already been read.
			if (fColumn == UNDEFINED || (fColumn == scanner.getColumn() - 1)) {			
				wordBuffer.setLength(0);
				do {
					wordBuffer.append((char) c);
					c= scanner.read();
				} while (c != ICharacterScanner.EOF && fDetector.isWordPart((char) c));
				// Returns the character that ended the word, either a non-word character or EOF,
				// to the scanner.
				scanner.unread();
						
				// words are stored in lower case when the rule is case insensitive
				IToken token= fWords.get(caseSensitive ? wordBuffer.toString() : wordBuffer.toString().toLowerCase());
				if (token != null)
					return token;
				
				// With no default token, the whole word is pushed back so that other rules can try
				// the same text.
				if (fDefaultToken.isUndefined())
					unreadBuffer(scanner);
					
				return fDefaultToken;
			}
		}
		
		// No word starts here, so the read of c is undone and the scanner is back where it began.
		scanner.unread();
		return Token.UNDEFINED;
	}
	
	/**
	 * Returns the characters in the buffer to the scanner.
	 * 
	 * @param scanner the scanner to be used
	 */
	protected void unreadBuffer(ICharacterScanner scanner) {
		for (int i= wordBuffer.length() - 1; i >= 0; i--)
			scanner.unread();
	}

	public boolean getCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean isCaseSensitive) {
		this.caseSensitive = isCaseSensitive;
	}
	
}
