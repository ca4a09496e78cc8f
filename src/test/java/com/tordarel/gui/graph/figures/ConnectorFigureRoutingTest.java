package com.tordarel.gui.graph.figures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tordarel.gui.PluginFixture;
import com.tordarel.gui.graph.edit.ConnectorEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.primitive.ExBoolean;

/** An edge as ConnectorEditPart sets it up: its router from its own data, its debug mark. */
public class ConnectorFigureRoutingTest {

	@BeforeClass
	public static void startPlugin() {
		PluginFixture.start();
	}

	/** The figure of the edge's edit part with the router its activation installs. */
	private static ConnectorFigure edge(Connector connector, int tx, int ty) throws Exception {
		ConnectorEditPart part = new ConnectorEditPart();
		part.setModel(connector);
		ConnectorFigure figure = (ConnectorFigure) part.getFigure();
		figure.setSourceAnchor(new XYAnchor(new Point(0, 0)));
		figure.setTargetAnchor(new XYAnchor(new Point(tx, ty)));
		Method apply = ConnectorEditPart.class.getDeclaredMethod("applyConnectionRouter", boolean.class);
		apply.setAccessible(true);
		apply.invoke(part, true);
		new Figure().add(figure);
		return figure;
	}

	@Test
	public void debugMarkSitsAtTheMiddleOfTheWholeEdge() throws Exception {
		ConnectorFigure figure = edge(new Connector("e1"), 200, 0);
		figure.setDebugMode(new ExBoolean(true));
		figure.layout();
		// a straight 2-point edge: the middle is x 100, the mark 4 pixels above the line
		Rectangle mark = ((IFigure) figure.getChildren().get(figure.getChildren().size() - 1)).getBounds();
		assertEquals(100, mark.getCenter().x, 1);
		assertEquals(-3, mark.bottom());
	}

	@Test
	public void edgeRunsThroughItsBendpointsElseJogsMidway() throws Exception {
		Connector connector = new Connector("e1");
		connector.addBendpoint(new AbsoluteBendpoint(50, 80));
		ConnectorFigure figure = edge(connector, 100, 0);
		figure.layout();
		assertEquals("Point(0, 0), Point(50, 80), Point(100, 0)", points(figure));
		figure = edge(new Connector("e2"), 100, 40);
		figure.layout();
		assertEquals("Point(0, 0), Point(50, 0), Point(50, 40), Point(100, 40)", points(figure));
		// backwards: a loop of four bendpoints
		figure = edge(new Connector("e3"), -100, 40);
		figure.layout();
		assertTrue(points(figure), points(figure).startsWith("Point(0, 0), Point(20, 0), Point(20, 20), Point(-120, 20)"));
	}

	private static String points(ConnectorFigure figure) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < figure.getPoints().size(); i++) {
			sb.append(i > 0 ? ", " : "").append(figure.getPoints().getPoint(i));
		}
		return sb.toString();
	}
}
