/*
 * Builds an approximate-join key editor from the component's input ports "0" and "1". Any existing
 * "slaveOverrideKey" value is split into key fields and passed in.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.AproxJoinKeyCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.data.Defaults;

public class SlaveOverrideKeyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		IPropertySource propertySource = getPropertySource();
		// The component is taken from the property source's editable value.
		ETLComponent component = (ETLComponent) propertySource.getEditableValue();
		
		java.lang.String[] slaveOverrideKey = null;
		// The existing key is read only when the property is set. Otherwise the editor starts with
		// null keys.
		if (propertySource.isPropertySet("slaveOverrideKey")) {
			slaveOverrideKey = ((ExString) propertySource.getPropertyValue("slaveOverrideKey")).getValue().split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX);
		}
		
		return new AproxJoinKeyCellEditor(parent, component.getInputPort("0"), component.getInputPort("1"), slaveOverrideKey);
	}
}
