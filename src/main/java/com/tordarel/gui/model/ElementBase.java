/*
 * Holds an element's id, a map of property values and a configuration status, and tells registered
 * listeners about changes. The constructor fills the map with each descriptor property's default,
 * so the descriptor decides the starting keys. Writes go through setPropertyValue and then
 * storeProperty, which reparents ExType values onto this element, fires a change event and
 * replaces the status via checkConfig. The id lives in its own field, not in the map, and
 * getPropertyValue, setPropertyValue and isPropertySet handle it as a special name. Reference
 * resolution is passed to the owning graph when one is set.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.Assert;
import com.tordarel.commons.collections.CompoundIterator;
import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.utils.StringValueConverter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.aldetec.util.property.RefResFlag;

/**
 * Base class for various elements which are part of a project.
 *
 */
public abstract class ElementBase implements Serializable, Cloneable {

	public static final java.lang.String ID_PROPERTY = "id"; //$NON-NLS-1$
	
    public static final java.lang.String CONFSTATUS_PROPERTY = "confStatus";

	/**
	 * Keys are property names; values are plain objects or ExType wrappers. The map given to the
	 * constructor is kept by reference, not copied.
	 */
	private final Map properties;
	/**
	 * Transient, so it is null after deserialization; getChangeSupport rebuilds it on first use,
	 * and listeners added before serialization are not restored.
	 */
	private transient PropertyChangeSupport changeSupport;
	private java.lang.String id;
	private ETLGraph graph;
	private ConfigurationStatus2 configStatus;
	private final DescriptorBase descriptor;

    public ElementBase(java.lang.String id, DescriptorBase descriptor) {
        this(id, descriptor, new HashMap());
    }
    
    /**
     * properties must be non-null. Defaults are applied after the map is stored, and they
     * overwrite any entries the caller already placed under descriptor property names.
     */
    protected ElementBase(java.lang.String id, DescriptorBase descriptor, Map properties) {
        this.id = id;
        this.descriptor = descriptor;
        Assert.notNull(properties, "null properties");
        this.properties = properties;
        setPropertiesToDefault();
    }

	/**
     * Resolves references in the given value. Should be used in all places where the
     * value of any node property is accessed.
     * 
     * @param input value to be resolved (if possible)
     * @return resolved value or the original input if it was not
	 * in >>argument<< format or could not be resolved
     */
    public java.lang.String resolveRef(java.lang.String input) {
    	return resolveRef(input, null);
    }
    
	public java.lang.String resolveRef(java.lang.String input, RefResFlag flag) {
		final ETLGraph graph = getGraph();
		// With no graph attached, the input comes back unchanged.
		return (graph != null) ? graph.resolveRef(input, flag) : input;
	}

	public abstract ElementBase createCopy();

	/**
	 * The id is set directly, so no event fires. putAll places the same value objects in the
	 * target map, so ExType values are not reparented here; the target's setGraph reparents them.
	 */
	public void copyTo(ElementBase eb) {
		eb.id = id;
        eb.properties.putAll(properties);
	}

	public java.lang.String getId() {
		return id;
	}

	public void setId(java.lang.String newValue) {
		final java.lang.String oldValue = this.id;
		// Setting an equal id, including null over null, fires no event.
		if (ObjectUtils.equals(oldValue, newValue)) {
			return;
		}
		this.id = newValue;
		firePropertyChange(ID_PROPERTY, oldValue, newValue);
	}

    public ETLGraph getGraph() {
		return this.graph;
	}
    
    public void setGraph(ETLGraph graph) {
    	this.graph = graph;
    	// Every ExType value is replaced by the result of reparent(this), so wrappers point at
    	// this element after it moves to a graph. No change event is fired.
    	for (java.lang.Object key : this.properties.keySet()) {
    		java.lang.Object value = this.properties.get(key);
    		if (value instanceof ExType) {
	    		value = ((ExType) value).reparent(this);
	    		this.properties.put(key, value);
    		}
    	}
    }
    
    private PropertyChangeSupport getChangeSupport() {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		return changeSupport;
	}
	
	public final void addPropertyChangeListener(PropertyChangeListener l) {
		getChangeSupport().addPropertyChangeListener(l);
	}

	public final void addPropertyChangeListener(java.lang.String property, PropertyChangeListener l) {
		getChangeSupport().addPropertyChangeListener(property, l);
	}

	public final void removePropertyChangeListener(PropertyChangeListener l) {
		getChangeSupport().removePropertyChangeListener(l);
	}

	public final void removePropertyChangeListener(java.lang.String property, PropertyChangeListener l) {
		getChangeSupport().removePropertyChangeListener(property, l);
	}

	protected final void firePropertyChange(java.lang.String prop, java.lang.Object oldValue, java.lang.Object newValue) {
		getChangeSupport().firePropertyChange(prop, oldValue, newValue);
	}
	
	protected Map getProperties() {
		return properties;
	}
	
    /**
     * Builds a properties object from the set property values, converted with toString().
     */
    public Properties getPropertiesAsProperties() {
        Properties ret = new Properties();
        for(java.lang.Object entry : getProperties().entrySet()) {
        	// Null values and ExType values whose isNull() is true are skipped. The id is not in
        	// the map, so it never appears in the result.
        	java.lang.Object propValue = ((Map.Entry<java.lang.Object, java.lang.Object>)entry).getValue();//TODO refactor casting
        	if (propValue==null) continue;
        	if ((propValue instanceof ExType) && ((ExType)propValue).isNull()) continue;
            ret.setProperty(((Map.Entry<java.lang.Object, java.lang.Object>)entry).getKey().toString(), ((Map.Entry<java.lang.Object, java.lang.Object>)entry).getValue().toString());
        }
        return ret;
    }
    
    
    public void setPropertiesFromProperties(Properties properties) {
    	for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();) {
			// Assumes every key is a String. Each value is converted to the descriptor's declared
			// type, or to ExString when the descriptor does not declare the name, and then goes
			// through setPropertyValue, so events fire and the status is reset.
			java.lang.String s = (java.lang.String) iterator.next();
			java.lang.Object o = null;
			Class type = null;
			if (descriptor.hasProperty(s)) {
				type = descriptor.getProperty(s).getType().getType();
			} else {
				type = ExString.class;
			}
			this.setPropertyValue(s, StringValueConverter.convert(properties.getProperty(s), type));
		}
    }

	public Iterator properties() {
    	return new CompoundIterator(ID_PROPERTY, properties.keySet().iterator());
    }

	public java.lang.Object getPropertyValue(java.lang.Object o) {
		// o must be non-null. For any name other than the id, it is cast to String further down.
		if (o.equals(ID_PROPERTY))
			return id;

		java.lang.Object o1 = getProperties().get(o);
		// The fresh ExType instance is returned but not stored, so each call makes a new object
		// and isPropertySet stays false. If instantiation fails, the stack trace is printed and
		// null is returned.
		if (o1 == null) { //create new instance if property can be defined using ExType descendant
			PropertyDescriptor property = getDescriptor().getProperty((java.lang.String)o);
			if (property != null) {
				Class type = property.getType().getType();
				try {
					if (ExType.class.isAssignableFrom(type)) {
						o1 = type.newInstance();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return o1;
	}

    public boolean isPropertySet(java.lang.Object propName) {
    	// The id always counts as set. Any other name needs a present, non-null value, and an
    	// ExType value must also not report isNull().
    	return ID_PROPERTY.equals(propName) || (getProperties().containsKey(propName) 
    			&& (getProperties().get(propName) != null)
    			&& (!(getProperties().get(propName) instanceof ExType) || !((ExType) getProperties().get(propName)).isNull()));
    }

	/**
	 * Sets the property value. If the {@code val} value is null and the property is defined in descriptor as not nullable,
	 * then the default value for attribute is set. If this default value is not defined, the value is set to null, too.
	 */
	public void setPropertyValue(java.lang.Object propName, java.lang.Object val) {
		if (ID_PROPERTY.equals(propName)) {
			setId(StringUtils.toNullString(val));
			// Changing the id also replaces the configuration status with a fresh one.
			checkConfig();
		} else {
			if (val == null) {
				PropertyDescriptor propDesc = getDescriptor().getProperty(StringUtils.toNullString(propName));
				// A null value for a declared non-nullable property becomes its default. If no
				// default is defined, it is still stored as null.
				if (propDesc != null && !propDesc.isNullable()) {
					setPropertyToDefault(propName);
					return;
				}
			}
			storeProperty(propName, val);
		}
	}

	/**
	 * Sets the default value for property, if it is defined, or null otherwise.
	 */
	public void setPropertyToDefault(java.lang.Object propName) {
		java.lang.Object defaultValue = null;
		PropertyDescriptor propDesc = getDescriptor().getProperty(StringUtils.toNullString(propName));
		if (propDesc != null && propDesc.getDefaultValue() != null)
			defaultValue = propDesc.getDefaultValue();
		storeProperty(propName, defaultValue);
	}

	/**
	 * Stores the property to properties map and fires the property change event.
	 */
	private void storeProperty(java.lang.Object propName, java.lang.Object newValue) {
		Map props = getProperties();
		java.lang.Object oldValue = props.get(propName);
		// This is an identity check, so an equal but distinct object still replaces the old value
		// and fires an event.
		if (oldValue == newValue) {
			return;
		}
		if (newValue instanceof ExType) {
			newValue = ((ExType) newValue).reparent(this);
		}
		props.put(propName, newValue);
		// The event carries the reparented value, which is the object now held in the map.
		firePropertyChange(propName.toString(), oldValue, newValue);
		// Every stored change discards the previous status and installs an empty
		// ConfigurationStatus2.
		checkConfig(null);
	}

	@Override
	public java.lang.String toString() {
		return getId();
	}

	public DescriptorBase getDescriptor() {
		return descriptor;
	}

	protected void setPropertiesToDefault() {
		final DescriptorBase db = getDescriptor();
		final int cnt = db.getPropertiesCount();
		// The properties are walked by index, so each declared property gets a map entry, even if
		// that entry is null.
		for (int i = 0; i < cnt; ++i) {
			final PropertyDescriptor pd = db.getProperty(i);
			setPropertyToDefault(pd.getName());
		}
	}

    
    public ConfigurationStatus2 checkConfig() {
        return checkConfig(null);
    }
    
    public ConfigurationStatus2 checkConfig(ConfigurationStatus2 status) {
        // A null status becomes a fresh empty one. The status is stored and announced as a
        // CONFSTATUS_PROPERTY event.
        if (status == null) {
            status = new ConfigurationStatus2();
        }
        persistConfigurationStatus(status);
        return status;
    }

    public void persistConfigurationStatus(ConfigurationStatus2 status) {
        ConfigurationStatus2 oldStatus = configStatus;
        configStatus = status;
        firePropertyChange(CONFSTATUS_PROPERTY, oldStatus, status);
    }

    public ConfigurationStatus2 loadConfigurationStatus() {
        // Creates the stored status lazily, so configStatus is non-null from here on.
        if (configStatus == null)
        	configStatus = new ConfigurationStatus2();
        // The result is a new object that combines this element's entries with the graph's entries
        // filtered by this id. Changing it does not alter the stored status.
        ConfigurationStatus2 status = new ConfigurationStatus2();
        status.addAll(configStatus);
        if (getGraph() != null)
        	status.addAll(getGraph().getConfigurationStatus().filterById(getId()));
        return status;
    }
    
}
