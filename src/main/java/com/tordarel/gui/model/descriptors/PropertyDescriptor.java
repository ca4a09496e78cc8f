package com.tordarel.gui.model.descriptors;

import com.tordarel.commons.Assert;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;

/**
 * Describes an generic property
 */
public class PropertyDescriptor {

	private String name = "";

	private String displayName = "";

	private BasicTypeDescriptor type = TypeDescriptors.STRING_TYPE;

	private Object defaultValue;

	private boolean nullable;

	private boolean modifiable;

	private DescriptorInfo category;

	/**
	 * Holds the condition under which the property is required, despite the VisibilityCondition
	 * type; defaults to NEVER.
	 */
	private VisibilityCondition required;

	private PropertyDependencies redundancy;

	private DescriptorFactory multiplicity;

	/**
	 * Plain hint text; the provider below is a separate source and both may be null.
	 */
	private String defaultHint;

	private DefaultHintProvider defaultHintProvider;
	
	private String openActionLabel;
	
	private String openActionIcon;

	/**
	 * @param name
	 *            property name
	 * @param displayName
	 *            property display name
	 * @param type
	 *            property type
	 * @param nullable
	 *            indicates that a property can be removed by a user, not that it can be <code>null</code>
	 * @param modifiable
	 *            indicates whether the property can be modified
	 */
	public PropertyDescriptor(String name, String displayName, BasicTypeDescriptor type, boolean nullable, boolean modifiable) {
		// Routes to the category constructor, so defaultValue is null, required is NEVER and
		// multiplicity is DescriptorFactory.INSTANCE.
		this(name, displayName, type, nullable, modifiable, ComponentCategories.CLOVER);
	}

	public PropertyDescriptor(String name, String displayName, BasicTypeDescriptor type, boolean nullable, boolean modifiable,
			Object defaultValue) {
		this(name, displayName, type, nullable, modifiable, defaultValue, ComponentCategories.CLOVER, VisibilityCondition.NEVER,
				DescriptorFactory.INSTANCE);
	}

	public PropertyDescriptor(String name, String displayName, BasicTypeDescriptor type, boolean nullable, boolean modifiable,
			DescriptorInfo category) {
		this(name, displayName, type, nullable, modifiable, null, category, VisibilityCondition.NEVER, DescriptorFactory.INSTANCE);
	}

	public PropertyDescriptor(String name, String displayName, BasicTypeDescriptor type, boolean nullable, boolean modifiable,
			Object defaultValue, DescriptorInfo category) {
		this(name, displayName, type, nullable, modifiable, defaultValue, category, VisibilityCondition.NEVER,
				DescriptorFactory.INSTANCE);
	}

	public PropertyDescriptor(String name, String displayName, BasicTypeDescriptor type, boolean nullable, boolean modifiable,
			Object defaultValue, DescriptorInfo category, VisibilityCondition required, DescriptorFactory multiplicity) {
		super();
		// category, name and type must be non-null; displayName, defaultValue, required and
		// multiplicity may be null.
		Assert.notNull(category, "null category");
		Assert.notNull(name, "null name");
		Assert.notNull(type, "null type");

		this.category = category;
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		this.nullable = nullable;
		this.modifiable = modifiable;
		this.defaultValue = defaultValue;
		this.required = required;
		this.multiplicity = multiplicity;
	}

	public DescriptorInfo getCategory() {
		return category;
	}

	/**
	 * Specifies the category the property belongs to
	 * 
	 * @param category
	 *            Category description
	 */
	public void setCategory(DescriptorInfo category) {
		Assert.notNull(category, "null category");
		this.category = category;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		Assert.notNull(name, "name is null"); //$NON-NLS-1$
		this.name = name;
	}

	/**
	 * Checks whether a property can be removed by a user
	 * 
	 * @return property nullity
	 */
	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public BasicTypeDescriptor getType() {
		return type;
	}

	public void setType(BasicTypeDescriptor type) {
		Assert.notNull(type, "type is null"); //$NON-NLS-1$
		this.type = type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		// Parses the text with the current type, so setType must be called first if both change;
		// the String overload wins over the Object one for String arguments.
		this.defaultValue = type.valueFromString(defaultValue);
	}

	/**
	 * Returns the default hint of this property.
	 * @return Default hint
	 */
	public String getDefaultHint() {
		return defaultHint;
	}

	/*
	 * Sets the default hint of this property. 
	 */
	public void setDefaultHint(String defaultHint) {
		this.defaultHint = defaultHint;
	}

	/**
	 * Returns the default hint provider of this property.
	 * 
	 * @return Default hint provider
	 */
	public DefaultHintProvider getDefaultHintProvider() {
		return defaultHintProvider;
	}

	/*
	 * Sets the default hint provider of this property. 
	 */
	public void setDefaultHintProvider(DefaultHintProvider provider) {
		this.defaultHintProvider = provider;
	}

	/**
	 * Sets the redundancy of this property
	 * 
	 * @param redundant
	 *            redundancy of this property
	 */
	public void setRedundancy(PropertyDependencies redundant) {
		this.redundancy = redundant;
	}

	/**
	 * Returns the redundancy of this property
	 * 
	 * @return redundancy of this property
	 */
	public PropertyDependencies getRedundancy() {
		return redundancy;
	}

	/**
	 * Indicates whether the propery can be modified by user
	 * 
	 * @return <code>true</code> if the propery is not unmodifiable
	 */
	public boolean isModifiable() {
		return modifiable;
	}

	public void setModifiable(boolean modifiable) {
		this.modifiable = modifiable;
	}

	public DescriptorFactory getMultiplicity() {
		return multiplicity;
	}

	/**
	 * Sets the multiplicity of this property
	 * 
	 * @param multiplicity
	 *            Property multiplicity
	 */
	public void setMultiplicity(DescriptorFactory multiplicity) {
		this.multiplicity = multiplicity;
	}

	public VisibilityCondition getRequired() {
		return required;
	}

	/**
	 * Sets the condition under which this property is required
	 * 
	 * @param required
	 *            condition based on which other properties are set
	 */
	public void setRequired(VisibilityCondition required) {
		this.required = required;
	}

	/**
	 * Sets the label of the open action
	 * @param openActionLabel open action label
	 */
	public void setOpenActionLabel(String openActionLabel) {
		this.openActionLabel = openActionLabel;
	}

	/**
	 * Retrieves the label of the open action
	 * @return open action label
	 */
	public String getOpenActionLabel() {
		return openActionLabel;
	}
	
	/**
	 * Sets the icon of the open action
	 * @param openActionIconPath open action icon path
	 */
	public void setOpenActionIcon(String openActionIconPath) {
		this.openActionIcon = openActionIconPath;
	}
	
	/**
	 * Retrieves the icon of the open action
	 * @return open action icon path
	 */
	public String getOpenActionIcon() {
		return openActionIcon;
	}

}
