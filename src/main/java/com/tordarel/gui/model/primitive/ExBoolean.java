package com.tordarel.gui.model.primitive;

import com.tordarel.gui.model.ElementBase;

import org.aldetec.data.Defaults;
import org.aldetec.data.primitive.StringFormat;
import org.aldetec.util.property.RefResFlag;

/**
 * Boolean attribute that keeps its source text and, when that text matches the true or false
 * pattern, a parsed Boolean; text that matches neither is resolved and parsed again on each read.
 */
public class ExBoolean extends ExType {
    private static final boolean defaultValue = false;
    private static StringFormat trueFormat = StringFormat.create(Defaults.DEFAULT_REGEXP_TRUE_STRING);
    private static StringFormat falseFormat = StringFormat.create(Defaults.DEFAULT_REGEXP_FALSE_STRING);

    public ExBoolean() {
    }

    public ExBoolean(String value) {
        this(value, null);
    }

    public ExBoolean(String value, ElementBase elementBase) {
        super(value, elementBase);
        // A value that matches neither pattern leaves parsedValue null, so getValue falls back to
        // resolving the raw text every call.
        parsedValue = parseBoolean(value);
    }

    public ExBoolean(Boolean value) {
        this(value, null);
    }

    public ExBoolean(Boolean value, ElementBase elementBase) {
        super(null, elementBase);
        parsedValue = value;
        setNull((value == null));
    }

    /**
     * @return the field value (or the default value if this value is null).
     */
    @Override
    public Boolean getValue() {
        return getValue(defaultValue, null);
    }

    /**
     * @return the field value (or the default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    @Override
    public Boolean getValue(RefResFlag refResFlag) {
        return getValue(defaultValue, refResFlag);
    }

    /**
     * @return the field value (or the specified default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    public Boolean getValue(Boolean defaultValue, RefResFlag refResFlag) {
        // A parsed value wins over the null flag and over any substitution, so text that parsed
        // directly is never resolved.
        if (parsedValue != null) {
            return (Boolean) parsedValue;
        }

        if (isNull()) {
            return defaultValue;
        }

        String resolvedParameterValue = getResolvedValue(refResFlag);

        Boolean ret = parseBoolean(resolvedParameterValue);

        return ret != null? ret : defaultValue;
    }

    private Boolean parseBoolean(String value) {

    	if (value == null)
    		return null;

    	// The true pattern is tried first, so text matching both patterns yields true.
    	if (trueFormat.matches(value)) {
    		return true;
        }
        if (falseFormat.matches(value)) {
            return false;
        }

        return null;
    }

    /**
     * @return true if this object represents the same value as the given object.
     */
    @Override
    public boolean equals(Object obj) {
        // Two null values are never equal, and comparison is on the string form rather than the
        // parsed Boolean.
        return !isNull() && obj != null && (obj instanceof ExBoolean) && !((ExBoolean) obj).isNull() && toString().equals(obj.toString());
    }

    @Override
    protected void setValue(Object privateValue) {
        parsedValue = (Boolean) privateValue;
    }

    @Override
    protected Object getRawValue() {
        return parsedValue;
    }

    @Override
    public ExBoolean reparent(ElementBase elementBase) {
        ExBoolean ret = null;
        if (parsedValue != null) {
            ret = new ExBoolean((Boolean) parsedValue);
        } else {
            // Rebuilding from the raw text parses it again, which restores parsedValue for text
            // that parsed directly.
            ret = new ExBoolean(value);
        }
        ret.setNull(isNull());
        ret.setElementBase(elementBase);
        return ret;
    }
}
