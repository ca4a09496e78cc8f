package com.tordarel.gui;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;

/**
 * Partition scanner splitting XML text into the "__xml_comment" and "__xml_tag" partitions
 * colored by {@link XmlViewerConfiguration}; everything else stays in the default partition.
 */
public class XmlPartitionScanner extends RuleBasedPartitionScanner {

	/**
	 * Both rules may span lines. A tag partition ends at the first ">" after its "<".
	 */
	public XmlPartitionScanner() {
		// The comment rule goes first, so "<!--" does not start a tag partition.
		setPredicateRules(new IPredicateRule[] {
				new MultiLineRule("<!--", "-->", new Token("__xml_comment")),
				new MultiLineRule("<", ">", new Token("__xml_tag")) });
	}
}
