package com.tordarel.gui;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.aldetec.component.tree.writer.model.design.Comment;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.Namespace;
import org.aldetec.component.tree.writer.xml.XmlMappingValidator;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.junit.Test;

public class MappingPropertySourceTest {

	private static final MappingContext CONTEXT = new MappingContext(null, null, new XmlMappingValidator(Collections.emptyMap(), false), null);

	private static final ModelListener LISTENER = new ModelListener() {
		public void onChange() {
		}
	};

	/** A namespace's URI is entered as text in the property sheet. */
	@Test
	public void namespaceUriTakesText() {
		Namespace namespace = new Namespace(null);
		enter(new NamespacePropertySource(namespace, new CommandStack(), LISTENER, CONTEXT), "URI", "http://www.w3.org/2001/XMLSchema-instance");
		assertEquals("http://www.w3.org/2001/XMLSchema-instance", namespace.getProperty(MappingProperty.VALUE));
	}

	/** A comment's Write to output flag is set to true, as the label provider and the writer read it. */
	@Test
	public void commentWriteFlagTakesTrue() {
		Comment comment = new Comment(null);
		enter(new CommentPropertySource(comment, new CommandStack(), LISTENER, CONTEXT), "Write to output", "true");
		assertEquals("true", comment.getProperty(MappingProperty.WRITE));
	}

	/** Opens the property's editor on its value and applies the entered value as the property sheet does. */
	private static void enter(MappingPropertySource<?> source, String label, String value) {
		Shell shell = new Shell();
		try {
			for (IPropertyDescriptor descriptor : source.getPropertyDescriptors()) {
				if (!descriptor.getDisplayName().equals(label)) continue;
				CellEditor editor = descriptor.createPropertyEditor(shell);
				editor.setValue(source.getPropertyValue(descriptor.getId()));
				editor.setValue(value);
				if (editor.isValueValid()) source.setPropertyValue(descriptor.getId(), editor.getValue());
			}
		} finally {
			shell.dispose();
		}
	}
}
