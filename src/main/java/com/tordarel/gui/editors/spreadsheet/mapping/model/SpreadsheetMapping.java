package com.tordarel.gui.editors.spreadsheet.mapping.model;

import com.tordarel.gui.editors.spreadsheet.properties.Orientation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.eclipse.swt.graphics.Point;

/**
 * Only annotated members are written to XML under the root element "mapping".
 */
@XmlRootElement(name="mapping")
@XmlAccessorType(XmlAccessType.NONE)
public class SpreadsheetMapping {
	
	/**
	 * The property name used for the property change of the whole "header" attribute.
	 */
	public static final String HEADER_PROPERTY = "Header";
	/**
	 * The property name used for the property change of the whole "defaultSkip" attribute.
	 */
	public static final String DEFAULT_SKIP_PROPERTY = "DefaultSkip";
	/**
	 * The property name used for the property change of the whole "step" attribute.
	 */
	public static final String STEP_PROPERTY = "Step";
	/**
	 * The property name used for the property change of the "orientation" attribute. 
	 */
	public static final String ORIENTATION_PROPERTY = "Orientation";
	/**
	 * The property name used for the property change of the whole "max records" attribute.
	 */
	public static final String MAX_RECORDS_PROPERTY = "MaxRecords";
	/**
	 * The property name used for the property change of the "writeHeader" attribute. 
	 */
	public static final String WRITE_HEADER_PROPERTY = "WriteHeader";
	
	/**
	 * The property name used for firing a property change event with all properties
	 * of the mapping
	 */
	public static final String ALL_PROPERTY = "All";

	/**
	 * A plain holder that fires no events; the SpreadsheetMapping setters that wrap it do the
	 * notifying.
	 */
	public static class GlobalAttributes {
		private int step = 1;
		private Orientation orientation = Orientation.VERTICAL;
		private boolean writeHeader = true;
		
		public int getStep() {
			return step;
		}
		public void setStep(int step) {
			this.step = step;
		}
		public Orientation getOrientation() {
			return orientation;
		}
		public void setOrientation(Orientation orientation) {
			this.orientation = orientation;
		}
		/**
		 * @return true when the header is written, false otherwise
		 */
		public boolean isWriteHeader() {
			return writeHeader;
		}
		/**
		 * @param writeHeader whether to write the header or not
		 */
		public void setWriteHeader(boolean writeHeader) {
			this.writeHeader = writeHeader;
		}
	}

	@XmlElement
	private final GlobalAttributes globalAttributes = new GlobalAttributes();
	
	@XmlElement
	private int defaultSkip = 1;
	
	/**
	 * @see #isFormats()
	 */
	private boolean formats = false;
	
	/**
	 * Not annotated and not written to XML; null stands for no limit set.
	 */
	private Integer maxRecords;
	
	@XmlElement(name="headerGroup")
	@XmlElementWrapper(name="headerGroups")
	private List<HeaderRangesGroup> headerRangesGroups = new ArrayList<HeaderRangesGroup>(1);
	
	/**
	 * Created on first addListener and stays null until then. Being a HashSet, each listener is
	 * held once and the notification order is unspecified.
	 */
	private Set<SpreadsheetMappingListener> listeners;
	
	public interface SpreadsheetMappingListener {
		
		/**
		 * @param property name of the changed property
		 * @param group is {@code null} for global properties
		 * @param newValue the new value of the property
		 * @param oldValue the previous value of the property
		 */
		void propertyChanged(String property, HeaderRangesGroup group, Object newValue, Object oldValue);
		
	}
	
	/**
	 * Links the group back to this mapping so its setters reach this mapping's listeners.
	 */
	public boolean addHeaderRangesGroup(HeaderRangesGroup group) {
		if (group == null) {
			throw new NullPointerException();
		}
		
		if (headerRangesGroups.add(group)) {
			group.setMapping(this);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Unlinks the group so it stops firing events into this mapping.
	 */
	public boolean removeHeaderRangesGroup(HeaderRangesGroup group) {
		if (group == null) {
			throw new NullPointerException();
		}
		
		if (headerRangesGroups.remove(group)) {
			group.setMapping(null);
			return true;
		}
		
		return false;
	}
	
	/**
	 * The field is swapped for a fresh list before the groups are unlinked, so views returned
	 * earlier by getHeaderRangesGroups still show the old groups. No event is fired.
	 */
	public void removeAllHeaderRangesGroups() {
		List<HeaderRangesGroup> removedGroups = headerRangesGroups;
		headerRangesGroups = new ArrayList<HeaderRangesGroup>(1);
		
		for (HeaderRangesGroup group : removedGroups) {
			group.setMapping(null);
		}
	}
	
	public List<HeaderRangesGroup> getHeaderRangesGroups() {
		return Collections.unmodifiableList(headerRangesGroups);
	}
	
	/**
	 * Bounds are inclusive and the first match in list order wins: a range from (1,1) to (2,3)
	 * contains (2,3). Returns null when no range covers the cell.
	 */
	public HeaderRangesGroup getGroupForCell(Point cell) {
		for (HeaderRangesGroup group : headerRangesGroups) {
			for (HeaderRange range : group.getHeaderRanges()) {
				if (range.getEnd() == null) {
					if (range.getBegin().equals(cell)) {
						return group;
					}
				} else if ((range.getBegin().x <= cell.x) && (range.getBegin().y <= cell.y) && (range.getEnd().x >= cell.x) && (range.getEnd().y >= cell.y)) {
					return group;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * @return true when mapping formats, false otherwise
	 */
	public boolean isFormats() {
		return formats;
	}

	/**
	 * @param formats whether to map formats or not
	 */
	public void setFormats(boolean formats) {
		this.formats = formats;
	}

	public int getDefaultSkip() {
		return defaultSkip;
	}
	
	public void setDefaultSkip(int defaultSkip) {
		int oldSkip = this.defaultSkip;
		this.defaultSkip = defaultSkip;
		
		if (oldSkip != defaultSkip) {
			// group is null because defaultSkip applies to the whole mapping.
			firePropertyChange(DEFAULT_SKIP_PROPERTY, null, defaultSkip, oldSkip);
		}
	}
	
	public int getStep() {
		return globalAttributes.getStep();
	}
	
	public void setStep(int step) {
		int oldStep = globalAttributes.getStep();
		globalAttributes.setStep(step);
		
		if (oldStep != step) {
			firePropertyChange(STEP_PROPERTY, null, step, oldStep);
		}
	}
	
	public Orientation getOrientation() {
		return globalAttributes.getOrientation();
	}
	
	public void setOrientation(Orientation orientation) {
		Orientation oldOrientation = globalAttributes.getOrientation();
		globalAttributes.setOrientation(orientation);
		
		if (oldOrientation != orientation) {
			firePropertyChange(ORIENTATION_PROPERTY, null, orientation, oldOrientation);
		}
	}
	
	/**
	 * @return true when header row(s) are written, false otherwise
	 */
	public boolean isWriteHeader() {
		return globalAttributes.isWriteHeader();
	}
	
	/**
	 * @param writeHeader whether to write header row(s) or not
	 */
	public void setWriteHeader(boolean writeHeader) {
		boolean oldWriteHeader = globalAttributes.isWriteHeader();
		globalAttributes.setWriteHeader(writeHeader);
		
		if (oldWriteHeader != writeHeader) {
			firePropertyChange(WRITE_HEADER_PROPERTY, null, writeHeader, oldWriteHeader);
		}
	}
	
	public Integer getMaxRecords() {
		return maxRecords;
	}

	public void setMaxRecords(Integer maxRecords) {
		Integer oldMaxRec = this.maxRecords;
		this.maxRecords = maxRecords;
		
		// == covers the case where both are null; equals is needed because equal Integer values
		// may be different objects.
		if (maxRecords == oldMaxRec || (maxRecords != null && maxRecords.equals(oldMaxRec))) {
			return;
		}

		firePropertyChange(MAX_RECORDS_PROPERTY, null, maxRecords, oldMaxRec);
	}

	public void addListener(SpreadsheetMappingListener listener) {
		if (listeners == null) {
			listeners = new HashSet<SpreadsheetMappingListener>();
		}
		
		listeners.add(listener);
	}
	
	public void removeListener(SpreadsheetMappingListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Uses the ALL_PROPERTY value with no group or values, so listeners are expected to reread
	 * everything.
	 */
	public void fireAllPropertiesChanged() {
		if (listeners != null) {
			for (SpreadsheetMappingListener listener : listeners) {
				listener.propertyChanged("All", null, null, null);
			}
		}
	}
	
	/**
	 * Package-private so HeaderRangesGroup setters can fire. Listeners must not add or remove
	 * listeners during a callback, because the HashSet is being iterated.
	 */
	void firePropertyChange(String propertyName, HeaderRangesGroup group, Object newValue, Object oldValue) {
		if (listeners != null) {
			for (SpreadsheetMappingListener listener : listeners) {
				listener.propertyChanged(propertyName, group, newValue, oldValue);
			}
		}
	}

}
