/*
 * Runs a compound of two commands on the stack and checks that undo and redo move through the
 * compound's children one at a time rather than as a whole.
 */
package com.tordarel.gui.commands;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.junit.Test;

public class CompoundCommandStackTest {

	/**
	 * JUnit creates a new test instance per test, so each test starts with an empty model.
	 */
	private final List<String> model = new ArrayList<String>();

	/**
	 * Each command appends its item on execute and removes the first equal item on undo.
	 */
	private Command add(final String item) {
		return new Command() {
			@Override
			public void execute() {
				model.add(item);
			}

			@Override
			public void undo() {
				model.remove(item);
			}
		};
	}

	@Test
	public void compoundChildrenAreUndoneOneByOne() {
		CompoundCommandStack stack = new CompoundCommandStack();
		GraphCompoundCommand compound = new GraphCompoundCommand();
		compound.add(add("a"));
		compound.add(add("b"));
		stack.execute(compound);
		assertEquals(List.of("a", "b"), model);
		// After execute the model is [a, b]; the first undo takes back only b, leaving [a], the
		// second leaves [], and redo brings back only a.
		stack.undo();
		assertEquals(List.of("a"), model);
		stack.undo();
		assertEquals(List.of(), model);
		stack.redo();
		assertEquals(List.of("a"), model);
	}
}
