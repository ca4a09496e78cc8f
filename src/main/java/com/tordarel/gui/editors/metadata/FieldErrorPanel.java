/*
 * Shows the validation state of the selected metadata field as a bordered box with a one-line
 * message label, colored either with its default background or with
 * MetadataFieldsPanel.ERROR_COLOR. setErrors must be called before updateErrorState or setField,
 * because both read the shared error map through updateMessage. updateErrorState colors the box by
 * whether any field has errors and then calls updateMessage. Every path through updateMessage sets
 * the color again, so the color that remains is the one chosen for the current field.
 */
package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.model.FieldMetadata;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Panel can change the color of the composite to indicate current
 * field validation result. Additional text can be placed on the
 * composite to show validation messages.
 */
public class FieldErrorPanel extends Composite {

    /**
     * Error map shared with the caller; null until setErrors is called.
     */
    private FieldErrorMap errors;
    private FieldMetadata currentField;
    /**
     * Default background of the content box, captured once in createContents and restored whenever
     * the current field has no error.
     */
    private Color normalColor;
    
    private Composite contentComposite;
    private Label messageLabel;
    
    public FieldErrorPanel(Composite parent) {
        super(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout(layout);
        
        // Runs after the layout is set so the content box is laid out by this panel's
        // single-column grid.
        createContents();
    }
    
    /**
     * Set the metadata field errors for this panel
     * @param errors
     */
    public void setErrors(FieldErrorMap errors) {
        this.errors = errors;
    }
    
    /**
     * Update panel color according to the current error map.
     */
    public void updateErrorState() {
        // Fails if setErrors has not been called yet.
        Map<FieldMetadata,FieldErrors> fieldErrors = errors.getErrors();
        if (fieldErrors.isEmpty()) {
            setBackgroundColor(normalColor);
        } else {
            setBackgroundColor(MetadataFieldsPanel.ERROR_COLOR);
        }
        // Runs last, so the color it chooses for the current field replaces the one set just
        // above.
        updateMessage(currentField);
    }
    
    public void setField(FieldMetadata field) {
        currentField = field;
        updateMessage(field);
    }
    
    /** Updates error message contents  */
    private void updateMessage(FieldMetadata selectedField) {
        // A field with no entry in the map skips all three checks and falls through to the valid
        // state.
        FieldErrors fieldError = errors.getErrors().get(selectedField);
        
        // showing first error in the field
        if (fieldError != null) {
            String[] fieldErrors = fieldError.getMessages();
            // The first matching case wins: a top-level message, then an attribute error, then
            // child errors; only the first top-level message is shown.
            if (fieldErrors != null && fieldErrors.length > 0 && fieldErrors[0] != null) {
                // top-level error
                setMessage(fieldErrors[0]);
                setBackgroundColor(MetadataFieldsPanel.ERROR_COLOR);
                return;
            }
            
            Map<String, MessageHolder> attributeErrors = fieldError.getAttributeErrors();
            if (attributeErrors != null && !attributeErrors.isEmpty()) {
                // Shows the first key in the map's iteration order, so which attribute is reported
                // depends on the map implementation.
                String attributeName = attributeErrors.keySet().iterator().next();
                MessageHolder firstAttributeError = attributeErrors.get(attributeName);
                setMessage("Field property \"" + attributeName + "\": " +firstAttributeError.getMessage());
                setBackgroundColor(MetadataFieldsPanel.ERROR_COLOR);
                return;
            }
            
            if (!fieldError.getChildErrors().isEmpty()) {
                // error may be in a child element
                setMessage("Child fields have errors");
                setBackgroundColor(MetadataFieldsPanel.ERROR_COLOR);
                return;
            }
        }
        // Reached when nothing above returned, so the panel shows the default color and the
        // "valid" text.
        setBackgroundColor(normalColor);
        setMessage((String)null);
    }
    
    private void createContents() {
        
        contentComposite = new Composite(this, SWT.BORDER);
        contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Read before any setBackground call, so it holds the platform default color.
        normalColor = contentComposite.getBackground();
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        contentComposite.setLayout(layout);
        
        // place a label to the composite
        messageLabel = new Label(contentComposite, SWT.NONE);
        messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        setBackgroundColor(normalColor);
    }
    
    /**
     * The label is colored as well, so its background matches the surrounding box.
     */
    private void setBackgroundColor(Color color) {
        contentComposite.setBackground(color);
        messageLabel.setBackground(color);
    }
    
    /**
     * A null text maps to the "Selected field is valid" message.
     */
    private void setMessage(String text) {
        if (text == null) {
            messageLabel.setText("Selected field is valid");
        } else {
            messageLabel.setText(text);
        }
    }
}
