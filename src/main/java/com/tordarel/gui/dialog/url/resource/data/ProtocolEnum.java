/*
 * Lists the protocols the file dialog knows, each with a URL scheme, a remote flag and a display
 * label. It maps scheme or label strings back to a constant. Lookups compare case-insensitively,
 * scan in declaration order and return the caller's default when nothing matches.
 */
package com.tordarel.gui.dialog.url.resource.data;

/**
 * Enumerators for communication protocols supported in Input / Output file dialog
 *
 */
public enum ProtocolEnum {
    FILE("file", false, "FILE"),
    ZIP("zip", false, "ZIP"),
    GZIP("gzip", false, "GZIP"),
    TAR("tar", false, "TAR"),
    HTTP("http", true, "HTTP"),
    HTTPS("https", true, "HTTPS"),
    FTP("ftp", true, "FTP"),
    SFTP("sftp", true, "SFTP - FTP over SSH"),
    TGZ("tgz", false, "TGZ - GZipped TAR"),
    /**
     * S3 and WebDAV reuse the http and https schemes, so fromString("http") returns HTTP, which is
     * declared earlier, and never these entries; only fromLabelString can reach them.
     */
    S3("http", true, "Amazon S3"),
    S3_SSL("https", true, "Amazon S3 over SSL"),
    WebDAV("http", true, "WebDav"),
    WebDAV_SSL("https", true, "WebDav over SSL"),
    UNKNOWN("", false);			// for unknown "protocol" in parameters
    
    private String scheme;
    private boolean remote;
    private String label;
    
    ProtocolEnum(String id) {
        this.scheme = id;
        this.remote = false;
    }
    
    ProtocolEnum(String id, boolean remote, String label) {
        this.scheme = id;
        this.remote = remote;
        this.label = label;
    }

    /**
     * Used by UNKNOWN, whose label is set equal to its scheme.
     */
    ProtocolEnum(String id, boolean remote) {
        this.scheme = id;
        this.remote = remote;
        this.label = id;
    }
    
    public static ProtocolEnum fromString(String id) {
        return fromString(id, null);
    }

    public static ProtocolEnum fromString(String id, ProtocolEnum defaultValue) {
        if (id == null)
            return defaultValue;
        ProtocolEnum[] values = values();
        for (ProtocolEnum item : values) {
            if (id.equalsIgnoreCase(item.scheme))
                return item;
        }
        return defaultValue;
    }
    
    public static ProtocolEnum fromLabelString(String name, ProtocolEnum defaultValue) {
        if (name == null)
            return defaultValue;
        ProtocolEnum[] values = values();
        for (ProtocolEnum item : values) {
            if (name.equalsIgnoreCase(item.label))
                return item;
        }
        return defaultValue;
    }
    
    /**
     * Returns the constant name such as "S3_SSL", not the scheme or the label.
     */
    public String toString() {
    	return name();
    }
    
    public String getId() {
    	return scheme;
    }
    
    public boolean isRemote() {
    	return remote;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    /**
     * Builds a new array on each call, holding exactly the eight constants whose remote flag is
     * true.
     */
    public static ProtocolEnum[] serverValues() {
    	return new ProtocolEnum[] { HTTP, HTTPS, FTP, SFTP, S3, S3_SSL, WebDAV, WebDAV_SSL };
    }
}
