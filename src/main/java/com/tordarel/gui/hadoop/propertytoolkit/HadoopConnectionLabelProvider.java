package com.tordarel.gui.hadoop.propertytoolkit;

import com.tordarel.gui.hadoop.HadoopConnectionModel;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.PropertyLabelProvider;

/**
 * Shows a Hadoop connection ID as "name (id:ID)" when the graph of the edited element has that
 * connection, otherwise the value as it is.
 */
public class HadoopConnectionLabelProvider extends PropertyLabelProvider {

	private final ElementBase element;

	/** The toolkit is the one showing this provider; the graph is taken from the edited element. */
	public HadoopConnectionLabelProvider(UIHadoopConnectionPropertyToolkit toolkit, ElementBase element, PropertyDescriptor descriptor) {
		super(element, descriptor);
		this.element = element;
	}

	/**
	 * Null when the provider has no edited element; HadoopConnectionValidator reads the graph from
	 * here too.
	 */
	ETLGraph getGraph() {
		return element != null ? element.getGraph() : null;
	}

	@Override
	public String getText(Object element) {
		// The parameter is the cell value, not the edited element held by the field.
		String id = element instanceof ExString ? ((ExString) element).getValue() : (element != null ? element.toString() : null);
		if (id == null || id.isEmpty()) {
			return "";
		}
		Connection connection = HadoopConnectionValidator.findConnection(getGraph(), id);
		if (connection == null) {
			return id;
		}
		Object name = connection.getPropertyValue(HadoopConnectionModel.NAME_PROPERTY);
		// An ID "hc1" of a connection named "Cluster" gives "Cluster (id:hc1)"; with no name it
		// gives "(id:hc1)".
		return (name != null && !name.toString().isEmpty() ? name + " " : "") + "(id:" + id + ")";
	}
}
