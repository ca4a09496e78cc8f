package com.tordarel.gui;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * The partitioner for the CTL source with support for Java style comments.
 * 
 *
 */
public class CommentPartitioner extends FastPartitioner {

	public static final String CONTROL_MULTILINE_COMMENT = "ctl_multiline_comment";
    /**
     * Passed to the superclass as the legal content types; the scanner's token data has to be one
     * of these names.
     */
    public static final String[] PARTITION_TYPES =
        new String[] { CONTROL_MULTILINE_COMMENT, IDocument.DEFAULT_CONTENT_TYPE };

    public CommentPartitioner() {
        super(new CommentPartitionScanner(), PARTITION_TYPES);
    }

    /**
     * The scanner for comments
     */
    private static class CommentPartitionScanner extends RuleBasedPartitionScanner {
        /**
         * Shared by both comment rules; its data is the partition type name that the partitioner
         * records for matched text.
         */
        private static final IToken commentToken = new Token(CONTROL_MULTILINE_COMMENT);
        
        private static final IPredicateRule lineCommentRule =
            new EndOfLineRule("//", commentToken);
        private static final IPredicateRule blockCommentRule =
            new MultiLineRule("/*", "*/", commentToken);
        /**
         * Quoted literals get Token.UNDEFINED rather than the comment token; a backslash escapes
         * the closing quote, and a literal cannot run past the end of its line.
         */
        private static final IPredicateRule doubleQuoteRule = 
            new SingleLineRule("\"", "\"", Token.UNDEFINED, '\\');
        private static final IPredicateRule singleQuoteRule =
            new SingleLineRule("\'", "\'", Token.UNDEFINED, '\\');

        /**
         * Rules are tried in this array order at each scan position.
         */
        private static final IPredicateRule[] rules =
            new IPredicateRule[] { blockCommentRule, lineCommentRule, doubleQuoteRule, singleQuoteRule };

        public CommentPartitionScanner() {
            super();
            setPredicateRules(rules);
        }
    }
    
}
