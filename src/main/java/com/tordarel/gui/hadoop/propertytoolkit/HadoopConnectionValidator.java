package com.tordarel.gui.hadoop.propertytoolkit;

import com.tordarel.gui.hadoop.HadoopConnectionModel;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExType;

import org.eclipse.jface.viewers.ICellEditorValidator;

/**
 * Accepts an empty value or the ID of a Hadoop connection of the edited element's graph; other
 * values pass only if they are valid references.
 */
public class HadoopConnectionValidator implements ICellEditorValidator {

	private final UIHadoopConnectionPropertyToolkit toolkit;

	public HadoopConnectionValidator(UIHadoopConnectionPropertyToolkit toolkit) {
		this.toolkit = toolkit;
	}

	@Override
	public String isValid(Object value) {
		// Null means valid. The toolkit's label provider has to be a
		// HadoopConnectionLabelProvider, since the graph is read through it.
		if (value == null || value.toString().isEmpty() || findConnection(((HadoopConnectionLabelProvider) toolkit.getLabelProvider()).getGraph(), value.toString()) != null) {
			return null;
		}
		// A parametrized value cannot be looked up by ID, so its own check decides.
		if (value instanceof ExType && ((ExType) value).isParametrized()) {
			return ((ExType) value).isValid();
		}
		return "Hadoop connection " + value + " does not exist in the graph";
	}

	/** @return the Hadoop connection with the given ID in the graph, or null */
	static Connection findConnection(ETLGraph graph, String id) {
		Connection connection = graph != null ? graph.getConnection(id) : null;
		// A connection with this ID but of another type counts as absent.
		return connection != null && HadoopConnectionModel.HADOOP_TYPE.equals(connection.getType()) ? connection : null;
	}
}
