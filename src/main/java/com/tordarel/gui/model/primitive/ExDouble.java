package com.tordarel.gui.model.primitive;

import com.tordarel.gui.model.ElementBase;

import org.aldetec.util.property.RefResFlag;

/**
 * Double attribute; text is parsed once in the constructor and resolved again on reads only when
 * that first parse fails.
 */
public class ExDouble extends ExType implements Comparable<ExDouble> {
    private static final double defaultValue = 0.0d;

    public ExDouble() {
    }

    public ExDouble(String value) {
        this(value, null);
    }

    public ExDouble(String value, ElementBase elementBase) {
        super(value, elementBase);

        // A null string gets its own branch to keep parsedValue null without relying on the
        // exception path.
        if (value == null) {
            parsedValue = null;
        } else {
            try {
                parsedValue = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                parsedValue = null;
            }
        }
    }

    public ExDouble(Double value) {
        this(value, null);
    }

    public ExDouble(Double value, ElementBase elementBase) {
        super(null, elementBase);
        parsedValue = value;
        setNull((value == null));
    }

    /**
     * @return the field value (or the default value if this value is null).
     */
    @Override
    public Double getValue() {
        return getValue(defaultValue, null);
    }

    /**
     * @return the field value (or the default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    @Override
    public Double getValue(RefResFlag refResFlag) {
        return getValue(defaultValue, refResFlag);
    }

    /**
     * @return the field value (or the specified default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    public Double getValue(Double defaultValue, RefResFlag refResFlag) {
        if (parsedValue != null) {
            return (Double) parsedValue;
        }

        if (isNull()) {
            return defaultValue;
        }

        String resolvedParameterValue = getResolvedValue(refResFlag);

        try {
            // Text that is still not numeric after substitution gives the default, 0.0 for the
            // no-argument getters.
            return Double.parseDouble(resolvedParameterValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    @Override
    public int compareTo(ExDouble o) {
        // Null or unparseable values compare as 0.0, and Double.compare orders NaN above every
        // other value.
        return Double.compare(getValue(), o.getValue());
    }

    /**
     * @return true if this object represents the same value as the given object.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is on the string form, so "1.0" and "1" differ even though they compare as
        // equal.
        return !isNull() && obj != null && (obj instanceof ExDouble) && !((ExDouble) obj).isNull() && toString().equals(obj.toString());
    }

    @Override
    protected void setValue(Object privateValue) {
        parsedValue = (Double) privateValue;
    }

    @Override
    protected Object getRawValue() {
        return parsedValue;
    }

    @Override
    public ExDouble reparent(ElementBase elementBase) {
        ExDouble ret = null;
        if (parsedValue != null) {
            ret = new ExDouble((Double) parsedValue);
        } else {
            ret = new ExDouble(value);
        }
        ret.setNull(isNull());
        ret.setFormat(format);
        ret.setElementBase(elementBase);
        return ret;
    }
}
