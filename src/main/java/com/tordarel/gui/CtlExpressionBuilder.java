/*
 * Builds the text that is inserted into a CTL expression for a field, sequence, graph parameter or
 * lookup table; isNewCtl picks the syntax. A field is labeled by the index of the input port whose
 * record metadata it belongs to. Sequences and lookups use their name in the new syntax and their
 * id in the old one. Parameters always take the ${name} form.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.Sequence;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.model.descriptors.SequenceDescriptor;

import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

public class CtlExpressionBuilder extends ElementTextProvider {
    public static final String FIELD_PREFIX = "sequence(";
    public static final String SEQUENCE_NEXT_SUFFIX = ").next";
    public static final String SEQUENCE_NEXT_CALL_SUFFIX = ").next()";

    public static final String PARAMETER_PREFIX = "${";
    public static final String CLOSE_BRACE = "}";
    
    public static final String LOOKUP_PREFIX = "lookup(";
    public static final String LOOKUP_SUFFIX = ",?).?";         // old style get()
    public static final String LOOKUP_GET_SUFFIX = ").get(?).?"; // new style get()
    

    /**
     * Record metadata per input port, indexed by port number. getFieldLabel matches against it by
     * identity.
     */
    private DataRecordMetadata[] metadata;
    private boolean isNewCtl;
    
    public CtlExpressionBuilder(DataRecordMetadata[] metadata, boolean isNewCtl) {
        this.metadata = metadata;
        this.isNewCtl = isNewCtl;
    }

    public String getFieldLabel(DataFieldMetadata dfm) {
        DataRecordMetadata dataRecordMetadata = dfm.getDataRecordMetadata();
        
        // find which port it comes from
        int portNumber;
        // The comparison is by reference, not equals. If nothing matches, the loop ends with
        // portNumber equal to metadata.length, and that value goes into the label.
        for (portNumber = 0; portNumber < metadata.length; ++portNumber) {
            if (metadata[portNumber] == dataRecordMetadata) {
                break;
            }
        }
        
        // Example: a field named amount in the record at index 1 gives the field indicator
        // followed by 1.amount.
        return Defaults.CLOVER_FIELD_INDICATOR + portNumber + "." + dfm.getName();
    }

    public String getSequenceLabel(Sequence seq) {
        // Only a GraphSequence is labeled by name. Any other sequence falls back to the id form,
        // even under new CTL. Example: a graph sequence named seq1 gives sequence(seq1).next() in
        // new CTL, and otherwise sequence(id).next, where id is its id.
        if (isNewCtl && seq instanceof GraphSequence) {
            return FIELD_PREFIX + ((GraphSequence)seq).getName() + SEQUENCE_NEXT_CALL_SUFFIX;
        } else {
            return FIELD_PREFIX + seq.getId() + SEQUENCE_NEXT_SUFFIX;
        }
    }
    
    public String getParameterLabel(GraphParameter param) {
        // Example: a parameter whose name property is DATA_DIR gives ${DATA_DIR}.
        return PARAMETER_PREFIX + param.getPropertyValue(SequenceDescriptor.NAME_PROPERTY.getName()).toString() + CLOSE_BRACE;
    }
    
    public String getLookupLabel(LookupTable lookup) {
        if (isNewCtl) {
            // New CTL gives lookup(name).get(?).? and old CTL gives lookup(id,?).?. The question
            // marks are kept literally in the text.
            return LOOKUP_PREFIX + lookup.getPropertyValue(LookupTableDescriptor.NAME_PROPERTY.getName()).toString() + LOOKUP_GET_SUFFIX;
        } else {
            return LOOKUP_PREFIX + lookup.getId() + LOOKUP_SUFFIX;            
        }
    }

}
