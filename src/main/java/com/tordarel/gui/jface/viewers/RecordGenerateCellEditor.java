/*
 * Transform cell editor for a record generating component. It fills in the hooks of the shared
 * transform editing base: the starter scripts, the generate function name used by the
 * simple-transform checks, the CTL and Java classes a transform must target, and a metadata
 * provider built on random functions. All other editing logic lives in the base class.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;
import com.tordarel.gui.editors.ctl.RandomFunctionsMetadataProvider;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.AbstractDataTransform;
import org.aldetec.component.CTLRecordGenerate;
import org.aldetec.component.DataRecordGenerate;
import org.aldetec.ctl.CTLAbstractTransform;
import org.aldetec.ctl.TLUtils;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Cell editor for CTL expressions and java extension classes
 */

public class RecordGenerateCellEditor extends AbstractTransformCellEditor {

	public static final int ID = 5;
	
	private static final String GENERATE_CLASS_ATTRIBUTE = "generateClass";

	/**
	 * Starter script used when the old CTL dialect is requested. Only generate() is active; the
	 * remaining hooks are commented-out stubs with untyped signatures.
	 */
	private String ctl1Template = "//#CTL1\n" +
			"\n" +
			"// Generates output record.\n" +
			"function generate() {\n" +
			"}\n" +
			"\n" +
			"// Called during component initialization.\n" +
			"// function init() {}\n" +
			"\n" +
			"// Called during each graph run before the transform is executed. May be used to allocate and initialize resources\n" +
			"// required by the generate. All resources allocated within this method should be released\n" +
			"// by the postExecute() method.\n" +
			"// function preExecute() {}\n" +
			"\n" +
			"// Called only if generate() throws an exception.\n" +
			"// function generateOnError(errorMessage, stackTrace) {\n" +
			"// }\n" +
			"\n" +
			"// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" +
			"// allocated within the preExecute() method.\n" +
			"// function postExecute() {}\n" +
			"\n" +
			"// Called to return a user-defined error message when an error occurs.\n" +
			"// function getMessage() {}\n";

	/**
	 * Starter script for the newer dialect, with the same hooks in typed signatures and a
	 * generate() body that returns ALL.
	 */
	private String ctl2Template =  "//#CTL2\n" + 
			"\n" +
			"// Generates output record.\n" + 
			"function integer generate() {\n" +
			"\n" +
			"\treturn ALL;\n" + 
			"}\n" +
			"\n" +
			"// Called during component initialization.\n" +
			"// function boolean init() {}\n" + 
			"\n" +
			"// Called during each graph run before the transform is executed. May be used to allocate and initialize resources\n" +
			"// required by the generate. All resources allocated within this method should be released\n" +
			"// by the postExecute() method.\n" + 
			"// function void preExecute() {}\n" + 
			"\n" +
			"// Called only if generate() throws an exception.\n" + 
			"// function integer generateOnError(string errorMessage, string stackTrace) {\n" + 
			"// }\n" + 
			"\n" +
			"// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" +
			"// allocated within the preExecute() method.\n" + 
			"// function void postExecute() {}\n" + 
			"\n" +
			"// Called to return a user-defined error message when an error occurs.\n" + 
			"// function string getMessage() {}\n";
	
	public RecordGenerateCellEditor(Composite parent, ILabelProvider lp, ETLComponent component,
			String transformAttribute, String[] outputPortsName, IPropertySource source) {
		
		// Passes the generateClass attribute name to the base along with the other settings, and
		// false for the base's boolean flag.
		super(parent, lp, component, transformAttribute, outputPortsName, false, source,
				GENERATE_CLASS_ATTRIBUTE);
	}
		
	@Override
	public int getId() {
		return ID;
	}
	
	@Override
	protected String getInitialValue(boolean newCTL) {
		// newCTL true selects the //#CTL2 template, false the //#CTL1 one.
		return newCTL ? ctl2Template : ctl1Template;
	}
	
	@Override
	protected boolean isTLSimpleTransform(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String value) {
		// Both simple-transform checks pass the function name generate to the same utility family;
		// the graph-aware variant also forwards the graph and charset.
		return TLUtils.isTLSimpleFunction(inMeta, outMeta, value, "generate");
	}
	
	@Override
	protected boolean isSimpleTransform(TransformationGraph graph, DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String value, String charset) {
		return TLUtils.isSimpleFunction(graph, inMeta, outMeta, value, "generate", charset);
	}
	
	@Override
	protected Class<? extends CTLAbstractTransform> getCTLTargetClass() {
		return CTLRecordGenerate.class;
	}

	@Override
	protected Class<? extends AbstractDataTransform> getJavaTargetClass() {
		return DataRecordGenerate.class;
	}
	
	@Override
	protected IExtendedMetadataProvider getMetadataProvider(ETLComponent component,
			String[] outputPortsNames, Map<String, ExString> actualProperties) {
		// Built fresh on each call from the component, the output port names and the current
		// property values.
		return new RandomFunctionsMetadataProvider(component, outputPortsNames, actualProperties);
	}

}
