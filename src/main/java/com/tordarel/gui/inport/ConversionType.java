/*
 * Lists the import conversions on offer, each pairing a display label with the transformer that
 * rewrites the input stream. NONE carries a null transformer, so callers must check getConvertor
 * before converting.
 */
package com.tordarel.gui.inport;

public enum ConversionType {
    NONE("None", null),
    FROM_2_x_x_TO_2_6_x("From 2.x.x to 2.6.x", new Xslt2xConvertor("from_2_x_x_to_2_6_x.xslt")),
    FROM_1_x_x_TO_2_x_x("From 1.x.x to 2.x.x", new Xslt1xConvertor("from_1_x_x_to_2_x_x.xslt"));
    
    public static ConversionType[] getValues() {
        return values().clone();
    }
    
    public static ConversionType fromName(String name) {
        return Enum.valueOf(ConversionType.class, name);
    }
    
    ConversionType(String label, StreamTransformer convertor) {
        this.label = label;
        this.convertor = convertor;
    }
    
    private final String label;
    private final StreamTransformer convertor;

    /**
     * The index follows declaration order, so 0 is NONE and 2 is FROM_1_x_x_TO_2_x_x; any other
     * index throws.
     */
    public static ConversionType fromIndex(int conversionTypeIndex) {
        return ConversionType.getValues()[conversionTypeIndex];
    }
    
    public String getLabel() {
        return label;
    }
    
    public StreamTransformer getConvertor() {
        return convertor;
    }
}
