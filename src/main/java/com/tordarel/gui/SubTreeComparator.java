package com.tordarel.gui;

import java.util.Comparator;

/**
 * Compares two tree nodes according to their ability to contain each other.<br>
 * 
 * The comparison rules are as follows:<br>
 * When comparing two unrelated nodes (i.e. a nodea and a node b), the result is
 * 0. When comparing two related nodes (i.e. any node against its parent or
 * descendant in the tree), the ancestor node is greater than its child.
 * 
 */
public class SubTreeComparator implements Comparator<XmlNamedElement> {

	public int compare(XmlNamedElement thisNode, XmlNamedElement otherNode) {

		boolean isThisSubTreeOfOther = thisNode.canContain(otherNode);
		boolean isOtherSubTreeOfThis = otherNode.canContain(thisNode);
		// neither of the two are ancestors nor descendants
		if (isThisSubTreeOfOther == isOtherSubTreeOfThis) {
			return 0;
		}

		// the node that can contain the other one is greater
		return isThisSubTreeOfOther ? 1 : -1;
	}

}
