package com.tordarel.gui.model.primitive;

import com.tordarel.gui.model.ElementBase;

import org.aldetec.util.property.RefResFlag;

/**
 * Long attribute with the same parse-then-resolve scheme as ExInteger, plus the MIN_LONG and
 * MAX_LONG keywords.
 */
public class ExLong extends ExType implements Comparable<ExLong> {
    private static final long defaultValue = 0;
    public static final String MIN_LONG = "MIN_LONG";
    public static final String MAX_LONG = "MAX_LONG";

    public ExLong() {
    }

    public ExLong(String value) {
        this(value, null);
    }

    public ExLong(String value, ElementBase elementBase) {
        super(value, elementBase);
        try {
            // Long.parseLong throws NumberFormatException on null as well, so a null string leaves
            // parsedValue null.
            parsedValue = Long.parseLong(value);
        } catch (NumberFormatException e) {
            parsedValue = null;
        }
    }

    public ExLong(Long value) {
        this(value, null);
    }

    public ExLong(Long value, ElementBase elementBase) {
        super(null, elementBase);
        parsedValue = value;
        setNull((value == null));
    }

    /**
     * @return the field value (or the default value if this value is null).
     */
    @Override
    public Long getValue() {
        return getValue(defaultValue, null);
    }

    /**
     * @return the field value (or the default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    @Override
    public Long getValue(RefResFlag refResFlag) {
        return getValue(defaultValue, refResFlag);
    }

    /**
     * @return the field value (or the specified default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    public Long getValue(Long defaultValue, RefResFlag refResFlag) {
        if (parsedValue != null) {
            return (Long) parsedValue;
        }

        if (isNull()) {
            return defaultValue;
        }

        String resolvedParameterValue = getResolvedValue(refResFlag);

        // The keywords are matched exactly and case-sensitively against the resolved text.
        if (resolvedParameterValue.equals(MIN_LONG)) {
            return Long.MIN_VALUE;
        } else if (resolvedParameterValue.equals(MAX_LONG)) {
            return Long.MAX_VALUE;
        } else {
            try {
                return Long.parseLong(resolvedParameterValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    @Override
    public int compareTo(ExLong o) {
        long thisVal = getValue();
        long anotherVal = o.getValue();
        // Comparing avoids the long overflow that subtracting could cause.
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    /**
     * @return true if this object represents the same value as the given object.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is textual, so "007" and "7" are not equal even though they compare as 0.
        return !isNull() && obj != null && (obj instanceof ExLong) && !((ExLong) obj).isNull() && toString().equals(obj.toString());
    }

    @Override
    protected void setValue(Object privateValue) {
        parsedValue = (Long) privateValue;
    }

    @Override
    protected Object getRawValue() {
        return parsedValue;
    }

    @Override
    public ExLong reparent(ElementBase elementBase) {
        ExLong ret = null;
        if (parsedValue != null) {
            ret = new ExLong((Long) parsedValue);
        } else {
            ret = new ExLong(value);
        }
        ret.setNull(isNull());
        ret.setFormat(format);
        ret.setElementBase(elementBase);
        return ret;
    }
}
