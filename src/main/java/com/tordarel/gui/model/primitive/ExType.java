package com.tordarel.gui.model.primitive;

import com.tordarel.gui.model.ElementBase;

import java.io.UnsupportedEncodingException;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.aldetec.data.DataField;
import org.aldetec.data.DateDataField;
import org.aldetec.data.Defaults;
import org.aldetec.data.primitive.Decimal;
import org.aldetec.util.property.PropertyRefResolver;
import org.aldetec.util.property.RefResFlag;

/**
 * Base wrapper pairing the textual property value with its typed raw value; subclasses supply the
 * raw value, and the text may hold a ${PARAM} reference or a backtick expression that has no raw
 * value.
 */
public abstract class ExType {
	public static final String INVALID_VALUE = "Invalid value";

	protected boolean nullFlag;
    protected ElementBase elementBase;
    protected String value;
    
    protected Format format;
    protected Object parsedValue; // value parsed using this.format
	
	public ExType() {
		this(null, (ElementBase) null);
	}

	public ExType(String value) {
		this(value, (ElementBase) null);
	}

	public ExType(String value, ElementBase elementBase) {
        this.value = value;
        this.elementBase = elementBase;
        // A value built from null text starts out null, so isNull() reflects whether text was
        // given, not the subclass raw value.
        this.nullFlag = (value == null);
	}
	
	protected void setElementBase(ElementBase elementBase) {
		this.elementBase = elementBase;
	}
	
	/**
	 * Returns this value reparented to <code>elementBase</code>.
	 * @param elementBase
	 * @return reparented instance
	 */
	public abstract ExType reparent(ElementBase elementBase);
	
	public ElementBase getElementBase() {
		return this.elementBase;
	}
	
	public void setFormat(Format format) {
		this.format = format;

		// Parsing is attempted only when both format and text are present; a parse failure leaves
		// parsedValue null rather than keeping the result of an earlier format.
		try {
			if (format != null && value != null)
				parsedValue = format.parseObject(value);
		} catch (ParseException e) {
			parsedValue = null;
		}
	}

	protected String getResolvedValue() {
		return getResolvedValue(null);
	}
	
	protected String getResolvedValue(RefResFlag flag) {
        // Null values are returned as they are (null) without resolving.
        if (isNull()) {
            return value;
        } else if (elementBase == null) {
        	PropertyRefResolver resolver = new PropertyRefResolver();
            return resolver.resolveRef(value, flag);
        } else {
        	return elementBase.resolveRef(value, flag);
        }
	}
	
	protected abstract void setValue(Object value);
	
		
	/**
     * Gets primitive value.
     * @return primitive value.
     */
    protected abstract Object getRawValue();
	
    	
	/**
	 * Checks validity of a value.
	 * @return String describing the problem when value is invalid, null otherwise
	 */
	public String isValid() {
		// A successfully parsed raw value is always valid; otherwise the text must be a whole
		// ${...} parameter or a whole `...` expression, e.g. "${A}x" is invalid.
		if (getRawValue() != null)
			return null;
		if (isNull())
			return null;

		if (value.matches("^\\$\\{.*\\}$")) // parameter
			return null;
		if (value.matches("^\\`.*\\`$")) // value enclosed in backticks
			return null;
		
		return INVALID_VALUE;
	}
	
	/**
	 * Indicates whether the value is represented by a parameter (i.e. ${PARAM}).
	 * @return true if the value is represented by a parameter
	 */
	public boolean isParametrized() {
		return value != null && value.matches("^\\$\\{.*\\}$");
	}
    
	public boolean isNull() {
		return nullFlag;
	}
	
	protected void setNull(boolean isNull) {
		nullFlag = isNull;
		// Clearing to null wipes both the text and the raw value; setting false keeps the current
		// text.
		if (isNull) {
			value = null;
			setValue((Object) null);
		}
	}
	    
	@Override
    public String toString() {
	    return toString(format);
    }

	@Override
	public int hashCode() {
		// Null values hash to 0, matching toString() returning "" for them.
		if (isNull())
			return 0;
		
		return toString().hashCode();
	}

	/**
	 * Converts the value to string using the specified format.
	 * When the format is <code>null</code> <code>toString()</code> method of the raw value is used.
	 * If the conversion is not possible the string property's original value is returned.
	 * @param format
	 * @return textual value of this object
	 */
	public String toString(Format format) {
		if (isNull()) {
			return "";
        } else {
    		Object privateValue = getRawValue();
    		
        	if (privateValue != null) {
        		// A format that rejects the raw value type throws IllegalArgumentException; the
        		// original text is returned instead.
        		try {
        			if (format != null)
        				return format.format(privateValue);
        			else
        				return privateValue.toString();
        			
        		} catch (IllegalArgumentException e) {
        			// do nothing
        		}
        	}
        	
    		return value;
        }
	}
	
	public abstract Object getValue();
	public abstract Object getValue(RefResFlag refResFlag);


	public static ExType createExType(Object value) {
		if (value instanceof ExType)
			return (ExType)value;
		else if (value instanceof Boolean)
			return new ExBoolean((Boolean)value);
		else if (value instanceof Date)
			return new ExDate((Date)value);
		else if (value instanceof Double)
			return new ExDouble((Double)value);
		else if (value instanceof Integer)
			return new ExInteger((Integer)value);
		else if (value instanceof Long)
			return new ExLong((Long)value);
		else if (value instanceof CharSequence)
			return new ExString((CharSequence)value);
		// Byte arrays are decoded with the default data charset; an unsupported encoding falls
		// through to the later checks and ends in the IllegalArgumentException.
		if (value instanceof byte[]) {
			try {
				return new ExString(new String((byte[])value, Defaults.DataFormatter.DEFAULT_CHARSET_ENCODER));
			} catch (UnsupportedEncodingException e) {
				// do nothing
			}
		}
		if (value instanceof DataField) {
			DataField df = (DataField)value;
			// Dispatches on the field metadata type character; unlisted types are read as strings.
			switch (df.getMetadata().getType()) {
			case 'b':
				return new ExBoolean((Boolean)df.getValue());
			case 'D':
			case 'T':
				DateDataField ddf = (DateDataField)df;
				// A date field with a format keeps it, so toString() renders the date in that
				// pattern.
				if (!ddf.getMetadata().hasFormat())
					return new ExDate(ddf.getValue());
				else
					return new ExDate(ddf.getValue(), new SimpleDateFormat(ddf.getMetadata().getFormat()));
			case 'd':
				Decimal dec = (Decimal)((DataField)value).getValue();
				return new ExDouble(dec == null ? (Double) null : Double.valueOf(dec.getDouble()));
			case 'N':
				return new ExDouble((Double)((DataField)value).getValue());
			case 'i':
				return new ExInteger((Integer)((DataField)value).getValue());
			case 'l':
				return new ExLong((Long)((DataField)value).getValue());
			default:
				return new ExString((String)((DataField)value).getValue());
			}
		}
		// Also reached for null input, where value.getClass() throws NullPointerException instead.
		throw new IllegalArgumentException("Can't create ExType object from " + value.getClass());
	}
}
