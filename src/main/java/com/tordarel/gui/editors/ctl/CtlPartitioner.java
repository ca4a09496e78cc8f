/*
 * Divides CTL source text into comment partitions and the default partition, which
 * CtlSourceViewerConfiguration uses to pick a scanner for each region. The private scanner's
 * predicate rules find comments and literals, and any text they do not claim falls into the
 * default type.
 */
package com.tordarel.gui.editors.ctl;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class CtlPartitioner extends FastPartitioner {
	// splits the document into comment partitions and the default partition

	public static final String MULTILINE_COMMENT_TYPE = "ctl_multiline_comment";
	public static final String[] CONTENT_TYPES= new String[] {
		MULTILINE_COMMENT_TYPE,
		IDocument.DEFAULT_CONTENT_TYPE
	};

	public CtlPartitioner() {
		super(new CtlPartitionScanner(), CONTENT_TYPES);
	}

	private static class CtlPartitionScanner extends RuleBasedPartitionScanner {
		/**
		 * Line and block comments both return this token, so both land in the
		 * MULTILINE_COMMENT_TYPE partition.
		 */
		private static final IToken commentToken= new Token(MULTILINE_COMMENT_TYPE);
		
		private static final IPredicateRule lineCommentRule = new EndOfLineRule("//", commentToken);
		private static final IPredicateRule blockCommentRule = new MultiLineRule("/*", "*/", commentToken);
		/**
		 * Literals yield Token.UNDEFINED and stay in the default partition, but matching them
		 * consumes the quoted text, so a "//" inside a string does not open a comment; a backslash
		 * escapes the closing quote.
		 */
		private static final IPredicateRule stringRule = new SingleLineRule("\"", "\"", Token.UNDEFINED, '\\');
		private static final IPredicateRule charRule = new SingleLineRule("'", "'", Token.UNDEFINED, '\\');
		
		private static final IPredicateRule[] rules= new IPredicateRule[] {blockCommentRule, lineCommentRule, stringRule, charRule};
		
		public CtlPartitionScanner() {
			setPredicateRules(rules);
		}
	}
}
