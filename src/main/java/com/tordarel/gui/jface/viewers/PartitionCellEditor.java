/*
 * Edits a partition transform for a component through the shared transform cell editor. It
 * supplies partition-specific pieces: an id, the attribute name, starter scripts for CTL1 and
 * CTL2, and the CTL and Java target classes. Simple-transform detection is switched off.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.model.ETLComponent;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.AbstractDataTransform;
import org.aldetec.component.partition.CTLRecordPartition;
import org.aldetec.component.partition.DataPartitionFunction;
import org.aldetec.ctl.CTLAbstractTransform;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;

public class PartitionCellEditor extends AbstractTransformCellEditor {
    /**
     * Value returned by getId to identify this editor type.
     */
    public static final int PARTITION_TYPE_ID = 4;
    
    /**
     * Attribute name handed to the superclass along with the other constructor arguments.
     */
    private static final String transformAttributeName = "partitionClass";
    
    /**
     * Starter script returned for CTL1. Its getOutputPort body is empty, and the optional
     * callbacks are left commented out.
     */
    private String ctl1Template =
            "//#CTL1\n" +
            "// This transformation partitions input records into multiple output ports.\n" +
            "\n" +
            "// Returns the number of the output port where the input record will be sent.\n" +
            "function getOutputPort() {\n" +
            "}\n" +
            "\n" +
            "// Called during component initialization, partitionCount is the number of output ports.\n" +
            "// function init(partitionCount) {}\n" +
            "\n" +
            "// Called during each graph run before the transform is executed. May be used to allocate and initialize resources.\n" +
            "// All resources allocated within this method should be released by the postExecute() method.\n" +
            "// function preExecute() {}\n" +
            "\n" +
            "// Called only if getOutputPort() throws an exception.\n" +
            "// function getOutputPortOnError(errorMessage, stackTrace) {\n" +
            "// }\n" +
            "\n" +
            "// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" +
            "// allocated within the preExecute() method.\n" +
            "// function postExecute() {}\n" +
            "\n" +
            "// Called to return a user-defined error message when an error occurs.\n" +
            "// function getMessage() {}\n";
    
    /**
     * Starter script returned for CTL2. Here getOutputPort returns 0, so until it is edited every
     * record goes to the first output port.
     */
    private String ctl2Template =
            "//#CTL2\n" +
            "// This transformation partitions input records into multiple output ports.\n" +
            "\n" +
            "// Returns the number of the output port where the input record will be sent.\n" +
            "function integer getOutputPort() {\n" +
            "  return 0;\n" +
            "}\n" +
            "\n" +
            "// Called during component initialization, partitionCount is the number of output ports.\n" +
            "// function void init(integer partitionCount) {}\n" +
            "\n" +
            "// Called during each graph run before the transform is executed. May be used to allocate and initialize resources.\n" +
            "// All resources allocated within this method should be released by the postExecute() method.\n" +
            "// function void preExecute() {}\n" +
            "\n" +
            "// Called only if getOutputPort() throws an exception.\n" +
            "// function integer getOutputPortOnError(string errorMessage, string stackTrace) {\n" +
            "// }\n" +
            "\n" +
            "// Called during each graph run after the entire transform was executed. Should be used to free any resources\n" +
            "// allocated within the preExecute() method.\n" +
            "// function void postExecute() {}\n" +
            "\n" +
            "// Called to return a user-defined error message when an error occurs.\n" +
            "// function string getMessage() {}\n";
    
    public PartitionCellEditor(Composite parent, ILabelProvider labelProvider, ETLComponent component, String transfTitle,
            String[] outputsName, IPropertySource propertySource) {
        super(parent, labelProvider, component, transfTitle, outputsName, false, propertySource, transformAttributeName);
    }

    @Override
    public int getId() {
        return PARTITION_TYPE_ID;
    }

    @Override
    protected String getInitialValue(boolean forCTL2) {
        // The caller chooses the template through forCTL2: true gives ctl2Template, false gives
        // ctl1Template.
        return forCTL2 ? ctl2Template : ctl1Template;
    }

    /**
     * Returns false for any metadata and value, so no partition script is ever treated as simple.
     */
    @Override
    protected boolean isTLSimpleTransform(DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta, String value) {
        // no simple transform in partitions...
        return false;
    }

    /**
     * Also false for every graph, metadata, URL and charset, so the Java path never counts as
     * simple either.
     */
    @Override
    protected boolean isSimpleTransform(TransformationGraph graph, DataRecordMetadata[] inMeta, DataRecordMetadata[] outMeta,
            String urlPath, String charset) {
        // no simple transform in partitions...
        return false;
    }
    
    @Override
    protected boolean isSourceTabDefault() {
    	return true;
    }

    @Override
    protected Class<? extends CTLAbstractTransform> getCTLTargetClass() {
        // Class that CTL partition scripts are compiled against.
        return CTLRecordPartition.class;
    }
    
    @Override
    protected Class<? extends AbstractDataTransform> getJavaTargetClass() {
        // Class that Java partition implementations must extend.
        return DataPartitionFunction.class;
    }

}
