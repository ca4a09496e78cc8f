package com.tordarel.gui;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.aldetec.util.property.PropertyRefResolver;

/**
 * Validator of integer number type.
 *
 */
public class IntegerRangeValidator implements ICellEditorValidator {
	private PropertyRefResolver resolver = null;

	private Integer minValue;
	private Integer maxValue;
	private BasicTypeDescriptor typeDescriptor;
	
	
	/** Construct validator with specified min. and max. values.
	 * Null values mean unlimited value in the corresponding direction.
	 * All values are inclusive.
	 */
	public IntegerRangeValidator(Integer minValue, Integer maxValue){
		this.minValue=minValue;
		this.maxValue=maxValue;
	}

	/** Construct validator without limits.
	 */
	public IntegerRangeValidator(){
		this(null,null);
	}
	
	/**
	 * This constructor leaves minValue and maxValue null, so only the descriptor's limits apply.
	 */
	public IntegerRangeValidator(BasicTypeDescriptor typeDescriptor) {
		this.typeDescriptor = typeDescriptor;
	}

	public String isValid(Object value) {
		// Null and empty input count as valid, so an unset value is accepted.
		if (value==null){
			return null;
		}
		
		String str = value.toString();
		if (StringUtils.isEmpty(str)){
			return null;
		}
		
		// Property references are resolved before parsing, so a reference is checked against its
		// resolved value.
		if (getResolver() != null) str = getResolver().resolveRef(str);
		
		// These symbolic limits are accepted without any range check.
		if (str.equals("MIN_INT")) return null;
		if (str.equals("MAX_INT")) return null;
		
		try {
			int v = Integer.parseInt(str);
			// Both the explicit bounds and the descriptor's "min"/"max" attributes apply; the
			// descriptor limits are compared as doubles, and all bounds are inclusive.
			if( (minValue !=null && v<minValue) || 
			(typeDescriptor != null && typeDescriptor.existAttribute("min") && typeDescriptor.getDoubleAttribute("min") > v)){
				return "Integer is too small.";
			}
			if( (maxValue !=null && v>maxValue) || 
			(typeDescriptor!= null && typeDescriptor.existAttribute("max") && typeDescriptor.getDoubleAttribute("max") < v)){
				return "Integer is too big.";
			}
		} catch (NumberFormatException e) {
			// not an integer
			return "Not an integer number.";
		}
		return null;
	}

	/**
	 * @return the minValue
	 */
	public Integer getMinValue() {
		return minValue;
	}

	/**
	 * @param minValue the minValue to set
	 */
	public void setMinValue(Integer minValue) {
		this.minValue = minValue;
	}

	/**
	 * @return the maxValue
	 */
	public Integer getMaxValue() {
		return maxValue;
	}

	/**
	 * @param maxValue the maxValue to set
	 */
	public void setMaxValue(Integer maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * @return the resolver
	 */
	public PropertyRefResolver getResolver() {
		return resolver;
	}

	/**
	 * @param propertyRefResolver the propertyRefResolver to set
	 */
	public void setResolver(PropertyRefResolver propertyRefResolver) {
		this.resolver = propertyRefResolver;
	}

}
