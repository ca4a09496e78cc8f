/*
 * Builds an XLS mapping cell editor from an output port's connector metadata and a spreadsheet
 * parser set up from the component's file, charset, sheet, row and parser properties. Failures go
 * to the problem field, where a later one replaces an earlier one, and the last message becomes
 * the editor's error.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.XlsMappingCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.data.formatter.XLSFormatter.XLSType;
import org.aldetec.data.parser.JExcelXLSDataParser;
import org.aldetec.data.parser.XLSParser;
import org.aldetec.data.parser.XLSXDataParser;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * This toolkit provides initialization for the XLS file mapping component property.
 */
public class XLSFilePropertyToolkit extends AbstractUIPropertyToolkit {

	private String problem;

	/*
	 * (non-Javadoc)
	 * @see com.tordarel.gui.propertytoolkit.AbstractUIPropertyToolkit#getEditor(org.eclipse.swt.widgets.Composite)
	 */
	public CellEditor getEditor(Composite parent) {
		DataRecordMetadata metadata = null;
		
		ETLComponent component = (ETLComponent) getEditableValue();

		// The port comes from the outputPortName attribute (default "0"); metadata stays null if
		// any link to it is missing.
		Port port = component.getOutputPort(getPropertyDescriptor().getType().getStringAttribute("outputPortName", "0"));
		if (port != null) {
			Connector connector = port.getConnector();
			if (connector != null) {
				GraphMetadata graphMetadata = connector.getMetadata();
				if (graphMetadata != null) {
					try {
						metadata = graphMetadata.getMetadata();
					} catch (MetadataException e) {
						problem = e.getMessage();
					}
				} else {
					problem = "No defined output metadata.";
				}
			} else {
				problem = "Connector is null.";
			}
		} else {
			problem = "Port is not defined.";
		}
		
		IPropertySource propertySource = getPropertySource();

		ExString tmpValue = (ExString) propertySource.getPropertyValue("fileURL");
		String fileURL = tmpValue == null ? null : tmpValue.getValue();
		// With no file URL no parser is created, and the editor receives null for it.
		if (fileURL == null) {
			problem = "File URL has to be set.";
		}
		tmpValue = (ExString) propertySource.getPropertyValue("charset");
		String charset = tmpValue == null ? null : tmpValue.getValue();
		tmpValue = (ExString) propertySource.getPropertyValue("sheetNumber");
		String sheetNumber = tmpValue == null ? null : tmpValue.getValue();
		tmpValue = (ExString) propertySource.getPropertyValue("sheetName");
		String sheetName = tmpValue == null ? null : tmpValue.getValue();
		ExInteger metadataRow = (ExInteger) propertySource.getPropertyValue("metadataRow");
		tmpValue = (ExString) propertySource.getPropertyValue("parser");
		String parserType = tmpValue == null ? null : tmpValue.getValue();
		XLSType xlsType = XLSType.valueOfIgnoreCase(parserType);

		XLSParser parser = null;
		if (fileURL != null) {
			parser = createParser(metadata, xlsType, fileURL, charset);
			if (sheetName != null) {
				parser.setSheetName(sheetName);
			}
			if (sheetNumber != null) {
				parser.setSheetNumber(sheetNumber);
			}
			// metadataRow is one-based and the parser takes a zero-based index, e.g. 3 becomes 2;
			// if metadataRow is unset, startRow is passed unchanged as the first row.
			if (!metadataRow.isNull()) {
				try {
					parser.setMetadataRow(metadataRow.getValue() - 1);
				} catch (ComponentNotReadyException ex) {
					//ignore
				}
			} else {
				metadataRow = (ExInteger) propertySource.getPropertyValue("startRow");
				if (!metadataRow.isNull()) {
					parser.setFirstRow(metadataRow.getValue());
				}
			}
		}
		// The editor is built even when lookups failed, with null metadata or parser, so the
		// problem can be shown inside it.
		XlsMappingCellEditor editor = new XlsMappingCellEditor(parent, getLabelProvider(), metadata, parser, component.getGraph().getProjectURL(), fileURL);
		if (problem != null) {
			editor.setErrorMessage(problem);
		}
		return editor;
	}
	
    private XLSParser createParser(DataRecordMetadata metadata, XLSType parserType, String fileURL, String charset) {
    	// && binds tighter than ||, so the XLSX parser is chosen for an explicit XLSX type, or for
    	// AUTO with a name ending in .xlsx in any case, e.g. "Report.XLSX". Every other case,
    	// including AUTO with "a.xls", uses the JExcel parser, with the charset when one is set.
    	if (parserType == XLSType.AUTO && fileURL.matches("^.*\\.[Xx][Ll][Ss][Xx]$") ||
    		parserType == XLSType.XLSX) {
            return new XLSXDataParser(metadata);
    	} else if (charset != null) {
    		return new JExcelXLSDataParser(metadata, charset);
        } else {
        	return new JExcelXLSDataParser(metadata);
        }
    }
}
