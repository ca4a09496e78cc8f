package com.tordarel.gui.model.descriptors;

import java.util.Properties;

/**
 * Base for lazily initialized {@link EnumTypeDescriptor}s.
 * <p>
 * This type descriptor is initialized only after it's actually used for the first time. Only then the abstract method {@link #initialize()} is
 * called once and possible {@link #add(java.lang.Object) items} can be added.
 */
public abstract class LazyEnumTypeDescriptor extends EnumTypeDescriptor {

	private boolean initialized = false;

	/**
	 * Constructs a descriptor manually, only the {@link #add(java.lang.Object) items} must be added manually.
	 * 
	 * @param type
	 */
	public LazyEnumTypeDescriptor(Class<?> type, Properties properties) {
		super(type, properties);
	}

	/**
	 * Constructs a descriptor manually, only the {@link #add(java.lang.Object) items} must be added manually. A default empty properties are used.
	 * 
	 * @param type
	 */
	public LazyEnumTypeDescriptor(Class<?> type) {
		super(type);
	}

	/**
	 * Constructs a descriptor manually, only the {@link #add(java.lang.Object) items} must be added manually.
	 * 
	 * @param name
	 * @param type
	 */
	public LazyEnumTypeDescriptor(String name, Class<?> type, Properties properties) {
		super(name, type, properties);
	}

	/**
	 * Implements the initialization of possible values and adds them.
	 */
	abstract void initialize();

	/**
	 * The flag is set before initialize() runs, so a getter called from inside initialize() does
	 * not start initialization again.
	 */
	private void ensureInitialized() {
		// Not synchronized: two threads reaching this at once could both run initialize().
		if (!initialized) {
			initialized = true;
			initialize();
		}
	}

	/**
	 * Every read-side getter calls ensureInitialized first, so items appear before the first
	 * lookup; a new getter override needs the same call.
	 */
	@Override
	public String getDisplayValue(java.lang.Object value) {
		ensureInitialized();
		return super.getDisplayValue(value);
	}

	@Override
	public int getIndex(java.lang.Object value) {
		ensureInitialized();
		return super.getIndex(value);
	}

	@Override
	public int getIndexDisplayValue(String displayValue) {
		ensureInitialized();
		return super.getIndexDisplayValue(displayValue);
	}

	@Override
	public int getCount() {
		ensureInitialized();
		return super.getCount();
	}

	@Override
	public java.lang.Object getValue(int idx) {
		ensureInitialized();
		return super.getValue(idx);
	}

	@Override
	public String getDisplayValue(int idx) {
		ensureInitialized();
		return super.getDisplayValue(idx);
	}

}
