package com.tordarel.gui.model.primitive;

import com.tordarel.gui.model.ElementBase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.aldetec.util.property.RefResFlag;

/**
 * Date attribute whose text is parsed with a per-instance format at read time; the shared default
 * format is used when none is given.
 */
public class ExDate extends ExType implements Comparable<ExDate> {
    private static final Date epoch = new Date(0L); // Jan 1 1970 00:00:00 GMT
    /**
     * A single static SimpleDateFormat is shared by every instance that takes the default.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);

    public ExDate() {
    }

    public ExDate(String value) {
        this(value, dateFormat);
    }

    public ExDate(String value, DateFormat format) {
        this(value, format, null);
    }

    public ExDate(String value, DateFormat format, ElementBase elementBase) {
        super(value, elementBase);
        if (format == null) {
            format = dateFormat;
        }
        // The text constructor does not parse up front, so every getValue on a text value resolves
        // and parses again.
        setFormat(format);
    }

    public ExDate(Date value) {
        this(value, dateFormat);
    }

    public ExDate(Date value, DateFormat format) {
        this(value, format, null);
    }

    public ExDate(Date value, DateFormat format, ElementBase elementBase) {
        super(null, elementBase);
        parsedValue = value;
        setNull((value == null));
        setFormat(format);
    }

    /**
     * @return the field value (or the default value if this value is null).
     */
    @Override
    public Date getValue() {
        return getValue(epoch, null);
    }

    /**
     * @return the field value (or the default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    @Override
    public Date getValue(RefResFlag refResFlag) {
        return getValue(epoch, refResFlag);
    }

    /**
     * @return the field value (or the specified default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    public Date getValue(Date defaultValue, RefResFlag refResFlag) {
        if (parsedValue != null) {
            return (Date) parsedValue;
        }
        if (isNull()) {
            return defaultValue;
        }
        String resolvedParameterValue = getResolvedValue(refResFlag);
        try {
            // The cast requires the stored format to be a SimpleDateFormat; text that fails to
            // parse yields the given default, which is the epoch for the no-argument getters.
            return ((SimpleDateFormat) format).parse(resolvedParameterValue);
        } catch (ParseException e) {
            return defaultValue;
        }
    }

    /**
     * @return true if this object represents the same value as the given object.
     */
    @Override
    public boolean equals(Object obj) {
        // Both sides compare through getValue, so two different unparseable texts both become the
        // epoch and compare equal.
        return !isNull() && obj != null && (obj instanceof ExDate) && !((ExDate) obj).isNull() && getValue().equals(((ExDate) obj).getValue());
    }

    @Override
    protected void setValue(Object privateValue) {
        parsedValue = (Date) privateValue;
    }

    @Override
    protected Object getRawValue() {
        return parsedValue;
    }

    @Override
    public int compareTo(ExDate o) {
        // Null or unparseable dates sort as the epoch.
        return getValue().compareTo(o.getValue());
    }

    @Override
    public ExDate reparent(ElementBase elementBase) {
        ExDate ret = null;
        if (parsedValue != null) {
            ret = new ExDate((Date) parsedValue, (DateFormat) format);
        } else {
            ret = new ExDate(value, (DateFormat) format);
        }
        ret.setNull(isNull());
        ret.setFormat(format);
        ret.setElementBase(elementBase);
        return ret;
    }
}
