/*
 * Tests connector editing in the graph model, each test on its own ETLGraph of components from the
 * ComponentRegistry singleton. One test calls the policy's adjustDownstreamPhases through
 * reflection on a two-component cycle. The others execute and undo AddConnectorCommand: moving a
 * connector's source, removing a connector that has only a source, and an edge from a component
 * registered from inline XML that gets a free output port and the metadata of its input edge.
 */
package com.tordarel.gui.graph.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import org.eclipse.gef.commands.Command;
import org.junit.Test;

import com.tordarel.gui.commands.AddConnectorCommand;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.descriptors.ComponentRegistry;

/**
 * Connecting components: an edge from a later phase raises its target and what lies downstream of it; undo of a
 * reconnected end.
 */
public class ComponentConnectionEditPolicyWorkbenchTest {

	@Test
	public void raisingPhasesAroundACycleEndsAndRaisesEachComponentOnce() throws Exception {
		ETLGraph graph = new ETLGraph("g", null);
		ETLComponent a = new ETLComponent(ComponentRegistry.getInstance().getDescriptor("REFORMAT"));
		ETLComponent b = new ETLComponent(ComponentRegistry.getInstance().getDescriptor("REFORMAT"));
		graph.addComponent(a);
		graph.addComponent(b);
		new Connector("e1").connect(a.getOutputPort("0"), b.getInputPort("0"));
		// With e1 from a to b and e2 from b to a, the components form a cycle, so a walk
		// downstream from a comes back to a.
		new Connector("e2").connect(b.getOutputPort("0"), a.getInputPort("0"));
		// the walk the policy chains to a new edge whose source is 2 phases above its target a
		Method walk = ComponentConnectionEditPolicy.class.getDeclaredMethod("adjustDownstreamPhases", Command.class, ETLComponent.class, int.class);
		// Lets the reflective invoke reach the method whatever its declared access.
		walk.setAccessible(true);
		// An empty anonymous Command is the chain to extend, a is the target, and 2 is the phase.
		// The Command that comes back is what gets executed.
		Command raise = (Command) walk.invoke(new ComponentConnectionEditPolicy(), new Command() {}, a, 2);
		raise.execute();
		// Once execute returns, the walk has ended in spite of the cycle. Both a and b end at
		// phase 2, raised to that phase and not past it.
		assertEquals(2, a.getPhase().getValue().intValue());
		assertEquals(2, b.getPhase().getValue().intValue());
	}

	@Test
	public void undoOfANewSourceReattachesTheOnlyEndTheConnectorHad() {
		ETLGraph graph = new ETLGraph("g", null);
		ETLComponent a = new ETLComponent(ComponentRegistry.getInstance().getDescriptor("REFORMAT"));
		ETLComponent b = new ETLComponent(ComponentRegistry.getInstance().getDescriptor("REFORMAT"));
		graph.addComponent(a);
		graph.addComponent(b);
		Connector edge = new Connector("e1");
		// The edge has a source port but no target.
		edge.attachSource(a.getOutputPort("0"));
		AddConnectorCommand command = new AddConnectorCommand();
		command.setConnector(edge);
		command.setOutputPortName("0");
		// With the port name "0" and b as source component, execute moves the source from a to b.
		// Undo must put a back.
		command.setSourceComponent(b);
		command.execute();
		assertEquals(b, edge.getSource());
		command.undo();
		assertEquals(a, edge.getSource());
	}

	@Test
	public void undoOfTheRemovalOfAConnectorWithOnlyASourceReattachesIt() {
		ETLGraph graph = new ETLGraph("g", null);
		ETLComponent a = new ETLComponent(ComponentRegistry.getInstance().getDescriptor("REFORMAT"));
		graph.addComponent(a);
		Connector edge = new Connector("e1");
		edge.attachSource(a.getOutputPort("0"));
		AddConnectorCommand command = new AddConnectorCommand();
		command.setConnector(edge);
		// No source component is set, so execute leaves the connector without a source. Undo must
		// reattach a's port.
		command.execute();
		assertNull(edge.getSource());
		command.undo();
		assertEquals(a, edge.getSource());
	}

	@Test
	public void anEdgeFromADataIntersectionWithoutAPortNameTakesTheFreePortAndItsMetadata() {
		// contributed as an engine plug-in contributes its components
		ComponentRegistry.getInstance().readComponents(new ByteArrayInputStream(("<ETLComponentList>"
				+ "<ETLComponent type='DATA_INTERSECTION' name='Data intersection' category='joiners' passThrough='true'>"
				+ "<inputPorts><singlePort name='0'/><singlePort name='1'/></inputPorts>"
				+ "<outputPorts><singlePort name='0'/><singlePort name='1'/><singlePort name='2'/></outputPorts>"
				+ "</ETLComponent></ETLComponentList>").getBytes()), null, null);
		// The registration above gives DATA_INTERSECTION two input ports and three output ports
		// and sets passThrough.
		ETLGraph graph = new ETLGraph("g", null);
		GraphMetadata metadata = new GraphMetadata("Metadata0");
		graph.addMetadata(metadata);
		ETLComponent a = new ETLComponent(ComponentRegistry.getInstance().getDescriptor("REFORMAT"));
		ETLComponent intersection = new ETLComponent(ComponentRegistry.getInstance().getDescriptor("DATA_INTERSECTION"));
		graph.addComponent(a);
		graph.addComponent(intersection);
		Connector in = new Connector("e0");
		in.connect(a.getOutputPort("0"), intersection.getInputPort("0"));
		// Only the input edge e0 carries metadata. The asserts below expect the new edge e1 to get
		// that same object.
		in.setMetadata(metadata);
		Connector edge = new Connector("e1");
		AddConnectorCommand command = new AddConnectorCommand();
		command.setConnector(edge);
		// No output port name is set, unlike the earlier tests, so execute chooses the port: here
		// free port "0".
		command.setSourceComponent(intersection);
		command.execute();
		assertEquals(intersection.getOutputPort("0"), edge.getOutputPort());
		assertEquals(metadata, edge.getMetadata());
	}
}
