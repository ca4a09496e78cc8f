package com.tordarel.gui;

/**
 * Group entry of the tree reader mapping's source tree (e.g. the sequences group); it is not a
 * mapping source itself and cannot be deleted, but stands for its collapsed children.
 */
public abstract class MappingEntry2 {
}
