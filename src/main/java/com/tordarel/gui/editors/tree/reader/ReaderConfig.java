package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.GraphMetadataProvider;
import com.tordarel.gui.editors.tree.reader.validation.MappingValidator;
import com.tordarel.gui.model.ETLComponent;

import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Interface to provide XML Mapping viewers customization tools.
 */
public interface ReaderConfig<S> {

	/**
	 * Creates label provider for the mapping tree.
	 * 
	 * @param validator
	 *            Instance of the corresponding mapping validator
	 */
	public TooltipLabelProvider createLabelProvider(MappingValidator validator);

	/**
	 * Returns set of properties which parametrize the mapping.
	 */
	public IPropertySource getPropertySource();

	/** Returns ID of property where the schema is stored. */
	public String getSchemaPropertyId();

	/** Returns caption that is displayed in dialog's title area. */
	public String getDialogTitle();

	/** Returns default LabelProvider. */
	public ColumnLabelProvider getLabelProvider();

	/**
	 * Returns content provider specific for the component.
	 */
	public FieldNameProvider getContentProvider();

	/**
	 * Returns true if schema generation is enabled for the component.
	 */
	public boolean isSchemaGenerationEnabled();

	/**
	 * @return a list of root elements or null
	 */
	public List<QName> getRootElements();

	/**
	 * Returns the component being configured, if provided.
	 */
	public ETLComponent getComponent();

	/**
	 * Returns the metadata provider, if provided.
	 */
	public GraphMetadataProvider getMetadataProvider();

	/**
	 * Used for injecting the provider after the config has been built.
	 */
	public void setMetadataProvider(GraphMetadataProvider metadataProvider);

	/**
	 * Returns source of schema.
	 */
	public Object getSchemaSource();

	/**
	 * Says whether the component supports mapping through the visual editor. It is used by
	 * {@link MappingEditorTabs} to choose the initially selected tab.
	 */
	public boolean isVisualMappingSupported();

	/**
	 * Called only when isSchemaGenerationEnabled is true; the default implementation throws
	 * UnsupportedOperationException.
	 */
	public SchemaGeneratorDialog<S> createGenerator(Shell shell);

	public int getInitialGeneratorHeight();

	public int getInitialGeneratorWidth();

	/**
	 * Returns whatever source description is necessary. This may vary across different components.
	 */
	public Object getSpecificProperties();

	/**
	 * @return true if some mapping must be set
	 */
	public boolean isSchemaRequired();

	/**
	 * @return true if the mapping names elements by their prefixed (namespace-aware) names rather
	 *         than local names
	 */
	public boolean usesElementNames();

}
