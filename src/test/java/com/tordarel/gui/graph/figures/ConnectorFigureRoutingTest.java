package com.tordarel.gui.graph.figures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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
import com.tordarel.gui.model.primitive.ExString;

/** An edge as ConnectorEditPart sets it up: its router from its own data, its debug mark. */
public class ConnectorFigureRoutingTest {

	@BeforeClass
	public static void startPlugin() {
		PluginFixture.start();
	}

	/** The figure of the edge's edit part with the router its activation installs. */
	private static ConnectorFigure edge(Connector connector, int tx, int ty) throws Exception {
		return (ConnectorFigure) part(connector, tx, ty).getFigure();
	}

	private static ConnectorEditPart part(Connector connector, int tx, int ty) throws Exception {
		ConnectorEditPart part = new ConnectorEditPart();
		part.setModel(connector);
		ConnectorFigure figure = (ConnectorFigure) part.getFigure();
		// Fixed anchors make the routed points exact: the source at (0,0), the target at (tx,ty).
		figure.setSourceAnchor(new XYAnchor(new Point(0, 0)));
		figure.setTargetAnchor(new XYAnchor(new Point(tx, ty)));
		// true marks the first installation, as on activation.
		applyRouter(part, true);
		new Figure().add(figure);
		return part;
	}

	private static void applyRouter(ConnectorEditPart part, boolean initial) throws Exception {
		// applyConnectionRouter is private. Its flag tells the first install from a later router
		// switch.
		Method apply = ConnectorEditPart.class.getDeclaredMethod("applyConnectionRouter", boolean.class);
		apply.setAccessible(true);
		apply.invoke(part, initial);
	}

	/** Sets the edge's router as the Edge Router action does, then moves its target component. */
	private static ConnectorFigure switchAndMove(ConnectorEditPart part, String router, int tx, int ty) throws Exception {
		((Connector) part.getModel()).setRouter(new ExString(router));
		// false: a change of router, not the first install.
		applyRouter(part, false);
		ConnectorFigure figure = (ConnectorFigure) part.getFigure();
		figure.setTargetAnchor(new XYAnchor(new Point(tx, ty)));
		figure.layout();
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
	public void edgeJogsMidwayElseLoopsBack() throws Exception {
		ConnectorFigure figure = edge(new Connector("e2"), 100, 40);
		figure.layout();
		// Forward edge to (100,40): the jog is at half of 100, x 50.
		assertEquals("Point(0, 0), Point(50, 0), Point(50, 40), Point(100, 40)", points(figure));
		// backwards: a loop of four bendpoints
		figure = edge(new Connector("e3"), -100, 40);
		figure.layout();
		// The target lies behind the source: out 20 to the right, down to half of 40, then across
		// to 20 left of the target, -100 - 20 = -120.
		assertTrue(points(figure), points(figure).startsWith("Point(0, 0), Point(20, 0), Point(20, 20), Point(-120, 20)"));
	}

	@Test
	public void manualEdgeKeepsItsBendsAndSwitchedBackIsRoutedFromItsAnchors() throws Exception {
		ConnectorEditPart part = part(new Connector("e1"), 100, 40);
		// Validated first, so the switch to Manual starts from the automatic route's points.
		part.getFigure().validate();
		// made manual, its bend stays at x 50 when its target moves
		assertEquals("Point(0, 0), Point(50, 0), Point(50, 100), Point(300, 100)", points(switchAndMove(part, "Manual", 300, 100)));
		// automatic again: from its anchors, not through the points stored while it was manual
		assertEquals("Point(0, 0), Point(100, 0), Point(100, 60), Point(200, 60)", points(switchAndMove(part, "Manhattan", 200, 60)));
		// Manual again takes up the bend stored the first time, x 50, not the Manhattan middle
		// 100.
		assertEquals("Point(0, 0), Point(50, 0), Point(50, 60), Point(200, 60)", points(switchAndMove(part, "Manual", 200, 60)));
	}

	@Test
	public void automaticEdgeSetToAutomaticAgainIsRoutedFromItsAnchors() throws Exception {
		ConnectorEditPart part = part(new Connector("e4"), 100, 40);
		part.getFigure().validate();
		// Setting an automatic router again reroutes from the new anchors: the middle of 0 to 200
		// is x 100.
		assertEquals("Point(0, 0), Point(100, 0), Point(100, 60), Point(200, 60)", points(switchAndMove(part, "Manhattan", 200, 60)));
	}

	@Test
	public void manualEdgeMovedSidewaysCarriesItsBendAlong() throws Exception {
		ConnectorEditPart part = part(new Connector("e5"), 100, 40);
		part.getFigure().validate();
		ConnectorFigure figure = switchAndMove(part, "Manual", 100, 40);
		assertEquals("Point(0, 0), Point(50, 0), Point(50, 40), Point(100, 40)", points(figure));
		// both ends 30 to the right: the whole edge moves, its bend with it
		figure.setSourceAnchor(new XYAnchor(new Point(30, 0)));
		figure.setTargetAnchor(new XYAnchor(new Point(130, 40)));
		figure.layout();
		// The bend moves with the ends: 50 + 30 = 80.
		assertEquals("Point(30, 0), Point(80, 0), Point(80, 40), Point(130, 40)", points(figure));
	}

	/**
	 * The expected strings rely on Draw2d Point printing as "Point(x, y)", with points joined by
	 * ", ".
	 */
	private static String points(ConnectorFigure figure) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < figure.getPoints().size(); i++) {
			sb.append(i > 0 ? ", " : "").append(figure.getPoints().getPoint(i));
		}
		return sb.toString();
	}
}
