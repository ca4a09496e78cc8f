package com.tordarel.gui.editors.metadata.type.attribute.type;

/**
 * A little utility class holding shared instances of the standard
 * {@link AttributeType}s, each of which supplies its own cell-editor.
 */

public class TypeCellEditors {

  /**
   * A shared instance carries no per-editor state in the shown types; keep it that way, because a
   * change made through one editor would show in all of them.
   */
  public final static AttributeType INTEGER = new IntegerAttributeType();
  public final static AttributeType STRING = new StringAttributeType();
  public final static AttributeType BOOLEAN = new BooleanAttributeType();
  public final static AttributeType LONG = new LongAttributeType();
  public final static AttributeType DOUBLE = new DoubleAttributeType();
  public final static AttributeType DECIMAL = new DecimalAttributeType();
  public final static AttributeType BYTE = new ByteAttributeType();
  public final static AttributeType DATA_FORMAT = new DataFormatAttributeType();
  public final static AttributeType SHORT = new ShortAttributeType();
  public final static AttributeType RECORD_DELIMITER = new RecordDelimiterAttributeType();
  public final static AttributeType CHAR = new CharAttributeType();
  public final static AttributeType DATE = new DateAttributeType();
  public final static AttributeType JAVA_STRING = new JavaStringAttributeType();
  public final static AttributeType TIME = new TimeAttributeType();
  public final static AttributeType BINARY_DEFAULT_FORMAT = new BinaryDefaultFormatAttributeType();
  public final static AttributeType LIST = new ListAttributeType();
  public final static AttributeType OBJECT = new ObjectAttributeType();
  /**
   * Unlike the other constants this one is named for its editor rather than a data type; each call
   * to getCellEditor still builds a new editor.
   */
  public final static AttributeType EDITOR_TYPE = new ValidatingTextEditorType();
  public final static AttributeType MAP = new MapAttributeType();
  public final static AttributeType ARRAY = new ArrayAttributeType();
  public final static AttributeType NUMBER = new NumberAttributeType();
  
}
