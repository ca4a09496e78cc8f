/*
 * Supplies the record-transform details to AbstractTransformCellEditor by overriding its methods.
 * It provides starter source for a new transform: the CTL2 template when newCTL is true, otherwise
 * the CTL1 template. Two checks are delegated to TLUtils. One decides whether the given CTL text
 * is a simple transform for the input and output metadata. The other uses the graph, charset and
 * Reformat's transform attribute name to decide whether it is a simple function. The editor also
 * names CTLRecordTransform and DataRecordTransform as its target classes for CTL and Java code.
 * Everything else, including the component, ports and properties, is passed unchanged to the
 * superclass constructor.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.AbstractDataTransform;
import org.aldetec.component.CTLRecordTransform;
import org.aldetec.component.DataRecordTransform;
import org.aldetec.component.Reformat;
import org.aldetec.ctl.CTLAbstractTransform;
import org.aldetec.ctl.TLUtils;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * This class manages transform property.
 */
public class TransformCellEditor  extends AbstractTransformCellEditor {
	/**
	 * Returned by getId to tell this editor apart from other transform editors.
	 */
	public static final int ID = 1;
	
	/**
	 * Handed to the superclass as the name of the attribute that holds a Java transform class.
	 */
	private static final String TRANSFORM_CLASS_ATTRIBUTE = "transformClass";
	
	/**
	 * CTL1 starter: an empty transform() plus commented-out stubs for the optional lifecycle and
	 * error functions, marked by the //#CTL1 header.
	 */
	private String ctl1Template =
			"//#CTL1\n\n" +
			"// Transforms input record into output record.\n" +
			"function transform() {\n" +
			"}\n\n" +
			"// Called during component initialization.\n" +
			"// function init() {}\n\n" +
			"// Called during each graph run before the transform is executed. May be used to allocate and initialize resources\n"+
			"// required by the transform. All resources allocated within this method should be released\n" +
			"// by the postExecute() method.\n" +
			"// function preExecute() {}\n\n" +
			"// Called only if transform() throws an exception.\n" +
			"//function transformOnError(errorMessage, stackTrace) {\n" +
			"//}\n\n" +
			"// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" +
			"// allocated within the preExecute() method.\n" +
			"// function postExecute() {}\n\n" +
			"// Called to return a user-defined error message when an error occurs.\n" +
			"// function getMessage() {}\n";

	/**
	 * CTL2 starter: the same layout with typed signatures under a //#CTL2 header, where
	 * transform() returns ALL.
	 */
	private String ctl2Template =
			"//#CTL2\n\n" +
			"// Transforms input record into output record.\n" +
			"function integer transform() {\n\n" +
			"\treturn ALL;\n" +	
			"}\n\n" +
			"// Called during component initialization.\n" +
			"// function boolean init() {}\n\n" +
			"// Called during each graph run before the transform is executed. May be used to allocate and initialize resources\n"+
			"// required by the transform. All resources allocated within this method should be released\n" +
			"// by the postExecute() method.\n" +
			"// function void preExecute() {}\n\n" +
			"// Called only if transform() throws an exception.\n" +
			"// function integer transformOnError(string errorMessage, string stackTrace) {}\n\n" +
			"// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" +
			"// allocated within the preExecute() method.\n" +
			"// function void postExecute() {}\n\n" +
			"// Called to return a user-defined error message when an error occurs.\n" +
			"// function string getMessage() {}\n";

	public TransformCellEditor(Composite parent, ILabelProvider lp, ETLComponent etlComponent,
			String transformAttribute, String[] outputPortsName, boolean shiftPortIndexing, 
			Map<String, ExString> actualProperties, IPropertySource source) {
		super(parent, lp, etlComponent, transformAttribute, outputPortsName, shiftPortIndexing, actualProperties, source, TRANSFORM_CLASS_ATTRIBUTE);
	}

	@Override
	public int getId() {
		return ID;
	}

	@Override
	protected String getInitialValue(boolean newCTL) {
		// For example, getInitialValue(true) yields the text beginning "//#CTL2" and
		// getInitialValue(false) the one beginning "//#CTL1".
		return newCTL ? ctl2Template : ctl1Template;
	}

	@Override
	protected boolean isTLSimpleTransform(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String value) {
		return TLUtils.isTLSimpleTransform(inMeta, outMeta, value);
	}

	@Override
	protected boolean isSimpleTransform(TransformationGraph graph, DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String value, String charset) {
		// The attribute name comes from Reformat, not from the transformAttribute passed to this
		// editor.
		return TLUtils.isSimpleFunction(graph, inMeta, outMeta, value, Reformat.getTransformAttributeName(), charset);
	}

	@Override
	protected Class<? extends CTLAbstractTransform> getCTLTargetClass() {
		// Compiled CTL code targets CTLRecordTransform, the CTL counterpart of DataRecordTransform
		// below.
		return CTLRecordTransform.class;
	}

	@Override
	protected Class<? extends AbstractDataTransform> getJavaTargetClass() {
		return DataRecordTransform.class;
	}
}
