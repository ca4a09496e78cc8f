package com.tordarel.gui.model;

/**
 * A resource that the URL dialog's loader-based handlers do not browse.
 */
public interface IgnoredResource extends ICommonResource {
}
