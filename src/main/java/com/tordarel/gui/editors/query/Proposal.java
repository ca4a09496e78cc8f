package com.tordarel.gui.editors.query;

import org.eclipse.jface.text.rules.IToken;
import org.eclipse.swt.graphics.Image;

/**
 * Interface for one proposal for auto complete functionality.
 */
public interface Proposal {

    /**
     * Returns image of proposal. It will be used in auto compleate proposals.
     *
     * @return
     */
    Image getImage();

    /**
     * Real name of proposal, it will be used for comparing with written query to find possible proposals.
     *
     * @return
     */
    String getName();

    /**
     * It will be used for replacement in query, when user accepts this proposal.
     *
     * @return
     */
    String getReplacement();

    /**
     * Name, which will be showed in auto complete proposal list.
     *
     * @return
     */
    String getDisplayName();

    /**
     * Text, which will be showed as hint for this proposal.
     *
     * @return
     */
    String getHint();

    /**
     * Returns token - its text will be showed in SQL query editor. (color etc.)
     *
     * @return
     */
    IToken getToken();
}
