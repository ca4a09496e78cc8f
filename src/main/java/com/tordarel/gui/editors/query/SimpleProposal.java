/*
 * Immutable Proposal that just returns the values passed in, for completion entries that need no
 * lookup such as keywords. The full constructor sets every field; the shorter ones reuse the name
 * as the replacement (and as the display name unless one is given), leave the hint and image null,
 * and build a token from a color where one is passed.
 */
package com.tordarel.gui.editors.query;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class SimpleProposal implements Proposal {

    String name;
    String replacement;
    String displayName;
    String hint;
    IToken token;
    Image image;

    public SimpleProposal(String name, String replacement, String displayName, String hint, IToken token, Image image) {
        this.name = name;
        this.replacement = replacement;
        this.displayName = displayName;
        this.hint = hint;
        this.token = token;
        this.image = image;
    }

    /**
     * Name serves as replacement and display name, and the color becomes the token's foreground.
     */
    public SimpleProposal(String name, Color color) {
        this(name, name, name, null, new Token(new TextAttribute(color)), null);
    }

    public SimpleProposal(String name, IToken token) {
        this(name, name, name, null, token, null);
    }

    /**
     * Like the color constructor, but shows a different label from the inserted text.
     */
    public SimpleProposal(String name, String displayName, Color color) {
        this(name, name, displayName, null, new Token(new TextAttribute(color)), null);
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getReplacement() {
        return replacement;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getHint() {
        return hint;
    }

    @Override
    public IToken getToken() {
        return token;
    }
}
