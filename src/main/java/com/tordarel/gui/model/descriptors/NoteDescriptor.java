/*
 * Describes a text note element. Each property is declared as a static descriptor tagged with a
 * category from ComponentCategories, and notes also carry type constants for name, description,
 * icons and code. The constructor registers a fixed subset of those descriptors through
 * setProperties. Categories put the ID under ADVANCED, the text, title and alignment under BASIC,
 * and the geometry, colours, font sizes and fold or enable flags under VISUAL.
 */
package com.tordarel.gui.model.descriptors;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

public class NoteDescriptor extends DescriptorBase {
    
    
    /**
     * The only note property placed in the ADVANCED category.
     */
    public static final PropertyDescriptor idProperty = 
        new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true, ComponentCategories.ADVANCED);
    
    public static final PropertyDescriptor textProperty = 
        new PropertyDescriptor("text", "Text", TypeDescriptors.MULTILINE_TEXT_TYPE, true, true, ComponentCategories.BASIC);
    
    public static final PropertyDescriptor titleProperty = 
        new PropertyDescriptor("title", "Title", TypeDescriptors.STRING_TYPE, true, true, ComponentCategories.BASIC);
    
    /**
     * Location and size get their own BasicTypeDescriptor instances wrapping the draw2d Point and
     * Dimension classes rather than a shared TypeDescriptors constant. Both pass false for both
     * boolean flags.
     */
    public static final PropertyDescriptor locationProperty = 
        new PropertyDescriptor("location", "Location", new BasicTypeDescriptor("location", Point.class), false, false, ComponentCategories.VISUAL);
    
    public static final PropertyDescriptor sizeProperty = 
        new PropertyDescriptor("size", "Size", new BasicTypeDescriptor("size", Dimension.class), false, false, ComponentCategories.VISUAL);

    public static final PropertyDescriptor textFontSizeProperty =
        new PropertyDescriptor("textFontSize", "Text font size", TypeDescriptors.INT_TYPE, false, true, ComponentCategories.VISUAL);

    public static final PropertyDescriptor alignmentProperty =
        new PropertyDescriptor("alignment", "Text alignment", TypeDescriptors.ALIGNMENT_TYPE, false, true, ComponentCategories.BASIC);
    
    public static final PropertyDescriptor textColorProperty =
        new PropertyDescriptor("textColor", "Text color", TypeDescriptors.COLOR_TYPE, false, true, ComponentCategories.VISUAL);
    
    public static final PropertyDescriptor backgroundColorProperty =
        new PropertyDescriptor("backgroundColor", "Background color", TypeDescriptors.COLOR_TYPE, false, true, ComponentCategories.VISUAL);

    public static final PropertyDescriptor titleFontSizeProperty =
        new PropertyDescriptor("titleFontSize", "Title font size", TypeDescriptors.INT_TYPE, false, true, ComponentCategories.VISUAL);
    
    public static final PropertyDescriptor titleColorProperty =
        new PropertyDescriptor("titleColor", "Title color", TypeDescriptors.COLOR_TYPE, false, true, ComponentCategories.VISUAL);

    public static final PropertyDescriptor foldedProperty =
        new PropertyDescriptor("folded", "Folded", TypeDescriptors.BOOL_TYPE, false, true, ComponentCategories.VISUAL);

    public static final PropertyDescriptor enabledProperty =
        new PropertyDescriptor("enabled", "Enabled", TypeDescriptors.BOOL_TYPE, false, true, ComponentCategories.VISUAL);

    /**
     * TYPE_NAME, TYPE_DESCRIPTION, the two icon paths and TYPE_CODE are plain constants. Nothing
     * in this class reads them.
     */
    public static final String TYPE_NAME = "Note";
    public static final String TYPE_DESCRIPTION = "Creates a text note";
    public static final String ICON16_PATH = "icons/note16.png";
    public static final String ICON32_PATH = "icons/note32.png";
    public static final String TYPE_CODE = "NOTE";
    
    /**
     * Eleven descriptors are listed. locationProperty and sizeProperty are declared above but are
     * not in this array, so the constructor does not register them. The trailing comma after
     * enabledProperty is legal in a Java array initializer.
     */
    private static final PropertyDescriptor[] notePropertyDescriptors =
            new PropertyDescriptor[] {
                idProperty,
                textProperty,
                titleProperty,
                textFontSizeProperty,
                alignmentProperty,
                textColorProperty,
                backgroundColorProperty,
                titleColorProperty,
                titleFontSizeProperty,
                foldedProperty,
                enabledProperty,
            };

    /**
     * Every NoteDescriptor receives the same shared array of descriptors.
     */
    public NoteDescriptor() {
        setProperties(notePropertyDescriptors);
    }
}
