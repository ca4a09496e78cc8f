/*
 * Models a note placed on a graph: title, text, font sizes, alignment, fold and enabled flags live
 * in the inherited property map, while location, size and the three colors are kept in fields of
 * this class. The overridden getPropertyValue and setPropertyValue send those field-backed names
 * to the fields and pass every other name to the base class. Each field setter ignores an equal
 * value and otherwise fires a property change with the old and new value. Moving the note through
 * the default setLocation path first shifts each unselected component whose figure lies fully
 * inside the note's old bounds by the same offset; it finds them by walking the edit part tree of
 * the graph editor's viewer. Location and size may also arrive as text of the form "(a,b)", which
 * is parsed into a Point or Dimension.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.commons.collections.CompoundIterator;
import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ETLComponentEditPart;
import com.tordarel.gui.graph.figures.ComponentFigure;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.NoteDescriptor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ColorRegistry;
import com.tordarel.gui.utils.EditorPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.swt.graphics.Color;

/**
 * A note placed in a graph. Components lying within the bounds of the note
 * are moved together with it.
 */
public class Note extends ElementBase implements LocatedElement, Locatable {
	
	/**
	 * Keys are taken from the note descriptor's property names, so they are the same strings the
	 * base property map and properties() use.
	 */
	public final static java.lang.String TITLE_PROPERTY = NoteDescriptor.titleProperty.getName();
	public final static java.lang.String TEXT_PROPERTY = NoteDescriptor.textProperty.getName();
	public final static java.lang.String LOCATION_PROPERTY = NoteDescriptor.locationProperty.getName();
	public final static java.lang.String SIZE_PROPERTY = NoteDescriptor.sizeProperty.getName();
	public final static java.lang.String TEXT_FONT_SIZE_PROPERTY = NoteDescriptor.textFontSizeProperty.getName();
	public final static java.lang.String ALIGNMENT_PROPERTY = NoteDescriptor.alignmentProperty.getName();
	public final static java.lang.String TEXT_COLOR_PROPERTY = NoteDescriptor.textColorProperty.getName();
	public final static java.lang.String BACKGROUND_COLOR_PROPERTY = NoteDescriptor.backgroundColorProperty.getName();
	public final static java.lang.String TITLE_FONT_SIZE_PROPERTY = NoteDescriptor.titleFontSizeProperty.getName();
	public final static java.lang.String TITLE_COLOR_PROPERTY = NoteDescriptor.titleColorProperty.getName();
	public final static java.lang.String FOLDED_PROPERTY = NoteDescriptor.foldedProperty.getName();
	public final static java.lang.String ENABLED_PROPERTY = NoteDescriptor.enabledProperty.getName();
	
	private final static int DEFAULT_WIDTH = 100;
	private final static int DEFAULT_HEIGHT = 100;
	private final static ExString DEFAULT_TITLE = new ExString("New note");
	private final static ExInteger DEFAULT_TEXT_FONT_SIZE = EditorPreferences.getMonospaceFontSmallSize();
	
	// Default values are copied to each note when it is created.
	private final static ExInteger DEFAULT_ALIGNMENT = new ExInteger(PositionConstants.LEFT);
	private final static Color DEFAULT_TEXT_COLOR = ColorConstants.black;
	/**
	 * The background default is the registry's highlight color, looked up once when the class is
	 * initialized and shared by every note.
	 */
	private final static Color DEFAULT_BACKGROUND_COLOR = ColorRegistry.getColorRegistry().get(ColorRegistry.HIGHLIGHT_COLOR_KEY);
	private final static ExInteger DEFAULT_TITLE_FONT_SIZE = EditorPreferences.getMonospaceFontLargeSize();
	private final static Color DEFAULT_TITLE_COLOR = ColorConstants.black;
	private final static ExBoolean DEFAULT_FOLDED = new ExBoolean(false);
	private final static ExBoolean DEFAULT_ENABLED = new ExBoolean(true);

	private NoteDescriptor descriptor2;
	
	/**
	 * Location and size are not in the property map; the note starts at (0,0) with the 100x100
	 * default, because the constructor never sets a location.
	 */
	private Point location = new Point();
	private Dimension size = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);

	/**
	 * These start null and are filled by the constructor through the color setters, which assert
	 * non-null and fire a change event.
	 */
	private Color textColorValue;
	private Color backgroundColorValue;
	private Color titleColorValue;

	/**
	 * Each default goes through its setter, so property-map values and field values are set by the
	 * same paths that later edits use.
	 */
	public Note(java.lang.String id) {
		super(id, ComponentRegistry.NOTE_DESCRIPTOR);
		setText(new ExString(""));
		setTitle(DEFAULT_TITLE);
		setTextFontSize(DEFAULT_TEXT_FONT_SIZE);
		setAlignment(DEFAULT_ALIGNMENT);
		setBackgroundColor(DEFAULT_BACKGROUND_COLOR);
		setTextColor(DEFAULT_TEXT_COLOR);
		setTitleColor(DEFAULT_TITLE_COLOR);
		setTitleFontSize(DEFAULT_TITLE_FONT_SIZE);
		setFolded(DEFAULT_FOLDED);
		setEnabled(DEFAULT_ENABLED);
	}
	
	@Override
	public Note createCopy() {
		// The copy gets a null id; copyTo then fills in the base-class state and the note values.
		Note result = new Note(null);
		copyTo(result);
		return result;
	}
	
	@Override
	public void copyTo(ElementBase eb) {
		// Base-class state is copied first, then the note-specific values are copied one by one
		// through the public setters.
		super.copyTo(eb);
		Note note = (Note)eb;
		note.setText(getText());
		note.setAlignment(getAlignment());
		note.setBackgroundColor(getBackgroundColor());
		note.setLocation(getLocation());
		note.setSize(getSize());
		note.setTextColor(getTextColor());
		note.setTextFontSize(getTextFontSize());
		note.setTitle(getTitle());
		note.setTitleColor(getTitleColor());
		note.setTitleFontSize(getTitleFontSize());		
	}

	public ExString getTitle() {
		return (ExString)getPropertyValue(TITLE_PROPERTY);
	}

	public void setTitle(ExString title) {
		setPropertyValue(TITLE_PROPERTY, title);
	}
	
	public ExString getText() {
		return (ExString)getPropertyValue(TEXT_PROPERTY);
	}

	public void setText(ExString text) {
		setPropertyValue(TEXT_PROPERTY, text);
	}

	/**
	 * Returns a new Point, so changing the result does not move the note; call setLocation for
	 * that.
	 */
	public Point getLocation() {
		return new Point(location);
	}

	/**
	 * The default path is not a resize, and it moves the contained components.
	 */
	public void setLocation(Point location) {
		setLocation(location, false, true);
	}
	
	/**
	 * When inResize is true the change comes from a resize, so the components inside are left
	 * where they are.
	 */
	public void setLocation(Point location, boolean inResize) {
		setLocation(location, inResize, true);
	}

	public void setLocation(Point location, boolean inResize, boolean moveInnerComponents) {
		Assert.notNull(location, "location is null");
		// An equal location is a complete no-op: no components move and no event fires.
		if (ObjectUtils.equals(this.location, location)) {
			return;
		}
		if (!inResize && moveInnerComponents) {
			// This must run before the field is replaced, because the offset and the containment
			// test both read the old location through getLocation().
			moveContainedComponents(location);
		}
		Point oldLocation = this.location;
		this.location = location;
		// The new Point object itself is stored, not a copy, so the caller should not change it
		// afterwards.
		firePropertyChange(LOCATION_PROPERTY, oldLocation, location);
	}

	private void moveContainedComponents(Point newLocation){
		// Offset example: a note at (10,20) moved to (40,15) gives a vector of (30,-5), so a
		// component inside at (50,60) goes to (80,55).
		Point oldLocation = getLocation();
		int xVector = newLocation.x - oldLocation.x;
		int yVector = newLocation.y - oldLocation.y;
		
		// Without a graph or an editor there are no edit parts to check, so no component moves,
		// but the caller still updates the note's location.
		if (getGraph() == null) { // not attached to a graph
			return;
		}
		GraphEditor graphEditor = getGraph().getGraphEditor();
		if (graphEditor == null) {
			return;
		}
		
		GraphicalViewer graphicalViewer = graphEditor.getGraphicalViewer();
		RootEditPart rootEditPart = graphicalViewer.getRootEditPart();
		
		List<ETLComponentEditPart> componentEditParts = findComponentEditParts(rootEditPart);
		
		for (ETLComponentEditPart editPart : componentEditParts) {
			if (isPartInside(editPart)) {
				// A selected component is skipped even if it lies inside; the cast assumes each
				// component edit part's figure is a ComponentFigure.
				if (((ComponentFigure)editPart.getFigure()).isSelected()) {					
					continue;
				} 
				
				ETLComponent component = (ETLComponent) editPart.getModel();
				Point oldComponentLocation = component.getLocation();
				Point newComponentLocation = new Point(oldComponentLocation.x + xVector, oldComponentLocation.y + yVector);
				// The component model is moved, not the figure; its new location is its old one
				// plus the note's offset.
				component.setLocation(newComponentLocation);
			}
		}
	}
		
	/**
	 * Recursive depth-first walk from the given part: it gathers every ETLComponentEditPart at any
	 * depth, and it also searches the children of a match.
	 */
	private List<ETLComponentEditPart> findComponentEditParts(EditPart parentPart) {
		List<ETLComponentEditPart> result = new ArrayList<ETLComponentEditPart>();
		List children = parentPart.getChildren();
		for (Object child : children) {
			if (child instanceof ETLComponentEditPart) {
				result.add((ETLComponentEditPart)child);
			}
			result.addAll(findComponentEditParts((EditPart)child));
		}
		return result;
	}
	
	/**
	 * Compares the figure's current bounds with the note's stored location and size; edges that
	 * touch count as inside. Example: with the note at (0,0) and 100x100, a figure at (10,10)
	 * sized 90x90 ends at (100,100) and is inside, but with width 91 it is not.
	 */
	private boolean isPartInside(GraphicalEditPart editPart) {
		int partX = editPart.getFigure().getBounds().x;
		int partY = editPart.getFigure().getBounds().y;
		int partWidth = editPart.getFigure().getBounds().width;
		int partHeight = editPart.getFigure().getBounds().height;
		
		int x = getLocation().x;
		int y = getLocation().y;
		int width = getSize().width;
		int height = getSize().height;
		
		return partX >= x
				&& partX + partWidth <= x + width
				&& partY >= y
				&& partY + partHeight <= y + height;
	}
	

	public void setLocation(int x, int y) {
		setLocation(new Point(x, y));
	}

	/**
	 * Returns a new Dimension; getWidth and getHeight read the field directly without copying.
	 */
	public Dimension getSize() {
		return new Dimension(size);
	}

	public int getWidth() {
		return size.width;
	}

	public int getHeight() {
		return size.height;
	}

	public void setSize(Dimension size) {
		Assert.notNull(size, "size is null");
		// An equal size is ignored. Otherwise the given Dimension is stored as is and a change
		// event fires; resizing moves no components.
		if (ObjectUtils.equals(this.size, size)) {
			return;
		}
		Dimension oldSize = this.size;
		this.size = size;
		firePropertyChange(SIZE_PROPERTY, oldSize, size);
	}

	public void setSize(int w, int h) {
		setSize(new Dimension(w, h));
	}

	public ExInteger getTextFontSize() {
		return (ExInteger)getPropertyValue(TEXT_FONT_SIZE_PROPERTY);
	}

	public void setTextFontSize(ExInteger fontSize) {
		setPropertyValue(TEXT_FONT_SIZE_PROPERTY, fontSize);
	}

	public ExInteger getAlignment() {
		return (ExInteger)getPropertyValue(ALIGNMENT_PROPERTY);
	}

	public void setAlignment(ExInteger alignment) {
		setPropertyValue(ALIGNMENT_PROPERTY, alignment);
	}

	public Color getBackgroundColor() {
		return backgroundColorValue;
	}

	/**
	 * Same pattern as the other color setters: the value is asserted non-null, an equal value is
	 * ignored, otherwise the field is stored and an event is fired.
	 */
	public void setBackgroundColor(Color backgroundColor) {
		Assert.notNull(backgroundColor, "background color is null");
		if (ObjectUtils.equals(backgroundColorValue, backgroundColor)) {
			return;
		}
		Color oldBackgroundColor = backgroundColorValue;
		backgroundColorValue = backgroundColor;
		firePropertyChange(BACKGROUND_COLOR_PROPERTY, oldBackgroundColor, backgroundColor);
	}

	public Color getTextColor() {
		return textColorValue;
	}

	public void setTextColor(Color textColor) {
		Assert.notNull(textColor, "text color is null");
		if (ObjectUtils.equals(textColorValue, textColor)) {
			return;
		}
		Color oldTextColor = textColorValue;
		textColorValue = textColor;
		firePropertyChange(TEXT_COLOR_PROPERTY, oldTextColor, textColor);
	}

	public ExInteger getTitleFontSize() {
		return (ExInteger)getPropertyValue(TITLE_FONT_SIZE_PROPERTY);
	}

	public void setTitleFontSize(ExInteger fontSize) {
		setPropertyValue(TITLE_FONT_SIZE_PROPERTY, fontSize);
	}

	public Color getTitleColor() {
		return titleColorValue;
	}

	public void setTitleColor(Color titleColor) {
		Assert.notNull(titleColor, "title color is null");
		if (ObjectUtils.equals(titleColorValue, titleColor)) {
			return;
		}
		Color oldTitleColor = titleColorValue;
		titleColorValue = titleColor;
		firePropertyChange(TITLE_COLOR_PROPERTY, oldTitleColor, titleColor);
	}
	
	public ExBoolean isFolded() {
		return (ExBoolean)getPropertyValue(FOLDED_PROPERTY);
	}
	
	public void setFolded(ExBoolean folded) {
		setPropertyValue(FOLDED_PROPERTY, folded);
	}
	
	/**
	 * A missing enabled value counts as enabled; otherwise the ExBoolean is unwrapped.
	 */
	public boolean isEnabled() {
		ExBoolean enabled = getEnabled();
		if (enabled == null) {
			return true;
		}
		return enabled.getValue();
	}

	public ExBoolean getEnabled() {
		return (ExBoolean)getPropertyValue(ENABLED_PROPERTY);
	}

	/**
	 * Stores the given value under the enabled property in the base map.
	 */
	public void setEnabled(ExBoolean folded) {
		setPropertyValue(ENABLED_PROPERTY, folded);
	}
	
	@Override
	public Object getPropertyValue(Object propName) {
		// Field-backed names are answered from the fields, so the base map never holds location,
		// size or colors.
		if (LOCATION_PROPERTY.equals(propName)) {
			return getLocation();
		} else if (SIZE_PROPERTY.equals(propName)) {
			return getSize();
		} else if (BACKGROUND_COLOR_PROPERTY.equals(propName)) {
			return getBackgroundColor();
		} else if (TEXT_COLOR_PROPERTY.equals(propName)) {
			return getTextColor();
 		} else if (TITLE_COLOR_PROPERTY.equals(propName)) {
			return getTitleColor();
		} else {
			return super.getPropertyValue(propName);
		}
	}
	
	@Override
	public boolean isPropertySet(Object propName) {
		// Each note property counts as set whatever its value; any other name is decided by the
		// base class.
		if (   LOCATION_PROPERTY.equals(propName)
			|| SIZE_PROPERTY.equals(propName)
			|| TEXT_FONT_SIZE_PROPERTY.equals(propName)
			|| TITLE_PROPERTY.equals(propName)
			|| ALIGNMENT_PROPERTY.equals(propName)
			|| BACKGROUND_COLOR_PROPERTY.equals(propName)
			|| TEXT_COLOR_PROPERTY.equals(propName)
			|| TITLE_FONT_SIZE_PROPERTY.equals(propName)
			|| TITLE_COLOR_PROPERTY.equals(propName)
			|| FOLDED_PROPERTY.equals(propName)
			|| ENABLED_PROPERTY.equals(propName)
			|| TEXT_PROPERTY.equals(propName) 
		)
   		{ 		
   			return true;
		} else {
			return super.isPropertySet(propName);
		}    		
	}

	@Override
    public Iterator properties() {
        // The twelve note property names come first, followed by the base class's own properties
        // through the combined iterator.
        return new CompoundIterator(
        		new Object[] {
	                LOCATION_PROPERTY,
	                SIZE_PROPERTY,
	                TEXT_PROPERTY,
	                TITLE_PROPERTY,
	                TEXT_FONT_SIZE_PROPERTY,
	                ALIGNMENT_PROPERTY,
	                BACKGROUND_COLOR_PROPERTY,
	                TEXT_COLOR_PROPERTY,
	                TITLE_FONT_SIZE_PROPERTY,
	                FOLDED_PROPERTY,
	                ENABLED_PROPERTY,
	                TITLE_COLOR_PROPERTY
        		}
        		, super.properties());
    }

	@Override
	public void setPropertyValue(Object propName, Object val) {
		// Location and size accept either a draw2d object or an ExString to be parsed; any other
		// value type fails the cast. Color properties must be Color instances.
		if (LOCATION_PROPERTY.equals(propName)) {
			if (val instanceof Point) {
				setLocation((Point)val);
			} else {
				Point point = parseLocation((ExString)val);
				setLocation(point);
			}
		} else if (SIZE_PROPERTY.equals(propName)) {
			if (val instanceof Dimension) {
				setSize((Dimension)val);
			} else {
				Dimension dimension = parseSize((ExString)val);
				setSize(dimension);
			}
		} else if (BACKGROUND_COLOR_PROPERTY.equals(propName)) {
			setBackgroundColor((Color)val);
		} else if (TEXT_COLOR_PROPERTY.equals(propName)) {
			setTextColor((Color)val);
		} else if (TITLE_COLOR_PROPERTY.equals(propName)) {
			setTitleColor((Color)val);
		} else {
			super.setPropertyValue(propName, val);	
		}
	}
	
	/**
	 * Example: "( 120, 80 )" loses its spaces to become "(120,80)", which gives width 120 and
	 * height 80. Only spaces are stripped, and the first comma is the one used. Without ")" the
	 * end index is -1 and substring throws; a non-numeric part makes parseInt throw.
	 */
	private Dimension parseSize(ExString exString) {
		java.lang.String valueStr = exString.getValue();
		valueStr = valueStr.replaceAll(" ", "");
		int posOfFirstBracket = valueStr.indexOf("(");
		int posOfComma = valueStr.indexOf(",");
		int posOfSecondBracket = valueStr.indexOf(")");
		java.lang.String widthStr = valueStr.substring(posOfFirstBracket+1, posOfComma);
		java.lang.String heightStr = valueStr.substring(posOfComma+1, posOfSecondBracket);
		
		int width = java.lang.Integer.parseInt(widthStr);
		int height = java.lang.Integer.parseInt(heightStr);
		
		return new Dimension(width, height);
	}

	/**
	 * Parses the same way as parseSize; signs are kept, so "(-5,10)" becomes x -5 and y 10.
	 */
	private Point parseLocation(ExString exString) {
		java.lang.String valueStr = exString.getValue();
		valueStr = valueStr.replaceAll(" ", "");
		int posOfFirstBracket = valueStr.indexOf("(");
		int posOfComma = valueStr.indexOf(",");
		int posOfSecondBracket = valueStr.indexOf(")");
		java.lang.String xStr = valueStr.substring(posOfFirstBracket+1, posOfComma);
		java.lang.String yStr = valueStr.substring(posOfComma+1, posOfSecondBracket);
		
		int x = java.lang.Integer.parseInt(xStr);
		int y = java.lang.Integer.parseInt(yStr);
		
		return new Point(x, y);
	}
	
	/**
	 * Uses the model locations and sizes, not figures, and does not skip selected components; the
	 * note must be attached to a graph, because getGraph() is dereferenced directly.
	 */
	public List<ETLComponent> getComponentsOnNote(){

		List<ETLComponent> componentsIn = new LinkedList<ETLComponent>();
		List<ETLComponent> components = getGraph().getComponents();
		
		for (ETLComponent etlComponent : components) {
			if (isComponentInside(etlComponent)) {
				componentsIn.add(etlComponent);
			}
		}
		return componentsIn;
	}


	/**
	 * The test is inclusive on every edge. Example: a note at (0,0) sized 100x50 contains a 20x50
	 * component at (80,0), whose corners (80,0) and (100,50) are both within.
	 */
	private boolean isComponentInside(ETLComponent etlComponent) {
		Point topLeft = getLocation();
		Point bottomRight = new Point(topLeft.x + getSize().width, topLeft.y + getSize().height);
		
		int x1 = etlComponent.getLocation().x;
		int y1 = etlComponent.getLocation().y;
		int x2 = x1 + etlComponent.getSize().width;
		int y2 = y1 + etlComponent.getSize().height;
		return topLeft.x <= x1 && topLeft.y <= y1 && bottomRight.x >= x2   && bottomRight.y >= y2;
	}
}
