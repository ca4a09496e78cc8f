package com.tordarel.gui.model.primitive;

import com.tordarel.gui.model.ElementBase;

import org.aldetec.enums.EnabledEnum;
import org.aldetec.util.property.RefResFlag;

/**
 * Attribute holding an EnabledEnum; an unset or unrecognised value reads as ENABLED through the
 * default getters.
 */
public class ExEnabledEnum extends ExType {
    private static final EnabledEnum defaultValue = EnabledEnum.ENABLED;

    public ExEnabledEnum() {
    }

    public ExEnabledEnum(String value) {
        this(value, null);
    }

    public ExEnabledEnum(String value, ElementBase elementBase) {
        super(value, elementBase);
        // parsedValue stays null when fromString does not recognise the text, leaving substitution
        // to happen at read time.
        parsedValue = EnabledEnum.fromString(value);
    }

    public ExEnabledEnum(EnabledEnum value) {
        this(value, null);
    }

    public ExEnabledEnum(EnabledEnum value, ElementBase elementBase) {
        super(null, elementBase);
        parsedValue = value;
        setNull((value == null));
    }

    /**
     * @return the field value (or the default value if this value is null).
     */
    @Override
    public EnabledEnum getValue() {
        return getValue(defaultValue, null);
    }

    /**
     * @return the field value (or the default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    @Override
    public EnabledEnum getValue(RefResFlag refResFlag) {
        return getValue(defaultValue, refResFlag);
    }

    /**
     * @return the field value (or the specified default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    public EnabledEnum getValue(EnabledEnum defaultValue, RefResFlag refResFlag) {
        if (parsedValue != null) {
            return (EnabledEnum) parsedValue;
        }

        if (isNull()) {
            return defaultValue;
        }

        String resolvedParameterValue = getResolvedValue(refResFlag);

        EnabledEnum ret = EnabledEnum.fromString(resolvedParameterValue);

        // Resolved text that is still unrecognised gives the caller's default rather than null.
        return ret != null? ret : defaultValue;
    }

    /**
     * @return true if this object represents the same value as the given object.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality goes by string form, and a null value never equals anything, itself included.
        return !isNull() && obj != null && (obj instanceof ExEnabledEnum) && !((ExEnabledEnum) obj).isNull() && toString().equals(obj.toString());
    }

    @Override
    protected void setValue(Object privateValue) {
        parsedValue = (EnabledEnum) privateValue;
    }

    @Override
    protected Object getRawValue() {
        return parsedValue;
    }

    @Override
    public ExEnabledEnum reparent(ElementBase elementBase) {
        ExEnabledEnum ret = null;
        if (parsedValue != null) {
            ret = new ExEnabledEnum((EnabledEnum) parsedValue);
        } else {
            ret = new ExEnabledEnum(value);
        }
        ret.setNull(isNull());
        ret.setFormat(format);
        ret.setElementBase(elementBase);
        return ret;
    }
}
