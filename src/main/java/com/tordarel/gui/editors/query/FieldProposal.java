package com.tordarel.gui.editors.query;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;

/**
 * Autocomplete proposal for field of metadata.
 */
public class FieldProposal implements Proposal {

    /**
     * A new Color is created for each proposal and must be made on the UI thread, since
     * Display.getCurrent() is null elsewhere.
     */
    private Color color = new Color(Display.getCurrent(), new RGB(255, 30, 255));
    private DataFieldMetadata dataField;
    /**
     * The single-argument constructor leaves this true and uses the indicator prefix, matching the
     * two-argument form with true.
     */
    private boolean includeIndicator = true;
    private String displayPrefix;

    /**
     *
     * @param dataField
     * @param includeFieldIndicator
     *            true - replacement of this proposal will be with the field indicator, false - replacement will be without it
     */
    public FieldProposal(DataFieldMetadata dataField, boolean includeFieldIndicator) {
        this.dataField = dataField;
        this.includeIndicator = includeFieldIndicator;
        // With the indicator off, name, display name and replacement are the bare field name.
        displayPrefix = includeFieldIndicator ? Defaults.CLOVER_FIELD_INDICATOR : "";
    }
    /**
     * Proposal whose replacement includes the field indicator.
     *
     * @param dataField
     */
    public FieldProposal(DataFieldMetadata dataField) {
        this.dataField = dataField;
        displayPrefix = Defaults.CLOVER_FIELD_INDICATOR;
    }

    /**
     * Field proposals have no image.
     */
    @Override
    public Image getImage() {
        return null;
    }

    /**
     * Real name of this proposal - will be compared with string written by user.
     */
    @Override
    public String getName() {
        // The prefix is part of the matched name, so typed text must include the indicator to
        // match when it is on.
        return displayPrefix + dataField.getName();
    }

    @Override
    public String getDisplayName() {
        return displayPrefix + dataField.getName();
    }

    /**
     * text, which will be showed for this proposal.
     */
    @Override
    public String getHint() {
        return "Type: " + dataField.getTypeAsString();
    }

    /**
     * Returns replacement of this proposal. Replacement is text, which will be added into text editor, if user accepts
     * this proposal.
     */
    @Override
    public String getReplacement() {
        return displayPrefix + dataField.getName();
    }

    /**
     * Token of this field, it is used for colouring.
     */
    @Override
    public IToken getToken() {
        // A new Token is built on each call, bold in the fixed proposal color.
        return new Token(new TextAttribute(color, null, SWT.BOLD));
    }
}
