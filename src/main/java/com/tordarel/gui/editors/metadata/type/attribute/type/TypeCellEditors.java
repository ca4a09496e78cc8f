/*
 * Creates each standard editor type once, when the class is first loaded, and exposes it through
 * public constants. Many constants are aliases that reuse an earlier instance, so several
 * attribute names share one editor type object and compare equal with ==.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

/**
 * A little utility class holding shared instances of the standard
 * {@link AttributeType}s, each of which supplies its own cell-editor.
 */

public class TypeCellEditors {

  /**
   * Integer here is the interface from this package that ValidatingTextEditorType implements, not
   * java.lang.Integer, which is why this constant is not declared as AttributeEditorType.
   */
  public final static Integer INTEGER = new ValidatingTextEditorType();
  public final static AttributeEditorType TEXT = new CustomEditorType();
  /**
   * Static fields are initialised in textual order, so each alias must stay below the constant it
   * refers to; reading that constant by simple name above its declaration would not compile.
   */
  public final static AttributeEditorType TEXT_EDITOR = TEXT;
  public final static AttributeEditorType PLAIN = new PlainEditorType();
  public final static AttributeEditorType DESCRIPTION = PLAIN;
  public final static AttributeEditorType PREVIEW_ATTACHMENT = PLAIN;
  public final static AttributeEditorType BOOLEAN = new BooleanType();
  public final static AttributeEditorType DATA_TYPE = new DataTypeNameType();
  public final static AttributeEditorType DECIMAL = DATA_TYPE;
  public final static AttributeEditorType FIELD_TYPE = DATA_TYPE;
  public final static AttributeEditorType FIELD_TYPE_EDITOR = DATA_TYPE;
  public final static AttributeEditorType DATA_FORMAT = new DataFormatAttributeType();
  /**
   * Shares DATA_FORMAT's choice list of delimited, fixed and mixed.
   */
  public final static AttributeEditorType RECORD_TYPE_EDITOR = DATA_FORMAT;
  public final static AttributeEditorType RECORD_DELIMITER = new RecordDelimiterAttributeType();
  public final static AttributeEditorType DELIMITER = new DelimiterType();
  public final static AttributeEditorType DELIMITER_EDITOR = DELIMITER;
  public final static AttributeEditorType CHARACTER = new QuoteCharType();
  public final static AttributeEditorType CHARSET = new CharsetType();
  public final static AttributeEditorType LOCALE = new LocaleType();
  public final static AttributeEditorType AUTO_FILLING = new AutoFillingType();
  public final static AttributeEditorType COLLATOR_SENSITIVITY = new CollatorSensitivityType2();
  public final static AttributeEditorType CONTAINER_TYPE = new ContainerType();
  public final static AttributeEditorType DATE_FORMAT = new DateFormatList();
  public final static AttributeEditorType FORMAT_SUBTYPE = new BooleanFormatType();
  public final static AttributeEditorType NUMERIC = new NumberFormatType();
  public final static AttributeEditorType BINARY_FORMAT = new BinaryFormatType();
  public final static AttributeEditorType BINARY_DEFAULT_FORMAT = new BinaryDefaultFormatType();
  public final static AttributeEditorType BINARY_INTEGER_FORMAT = BINARY_DEFAULT_FORMAT;
  public final static AttributeEditorType BINARY_LONG_FORMAT = BINARY_DEFAULT_FORMAT;
  public final static AttributeEditorType BINARY_NUMERIC_FORMAT = new ExtendedNumberFormatType();
  /**
   * Holds the same object as INTEGER, widened to AttributeType; this compiles only because Integer
   * is assignable to AttributeType.
   */
  public final static AttributeType EDITOR_TYPE = INTEGER;
  
}
