package com.tordarel.gui.dialog;

class FilterTextCodec  {
    
    // marker that stands in for real newline characters (U+21B5)
    private static String NEWLINE_MARKER = "\u21B5"; //$NON-NLS-1$

    /**
     * Newlines become the marker and back; null stays null.
     */
    public static String encodeNewlines(String text) {
        if (text == null) return null;
        return text.replaceAll("\n", NEWLINE_MARKER); //$NON-NLS-1$
    }

    public static String decodeNewlines(String text) {
        if (text == null) return null;
        return text.replaceAll(NEWLINE_MARKER, "\n"); //$NON-NLS-1$
    }
}
