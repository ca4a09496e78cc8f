package com.tordarel.gui.model.builder;

import com.tordarel.gui.model.Note;

import java.util.Properties;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.aldetec.util.property.RefResFlag;
import org.w3c.dom.Element;

public class NoteBuilder {

	// Declaration of XML note attribute names:
	
	/**
	 * Name of the XML attribute holding the x-coordinate of note position.
	 */
	private static final String X_ATTRIBUTE = "x";
	
	/**
	 * Name of the XML attribute holding the y-coordinate of note position.
	 */
	private static final String Y_ATTRIBUTE = "y";
    
    /**
     * Name of the XML attribute holding the width of the note.
     */
	private static final String WIDTH_ATTRIBUTE = "width";

    /**
     * Name of the XML attribute holding the height of the note.
     */
	private static final String HEIGHT_ATTRIBUTE = "height";
	
	/**
	 * Name of the XML attribute holding the red component of the background color.
	 */
	private static final String BACKGROUND_R_ATTRIBUTE = "backgroundColorR";
	
	/**
	 * Name of the XML attribute holding the green component of the background color.
	 */
	private static final String BACKGROUND_G_ATTRIBUTE = "backgroundColorG";
	
	/**
	 * Name of the XML attribute holding the blue component of the background color.
	 */
	private static final String BACKGROUND_B_ATTRIBUTE = "backgroundColorB";
	
	/**
	 * Name of the XML attribute holding the red component of the text color.
	 */
	private static final String TEXT_R_ATTRIBUTE = "textColorR";
	
	/**
	 * Name of the XML attribute holding the green component of the text color.
	 */
	private static final String TEXT_G_ATTRIBUTE = "textColorG";
	
	/**
	 * Name of the XML attribute holding the blue component of the text color.
	 */
	private static final String TEXT_B_ATTRIBUTE = "textColorB";
	
	/**
	 * Name of the XML attribute holding the red component of the title color.
	 */
	private static final String TITLE_R_ATTRIBUTE = "titleColorR";
	
	/**
	 * Name of the XML attribute holding the green component of the title color.
	 */
	private static final String TITLE_G_ATTRIBUTE = "titleColorG";
	
	/**
	 * Name of the XML attribute holding the blue component of the title color.
	 */
	private static final String TITLE_B_ATTRIBUTE = "titleColorB";
    
	/**
	 * Default note properties values.
	 */
	private static final int DEFAULT_X = -1;
	private static final int DEFAULT_Y = -1;
	private static final int DEFAULT_WIDTH = 100;
	private static final int DEFAULT_HEIGHT = 100;
	private static final int DEFAULT_COLOR_COMPONENT = 99 + 156;
	
	/**
	 * String array holding all XML note attribute names. 
	 */
	private static final String[] NOTE_ATTRIBUTES = {
		X_ATTRIBUTE,
		Y_ATTRIBUTE,
        WIDTH_ATTRIBUTE,
        HEIGHT_ATTRIBUTE,
		Note.LOCATION_PROPERTY,
        Note.SIZE_PROPERTY,
        BACKGROUND_R_ATTRIBUTE,
        BACKGROUND_G_ATTRIBUTE,
        BACKGROUND_B_ATTRIBUTE,
        Note.BACKGROUND_COLOR_PROPERTY,
        TEXT_R_ATTRIBUTE,
        TEXT_G_ATTRIBUTE,
        TEXT_B_ATTRIBUTE,
        Note.TEXT_COLOR_PROPERTY,
        TITLE_R_ATTRIBUTE,
        TITLE_G_ATTRIBUTE,
        TITLE_B_ATTRIBUTE,
        Note.TITLE_COLOR_PROPERTY
	};

	/**
	 * Reads a note element.
	 * 
	 * @param note note to read
	 * @param noteElement XML element to read the note element from
	 */
	public static Properties readNote(Note note, Element noteElement) {
		ComponentXMLAttributes noteAttributes = new ComponentXMLAttributes(noteElement);
		// Unlike the other builders, the properties applied here are read with special-character
		// handling turned off, yet the returned set at the end uses the default flag.
		PropertyXmlHelper.applyProperties(note, noteAttributes.attributes2Properties(NOTE_ATTRIBUTES, RefResFlag.SPEC_CHARACTERS_OFF));
		
        // Position, size and the three colors are set after the generic properties, so these typed
        // values win; missing coordinates become -1 and missing sizes become 100.
        note.setLocation(new Point(noteAttributes.getInteger(X_ATTRIBUTE, DEFAULT_X),
                                   noteAttributes.getInteger(Y_ATTRIBUTE, DEFAULT_Y)));
        note.setSize(new Dimension(
        		noteAttributes.getInteger(WIDTH_ATTRIBUTE, DEFAULT_WIDTH),
        		noteAttributes.getInteger(HEIGHT_ATTRIBUTE, DEFAULT_HEIGHT)));
        // Each missing color component defaults to 255 (99 + 156); all three Colors are created
        // with a null device.
        note.setBackgroundColor(new Color(null, 
        		noteAttributes.getInteger(BACKGROUND_R_ATTRIBUTE, DEFAULT_COLOR_COMPONENT),
        		noteAttributes.getInteger(BACKGROUND_G_ATTRIBUTE, DEFAULT_COLOR_COMPONENT),
        		noteAttributes.getInteger(BACKGROUND_B_ATTRIBUTE, DEFAULT_COLOR_COMPONENT)));
        note.setTextColor(new Color(null, 
        		noteAttributes.getInteger(TEXT_R_ATTRIBUTE, DEFAULT_COLOR_COMPONENT),
        		noteAttributes.getInteger(TEXT_G_ATTRIBUTE, DEFAULT_COLOR_COMPONENT),
        		noteAttributes.getInteger(TEXT_B_ATTRIBUTE, DEFAULT_COLOR_COMPONENT)));
        note.setTitleColor(new Color(null, 
        		noteAttributes.getInteger(TITLE_R_ATTRIBUTE, DEFAULT_COLOR_COMPONENT),
        		noteAttributes.getInteger(TITLE_G_ATTRIBUTE, DEFAULT_COLOR_COMPONENT),
        		noteAttributes.getInteger(TITLE_B_ATTRIBUTE, DEFAULT_COLOR_COMPONENT)));
		
		return noteAttributes.attributes2Properties(NOTE_ATTRIBUTES);
	}

	/**
	 * Writes a note into an XML element.
	 * 
	 * @param note note to write
	 * @param noteElement XML element to write the note element to
	 */
	public static void writeNote(Note note, Element noteElement) {
        // The color, location and size properties are excluded from the generic write because they
        // are written as separate integer attributes just below.
        PropertyXmlHelper.writeAttributes(PropertyXmlHelper.collectNonCdataProperties(note, NOTE_ATTRIBUTES), noteElement);
    	PropertyXmlHelper.writeCdataProperties(PropertyXmlHelper.collectCdataProperties(note, NOTE_ATTRIBUTES), noteElement);
        
        Point p = note.getLocation(); 
        noteElement.setAttribute(X_ATTRIBUTE, String.valueOf(p.x));
        noteElement.setAttribute(Y_ATTRIBUTE, String.valueOf(p.y));
        
        Dimension dim = note.getSize(); 
        noteElement.setAttribute(WIDTH_ATTRIBUTE, String.valueOf(dim.width));
        noteElement.setAttribute(HEIGHT_ATTRIBUTE, String.valueOf(dim.height));
        
        Color color = note.getBackgroundColor();
        noteElement.setAttribute(BACKGROUND_R_ATTRIBUTE, String.valueOf(color.getRed()));
        noteElement.setAttribute(BACKGROUND_G_ATTRIBUTE, String.valueOf(color.getGreen()));
        noteElement.setAttribute(BACKGROUND_B_ATTRIBUTE, String.valueOf(color.getBlue()));
        
        color = note.getTextColor();
        noteElement.setAttribute(TEXT_R_ATTRIBUTE, String.valueOf(color.getRed()));
        noteElement.setAttribute(TEXT_G_ATTRIBUTE, String.valueOf(color.getGreen()));
        noteElement.setAttribute(TEXT_B_ATTRIBUTE, String.valueOf(color.getBlue()));
        
        color = note.getTitleColor();
        noteElement.setAttribute(TITLE_R_ATTRIBUTE, String.valueOf(color.getRed()));
        noteElement.setAttribute(TITLE_G_ATTRIBUTE, String.valueOf(color.getGreen()));
        noteElement.setAttribute(TITLE_B_ATTRIBUTE, String.valueOf(color.getBlue()));
	}
	
}
