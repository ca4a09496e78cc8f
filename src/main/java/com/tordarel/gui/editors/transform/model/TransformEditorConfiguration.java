package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;
import com.tordarel.gui.editors.transform.PortTreeContentProviderProvider;
import com.tordarel.gui.editors.transform.PortTreeLabelProviderProvider;
import com.tordarel.gui.jface.viewers.DenormalizeTransformCellEditor;
import com.tordarel.gui.jface.viewers.RecordGenerateCellEditor;
import com.tordarel.gui.jface.viewers.RecordNormalizeCellEditor;
import com.tordarel.gui.jface.viewers.TransformCellEditor;
import com.tordarel.gui.model.ETLGraph;

import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.AbstractDataTransform;
import org.aldetec.ctl.CTLAbstractTransform;
import org.aldetec.ctl.TLUtils;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Configuration of the Transform Editor: transformation language and type,
 * graph and component context and related providers.
 * 
 * @see IExtendedMetadataProvider
 */
public class TransformEditorConfiguration {
	private IExtendedMetadataProvider componentProvider;
	/**
	 * Type 5 selects generate handling throughout. Type 2 makes the mapping model write transform
	 * with the header's function name.
	 */
	private int transformType;
	/**
	 * Whether the transform is written in CTL
	 */
	private boolean ctl;
	/**
	 * Whether the transform is written in CTL2
	 */
	private boolean newCTL;
	/**
	 * Set through setCTLTextEditor. The mapping model treats a transform edited only as text as
	 * not editable.
	 */
	private boolean ctlTextEditor;
	/**
	 * Whether the editor opens with the Source page active
	 */
	private boolean sourceTabDefault;
	private String componentId;
	private IPropertySource propertySource;
	private String xformAttrName;
	private String charset;
	/**
	 * Both of these editing options are enabled unless switched off.
	 */
	private boolean ctl2JavaConversionEnabled = true;
	private boolean outputMetadataEditingEnabled = true;
	private ETLGraph graph;
	private TransformationGraph engineGraph;
	private Class<? extends CTLAbstractTransform> ctlTargetClass;
	private Class<? extends AbstractDataTransform> javaTargetClass;
	private PortTreeContentProviderProvider portTreeContentProviderProvider;
	private PortTreeLabelProviderProvider portTreeLabelProviderProvider;
	private PortTEFactory portTEFactory;
	
	/**
	 * Built on first use by getLabelProvider and then reused. Changing the CTL flags or the
	 * transform type afterwards does not rebuild it.
	 */
	private StringConverter2 stringConverter;

	/**
	 * @return {@link StringConverter2} for transformation methods
	 */
	private StringConverter2 getLabelProvider() {
		// newCTL is consulted only when ctl is true. Non-CTL transforms always get
		// FieldReferenceFormat.
		if(stringConverter == null){
			ElementSerializer serializer = null;
			
			if(ctl){
				if(newCTL){
					serializer = new SpacedAssignmentTE();
				}else{
					serializer = new IndexedCodeFormat();
				}
			}else{
				serializer = new FieldReferenceFormat();						
			}

			// RecordGenerateCellEditor.ID is the type checked against the generate function in
			// isSimpleCTLTransform.
			// Only that type gets the extra wrapper, which is layered over whichever serializer
			// was chosen above.
			if (transformType == RecordGenerateCellEditor.ID) {
				// Generate transforms wrap the base serializer
				serializer = new InputFieldSerializer(serializer);
			}
			
			stringConverter = serializer;
		}
		return stringConverter;		
	}
	
	/**
	 * This does not override Object.toString. It converts a model element with the cached
	 * converter.
	 */
	public String toString(Object element) {
		return getLabelProvider().convert(element);
	}
	
	public PortTreeContentProviderProvider getPortTreeContentProviderProvider() {
		return portTreeContentProviderProvider;
	}
	
	public void setPortTreeContentProviderProvider(PortTreeContentProviderProvider portTreeContentProviderProvider) {
		this.portTreeContentProviderProvider = portTreeContentProviderProvider;
	}
	
	public PortTreeLabelProviderProvider getPortTreeLabelProviderProvider() {
		return portTreeLabelProviderProvider;
	}
	
	public void setPortTreeLabelProviderProvider(PortTreeLabelProviderProvider portTreeLabelProviderProvider) {
		this.portTreeLabelProviderProvider = portTreeLabelProviderProvider;
	}
	
	/**
	 * get componentProvider
	 * 
	 * @return requested componentProvider
	 */
	public IExtendedMetadataProvider getComponentProvider() {
		return componentProvider;
	}

	/**
	 * Set the componentProvider
	 * 
	 * @param componentProvider
	 */
	public void setComponentProvider(IExtendedMetadataProvider componentProvider) {
		this.componentProvider = componentProvider;
	}

	/**
	 * get transformType
	 * 
	 * @return requested transformType
	 */
	public int getTransformType() {
		return transformType;
	}

	/**
	 * Set the transformType
	 * 
	 * @param transformType
	 */
	public void setTransformType(int transformType) {
		this.transformType = transformType;
	}

	/**
	 * @return whether the transform is written in CTL
	 */
	public boolean isCTL() {
		return ctl;
	}

	/**
	 * Provide information whether the transform is written in CTL.
	 * 
	 * @param isCTL
	 */
	public void setCTL(boolean isCTL) {
		this.ctl = isCTL;
	}
	/**
	 * @return whether the transform is written in CTL2
	 */
	public boolean isNewCTL() {
		return this.newCTL;
	}

	/**
	 * Provide information whether the transform is written in CTL2.
	 * 
	 * @param isNewCTL
	 */
	public void setNewCTL(boolean isNewCTL) {
		this.newCTL = isNewCTL;
	}

	/**
	 * @return whether the transform is edited in CTL text editor only
	 */
	public boolean isCTLTextEditor() {
		return this.ctlTextEditor;
	}

	/**
	 * Provide information whether the transform is edited in CTL text editor only.
	 * 
	 * @param ctlTextEditor
	 */
	public void setCTLTextEditor(boolean ctlTextEditor) {
		this.ctlTextEditor = ctlTextEditor;
	}
	
	/**
	 * Provide information whether the transform editor should open with Source page active by default.
	 * 
	 * @param sourceTabDefault
	 */
	public void setSourceTabDefault(boolean sourceTabDefault) {
		this.sourceTabDefault = sourceTabDefault;
	}
	
	/**
	 * @return whether the transform editor should open with Source page active by default
	 */
	public boolean isSourceTabDefault() {
		return this.sourceTabDefault;
	}
	
	/**
	 * A new graph clears the engine graph. setEngineGraph must therefore be called after setGraph,
	 * or its value is lost.
	 */
	public void setGraph(ETLGraph graph) {
		this.graph = graph;
		engineGraph = null;
	}
	
	public ETLGraph getGraph() {
		return graph;
	}
	
	/**
	 * Returns the graph initialized with runtime graph/metadata classes.
	 */
	public TransformationGraph getEngineGraph() {
		return engineGraph;
	}
	
	/**
	 * Set the engine graph equivalent to the {@link ETLGraph} graph.
	 */
	public void setEngineGraph(TransformationGraph graph) {
		this.engineGraph = graph;
	}
	
	/**
	 * Set the componentId
	 * 
	 * @param componentId
	 */
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	/**
	 * get componentId
	 * 
	 * @return requested componentId
	 */
	public String getComponentId() {
		return componentId;
	}

	public void setPropertySource(IPropertySource propertySource) {
		this.propertySource = propertySource;
	}
	
	public IPropertySource getPropertySource() {
		return propertySource;
	}
	
	public void setXformAttrName(String xformAttr) {
		this.xformAttrName = xformAttr;
	}
	
	public String getXformAttrName() {
		return xformAttrName;
	}
	
	/**
	 * Only types TransformCellEditor.ID, RecordNormalizeCellEditor.NORMALIZE_ID,
	 * DenormalizeTransformCellEditor.TYPE_ID and RecordGenerateCellEditor.ID are recognized, and
	 * any other type returns false. With CTL2 every recognized type goes through
	 * TLUtils.isSimpleFunction with the configured charset, using "generate" for type
	 * RecordGenerateCellEditor.ID and "transform" otherwise. Older CTL uses a check specific to
	 * each type. The ctl flag itself is not consulted here.
	 */
	public boolean isSimpleCTLTransform(TransformationGraph graph, DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String value) {
		if(transformType == TransformCellEditor.ID) {
			if(newCTL) {
				return TLUtils.isSimpleFunction(graph, inMeta, outMeta, value, "transform", getCharset());
			}	else {
				return TLUtils.isTLSimpleTransform(inMeta, outMeta, value);
			}
		}	else if(transformType == RecordNormalizeCellEditor.NORMALIZE_ID) {
			if(newCTL) {
				return TLUtils.isSimpleFunction(graph, inMeta, outMeta, value, "transform", getCharset());
			}	else {
				return TLUtils.isTLSimpleNormalizer(inMeta, outMeta, value);
			}
		}	else if(transformType == DenormalizeTransformCellEditor.TYPE_ID) {
			if(newCTL) {
				return TLUtils.isSimpleFunction(graph, inMeta, outMeta, value, "transform", getCharset());
			}	else {
				return TLUtils.isTLSimpleDenormalizer(inMeta, outMeta, value);
			}
		}	else if(transformType == RecordGenerateCellEditor.ID) {
			if(newCTL) {
				return TLUtils.isSimpleFunction(graph, inMeta, outMeta, value, "generate", getCharset());
			}	else {
				return TLUtils.isTLSimpleFunction(inMeta, outMeta, value, "generate");
			}
		}
		return false;
	}
	
	/**
	 * False only for transform type RecordGenerateCellEditor.ID, the type checked against generate.
	 */
	public boolean hasValidInputRecords() {
		return transformType != RecordGenerateCellEditor.ID;
	}
	
	/**
	 * Set the CTL target class
	 * @param target
	 */
	public void setCLTTargetClass(Class<? extends CTLAbstractTransform> target) {
		this.ctlTargetClass = target;
	}
	
	/**
	 * get CTL target class
	 */
	public Class<? extends CTLAbstractTransform> getCTLTargetClass() {
		return ctlTargetClass;
	}
	
	/**
	 * Set the Java target class
	 * @param target
	 */
	public void setJavaTargetClass(Class<? extends AbstractDataTransform> target) {
		this.javaTargetClass = target;
	}
	
	/**
	 * get Java target class
	 */
	public Class<? extends AbstractDataTransform> getJavaTargetClass() {
		return javaTargetClass;

	}
	/**
	 * Returns true if CTL-Java conversion is enabled for this editor. 
	 */
	public boolean isCtl2JavaConversionEnabled() {
		return ctl2JavaConversionEnabled;
	}

	/**
	 * Sets CTL-Java conversion for this editor.
	 * 
	 * @param ctl2JavaConversionEnabled
	 */
	public void setCtl2JavaConversionEnabled(boolean ctl2JavaConversionEnabled) {
		this.ctl2JavaConversionEnabled = ctl2JavaConversionEnabled;
	}
	
	/**
	 * Returns true if the output metadata part of the transformation editor is enabled
	 */
	public boolean isOutputMetadataEditingEnabled() {
		return outputMetadataEditingEnabled;
	}
	
	/**
	 * Enable or disable the output metadata part of the transformation editor
	 * @param outputMetadataEditingEnabled
	 */
	public void setOutputMetadataEditingEnabled(boolean outputMetadataEditingEnabled) {
		this.outputMetadataEditingEnabled = outputMetadataEditingEnabled;
	}
	
	public PortTEFactory getPortTEFactory() {
		return portTEFactory;
	}
	
	public void setPortTEFactory(PortTEFactory portTEFactory) {
		this.portTEFactory = portTEFactory;
	}
	
	/**
	 * This charset is passed to the CTL2 simplicity checks in isSimpleCTLTransform.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}
	
}
