package com.tordarel.gui.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A guide line along one axis to which components can be aligned.
 */
public class Guide implements Serializable {

	/** Property ID to use when a subpart is added to the guide. */
	public static final String SUBPARTS_PROPERTY = "subparts"; //$NON-NLS-1$
	/** Property ID to use when the position of the guide is modified. */
	public static final String POSITION_PROPERTY = "position"; //$NON-NLS-1$

	/**
	 * Listeners are notified of subpart additions and removals and of position changes, but not of
	 * orientation changes.
	 */
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * Maps each attached ETLComponent to its Integer alignment. getParts and getPartAlignments
	 * both hand out this map itself, not a copy.
	 */
	private final HashMap parts = new HashMap(); // ETLComponent parts

	/**
	 * Whether or not parts are horizontally aligned.
	 */
	private boolean horizontal;
	/**
	 * The position of the guide.
	 */
	private int position;

	/**
	 * Creates a guide. Guides are vertical by default.
	 */
	public Guide() {
	}

	/**
	 * Creates a guide with the given orientation of its parts.
	 * <code>true</code> means the parts are horizontally arranged along the
	 * Guide line. <code>false</code> means the parts are vertically arranged
	 * along the guide.
	 * 
	 * @param isHorizontal
	 *            The orientation of parts attached to this Guide.
	 */
	public Guide(boolean isHorizontal) {
		this.horizontal = isHorizontal;
	}

	/**
	 * Gets a set of the components currently associated with this
	 * guide.
	 * 
	 * @return A {@link Set} of parts aligned with the guide.
	 */
	public Set getParts() {
		return parts.keySet();
	}

	/**
	 * 
	 * @return a map of ETLComponents to their alignments
	 */
	public Map getPartAlignments() {
		return this.parts;
	}

	/**
	 * Adds a component to the set of components associated with this guide.
	 * 
	 * @param part
	 *            The ETLComponent to align with this guide.
	 * @param alignment
	 *            The alignment of the part.
	 */
	public void addPart(ETLComponent part, int alignment) {
		// Re-adding a part with its current alignment is a no-op, so no event fires and the part
		// is not re-attached.
		if (parts.containsKey(part) && getAlignment(part) == alignment)
			return;
		// The entry is stored before the old guide is looked up. The part still points at its old
		// guide until the setter below runs, so the lookup must come first.
		parts.put(part, new Integer(alignment));
		// Remove part from old guide
		Guide parent = isHorizontal() ? part.getHorizontalGuide() : part
				.getVerticalGuide();
		// Skipping this guide matters when a part is re-added with a new alignment. removePart
		// here would drop the entry just stored and null the part's guide.
		if (parent != null && parent != this)
			parent.removePart(part);
		// Attach part to this guide
		if (isHorizontal())
			part.setHorizontalGuide(this);
		else
			part.setVerticalGuide(this);
		// Additions and removals fire the same property with a null old value, so the event alone
		// does not tell them apart.
		propertyChangeSupport.firePropertyChange(SUBPARTS_PROPERTY, null, part);
	}

	/**
	 * Removes a component from the guide.
	 * 
	 * @param part
	 *            The ETLComponent to remove.
	 */
	public void removePart(ETLComponent part) {
		if (parts.containsKey(part)) {
			parts.remove(part);
			if (isHorizontal())
				part.setHorizontalGuide(null);
			else
				part.setVerticalGuide(null);
			propertyChangeSupport.firePropertyChange(SUBPARTS_PROPERTY, null, part);
		}
	}

	/**
	 * Gets the alignment of a particular part that is attached to the guide.
	 * 
	 * @param part
	 *            A part attached to the guide.
	 * @return The alignment of the part, or -2 if the part has none.
	 */
	public int getAlignment(ETLComponent part) {
		// Parts not attached to this guide report -2.
		if(parts.get(part) != null)
			return((Integer)parts.get(part)).intValue();
		else 
			return -2;
	}

	/**
	 * Gets the position of this guide.
	 * 
	 * @return The position of the guide.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Sets the position of the guide.
	 * 
	 * @param newPosition
	 *            The new guide position.
	 */
	public void setPosition(int newPosition) {

		// Unchanged positions fire no event.
		if (position != newPosition) {
			int oldPosition = position;
			position = newPosition;
			propertyChangeSupport.firePropertyChange(
					Guide.POSITION_PROPERTY, new Integer(oldPosition), new Integer(newPosition));
		}

	}

	/**
	 * Returns whether or not the components belonging to this guide are
	 * horizontally or vertically aligned.
	 * 
	 * @return <code>true</code> if parts are horizontally aligned,
	 *         <code>false</code> if they are vertically aligned
	 */
	public boolean isHorizontal() {
		return horizontal;
	}

	/**
	 * Sets the orientation of components belonging to the guide.
	 * 
	 * @param isHorizontal
	 *            <code>true</code> means horizontally aligned,
	 *            <code>false</code> means vertically aligned.
	 */
	public void setHorizontal(boolean isHorizontal) {
		// Attached parts are not moved. addPart and removePart use whichever orientation is
		// current when they are called.
		this.horizontal = isHorizontal;
	}

	/**
	 * Adds a {@link PropertyChangeListener}.
	 * 
	 * @param listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Removes a {@link PropertyChangeListener}.
	 * 
	 * @param listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
}
