/*
 * Abstract base for a transform mapping editor. Its output side shows metadata that the subclass
 * builds for the component's own input, in place of the metadata of connected output ports. An
 * anonymous TransformCellEditor swaps in a metadata provider that replaces the output list with
 * createComponentInputMetadata, wrapped. It also makes that output side read-only and uses a port
 * factory that keeps port numbers.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.editors.ctl.ComponentMetadataProvider;
import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;
import com.tordarel.gui.editors.ctl.MetadataContainer;
import com.tordarel.gui.editors.transform.model.PortFactory;
import com.tordarel.gui.editors.transform.model.PortTEFactory;
import com.tordarel.gui.jface.viewers.TransformCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;

public abstract class ComponentInputTransformToolkit extends AbstractLabelProviderToolkit{
	
	public CellEditor getEditor(Composite parent) {		
		// No output port names are passed here, because the output side is supplied entirely by
		// the overridden provider below.
		return new TransformCellEditor(parent, getLabelProvider(), getComponent(), getPropertyDescriptor().getName(), null, false, null, getPropertySource()) {
			@Override
			protected IExtendedMetadataProvider getMetadataProvider(ETLComponent component, java.lang.String[] outputPortsNames, Map<java.lang.String , ExString> actualProperties) {
				return new ComponentMetadataProvider(component, outputPortsNames, actualProperties) {
					@Override
					protected MetadataContainer selectOutputMetadata(MetadataContainer outMetaList) {
						// The incoming outMetaList is ignored, and the subclass-built input
						// metadata takes its place.
						return MetadataContainer.wrap(createComponentInputMetadata());
					}
				};
			}
			
			@Override
			protected boolean isOutputMetadataEditable() {
				return false;
			}
			
			@Override
			protected PortTEFactory getPortTEFactory() {
				PortFactory factory = new PortFactory();
				// Port numbers are kept as they are rather than renumbered, so mapped ports stay
				// tied to the component's real port indexes.
				factory.setPreservePortNumbers(true);
				return factory;
			}
		};
	}
	
	/**
	 * Creates metadata editable in mapping dialog for input of the component
	 * 
	 * @return metadata shown as the output side of the mapping dialog
	 */
	protected abstract List<DataRecordMetadata> createComponentInputMetadata();

	protected ETLComponent getComponent() {
		// This cast requires the editable value to be an ETLComponent; any other type throws
		// ClassCastException.
		return (ETLComponent) getEditableValue();
	}

}
