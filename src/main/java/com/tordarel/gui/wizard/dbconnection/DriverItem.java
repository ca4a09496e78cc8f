/*
 * Tree node for one database driver: it holds the class name, an ordered list of library jar paths
 * and optional properties, and shows them as up to two child folders, libraries first and
 * properties second. The folder nodes call back into this item, which rebuilds their children from
 * the list and the Properties on every call and applies their removal requests. toProperties
 * flattens it all into one Properties object.
 */
package com.tordarel.gui.wizard.dbconnection;

import com.tordarel.commons.Assert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.aldetec.data.Defaults;

public class DriverItem extends DriverTreeNode {
	
	public static final String PATH_SEPARATOR_REGEX = Defaults.DEFAULT_PATH_SEPARATOR_REGEX; 

	/**
	 * Created once per driver, so getChildren hands out the same folder nodes each time.
	 */
	private final DriverPropertiesItem propertiesItem = new DriverPropertiesItem(this);
	private final LibrariesItem librariesItem = new LibrariesItem(this);

	private final String driverClassName;
	private final List<String> libraryJarPaths;
	/**
	 * Stays null until the first setProperty and goes back to null when the last key is removed;
	 * null means no properties folder is shown.
	 */
	private Properties properties;
	
	public DriverItem(UserDriversItem parent, String driverClassName) {
		this(parent, driverClassName, null);
	}
	
	public DriverItem(UserDriversItem parent, String driverClassName, String[] libs) {
		super(parent);
	
		this.driverClassName = driverClassName;
	
		if (libs == null) { //nema zadne library
			libraryJarPaths = Collections.emptyList();
		} else { //mam library
			// Copies the array into a new list, so later changes to the caller's array do not
			// reach this item.
			libraryJarPaths = new ArrayList<String>(libs.length);
			libraryJarPaths.addAll(Arrays.asList(libs));
		}
		
	}
	
	public String getDriverClassName() {
		return driverClassName;
	}
	
	public String[] getLibraryPaths() {
		return null;
	}
	
	@Override
	public String getText(int columnIndex) {
		return columnIndex == 0 ? this.getDriverClassName() : null;
	}
	
	@Override
	public boolean isExpandable() {
		return true;
	}

	@Override
	public boolean hasChildren() {
		return !libraryJarPaths.isEmpty() || this.properties != null;
	}

	public void addLibraryPath(String path) {
		libraryJarPaths.add(path);
	}
	
	/**
	 * Compares identity with the shared empty list rather than size, so the answer depends on how
	 * the constructor built the list; an item built from an empty array reports false.
	 */
	public boolean hasNoLibraries() {
		return libraryJarPaths == Collections.EMPTY_LIST;
	}
	
	@Override
	public DriverTreeNode[] getChildren() {
		List<DriverTreeNode> rootList = new ArrayList<DriverTreeNode>(2);

		if (!hasNoLibraries()) {
			rootList.add(this.librariesItem);
		}
		
		if (this.properties != null) {
			rootList.add(this.propertiesItem);
		}
		
		return rootList.toArray(new DriverTreeNode[rootList.size()]);
	}
	
	public int getLibraryCount() {
		return libraryJarPaths.size();
	}
	
	public DriverTreeNode[] getLibraryItems() {
		DriverTreeNode[] children = new DriverTreeNode[libraryJarPaths.size()];
		for (int i = 0; i < libraryJarPaths.size(); i++) {
			// Each path node carries only its index, so the nodes are rebuilt on every call to
			// stay in line with the list.
			children[i] = new LibraryPathItem(this.librariesItem, i);
		}
		return children;
	}
	
	public DriverPropertyItem[] getPropertyItems() {
		// Expects properties to be non-null; each key becomes one property node, cast to String,
		// and the array is then sorted by property name.
		DriverPropertyItem[] children = new DriverPropertyItem[this.properties.size()];
		int i = 0;
		for (Iterator<Map.Entry<Object, Object>> iter = this.properties.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<Object, Object> element = iter.next();
			children[i++] = new DriverPropertyItem(this.propertiesItem, (String) element.getKey());
		}
		Comparator driverComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				DriverPropertyItem item1 = (DriverPropertyItem) o1;
				DriverPropertyItem item2 = (DriverPropertyItem) o2;
				return item1.getPropertyName().compareTo(item2.getPropertyName());
			}
		};

		Arrays.sort(children, driverComparator);
		
		return children;
	}

	public Properties getProperties() {
		return this.properties;
	}
	
	public String getLibraryPath() {
        
	    if (libraryJarPaths.isEmpty()) {
	        return "";
	    }
	    
        // Example: paths a.jar and b.jar give a.jar, separator, b.jar, separator; dropping the
        // final character removes the trailing separator when the separator is one character long.
        StringBuffer buf = new StringBuffer();
        for (Iterator<String> iter = libraryJarPaths.iterator(); iter.hasNext();) {
            buf.append(iter.next()).append(PATH_SEPARATOR_REGEX);
        }
        return buf.substring(0, buf.length() - 1); //vezmi vse az na posledni separator
    }
	
	public String getLibraryPathAt(int index) {
	    return libraryJarPaths.get(index);
	}
	
	@Override
	public boolean isRemovable() {
		return !hasNoLibraries();
	}
	
	@Override
	public void removeChild(DriverTreeNode child) {
		if (child instanceof LibraryPathItem) {
			if (child.isRemovable()) {
				// Removes by value, not index, so when the same path appears twice the first
				// occurrence is the one removed.
				libraryJarPaths.remove(getLibraryPathAt(((LibraryPathItem) child).getIndex()));
			}
		} else if (child instanceof DriverPropertyItem) {
			removeProperty(((DriverPropertyItem) child).getPropertyName());
		}
	}

	public void setProperty(String key, String value) {
		if (this.properties == null) {
			this.properties = new Properties();
		}
		this.properties.setProperty(key, value);
	}
	
	public String getProperty(String key, String defaultValue) {
		if (this.properties == null) {
			return defaultValue;
		} else {
			return this.properties.getProperty(key, defaultValue);
		}
	}
	
	public boolean hasProperty(String key) {
		return (this.properties != null) && this.properties.containsKey(key);
	}

	private void removeProperty(String key) {
		if (this.properties == null) {
			Assert.fail("No properties defined for driver!");
		}
		this.properties.remove(key);
		// Resetting to null hides the properties folder in hasChildren and getChildren.
		if (this.properties.isEmpty()) {
			this.properties = null;
		}
	}
	
	public Properties toProperties() {
		Properties result = new Properties();
		
		result.setProperty("dbDriver", getDriverClassName());
		if (!getLibraryPath().equals("")) {
			result.setProperty("driverLibrary", getLibraryPath());
		}
		
        Properties p = getProperties();
        if (p != null) {
            // Added last, so a user property named dbDriver or driverLibrary overrides the values
            // set above.
            result.putAll(p);
        }
        
		return result;
	}
}
