/*
 * Supplies the property-sheet editor for extra connection parameters of database writer
 * components. getEditor reads the edited component's type name and gives a ParametersCellEditor
 * the parameter list from the matching writer class's getAddingParameters; five type names are
 * recognised, and any other ends in a RuntimeException. Each editor gets its labels from
 * getLabelProvider, which builds a ToStringLabelProvider once and then reuses it.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.ParametersCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.component.DB2DataWriter;
import org.aldetec.component.MsSqlDataWriter;
import org.aldetec.component.MysqlDataWriter;
import org.aldetec.component.OracleDataWriter;
import org.aldetec.component.PostgreSqlDataWriter;
import org.aldetec.util.string.StringUtils;

/**
 * Parameters editor for database data writers.
 * 
 * @see com.tordarel.gui.jface.viewers.ParametersCellEditor
 */

public class DataWriterParametersToolkit extends AbstractUIPropertyToolkit {
	
	/**
	 * Shows each value by its own toString rather than by the inherited property-based text.
	 */
	public class ToStringLabelProvider extends PropertyLabelProvider{
		public ToStringLabelProvider(ElementBase modelElement, PropertyDescriptor propertyDescriptor) {
			super(modelElement, propertyDescriptor);
		}
		@Override
		public String getText(Object element) {
			return element.toString();
		}
	}
    
    /**
     * @see com.tordarel.gui.propertytoolkit.UIPropertyToolkit#getEditor(org.eclipse.swt.widgets.Composite)
     */
	@Override
	public CellEditor getEditor(Composite parent) {
		// The checks below compare this string exactly and case-sensitively, so
		// "MYSQL_DATA_WRITER" selects the MySQL writer's parameters while "mysql_data_writer"
		// falls through to the exception.
		String componentType = ((ETLComponent) getEditableValue()).getType().toString();
		
		if ("MYSQL_DATA_WRITER".equals(componentType))
			return new ParametersCellEditor(parent, getLabelProvider(), MysqlDataWriter.getAddingParameters());
		else if ("MS_SQL_DATA_WRITER".equals(componentType))
			return new ParametersCellEditor(parent, getLabelProvider(), MsSqlDataWriter.getAddingParameters());
		else if ("POSTGRESQL_DATA_WRITER".equals(componentType))
			return new ParametersCellEditor(parent, getLabelProvider(), PostgreSqlDataWriter.getAddingParameters());
		else if ("ORACLE_DATA_WRITER".equals(componentType))
			return new ParametersCellEditor(parent, getLabelProvider(), OracleDataWriter.getAddingParameters());
		else if ("DB2_DATA_WRITER".equals(componentType))
			return new ParametersCellEditor(parent, getLabelProvider(), DB2DataWriter.getAddingParameters());
		else throw new RuntimeException("Parameters editor doesn't support the component: " + StringUtils.quote(componentType) + ".");
	}
	
	@Override
	public ILabelProvider getLabelProvider() {
    	// The provider is built only on the first call and kept in the inherited field, so later
    	// editors from this toolkit share one provider bound to the same element and descriptor.
    	if (labelProvider == null) {
    		labelProvider = new ToStringLabelProvider((ElementBase)getEditableValue(), getPropertyDescriptor());
    	}
    	return labelProvider;
	}
}
