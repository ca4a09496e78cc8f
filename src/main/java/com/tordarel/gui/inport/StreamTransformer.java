/*
 * Contract for turning one input stream into a converted stream.
 */
package com.tordarel.gui.inport;

import java.io.InputStream;

public interface StreamTransformer {
    public InputStream convert(InputStream in) throws Exception;
}
