package com.tordarel.gui.model.primitive;

import com.tordarel.gui.model.ElementBase;

import org.aldetec.util.property.RefResFlag;

/**
 * Extended attribute type
 */
public class ExInteger extends ExType implements Comparable<ExInteger> {
    /**
     * The default 0 is returned for null and unparseable values, so a compareTo or getValue caller
     * cannot tell these apart from a real 0.
     */
    private static final int defaultValue = 0;
    public static final String MIN_INT = "MIN_INT";
    public static final String MAX_INT = "MAX_INT";

    public ExInteger() {
    }

    public ExInteger(String value) {
        this(value, null);
    }

    public ExInteger(String value, ElementBase elementBase) {
        super(value, elementBase);
        try {
            // Integer.parseInt throws NumberFormatException on null too, so a null string also
            // ends with parsedValue null.
            parsedValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            parsedValue = null;
        }
    }

    public ExInteger(Integer value) {
        this(value, null);
    }

    public ExInteger(Integer value, ElementBase elementBase) {
        super(null, elementBase);
        parsedValue = value;
        setNull((value == null));
    }

    /**
     * @return the field value (or the default value if this value is null).
     */
    @Override
    public Integer getValue() {
        return getValue(defaultValue, null);
    }

    /**
     * @return the field value (or the default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    @Override
    public Integer getValue(RefResFlag refResFlag) {
        return getValue(defaultValue, refResFlag);
    }

    /**
     * @return the field value (or the specified default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    public Integer getValue(Integer defaultValue, RefResFlag refResFlag) {
        if (parsedValue != null) {
            return (Integer) parsedValue;
        }

        if (isNull()) {
            return defaultValue;
        }

        String resolvedParameterValue = getResolvedValue(refResFlag);

        // The MIN_INT and MAX_INT keywords are checked only after substitution, and because
        // parseInt fails on them they always arrive here.
        if (resolvedParameterValue.equals(MIN_INT)) {
            return Integer.MIN_VALUE;
        } else if (resolvedParameterValue.equals(MAX_INT)) {
            return Integer.MAX_VALUE;
        } else {
            try {
                return Integer.parseInt(resolvedParameterValue);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    @Override
    public int compareTo(ExInteger o) {
        // Null and unparseable values take part as 0.
        int thisVal = getValue();
        int anotherVal = o.getValue();
        // Explicit three-way comparison avoids the overflow of subtracting, for example MAX_VALUE
        // minus -1.
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    /**
     * @return true if this object represents the same value as the given object.
     */
    @Override
    public boolean equals(Object obj) {
        return !isNull() && obj != null && (obj instanceof ExInteger) && !((ExInteger) obj).isNull() && toString().equals(obj.toString());
    }

    @Override
    protected void setValue(Object privateValue) {
        parsedValue = (Integer) privateValue;
    }
    
    @Override
    protected Object getRawValue() {
        return parsedValue;
    }

    @Override
    public ExInteger reparent(ElementBase elementBase) {
        ExInteger ret = null;
        if (parsedValue != null) {
            ret = new ExInteger((Integer) parsedValue);
        } else {
            ret  = new ExInteger(value);
        }
        ret.setNull(isNull());
        ret.setFormat(format);
        ret.setElementBase(elementBase);
        return ret;
    }

}
