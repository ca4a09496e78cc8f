// Stand-in for the engine's ComponentFactory: makes engine components from their XML; no engine components are present.
package org.aldetec.component;

import org.aldetec.graph.Node;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.runtime.EngineInitializer;
import org.w3c.dom.Element;

public class ComponentFactory {
	public static Node createComponent(TransformationGraph graph, String componentType, Element nodeXML) {
		throw new IllegalStateException(EngineInitializer.NO_ENGINE + " Component " + componentType + " cannot be made.");
	}
}
