/*
 * Supplies the rollup-specific pieces that the abstract transform cell editor asks for: a starter
 * source text in one of two script dialects, the Java and CTL target classes, a numeric id, and a
 * preference for opening the source tab first. getInitialValue picks the template from its flag
 * and, for the newer dialect, fills in the group accumulator's metadata name looked up through the
 * component and its graph. Both simplicity checks answer false for any input, so no rollup
 * transform is classed as simple by this editor.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.Assert;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.AbstractDataTransform;
import org.aldetec.component.rollup.CTLRecordRollup;
import org.aldetec.component.rollup.DataRecordRollup;
import org.aldetec.ctl.CTLAbstractTransform;
import org.aldetec.data.Defaults;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Transform cell editor for Java/CTL transformation (used for {@link DataRecordRollup} and {@link CTLRecordRollup})
 */
public class TransformRollupCellEditor extends AbstractTransformCellEditor {
	/**
	 * Returned by getId; it is a fixed number for this editor kind and is not derived from
	 * anything in this class.
	 */
	public final static int ID = 6;

	/**
	 * Key handed to the base constructor together with the transform attribute; the base class
	 * decides how it is used.
	 */
	private static final java.lang.String TRANSFORM_CLASS_NAME_KEY = "transformClassName";

	/**
	 * Starter text for the older dialect; it contains no format placeholders and getInitialValue
	 * returns it as it stands, without passing it through String.format.
	 */
	private static final java.lang.String CTL1_TEMPLATE =
			"//#CTL1\n" + 
			"\n" + 
			"// Called for the first data record in a new group. Starts the parsing of the new group.\n" + 
			"function initGroup(groupAccumulator) {\n" + 
			"\traise_error(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// Called for each data record in the group (including the first one and the last one).\n" + 
			"// Implicitly returns false => updateTransform() is not called. When returns true, calls updateTransform().\n" + 
			"function updateGroup(groupAccumulator) {\n" + 
			"\traise_error(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// Called for the last data records in all groups sequentially, but only after all incoming data records have been parsed.\n" + 
			"// Implicitly returns true => transform() is called for the whole group.\n" + 
			"function finishGroup(groupAccumulator) {\n" + 
			"\traise_error(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// Called to transform data records that have been parsed so far into user-specified number of output data record(s).\n" + 
			"// Counter (incremented by 1 starting from 0) stores the number of previous calls to this method for the current group update.\n" + 
			"// Group accumulator can optionally be used.\n" + 
			"// Function implicitly returns SKIP to skip sending any data records to output.\n" + 
			"// Returning ALL causes each data record to be sent to all output port(s).\n" + 
			"// Can also return a number of the output port to which individual data record should be sent.\n" + 
			"function updateTransform(counter, groupAccumulator) {\n" + 
			"\traise_error(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// Called to transform the whole group of incoming data record(s) into user-specified number of output data record(s).\n" + 
			"// Counter (incremented by 1 starting from 0) stores the number of previous calls to this method for the current group update.\n" + 
			"// Group accumulator can optionally be used.\n" + 
			"// Function implicitly returns SKIP to skip sending any data records to output.\n" + 
			"// Returning ALL causes each data record to be sent to all output port(s).\n" + 
			"// Can also return a number of the output port to which individual data record should be sent.\n" + 
			"function transform(counter, groupAccumulator) {\n" + 
			"  return OK;\n" + 
			"}\n" + 
			"\n" + 
			"// Called during component initialization.\n" + 
			"// function init() {\n" + 
			"// }\n" + 
			"\n" + 
			"// Called during each graph run before the transform is executed. May be used to allocate and initialize resources\n" + 
			"// required by the transform. All resources allocated within this method should be released\n" + 
			"// by the postExecute() method.\n" + 
			"// function preExecute() {}\n" + 
			"\n" + 
			"// Called only if initGroup(DataRecord) throws an exception.\n" + 
			"//function initGroupOnError(errorMessage, stackTrace, groupAccumulator) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called only if updateGroup(DataRecord) throws an exception.\n" + 
			"//function updateGroupOnError(errorMessage, stackTrace, groupAccumulator) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called only if finishGroup(DataRecord) throws an exception.\n" + 
			"//function finishGroupOnError(errorMessage, stackTrace, groupAccumulator) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called only if updateTransform(integer, DataRecord) throws an exception.\n" + 
			"//function updateTransformOnError(errorMessage, stackTrace, counter, groupAccumulator) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called only if transform(integer, DataRecord) throws an exception.\n" + 
			"//function transformOnError(errorMessage, stackTrace, counter, groupAccumulator) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" + 
			"// allocated within the preExecute() method.\n" + 
			"// function postExecute() {}\n" + 
			"\n" + 
			"// Called to return a user-defined error message when an error occurs.\n" + 
			"// function getMessage() {\n" + 
			"// }\n" + 
			"\n";

	/**
	 * Starter text for the newer dialect, where every parameter is typed. Each %1$s is a
	 * positional placeholder for the first format argument, so all of them take the same
	 * accumulator metadata name in one String.format call.
	 */
	private static final java.lang.String CTL2_TEMPLATE =
			"//#CTL2\n" + 
			"\n" + 
			"// Called for the first data record in a new group. Starts the parsing of the new group.\n" + 
			"function void initGroup(%1$s groupAccumulator) {\n" + 
			"\traiseError(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// Called for each data record in the group (including the first one and the last one).\n" + 
			"// Implicitly returns false => updateTransform() is not called. When returns true, calls updateTransform().\n" + 
			"function boolean updateGroup(%1$s groupAccumulator) {\n" + 
			"\traiseError(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// Called for the last data records in all groups sequentially, but only after all incoming data records have been parsed.\n" + 
			"// Implicitly returns true => transform() is called for the whole group.\n" + 
			"function boolean finishGroup(%1$s groupAccumulator) {\n" + 
			"\traiseError(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// Called to transform data records that have been parsed so far into user-specified number of output data record(s).\n" + 
			"// Counter (incremented by 1 starting from 0) stores the number of previous calls to this method for the current group update.\n" + 
			"// Group accumulator can optionally be used.\n" + 
			"// Function implicitly returns SKIP to skip sending any data records to output.\n" + 
			"// Returning ALL causes each data record to be sent to all output port(s).\n" + 
			"// Can also return a number of the output port to which individual data record should be sent.\n" + 
			"function integer updateTransform(integer counter, %1$s groupAccumulator) {\n" + 
			"\traiseError(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// Called to transform the whole group of incoming data record(s) into user-specified number of output data record(s).\n" + 
			"// Counter (incremented by 1 starting from 0) stores the number of previous calls to this method for the current group update.\n" + 
			"// Group accumulator can optionally be used.\n" + 
			"// Function implicitly returns SKIP to skip sending any data records to output.\n" + 
			"// Returning ALL causes each data record to be sent to all output port(s).\n" + 
			"// Can also return a number of the output port to which individual data record should be sent.\n" + 
			"function integer transform(integer counter, %1$s groupAccumulator) {\n" + 
			"\traiseError(\"Function not implemented!\");\n" + 
			"}\n" + 
			"\n" + 
			"// Called during component initialization.\n" + 
			"// function void init() {}\n" + 
			"\n" + 
			"// Called during each graph run before the transform is executed. May be used to allocate and initialize resources\n" + 
			"// required by the transform. All resources allocated within this method should be released\n" + 
			"// by the postExecute() method.\n" + 
			"// function void preExecute() {}\n" + 
			"\n" + 
			"// Called only if initGroup(DataRecord) throws an exception.\n" + 
			"//function void initGroupOnError(string errorMessage, string stackTrace, %1$s groupAccumulator) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called only if updateGroup(DataRecord) throws an exception.\n" + 
			"//function boolean updateGroupOnError(string errorMessage, string stackTrace, %1$s groupAccumulator) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called only if finishGroup(DataRecord) throws an exception.\n" + 
			"//function boolean finishGroupOnError(string errorMessage, string stackTrace, %1$s groupAccumulator) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called only if updateTransform(integer, DataRecord) throws an exception.\n" + 
			"//function integer updateTransformOnError(string errorMessage, string stackTrace, integer counter, %1$s groupAccumulator) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called only if transform(integer, DataRecord) throws an exception.\n" + 
			"//function integer transformOnError(string errorMessage, string stackTrace, integer counter, %1$s groupAccumulator) {\n" + 
			"//}\n" + 
			"\n" + 
			"// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" + 
			"// allocated within the preExecute() method.\n" + 
			"// function void postExecute() {}\n" + 
			"\n" + 
			"// Called to return a user-defined error message when an error occurs.\n" + 
			"// function string getMessage() {}\n";

	public TransformRollupCellEditor(Composite parent, ILabelProvider labelProvider, ETLComponent component,
			java.lang.String transformAttribute, java.lang.String[] outputPortNames, IPropertySource source) {
			// The false flag and the key are passed through as they are; this class keeps no state
			// of its own beyond the base class.
			super(parent, labelProvider, component, transformAttribute, outputPortNames, false, source, TRANSFORM_CLASS_NAME_KEY);
	}

	@Override
	protected java.lang.String getInitialValue(boolean newCTL) {
		if (newCTL) {
			// Reads the component property as an ExString and unwraps it; a null id means no
			// accumulator metadata is chosen.
			java.lang.String metadataId = ((ExString) component.getPropertyValue("groupAccumulatorMetadataId")).getValue();
			java.lang.String metadataName = null;
			try {
				// With no id, the fixed void metadata name from the library defaults is used, so
				// the template still gets a type name to put in every accumulator parameter.
				if (metadataId == null) {
					metadataName = Defaults.CTL.VOID_METADATA_NAME;
				} else {
					// Otherwise the id is resolved through the component's graph and the name of
					// the metadata found there is used as the type name.
					metadataName = component.getGraph().getMetadata(metadataId).getMetadata().getName();
				}
			} catch (MetadataException ex) {
				// A failed lookup is passed to Assert.fail; if that returns, metadataName is still
				// null when the template is formatted below.
				Assert.fail(ex);
			}
			// For example, with an accumulator metadata named Acc, the line with initGroup becomes
			// function void initGroup(Acc groupAccumulator), and every other %1$s is replaced the
			// same way.
			return java.lang.String.format(CTL2_TEMPLATE, metadataName);
		} else {
			// The older dialect has no typed parameters, so the metadata lookup is skipped
			// entirely.
			return CTL1_TEMPLATE;
		}
	}

	@Override
	public int getId() {
		return ID;
	}

	@Override
	protected boolean isTLSimpleTransform(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, java.lang.String value) {
		return false;
	}

	@Override
	protected boolean isSimpleTransform(TransformationGraph graph, DataRecordMetadata[] inMeta,
			DataRecordMetadata[] outMeta, java.lang.String value, java.lang.String charset) {
		return false;
	}

	@Override
	protected boolean isSourceTabDefault() {
		return true;
	}

	@Override
	protected Class<? extends CTLAbstractTransform> getCTLTargetClass() {
		return CTLRecordRollup.class;
	}

	@Override
	protected Class<? extends AbstractDataTransform> getJavaTargetClass() {
		return DataRecordRollup.class;
	}

}
