/*
 * Contract for building port elements from a metadata container, for the input or output side, and
 * for building field elements from field metadata under a parent port.
 */
package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.editors.ctl.MetadataContainer;
import com.tordarel.gui.model.FieldMetadata;

import java.util.List;

public interface PortTEFactory {
	
	public List<PortTE> createPorts(MetadataContainer container, boolean input, TransformMappingModelTE model);
	
	public List<FieldTE> createFields(List<FieldMetadata> metadata, PortTE parent, TransformMappingModelTE model);

}
