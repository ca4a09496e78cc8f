/*
 * Cell editor for a component's normalize transformation, built on AbstractTransformCellEditor by
 * filling in its hooks. It supplies the identifier 2 and the starting source text in CTL1 or CTL2
 * form. It also supplies the TLUtils checks that decide whether given source is a simple
 * transform, and the CTLRecordNormalize and DataRecordNormalize classes as the CTL and Java
 * targets. Apart from the static constants, its only state is the two template strings.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.model.ETLComponent;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.AbstractDataTransform;
import org.aldetec.component.Normalizer;
import org.aldetec.component.normalize.CTLRecordNormalize;
import org.aldetec.component.normalize.DataRecordNormalize;
import org.aldetec.ctl.CTLAbstractTransform;
import org.aldetec.ctl.TLUtils;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;

public class RecordNormalizeCellEditor extends AbstractTransformCellEditor {

    /**
     * Returned by getId for every instance.
     */
    public final static int NORMALIZE_ID = 2;
    
	/**
	 * Attribute name given to the base constructor as its last argument, separate from the
	 * transformAttribute parameter the caller supplies.
	 */
	private static final String TRANSFORM_ATTRIBUTE = "normalizeClass"; //$NON-NLS-1$
	
	/**
	 * CTL1 starting text, chosen by getInitialValue when newCTL is false. It declares count(),
	 * which raises an error until the user implements it, and an empty transform(idx). The text
	 * says transform runs count() times per input record with idx from 0 to count() - 1, so a
	 * count() of 3 gives transform(0), transform(1) and transform(2). The optional callbacks are
	 * listed commented out.
	 */
	private String ctl1Template = "//#CTL1\n" + 
			"// This transformation defines the way in which a single input record is normalized\n" + 
			"// into multiple output records.\n" + 
			"\n" + 
			"// This function is called for all input records.\n" + 
			"// It parses each single input record and returns the number of records\n" + 
			"// that should be created from such input record.\n" + 
			"function count() {\n" + 
			"\traise_error(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// This function creates new records for the output, based on single input record\n" + 
			"// that has been parsed by the count() function.\n" + 
			"// It is called count() times for each input record.\n" + 
			"// The idx argument specifies which output record is being created,\n" + 
			"// its values range is from 0 to count() - 1.\n" + 
			"function transform(idx) {\n" + 
			"}\n" + 
			"\n" + 
			"// Called during component initialization.\n" + 
			"// function init() {}\n" + 
			"\n" + 
			"// Called during each graph run before the transform is executed. May be used to allocate and initialize resources\n" + 
			"// required by the transform. All resources allocated within this method should be released\n" + 
			"// by the postExecute() method.\n" + 
			"// function preExecute() {}\n" + 
			"\n" + 
			"// Called only if count() throws an exception.\n" + 
			"// function countOnError(errorMessage, stackTrace) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called only if transform() throws an exception.\n" + 
			"// function transformOnError(errorMessage, stackTrace, idx) {\n" + 
			"// }\n" + 
			"\n" + 
			"// Called after transform(count-1) to return the resources that have been used to their initial state\n" + 
			"// so that next input record may be parsed.\n" + 
			"// function clean() {}\n" + 
			"\n" + 
			"// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" + 
			"// allocated within the preExecute() method.\n" + 
			"// function postExecute() {}\n" + 
			"\n" + 
			"// Called to return a user-defined error message when an error occurs.\n" + 
			"// function getMessage() {}\n";
	
	/**
	 * CTL2 counterpart of the template above, chosen when newCTL is true. It differs in its typed
	 * signatures, the raiseError spelling, and a transform body that already returns OK; count()
	 * still raises an error until implemented.
	 */
	private String ctl2Template = "//#CTL2\n" + 
			"// This transformation defines the way in which a single input record is normalized\n" + 
			"// into multiple output records.\n" + 
			"\n" + 
			"// This function is called for all input records.\n" + 
			"// It parses each single input record and returns the number of records\n" + 
			"// that should be created from such input record.\n" + 
			"function integer count() {\n" + 
			"\traiseError(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// This function creates new records for the output, based on single input record\n" + 
			"// that has been parsed by the count() function.\n" + 
			"// It is called count() times for each input record.\n" + 
			"// The idx argument specifies which output record is being created,\n" + 
			"// its values range is from 0 to count() - 1.\n" + 
			"function integer transform(integer idx) {\n" + 
			"\n" + 
			"\treturn OK;\n" + 
			"}\n" + 
			"\n" + 
			"// Called during component initialization.\n" + 
			"// function boolean init() {}\n" + 
			"\n" + 
			"// Called during each graph run before the transform is executed. May be used to allocate and initialize resources\n" + 
			"// required by the transform. All resources allocated within this method should be released\n" + 
			"// by the postExecute() method.\n" + 
			"// function void preExecute() {}\n" + 
			"\n" + 
			"// Called only if count() throws an exception.\n" + 
			"// function integer countOnError(string errorMessage, string stackTrace) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called only if transform() throws an exception.\n" + 
			"// function integer transformOnError(string errorMessage, string stackTrace, integer idx) {\n" + 
			"// }\n" + 
			"\n" + 
			"// Called after transform(count-1) to return the resources that have been used to their initial state\n" + 
			"// so that next input record may be parsed.\n" + 
			"// function void clean() {}\n" + 
			"\n" + 
			"// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" + 
			"// allocated within the preExecute() method.\n" + 
			"// function void postExecute() {}\n" + 
			"\n" + 
			"// Called to return a user-defined error message when an error occurs.\n" + 
			"// function string getMessage() {}\n";
	
    public RecordNormalizeCellEditor(Composite parent, ILabelProvider lp, ETLComponent component, String transformAttribute,
            String[] outputPortsName, IPropertySource source) {
        // The caller's output port names and property source pass through unchanged, together with
        // a fixed false flag and this class's own attribute name.
        super(parent, lp, component, transformAttribute, outputPortsName, false, source, TRANSFORM_ATTRIBUTE);
    }

	@Override
	public int getId() {
		return NORMALIZE_ID;
	}

	@Override
	protected String getInitialValue(boolean newCTL) {
		// Only the newCTL flag picks the template, so every new transform of a given CTL version
		// starts from the same text.
		return newCTL ? ctl2Template : ctl1Template;
	}
	

	@Override
	protected boolean isTLSimpleTransform(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String value) {
		// Hands the CTL simple check entirely to TLUtils' normalizer-specific test on the input
		// and output metadata.
		return TLUtils.isTLSimpleNormalizer(inMeta, outMeta, value);
	}

	@Override
	protected boolean isSimpleTransform(TransformationGraph graph, DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String value, String charset) {
		// Unlike the CTL check, this one also receives the graph and charset, plus the attribute
		// name returned by Normalizer.getTransformAttributeName().
		return TLUtils.isSimpleFunction(graph, inMeta, outMeta, value, Normalizer.getTransformAttributeName(), charset);
	}

	@Override
	protected boolean isSourceTabDefault(){
		// Constant true, with no instance state consulted, so a change affects every normalize
		// cell editor.
		return true;
	}

	@Override
	protected Class<? extends CTLAbstractTransform> getCTLTargetClass() {
		// Pairs with the Java target DataRecordNormalize returned by getJavaTargetClass.
		return CTLRecordNormalize.class;
	}
    
    @Override
    protected Class<? extends AbstractDataTransform> getJavaTargetClass() {
        return DataRecordNormalize.class;
    }
}
