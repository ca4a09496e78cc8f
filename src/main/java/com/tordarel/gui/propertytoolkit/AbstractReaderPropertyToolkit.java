/*
 * Builds the schema cell editor for reader components. A subclass supplies the reader config
 * through createReader, and this method wires that config to the property source, the edited
 * component and the "schema" property id. It then picks a starting value and builds the subclass's
 * editor class by reflection. The class returned by getDialogClass must have a public constructor
 * taking (Composite, String, AbstractReaderConfig).
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.editors.tree.reader.AbstractReaderConfig;
import com.tordarel.gui.jface.viewers.AbstractSchemaCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

import java.lang.reflect.Constructor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.util.property.RefResFlag;

public abstract class AbstractReaderPropertyToolkit extends AbstractUIPropertyToolkit {
    public static final String SCHEMA_PROPERTY = "schema";
    public static final String WSDL_URL_PROPERTY = "wsdlURL";

    @Override
    public CellEditor getEditor(Composite composite) {

    	AbstractReaderConfig readerConfig = createReader();
        IPropertySource propertySource = getPropertySource();
        readerConfig.setPropertySource(propertySource);
        readerConfig.setComponent((ETLComponent)getEditableValue());
        readerConfig.setSchemaPropertyId(SCHEMA_PROPERTY);

        // The "schema" property wins over "wsdlURL" when both are set. When neither is set, null
        // is passed to the editor as its starting value.
        String defaultValue = null;
        if (propertySource.isPropertySet(SCHEMA_PROPERTY)) {
            defaultValue = ((ExString)propertySource.getPropertyValue(SCHEMA_PROPERTY)).getValue(RefResFlag.SPEC_CHARACTERS_OFF);
        } else if (propertySource.isPropertySet(WSDL_URL_PROPERTY)) {
            defaultValue = ((ExString)propertySource.getPropertyValue(WSDL_URL_PROPERTY)).getValue(RefResFlag.SPEC_CHARACTERS_OFF);
        }

        try {
            // getConstructor finds only public constructors. A missing constructor, or an
            // exception thrown while the editor is built, is rethrown as an unchecked
            // RuntimeException.
            Constructor constructor = getDialogClass().getConstructor(Composite.class, String.class, AbstractReaderConfig.class);
            return (CellEditor) constructor.newInstance(composite, defaultValue, readerConfig);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ILabelProvider getLabelProvider() {
        // The provider is created on first request and then kept in the inherited field, so every
        // later call returns the same instance.
        if (labelProvider == null) {
        	labelProvider = new DelimitedTextLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor());
        }
        return labelProvider;
    }

    protected abstract AbstractReaderConfig<?> createReader();

    protected abstract Class<? extends AbstractSchemaCellEditor> getDialogClass();
}
