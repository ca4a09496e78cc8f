/*
 * Collects decorator configuration elements and, on the first decorate call, turns each one's
 * "class" attribute into a decorator kept in a shared static array for all later calls. Both
 * decorate methods load first, then pass the element's graph id and editor input file to every
 * decorator that was created.
 */
package com.tordarel.gui.plugin;

import com.tordarel.gui.graph.figures.ComponentFigure;
import com.tordarel.gui.graph.figures.ConnectorFigure;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * GraphElementDecorator facility - this class takes care about loading and calling decorators.
 * Decorator call is assured by implementation of decorateComponent and decorateConnector
 * to which each registered decorator will get referred.
 */
public class GraphElementDecoratorFacility {
	
	/**
	 * Elements in registration order; only the first load reads them, so they must be added before
	 * any decorate call.
	 */
	static List<IConfigurationElement> decoratorElements = new ArrayList<IConfigurationElement>();
	/**
	 * Stays null until the first load and is never rebuilt afterwards.
	 */
	static GraphElementDecorator[] decorators;
	
	/**
	 * Initializes decorators.
	 */
	private static void loadDecorators() {
		if(decorators == null) {
			int i = 0;
			GraphElementDecorator[] newListenersClasses = new GraphElementDecorator[decoratorElements.size()];
			
			for (IConfigurationElement ce : decoratorElements) {
				try {
					// The index advances before the extension is created, so a failed creation
					// leaves a null slot instead of shifting later decorators; the null checks in
					// both decorate loops depend on this.
					newListenersClasses[i++] = (GraphElementDecorator) ce.createExecutableExtension("class");
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			decorators = newListenersClasses;
		}
	}
	
	/**
	 * Calls all decorators' decorateConnector
	 * @param connector
	 * @param connectorFigure
	 */
	public static void decorateConnector(Connector connector, ConnectorFigure connectorFigure) {		
		loadDecorators();
		
		// An element without a graph, or whose graph has no open editor, is left undecorated
		// because there is no id or file to pass.
		if(connector.getGraph() != null && connector.getGraph().getGraphEditor() != null) {
			String graphIdentifier = connector.getGraph().getId();
			IFile file = connector.getGraph().getGraphEditor().getFileInput();
			
			for (GraphElementDecorator graphElementDecorator : decorators) {
				if(graphElementDecorator != null) graphElementDecorator.decorateConnector(graphIdentifier, file, connector, connectorFigure);
			}
		}
	}
	
	/**
	 * Calls all decorators' decorateComponent
	 * @param component
	 * @param componentFigure
	 */
	public static void decorateComponent(ETLComponent component, ComponentFigure componentFigure) {
		loadDecorators();
		
		if(component.getGraph() != null && component.getGraph().getGraphEditor() != null) {
			String graphIdentifier = component.getGraph().getId();
			IFile file = component.getGraph().getGraphEditor().getFileInput();
			
			for (GraphElementDecorator graphElementDecorator : decorators) {
				if(graphElementDecorator != null) graphElementDecorator.decorateComponent(graphIdentifier, file, component, componentFigure);
			}
		}
	}
	
	public static void addDecoratorElement(IConfigurationElement element) {
		decoratorElements.add(element);
	}
}
