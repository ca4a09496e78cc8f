/*
 * Builds a key cell editor whose field list comes from record metadata found by up to three
 * lookups, tried in order: a lookup table named through a property, a tree-writer XML mapping that
 * picks a partition-key input port, and a component port. A lookup whose descriptor attribute is
 * absent returns null and records nothing. One whose attribute is present but whose chain breaks
 * writes a message to the shared problem field, and that stops the later lookups. The editor gets
 * the metadata found, any problem text, and labels and limits taken from the type descriptor.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.dialogs.KeyEditorDialog;
import com.tordarel.gui.jface.viewers.KeyCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.component.tree.writer.util.MappingCompiler;
import org.aldetec.component.tree.writer.xml.XmlMappingValidator;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.file.FileUtils;

/**
 * This toolkit provides initialization for the key editor component property.
 */
public class KeyEditorPropertyToolkit extends AbstractUIPropertyToolkit {

	/**
	 * Explains why no metadata was found; the lookup helpers write it and getEditor hands it to
	 * the editor.
	 */
	private String problem;

	/**
	 * @return Returns a new editor.
	 */
	public CellEditor getEditor(Composite parent) {
		DataRecordMetadata metadata = null;
		
		metadata = getLookupTableMetadata();
		// A recorded problem ends the chain, so the editor shows that specific error instead of
		// falling back to a later source.
		if (problem == null && metadata == null) {
			metadata = getMappingMetadata();
		}
		if (problem == null && metadata == null) {
			metadata = getPortMetadata();
		}
		// The descriptor tunes the editor: keyType defaults to empty, duplicate keys are refused
		// unless keyDuplicates is set, and size is -1 when not given.
		BasicTypeDescriptor descriptor = getPropertyDescriptor().getType();
		String type = descriptor.getStringAttribute("keyType", "");
		
		String title = descriptor.getStringAttribute("title", KeyCellEditor.EDITOR_TITLE.toString());
		String leftLabel = descriptor.getStringAttribute("leftLabel", KeyEditorDialog.FIELD_LABEL.toString());
		String rightLabel = descriptor.getStringAttribute("rightLabel", KeyEditorDialog.KEY_LABEL.toString());
		KeyCellEditor editor = new KeyCellEditor(parent, metadata, type);
		if (problem != null) {
			editor.setProblem(problem);
		}
		if (title != null) {
			editor.setEditorLabels(new String[] {title, leftLabel, rightLabel});
		}
		editor.setKeyDuplicates(descriptor.getBooleanAttribute("keyDuplicates", false));
		editor.setKeySize(descriptor.getIntAttribute("size", -1));
		return editor;
	}
	
	/**
	 * Follows the attribute lookupMatadataProp to a property holding a lookup table ID, then to
	 * that table in the graph, its metadata property and the graph metadata it names; without the
	 * attribute it returns null and records nothing.
	 */
	private DataRecordMetadata getLookupTableMetadata() {
		ETLComponent component = (ETLComponent) getEditableValue();

		String sLookupTable = getPropertyDescriptor().getType().getStringAttribute("lookupMatadataProp");
		if (sLookupTable != null) {
			ExString exLookupTableID = (ExString) getPropertySource().getPropertyValue(sLookupTable);
					
			String lookupTableID = null;
			if (exLookupTableID != null) {
				lookupTableID = exLookupTableID.getValue();
			}
			
			LookupTable lookupTable = null;
			if (lookupTableID != null) {
				lookupTable = component.getGraph().getLookupTable(lookupTableID);
			}
			
			ExString exLookupTableMetadata = null;
			if (lookupTable != null) {
				exLookupTableMetadata = (ExString) lookupTable.getPropertyValue("metadata");
			}
			
			String lookupTableMetadataID = null;
			if (exLookupTableMetadata != null) {
				lookupTableMetadataID = exLookupTableMetadata.getValue();
			}
			
			GraphMetadata metadata = null;
			if (lookupTableMetadataID != null) {
				metadata = component.getGraph().getMetadata(lookupTableMetadataID);
			}
			
			if (metadata != null) {
				try {
					return metadata.getMetadata();
				} catch (MetadataException e) {
					problem = e.getMessage();
				}
			}
			
			// Reached whenever the chain gave no metadata: with a table ID the message names that
			// table, which covers both a missing table and missing metadata; otherwise it names
			// the attribute.
			if (lookupTableID != null) {
				problem = "No metadata defined for the lookup table '" + lookupTableID + "'.";
			} else {
				problem = "No lookup table defined for the attribute '" + sLookupTable + "'.";
			}
		}
		
		return null;
	}
	
	/**
	 * Last fallback: reads metadata from a port's connector. It uses the output port named by
	 * outputPortName when that attribute exists, else the input port named by inputPortName
	 * (default "0"). Each missing link records its own message.
	 */
	private DataRecordMetadata getPortMetadata() {
		ETLComponent component = (ETLComponent) getEditableValue();

		Port port = null;
		BasicTypeDescriptor typeDescriptor = getPropertyDescriptor().getType();
		if (typeDescriptor.existAttribute("outputPortName")) {
			port = component.getOutputPort(typeDescriptor.getStringAttribute("outputPortName"));
		} else {			
			port = component.getInputPort(typeDescriptor.getStringAttribute("inputPortName", "0"));
		}
		if (port != null) {
			Connector connector = port.getConnector();
			if (connector != null) {
				GraphMetadata graphMetadata = connector.getMetadata();
				if (graphMetadata != null) {
					try {
						return graphMetadata.getMetadata();
					} catch (MetadataException e) {
						problem = e.getMessage();
					}
				} else {
					problem = "No defined metadata.";
				}
			} else {
				problem = "Connector is null.";
			}
		} else {
			problem = "Port is not defined.";
		}
		
		return null;
	}
	
	/**
	 * Reads metadata from a tree-writer XML mapping whose text or location sits in the properties
	 * named by the xmlMapping and xmlMappingUrl attributes; with neither attribute, or no integer
	 * recordsPerFile, it returns null and records nothing.
	 */
	private DataRecordMetadata getMappingMetadata() {
		//check xmlMapping and xmlMappingUrl attributes
		BasicTypeDescriptor typeDescriptor = getPropertyDescriptor().getType();
		String sMapping = typeDescriptor.getStringAttribute("xmlMapping");
		String sMappingUrl = typeDescriptor.getStringAttribute("xmlMappingUrl");
		
		//get value of "one record per file" param
		Object propertyValue = getPropertySource().getPropertyValue("recordsPerFile");
		if (!(propertyValue instanceof ExInteger)) return null;
		// True when recordsPerFile or recordCount equals 1, e.g. recordsPerFile 5 with recordCount
		// 1 gives true; recordCount is cast directly, so it must hold an ExInteger.
		boolean oneRecordPerFile =((ExInteger) propertyValue).getValue()== 1 || ((ExInteger) (getPropertySource().getPropertyValue("recordCount"))).getValue() == 1;
		
		//both mapping and mappingURL attributes are set
		if (sMapping != null && sMappingUrl != null) {
	        // With both attributes set, the inline mapping text wins; the URL is read only when
	        // the mapping property has no value.
	        ExString mapping = (ExString) getPropertySource().getPropertyValue(sMapping);
	        if (mapping != null) {
		        try {
		        	return getMappingStringMetadata(mapping.getValue(), oneRecordPerFile);
		        } catch (Exception ex) {
		        	problem = ex.getMessage();
		        }
	        } else {
	        	ExString mappingUrl = (ExString) getPropertySource().getPropertyValue(sMappingUrl);
	        	if (mappingUrl != null) {
	        		try {
	        			return getMappingUrlMetadata(mappingUrl.getValue(), oneRecordPerFile);
	        		} catch (Exception ex) {
	        			problem = ex.getMessage();
	        		}
	        	} else {
	        		problem = "No mapping or mappingUrl specified in " + sMapping + " or " + sMappingUrl + " attributes." ;
	        	}
	        }
		
		//only mapping attribute is set
		} else if (sMapping != null) {
	        ExString mapping = (ExString) getPropertySource().getPropertyValue(sMapping);
	        if (mapping != null) {
	        	try {
	        		return getMappingStringMetadata(mapping.getValue(), oneRecordPerFile);
	        	} catch (Exception ex) {
	        		problem = ex.getMessage();
	        	}
	        } else {
	        	problem = "No mapping specified in " + sMapping + " attributes." ;
	        }
	        
	    //only mappingUrl is set
		} else if (sMappingUrl != null) {
	        ExString mappingUrl = (ExString) getPropertySource().getPropertyValue(sMappingUrl);
	        if (mappingUrl != null) {
	        	try {
	        		return getMappingUrlMetadata(mappingUrl.getValue(), oneRecordPerFile);
	        	} catch (Exception ex) {
	        		problem = ex.getMessage();
	        	}
	        } else {
	        	problem = "No mappingUrl specified in " + sMappingUrl + " attributes." ;
	        }
		}
		
		return null;
	}
	
	/**
	 * Resolves the URL against the graph's project URL, passing null as the base when the
	 * component has no graph.
	 */
	private DataRecordMetadata getMappingUrlMetadata(String mappingUrl, boolean oneRecordPerFile) throws IOException, MetadataException {
        ETLGraph graph = ((ETLComponent)getEditableValue()).getGraph();
        InputStream stream = FileUtils.getInputStream(graph != null ? graph.getProjectURL() : null, mappingUrl);
        return parseMappingMetadata(stream, oneRecordPerFile);
	}
	
	private DataRecordMetadata getMappingStringMetadata(String mapping, boolean oneRecordPerFile) throws IOException, MetadataException {
		InputStream stream = new ByteArrayInputStream(mapping.getBytes());
		return parseMappingMetadata(stream, oneRecordPerFile);
	}

	/**
	 * Parses and validates the mapping against metadata from this component's connected input
	 * ports, then returns the metadata of the port the mapping uses as partition key. Parse or
	 * validation errors record a problem. A mapping without such a port returns null and records
	 * nothing, so getEditor goes on to port metadata.
	 */
	private DataRecordMetadata parseMappingMetadata(InputStream stream, boolean oneRecordPerFile) throws MetadataException {
		ETLComponent component = (ETLComponent) getEditableValue();
        TreeWriterMapping mapping = null;
        try {
            mapping = TreeWriterMapping.fromXml(stream);
        } catch (XMLStreamException ex) {
        	problem = "Mapping could not be parsed!";
        	return null;
        }
        Map<Integer, DataRecordMetadata> connectedData = new HashMap<Integer, DataRecordMetadata>();
        
        // Keys are the port names parsed as integers, e.g. port "2" becomes 2; only ports whose
        // connector reaches an output port on an enabled component are included.
        for (Port port : component.getInputPorts()) {
            Connector connector = port.getConnector();
            if (connector != null) {
	            Port outPort = port.getConnector().getOutputPort();
	            if (outPort != null && outPort.getComponent().isEnabled()) {
	                connectedData.put(Integer.parseInt(port.getName()), port.getConnector().getMetadata().getMetadata());
	            }
            }
        }
        
        XmlMappingValidator validator = new XmlMappingValidator(connectedData, oneRecordPerFile);
        validator.setMapping(mapping);
        // A single error rejects the mapping, and no warnings are collected.
        validator.setMaxErrors(1);
        validator.setMaxWarnings(0);
        validator.validate();
        
        if (validator.getErrorsCount() > 0) {
        	problem = "Mapping contains errors!";
        	return null;
        }
        
        // A non-negative index such as 1 selects input port "1", and that port's connector
        // metadata becomes the key source.
        int portIndex = MappingCompiler.resolvePartitionKeyPortIndex(mapping, connectedData);
        if (portIndex >= 0) {
	        return component.getInputPort(Integer.toString(portIndex)).getConnector().getMetadata().getMetadata();
        }
        
        return null;
	}
}
