/*
 * Holds one shared instance of each metadata attribute, and field types gather these into their
 * attribute arrays, as RecordType, DecimalType, LongType and MixedType do. Each instance is static
 * and reused by every field type that lists it. The attribute classes here keep no per-field state
 * and receive the field as an argument to getError.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

public class AttributeConstants {

    /**
     * Must stay above LABEL: creating LabelAttribute initializes its default provider from this
     * constant, and if LABEL came first that provider could be built with null.
     */
    public static final MetadataAttribute NAME = new NameAttribute();
    public static final MetadataAttribute LABEL = new LabelAttribute();
    public static final MetadataAttribute DELIMITER = new DelimiterAttribute();
    /**
     * Its name is also the property key DecimalAttribute reads to choose a locale.
     */
    public static final MetadataAttribute LOCALE = new LocaleAttribute();
    public static final MetadataAttribute NULL_VALUE = new NullValueAttribute();
    public static final MetadataAttribute AUTO_FILLING = new AutoFillingAttribute();
    public static final MetadataAttribute COLLATOR_SENSITIVITY = new CollatorSensitivityAttribute();
    public static final MetadataAttribute TYPE = new TypeAttribute();
    
    public static final MetadataAttribute CONTAINER_TYPE = new ContainerTypeAttribute();
    /**
     * RecordType puts TYPE2, not TYPE, first in its attribute list.
     */
    public static final MetadataAttribute TYPE2 = new TypeAttribute2();
    public static final MetadataAttribute DEFAULT_VALUE = new DefaultValueAttribute();
    public static final MetadataAttribute RECORD_DELIMITER = new RecordDelimiterAttribute();
    public static final MetadataAttribute FIELD_DELIMITER = new FieldDelimiterAttribute();
    public static final MetadataAttribute SIZE = new SizeAttribute();
    public static final MetadataAttribute RECORD_SIZE = new RecordSizeAttribute();
    public static final MetadataAttribute SHIFT = new ShiftAttribute();
    public static final MetadataAttribute SKIP_SOURCE_ROWS = new SkipSourceRowsAttribute();
    public static final MetadataAttribute PREVIEW_ATTACHMENT = new PreviewAttachmentAttribute();
    public static final MetadataAttribute PREVIEW_CHARSET = new PreviewCharsetAttribute();
    public static final MetadataAttribute XLS_DATA_ROW = new XlsDataRowAttribute();
    public static final MetadataAttribute XLS_NAMES_ROW = new XlsNamesRowAttribute();
    public static final MetadataAttribute EOF_AS_DELIMITER = new EofAsDelimiterAttribute();
    public static final MetadataAttribute QUOTING = new QuotingAttribute();
    public static final MetadataAttribute QUOTE_CHAR = new QuoteCharAttribute();
    public static final MetadataAttribute RECORD_KEY = new RecordKeyAttribute();
    public static final MetadataAttribute LOCKED = new LockedAttribute();
    public static final MetadataAttribute LOCK_MESSAGE = new LockMessageAttribute();
    /**
     * Its name is the property key DecimalAttribute reads for the number pattern.
     */
    public static final MetadataAttribute FORMAT = new FormatAttribute();
    /**
     * DecimalType lists BINARY_NUMERIC_FORMAT_2; BINARY_FORMAT is the instance that accepts only
     * float and double binary formats.
     */
    public static final MetadataAttribute BINARY_NUMERIC_FORMAT_2 = new BinaryNumericFormatAttribute2();
    public static final MetadataAttribute BINARY_FORMAT = new BinaryNumericFormatAttribute();

    public static final MetadataAttribute BINARY_INTEGER_FORMAT = new BinaryIntegerFormatAttribute();
    public static final MetadataAttribute BINARY_LONG_FORMAT = new BinaryLongFormatAttribute();
    public static final MetadataAttribute FORMAT_SUBTYPE = new FormatSubtypeAttribute();
    /**
     * NUMERIC and BINARY_FORMAT both extend FormatAttribute and differ in their cell editor.
     */
    public static final MetadataAttribute NUMERIC = new NumericAttribute();
    public static final MetadataAttribute LENGTH = new LengthAttribute();

    public static final MetadataAttribute SCALE = new ScaleAttribute();
    public static final MetadataAttribute INTEGER = new IntegerAttribute();
    public static final MetadataAttribute SIMPLE = new SimpleAttribute();
    public static final MetadataAttribute DATE_FORMAT = new DateFormatAttribute();
    /**
     * A separate object from DATE_FORMAT, built from DateFormatAttribute's nested DefaultValue
     * class.
     */
    public static final MetadataAttribute DATE_DEFAULT = new DateFormatAttribute.DefaultValue();
    public static final MetadataAttribute DECIMAL = new DecimalAttribute();
    public static final MetadataAttribute LONG = new LongAttribute();
    public static final MetadataAttribute NUMERIC_2 = new NumericAttribute2();
    public static final MetadataAttribute DESCRIPTION = new DescriptionAttribute();
    
    /**
     * Its property name is the key RecordType checks before listing it.
     */
    public static final MetadataAttribute CHARSET = new CharsetAttribute();
}
