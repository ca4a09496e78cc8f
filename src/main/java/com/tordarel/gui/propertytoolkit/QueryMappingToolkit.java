/*
 * Builds a cell editor for mapping SQL query parameters onto the record fields of one port. The
 * port comes from the type descriptor: outputPortName if present, else inputPortName with a
 * default of "0". That port's connector supplies the metadata. The query text is then sought in
 * several properties of the edited element. Problems found along the way go into errorMessage and
 * are shown on the editor, which is always created. The dialog title tells input parameters from
 * output parameters.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.viewers.QueryCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ResourceUtil;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.stream.StreamUtils;

public class QueryMappingToolkit extends AbstractUIPropertyToolkit {

	private final static TextResource inputTitle = GraphEditor.getResources().createText(
			"QueryParametersMappingDialog.InputTitle",
			"Query input parameters");

	private final static TextResource outputTitle = GraphEditor.getResources().createText(
			"QueryParametersMappingDialog.OutputTitle",
			"Query output parameters");

	private String errorMessage;
	
	@Override
	public CellEditor getEditor(Composite parent) {
		DataRecordMetadata metadata = null;
		ETLComponent component = (ETLComponent)getEditableValue();
		
		Port port = null;
		BasicTypeDescriptor typeDescriptor = getPropertyDescriptor().getType();
		if (typeDescriptor.existAttribute("outputPortName")) {
			port = component.getOutputPort(typeDescriptor.getStringAttribute("outputPortName"));
		} else {
			port = component.getInputPort(typeDescriptor.getStringAttribute("inputPortName", "0"));
		}
		
		// A missing port, connector or metadata each sets a message. Later assignments below
		// overwrite earlier ones, so only the last problem found is shown.
		if (port != null) {
			Connector connector = port.getConnector();
			if (connector != null) {
				GraphMetadata graphMetadata = connector.getMetadata();
				if (graphMetadata != null) {
					try {
						metadata = graphMetadata.getMetadata();
					} catch (MetadataException e) {
						this.errorMessage = e.getMessage(); 
					}
				} else {
					this.errorMessage = "No defined metadata.";
				}
			} else {
				this.errorMessage = "Connector is null.";
			}
		} else {
			this.errorMessage = "Port is not defined.";
		}
		
		// Query sources are tried in this order: sqlQuery, dbSQL, the file named by url read with
		// the charset property, then SQLCode. The first non-null value is used.
		String query = null;
		if (getPropertySource().isPropertySet("sqlQuery")) {
			query = ((ExString)getPropertySource().getPropertyValue("sqlQuery")).getValue();
		}
		
		if (query == null) {
			if (getPropertySource().isPropertySet("dbSQL")) {
				query = ((ExString)getPropertySource().getPropertyValue("dbSQL")).getValue();
			}
		} 
		
		if (query == null) {
			if (getPropertySource().isPropertySet("url")) {
				try {
					String fileURL = ((ExString)getPropertySource().getPropertyValue("url")).getValue();
					// Any failure while resolving or reading the file is caught and its message
					// recorded. The query stays null, so the next source is tried.
					query = StreamUtils.convertStreamToString(ResourceUtil.getResource(component.getGraph(), fileURL).getInputStream(), ((ExString)getPropertySource().getPropertyValue("charset")).getValue(), true);
				} catch (Exception e) {
					this.errorMessage = e.getMessage();
				}
			}
		} 
		
		if (query == null) {
			if ((getPropertySource().isPropertySet("SQLCode"))) {
				query = ((ExString)getPropertySource().getPropertyValue("SQLCode")).getValue();
			}
		}
		
		// A query without a '?' placeholder has no parameters to map, so it is flagged like a
		// missing query. For example, "select * from t" gives "Query invalid".
		if (query == null || ! query.contains("?")) {
			this.errorMessage = "Query invalid";
		}
		
		QueryCellEditor editor = new QueryCellEditor(parent, getLabelProvider(), query, metadata);
		
		if (errorMessage != null) {
			editor.setProblemMessage(this.errorMessage);
		}
		
		// If the port was found, its direction picks the title. Otherwise the descriptor decides,
		// and a missing outputPortName means input.
		if (port != null ? port.isInput() : !typeDescriptor.existAttribute("outputPortName")) {
			editor.setDialogDescription(inputTitle.toString());
		} else {
			editor.setDialogDescription(outputTitle.toString());
		}
		
		return editor;
	}

	
}
