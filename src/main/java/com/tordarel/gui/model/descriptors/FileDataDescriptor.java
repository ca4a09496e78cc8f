/*
 * Describes a data source that is either external or internal. One pool of shared static property
 * descriptors is grouped into two fixed arrays, and the constructor flag picks which array becomes
 * this descriptor's property set. Both variants reuse the same descriptor instances for the
 * properties they have in common, such as id, connection and the preview attachment settings.
 */
package com.tordarel.gui.model.descriptors;

public class FileDataDescriptor extends DescriptorBase {

    public static final PropertyDescriptor idProperty = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true);
    public static final PropertyDescriptor fileURLProperty = new PropertyDescriptor("fileURL", "URL to external metadata",
            TypeDescriptors.STRING_TYPE, true, true);
    public static final PropertyDescriptor nameProperty = new PropertyDescriptor("name", "Name", TypeDescriptors.STRING_TYPE, true, true);
    public static final PropertyDescriptor dirProperty = new PropertyDescriptor("dir", "Directory", TypeDescriptors.STRING_TYPE, true, true);
    /**
     * typeProperty is the only descriptor in this group whose fourth constructor argument is
     * false. It is also the only one typed as a record type.
     */
    public static final PropertyDescriptor typeProperty = new PropertyDescriptor("type", "Record type", TypeDescriptors.RECORD_TYPE,
            false, true);
    public static final PropertyDescriptor localeProperty = new PropertyDescriptor("locale", "Locale", TypeDescriptors.STRING_TYPE, true,
            true);
    public static final PropertyDescriptor previewAttachmentProperty = new PropertyDescriptor("previewAttachment", "Preview Attachment",
            TypeDescriptors.STRING_TYPE, true, true);
    public static final PropertyDescriptor previewAttachmentCharsetProperty = new PropertyDescriptor("previewAttachmentCharset", "Preview Attachment Charset",
            TypeDescriptors.STRING_TYPE, true, true);
    public static final PropertyDescriptor previewAttachmentMetadataRowProperty = new PropertyDescriptor("previewAttachmentMetadataRow",
            "Preview Attachment Metadata Row", TypeDescriptors.INT_TYPE, true, true);
    public static final PropertyDescriptor previewAttachmentSampleDataRowProperty = new PropertyDescriptor("previewAttachmentSampleDataRow",
            "Preview Attachment Sample Data Row", TypeDescriptors.INT_TYPE, true, true);
    public static final PropertyDescriptor skipSourceRowsProperty = new PropertyDescriptor("skipSourceRows",
            "Skip source rows", TypeDescriptors.INT_TYPE, true, true);
    public static final PropertyDescriptor connectionProperty = new PropertyDescriptor("connection", "Connection", TypeDescriptors.STRING_TYPE,
            true, true);
    public static final PropertyDescriptor sqlQueryProperty = new PropertyDescriptor("sqlQuery", "SQL query", TypeDescriptors.STRING_TYPE,
            true, true);
    public static final PropertyDescriptor quotedStringsProperty = new PropertyDescriptor("quotedStrings", "Quoted strings", TypeDescriptors.BOOL_TYPE,
            true, true);
    public static final PropertyDescriptor quoteCharProperty = new PropertyDescriptor("quoteChar", "Quote character", TypeDescriptors.READER_QUOTE_CHAR_TYPE,
            true, true);
    /**
     * locked and lockMessage are the only descriptors here whose last constructor argument is
     * false. Both appear only in the internal set.
     */
    public static final PropertyDescriptor lockedProperty = new PropertyDescriptor("locked", "Locked", TypeDescriptors.BOOL_TYPE, true, false);
    public static final PropertyDescriptor lockMessageProperty = new PropertyDescriptor("lockMessage", "Lock message", TypeDescriptors.STRING_TYPE, true, false);
    public static final PropertyDescriptor keyFieldNamesProperty = new PropertyDescriptor("keyFieldNames", "Key fields", TypeDescriptors.STRING_TYPE, true, true);
    

    /**
     * External variant, with 12 entries. It includes fileURL and keyFieldNames, and has no name,
     * type, locale, locked or lockMessage. Array order is the order passed to setProperties.
     */
    private static final PropertyDescriptor[] externalProperties = new PropertyDescriptor[] { fileURLProperty, previewAttachmentProperty, previewAttachmentCharsetProperty, previewAttachmentMetadataRowProperty, 
    		previewAttachmentSampleDataRowProperty, skipSourceRowsProperty, idProperty, connectionProperty, sqlQueryProperty, quotedStringsProperty, quoteCharProperty, keyFieldNamesProperty };
    /**
     * Internal variant, with 15 entries. It carries name, type and locale plus the lock
     * properties, and has no fileURL or keyFieldNames. The preview, skip-row, id, connection, SQL
     * and quoting entries are shared with the external array.
     */
    private static final PropertyDescriptor[] internalProperties = new PropertyDescriptor[] { nameProperty, typeProperty, localeProperty, 
    		previewAttachmentProperty, previewAttachmentCharsetProperty, previewAttachmentMetadataRowProperty, previewAttachmentSampleDataRowProperty, skipSourceRowsProperty, 
    		idProperty, connectionProperty, sqlQueryProperty, quotedStringsProperty, quoteCharProperty, lockedProperty, lockMessageProperty};

    /**
     * The choice is made once, at construction. For example, new FileDataDescriptor(true)
     * registers the 12 external properties, and new FileDataDescriptor(false) registers the 15
     * internal ones.
     */
    public FileDataDescriptor(boolean isExternal) {
        setProperties(isExternal ? externalProperties : internalProperties);
    }
}
