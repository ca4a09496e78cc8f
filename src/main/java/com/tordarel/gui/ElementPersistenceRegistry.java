package com.tordarel.gui;

import com.tordarel.gui.model.ElementBase;

import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;

/**
 * Finds the persistence of a graph element (lookup table, DB or JMS connection, metadata,
 * parameter, sequence): copy gives an editable internal instance of it, update records in a
 * command how an edited instance is stored over the original (external ones into their files).
 */
public class ElementPersistenceRegistry {

	/**
	 * Order matters: the first replacer whose handles() accepts an element is used.
	 */
	private static final List<ElementReplacer<? extends ElementBase>> replacers = Arrays.asList(new LookupTableCopier(),
			new ConnectionEditPolicy2(), new GraphMetadataSaveCommand(), new JmsConnectionHandler(),
			new GraphParameterPersistence(), new GraphSequencePersistence());

	@SuppressWarnings("unchecked")
	private static <T> ElementReplacer<ElementBase> find(T element) {
		for (ElementReplacer<? extends ElementBase> replacer : replacers) {
			if (replacer.handles(element)) return (ElementReplacer<ElementBase>) replacer;
		}
		// Null when nothing handles the element. copy and update then throw NullPointerException,
		// so check hasPersistence first.
		return null;
	}

	public static boolean hasPersistence(Object element) {
		return find(element) != null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T copy(T element) throws GuiException {
		return (T) find(element).apply((ElementBase) element);
	}

	public static <T> void update(T edited, T original, CompoundCommand command) throws GuiException {
		// The replacer is chosen by the original, not by the edited instance.
		find(original).applyWithCommand((ElementBase) edited, (ElementBase) original, command);
	}
}
