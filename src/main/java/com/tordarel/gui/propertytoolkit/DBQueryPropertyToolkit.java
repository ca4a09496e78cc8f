/*
 * Chooses how an SQL query property is edited. The component's "dbConnection" property may name a
 * database connection of the graph. In that case a full query editor is returned, fed with that
 * connection, the metadata of two ports and the incremental file and key. Port names come from the
 * "outputPortName" and "inputPortName" attributes of the property's type descriptor. In every
 * other case a plain text query editor is returned.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.editors.query.SQLQueryEditor;
import com.tordarel.gui.jface.viewers.SQLQueryCellEditor2;
import com.tordarel.gui.jface.viewers.SQLQueryCellEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.net.MalformedURLException;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.file.FileUtils;

/**
 * SQL query value selector
 */
public class DBQueryPropertyToolkit extends AbstractUIPropertyToolkit {
	
	public DBQueryPropertyToolkit() {
		super();
	}

	@Override
	public CellEditor getEditor(Composite composite) {		
		
		// The type descriptor's "type" attribute, or "select" when it is absent, is turned into an
		// index by SQLQueryEditor. Only the full editor uses that index.
		int queryTypeIndex = SQLQueryEditor.getQueryTypeIndex(getPropertyDescriptor().getType().getStringAttribute("type", "select"));
		IPropertySource propertySource = getPropertySource();
		
		// get connection for query
		ExString dbConnection = (ExString) propertySource.getPropertyValue("dbConnection");
		String value = dbConnection != null ? dbConnection.getValue() : null;
		// A missing "dbConnection" property or a null value leaves connection null. Otherwise the
		// graph looks the connection up by the stored string.
		Connection connection = value != null ? ((ElementBase)getEditableValue()).getGraph().getConnection(value) : null;
		
		// Only a DBConnection gets the full editor. Any other connection type, or none at all,
		// falls through to the plain text editor at the end.
		if (connection != null && connection instanceof DBConnection) {
                    SQLQueryCellEditor2 queryEditor = new SQLQueryCellEditor2(composite, getLabelProvider(), (DBConnection)connection, queryTypeIndex);
                    DataRecordMetadata metadata = null;
                    ETLComponent editComponent = (ETLComponent) getEditableValue();
                    Port sourcePort = null;
                    BasicTypeDescriptor desc = getPropertyDescriptor().getType();
                    // Output metadata is reached by walking from the port to its connector to the
                    // graph metadata. A missing port, connector or metadata at any step leaves
                    // metadata null, and the editor then gets no output metadata.
                    if (desc.existAttribute("outputPortName")) {
                        sourcePort = editComponent.getOutputPort(desc.getStringAttribute("outputPortName"));
                    }

                    if (sourcePort != null) {
                       Connector connector = sourcePort.getConnector();
                       if (connector != null) {
                          GraphMetadata graphMetadata = connector.getMetadata();
                          if (graphMetadata != null) {
                             try {
                                 metadata = graphMetadata.getMetadata();
                             } catch (MetadataException e) {
                                 // A metadata failure is only printed to the error stream, so the
                                 // editor still opens without output metadata.
                                 e.printStackTrace();
                             }
                          }
                       }
                    }
                    if (metadata != null ) queryEditor.setOutMetadata(metadata);
                    
                    DataRecordMetadata inMetadata = null;
                    Port targetPort = null;
                    // Input metadata follows the same walk from the input port. Here any Exception
                    // is caught, not only MetadataException.
                    if (desc.existAttribute("inputPortName")) {
                    	targetPort = editComponent.getInputPort(desc.getStringAttribute("inputPortName"));
                    }
                    if (targetPort != null) {
                    	Connector connector = targetPort.getConnector();
                    	if (connector != null) {
                    		GraphMetadata graphMetadata = connector.getMetadata();
                    		if (graphMetadata != null) {
                    			try {
                    				inMetadata = graphMetadata.getMetadata();
                    			} catch (Exception ex) {
                    				ex.printStackTrace();
                    			}
                    		}
                    	}
                    }
                    if (inMetadata != null) queryEditor.setInMetadata(inMetadata);
                    
                    // incremental file and incremental key 		
                	ExString incrementalFile = (ExString) propertySource.getPropertyValue("incrementalFile");
                	ExString incrementalKey = (ExString) propertySource.getPropertyValue("incrementalKey");
                	
                	// The file is set only when the property exists and does not hold a null
                	// value. Its path is resolved by FileUtils against the graph's project URL.
                	if (incrementalFile != null && !incrementalFile.isNull()) {
                		try {
                			queryEditor.setIncrementalFile(FileUtils.getFile(editComponent.getGraph().getProjectURL(), incrementalFile.getValue()));
                		} catch (MalformedURLException e) {
                			// If the project URL cannot be used, the raw property value is passed
                			// unchanged instead.
                			queryEditor.setIncrementalFile(incrementalFile.getValue());
                		}
                	}
                	// The key is passed even when the property is missing or empty, so the editor
                	// can receive null here.
                	queryEditor.setKeyExpression(incrementalKey);
                    
                    return queryEditor;
	    }
		
		// just text	
		return new SQLQueryCellEditor(composite, ExString.class);
	}
	
	@Override
	public ILabelProvider getLabelProvider() {
		// Built on first call and cached. The full editor above gets this same instance through
		// the getLabelProvider call at its construction.
		if (labelProvider == null) {
			labelProvider = new DelimitedTextLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor());
		}
		return labelProvider;
	}

}
