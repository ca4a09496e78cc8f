package com.tordarel.gui.hadoop.plugin;

import com.tordarel.gui.plugin.engine.AbstractClassLoaderProvider;

/**
 * Provider of HADOOP class loader
 */
public class CLProvider extends AbstractClassLoaderProvider {

}
