package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.GraphMetadataProvider;
import com.tordarel.gui.model.ETLComponent;

import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Basic implementation of {@link ReaderConfig}. Generic base for any reader configuration.
 * <p/>
 * Some methods that are not directly supported return default values, others
 * throw {@link UnsupportedOperationException}.
 */
public abstract class AbstractReaderConfig<S> implements ReaderConfig<S> {
	private IPropertySource propertySource;
	private String schemaPropertyId;
	private String dialogTitle;
	private Object schemaSource;
	private List<QName> rootElements;
	private ETLComponent component;
	private Object specificProperties;
	private GraphMetadataProvider metadataProvider;

	/** {@inheritDoc} */
	@Override
	public IPropertySource getPropertySource() {
		return propertySource;
	}

	public void setPropertySource(IPropertySource propertySource) {
		this.propertySource = propertySource;
	}

	/** {@inheritDoc} */
	@Override
	public String getSchemaPropertyId() {
		return schemaPropertyId;
	}

	public void setSchemaPropertyId(String schemaPropertyId) {
		this.schemaPropertyId = schemaPropertyId;
	}

	/** {@inheritDoc} */
	@Override
	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public void setSchemaSource(Object schemaSource) {
		this.schemaSource = schemaSource;
	}

	/** {@inheritDoc} */
	@Override
	public Object getSchemaSource() {
		return schemaSource;
	}

	/** {@inheritDoc} */
	@Override
	public List<QName> getRootElements() {
		return rootElements;
	}

	public void setRootElements(List<QName> rootElements) {
		this.rootElements = rootElements;
	}

	/** {@inheritDoc} */
	@Override
	public ETLComponent getComponent() {
		return component;
	}

	public void setComponent(ETLComponent component) {
		this.component = component;
	}

	/** {@inheritDoc} */
	@Override
	public Object getSpecificProperties() {
		return specificProperties;
	}

	public void setSpecificProperties(Object specificProperties) {
		this.specificProperties = specificProperties;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isVisualMappingSupported() {
		// Returns false by default, so with no schema source the mapping tabs open on the text
		// tab.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SchemaGeneratorDialog<S> createGenerator(Shell shell) {
		// Fails by default. Subclasses that enable schema generation must override this and both
		// size getters.
		throw new UnsupportedOperationException("createGenerator()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getInitialGeneratorHeight() {
		throw new UnsupportedOperationException("getInitialGeneratorHeight()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getInitialGeneratorWidth() {
		throw new UnsupportedOperationException("getInitialGeneratorWidth()");
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * By default generating of schema is enabled.
	 */
	@Override
	public boolean isSchemaGenerationEnabled() {
		// Returns true even though createGenerator fails by default, so callers relying on this
		// flag need the override too.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * By default the prefixes bound by the component's namespaceBindings property are used.
	 */
	@Override
	public boolean usesElementNames() {
		return true;
	}

	public GraphMetadataProvider getMetadataProvider() {
		return metadataProvider;
	}

	public void setMetadataProvider(GraphMetadataProvider metadataProvider) {
		this.metadataProvider = metadataProvider;
	}
}
