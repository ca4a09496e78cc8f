/*
 * Descriptor that adds nothing to DescriptorBase and keeps whatever that base class defines.
 */
package com.tordarel.gui.model.descriptors;

public class EmptyDescriptor extends DescriptorBase {

}
