package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.editors.ctl.ComponentMetadataProvider;
import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;
import com.tordarel.gui.editors.ctl.MetadataContainer;
import com.tordarel.gui.editors.transform.FieldsSelectable;
import com.tordarel.gui.editors.transform.PortLabelProvider2;
import com.tordarel.gui.editors.transform.PortTreeLabelProviderProvider;
import com.tordarel.gui.editors.transform.model.PortFactory;
import com.tordarel.gui.editors.transform.model.PortTEFactory;
import com.tordarel.gui.jface.viewers.TransformCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Must be extended to create UI for editing component-specific output.
 * Extensions provide the input metadata of the editor by implementing
 * {@link #constructInputMetadata(MetadataContainer)}.
 *
 */
public abstract class OutputTransformToolkit extends AbstractLabelProviderToolkit {

	@Override
	public CellEditor  getEditor(Composite parent) {
		BasicTypeDescriptor desc = getPropertyDescriptor().getType();
		// The "outputPortName" attribute is a comma-separated list. For example, "0,1" yields two
		// names, and a missing attribute yields null.
		java.lang.String[] outputPortsName = desc.existAttribute("outputPortName") ? desc.getStringAttribute("outputPortName").split(",") : null;
		return new TransformCellEditor(parent, getLabelProvider(), (ETLComponent) getEditableValue(), getPropertyDescriptor().getName(), outputPortsName, false, null, getPropertySource()) {
			@Override
			protected PortTEFactory getPortTEFactory() {
				PortFactory factory = new PortFactory();
				// Port numbering is kept as the component defines it, the same setup
				// ComponentInputTransformToolkit uses.
				factory.setPreservePortNumbers(true);
				return factory;
			}

			@Override
			protected IExtendedMetadataProvider getMetadataProvider(ETLComponent component, java.lang.String[] outputPortsNames, Map<java.lang.String , ExString> actualProperties) {
				return new ComponentMetadataProvider(component,  outputPortsNames) {
					@Override
					protected MetadataContainer addInputMetadata(MetadataContainer inMetaList) {
						// The subclass result replaces the input metadata, and may be null.
						return constructInputMetadata(inMetaList);
					}
				};
			}
			
			@Override
			protected PortTreeLabelProviderProvider getPortTreeLabelProviderProvider(){
				return new PortTreeLabelProviderProvider() {
					// Only the input tree gets PortLabelProvider2. The output viewer receives null
					// here.
					public IBaseLabelProvider getInputPortViewerLabelProvider(TreeViewer viewer, FieldsSelectable selectable) {
						return new PortLabelProvider2(viewer, selectable);
					}
					public IBaseLabelProvider getOutputPortViewerLabelProvider(TreeViewer viewer, FieldsSelectable selectable) {
						return null;
					}
				};
			}
		};
	}
	
	/**
	 * Constructs custom input metadata for the component specific editor.
	 * Required input metadata depends on current component in current graph,
	 * therefore child class can inspect properties of edited component and
	 * compose appropriate metadata.
	 * 
	 * @return {@link MetadataContainer wrapped} metadata for input ports or null
	 */
	protected abstract MetadataContainer constructInputMetadata(MetadataContainer inMetaList);
}
