/*
 * Turns create requests on an outline container into a compound command with one AddElementCommand
 * for each element built from each dropped path. The element provider is either given, looked up
 * in the element factory by class, or null. When it is null, the factory itself creates the
 * elements and every extension is accepted. Plain add requests and move requests get no command
 * here.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.ElementFactory;
import com.tordarel.gui.ElementProvider;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Arrays;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.TreeContainerEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Policy of an outline group: files dropped on it (their paths) become graph elements made by the
 * given element provider (by default the element factory); files of other extensions are skipped.
 */
public class ElementCreationPolicy extends TreeContainerEditPolicy {

	private final ElementProvider factory;

	public ElementCreationPolicy() {
		this(null, null);
	}

	public ElementCreationPolicy(Class<? extends ElementBase> classType, ElementProvider factory) {
		// A given provider wins. Otherwise a class type selects the factory's provider for that
		// class, and with both arguments null the field stays null.
		this.factory = factory != null || classType == null ? factory : ElementFactory.getInstance().getFactory(classType);
	}

	protected ElementBase[] createElementsFor(ExString filePath, ETLGraph graph, boolean forceCreation) {
		// Creation requests in this policy pass false for forceCreation.
		return (factory != null ? factory : ElementFactory.getInstance()).createElements(graph, filePath, forceCreation);
	}

	/** @return the accepted file extensions (".xyz"), or null for any */
	protected String[] getAcceptedExtensions() {
		// The provider's element names serve as the list of accepted extensions.
		return factory == null ? null : factory.getElementNames();
	}

	/** The plain add request of the outline's add commands is answered by AddChildrenEditPolicy. */
	@Override
	public Command getCommand(Request request) {
		// Add requests that are not a ChangeBoundsRequest get null here, leaving them to another
		// policy.
		if (REQ_ADD.equals(request.getType()) && !(request instanceof ChangeBoundsRequest)) return null;
		return super.getCommand(request);
	}

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		Object obj = request.getNewObject();
		// The new object may be an array of paths or a single path, which is wrapped in an array.
		Object[] paths = obj instanceof Object[] ? (Object[]) obj : new Object[] { obj };
		ETLGraph graph = ((ContainerEditPart) getHost()).getGraph();
		String[] extensions = getAcceptedExtensions();
		CompoundCommand command = new CompoundCommand("Add element");
		for (Object path : paths) {
			// Entries that are not strings are skipped, as are paths whose lower-cased extension
			// is not in the list. "data/in.CSV" gives ".csv", so only extensions listed in lower
			// case can ever match.
			if (!(path instanceof String) || extensions != null && !Arrays.asList(extensions).contains(extensionOf((String) path))) continue;
			ElementBase[] elements = createElementsFor(new ExString((String) path), graph, false);
			// When the provider returns null, nothing is added for that path.
			for (int i = 0; elements != null && i < elements.length; i++) {
				command.add(new AddElementCommand(elements[i], graph));
			}
		}
		// Returning null instead of an empty compound reports the request as not executable.
		return command.isEmpty() ? null : command;
	}

	private static String extensionOf(String path) {
		int dot = path.lastIndexOf('.');
		// The extension keeps its dot and is taken from the last dot in the whole path. A path
		// with no dot gives "", and "a.b/file" gives ".b/file".
		return dot < 0 ? "" : path.substring(dot).toLowerCase();
	}

	@Override
	protected Command getAddCommand(ChangeBoundsRequest request) {
		// Children cannot be added to an outline container from elsewhere.
		return null;
	}

	@Override
	protected Command getMoveChildrenCommand(ChangeBoundsRequest request) {
		// Children cannot be moved within an outline container.
		return null;
	}
}
