package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.model.ETLComponent;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.AbstractDataTransform;
import org.aldetec.component.Denormalizer;
import org.aldetec.component.denormalize.CTLRecordDenormalize;
import org.aldetec.component.denormalize.DataRecordDenormalize;
import org.aldetec.ctl.CTLAbstractTransform;
import org.aldetec.ctl.TLUtils;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;

/**
 *Class for Denormalize transformations (CTLRecordDenormalize or DataRecordDenormalize)
 */
public class DenormalizeTransformCellEditor extends AbstractTransformCellEditor {
    /**
	 * Type identifier of this cell editor
	 */
	public static final int TYPE_ID = 3;
	
	/**
	 * Attribute of transformation in ETL Component
	 */
	private static final String transformClassAttribute = "denormalizeClass";
	
	/**
	 * CTL1 starter code for a new transform; the first line marks the dialect. Both required
	 * functions raise an error until the user implements them, and optional hooks are left
	 * commented out.
	 */
	private String ctl1Template="//#CTL1\n" +
			"// This transformation defines the way in which multiple input records \n" +
			"// (belonging to the same group) are denormalized into one output record. \n\n" +

			"// This function is called for each input record from a group of records\n" +
			"function append() {\n" +
			"\traise_error(\"Function not implemented!\");\n" +
			"}\n\n" +

			"// This function is called once after the append() function was called for all records\n" +
			"// of a group of input records defined by the key or size.\n"+
			"// It creates a single output record for the whole group.\n"+
			"function transform() {\n" +
			"\traise_error(\"Function not implemented!\");\n" +
			"}\n\n" +
			
			"// Called during component initialization.\n" +
			"// function init() {}\n\n" +
			
			"// Called during each graph run before the transform is executed. May be used to allocate and initialize resources\n" +
			"// required by the transform. All resources allocated within this method should be released\n" +
			"// by the postExecute() method.\n" +
			"// function preExecute() {}\n\n" +
			
			"// Called only if append() throws an exception.\n" +
			"// function appendOnError(errorMessage, stackTrace) {\n" +
			"// }\n\n" +

			"// Called only if transform() throws an exception.\n" +
			"// function transformOnError(errorMessage, stackTrace) {\n" +
			"//}\n\n" +

			"// Called after transform() to return the resources that have been used to their initial state\n" +
			"// so that next group of records with different key may be parsed.\n" +
			"// function clean() {}\n\n" +

			"// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" +
			"// allocated within the preExecute() method.\n" +
			"// function postExecute() {}\n\n" +

			"// Called to return a user-defined error message when an error occurs.\n" +
			"// function getMessage() {}\n";
	
	/**
	 * CTL2 starter code; typed signatures differ from CTL1. append() raises an error until
	 * implemented, while transform() already returns OK.
	 */
	private String ctl2Template="//#CTL2\n"+
			"// This transformation defines the way in which multiple input records \n" +
			"// (with the same key) are denormalized into one output record. \n\n" +

			"// This function is called for each input record from a group of records\n" +
			"// with the same key.\n" +
			"function integer append() {\n" +
			"\traiseError(\"Function not implemented!\");\n" +
			"}\n\n" +

			"// This function is called once after the append() function was called for all records\n" +
			"// of a group of input records defined by the key.\n"+
			"// It creates a single output record for the whole group.\n"+
			"function integer transform() {\n" +
			"\n" +
			"\treturn OK;\n"+
			"}\n\n" +
			
			"// Called during component initialization.\n" +
			"// function boolean init() {}\n\n" +
			
			"// Called during each graph run before the transform is executed. May be used to allocate and initialize resources\n" +
			"// required by the transform. All resources allocated within this method should be released\n" +
			"// by the postExecute() method.\n" +
			"// function void preExecute() {}\n\n" +
			
			"// Called only if append() throws an exception.\n" +
			"// function integer appendOnError(string errorMessage, string stackTrace) {\n" +
			"// }\n\n" +

			"// Called only if transform() throws an exception.\n" +
			"//function integer transformOnError(string errorMessage, string stackTrace) {\n" +
			"//}\n\n" +

			"// Called after transform() to return the resources that have been used to their initial state\n" +
			"// so that next group of records with different key may be parsed.\n" +
			"// function void clean() {}\n\n" +

			"// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" +
			"// allocated within the preExecute() method.\n" +
			"// function void postExecute() {}\n\n" +

			"// Called to return a user-defined error message when an error occurs.\n" +
			"// function string getMessage() {}\n";
	
	/**
	 * Creates Denormalize Transform Cell Editor attached to the parent control.
	 * 
	 * @param parent
	 *            the parent parent control
	 * @param lp
	 *            the label labelProvider for this cell editor
	 */
	public DenormalizeTransformCellEditor(Composite parent, ILabelProvider lp,ETLComponent component, 
			 String transformAttribute, String[] outputPortsName,IPropertySource source) {
		// The false flag and class attribute name are passed to the base class as given.
		super(parent, lp,component,transformAttribute,outputPortsName, false,source,transformClassAttribute);
	}

	@Override
	public int getId() {
		return TYPE_ID;
	}

	
	/**
	 * Gets initial content dending on used graph transformation descriptor
	 * 
	 * @param newCTL boolean flag if CTL2 graph is used
	 * @return CTL2 template if newCTL is set, CTL1 template otherwise
	 */
	@Override
	protected String getInitialValue(boolean newCTL) {
		// Chooses the template by dialect: CTL2 when newCTL is true, CTL1 otherwise.
		return (newCTL ? ctl2Template : ctl1Template );
	}


	 /**
	 * Checks if transformation is simple transformation CTL1 or CTL2
	 * 
	 * @param inMeta input port metadata
	 * @param outMeta output port metadata
	 * @param value Attribute of transformation
	 * @return true if the transformation is a simple TL denormalizer
	 * */
	@Override
	protected boolean isTLSimpleTransform(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String value){
		// Delegates to the TL utility that recognises a simple denormalizer.
		return  TLUtils.isTLSimpleDenormalizer(inMeta, outMeta, value);
    }	

	/**
	 * Checks if transformation is simple transformation CTL1 or CTL2 or Java transformation
	 * 
	 * @param graph current graph
	 * @param inMeta input port metadata
	 * @param outMeta output port metadata
	 * @param value Attribute of transformation
	 * @param charset Used charset
	 * @return true if the transformation is a simple function
	 */
	@Override
	protected boolean isSimpleTransform(TransformationGraph graph, DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta,String value,String charset){
		// Passes the Denormalizer transform attribute name so the utility checks the right
		// attribute.
		return  TLUtils.isSimpleFunction(graph, inMeta, outMeta, value, Denormalizer.getTransformAttributeName(), charset);
	}

	/**
	 * Checks if default source view should be SOURCE view
	 * 
	 * @return true if tranform source source should be displayed by default
	 */
	@Override
	protected boolean isSourceTabDefault(){
		// Always opens the source tab first.
		return true;
	}

	/**
	 * Gets {@link CTLAbstractTransform} implementation for target runtime 
	 * @return  {@link CTLAbstractTransform} implementation for target runtime
	 */
	@Override
	protected Class<? extends CTLAbstractTransform> getCTLTargetClass(){
		// Runtime base class for CTL-compiled denormalize code.
		return CTLRecordDenormalize.class;
	}
	
	/**
	 * Gets {@link AbstractDataTransform} implementation for target runtime 
	 * @return  {@link AbstractDataTransform} implementation for target runtime
	 */
	@Override
	protected Class<? extends AbstractDataTransform> getJavaTargetClass(){
		// Runtime base class for Java denormalize code.
		return DataRecordDenormalize.class;
	}

}
