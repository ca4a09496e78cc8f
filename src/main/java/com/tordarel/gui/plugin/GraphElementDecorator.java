package com.tordarel.gui.plugin;

import com.tordarel.gui.graph.figures.ComponentFigure;
import com.tordarel.gui.graph.figures.ConnectorFigure;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;

import org.eclipse.core.resources.IFile;

/**
 * GraphElementDecorator is an interface for custom decorators, which can change
 * the appearance of graph elements (connectors/components).
 */
public interface GraphElementDecorator {
	
	/**
	 * Decorates a component figure.
	 * @param graphIdentifier
	 * @param file
	 * @param component
	 * @param componentFigure
	 */
	public void decorateComponent(String graphIdentifier, IFile file, ETLComponent component, ComponentFigure componentFigure);
	
	/**
	 * Decorates a connector figure.
	 * @param graphIdentifier
	 * @param file
	 * @param connector
	 * @param connectorFigure
	 */
	public void decorateConnector(String graphIdentifier, IFile file, Connector connector, ConnectorFigure connectorFigure);
}
