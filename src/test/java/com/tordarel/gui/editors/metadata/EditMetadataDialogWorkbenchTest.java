/*
 * Opens the graph metadata dialog on metadata parsed from an XML string and works its fields tree
 * and property pane. `trees` collects the trees in widget order: the first is the fields tree and
 * the second the property tree. `row` reads a property value by its name. Selecting a field takes
 * both `setSelection` and a selection event that carries the item, because SWT sends no event for
 * a selection made in code. Each dialog is opened without blocking and closed in `finally`.
 */
package com.tordarel.gui.editors.metadata;

import static org.junit.Assert.assertEquals;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.builder.MetadataBuilder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.util.ISafeRunnableRunner;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/** The graph metadata dialog: its fields tree and the property pane of the selected field. */
public class EditMetadataDialogWorkbenchTest {

	/**
	 * Walks the composite depth first in child order; it does not look inside a `Tree`, so nested
	 * trees are not collected.
	 */
	private static void trees(Composite composite, List<Tree> result) {
		for (Control child : composite.getChildren()) {
			if (child instanceof Tree) result.add((Tree) child);
			else if (child instanceof Composite) trees((Composite) child, result);
		}
	}

	/**
	 * Searches the rows depth first for one whose column 0 equals the name and returns its column
	 * 1 from the first match, or null when no row matches.
	 */
	private static String row(TreeItem[] items, String name) {
		for (TreeItem item : items) {
			String found = item.getText(0).equals(name) ? item.getText(1) : row(item.getItems(), name);
			if (found != null) return found;
		}
		return null;
	}

	/** Opens the metadata dialog on the metadata of the given XML. */
	private static EditMetadataDialog open(String xml) throws Exception {
		GraphMetadata metadata = new GraphMetadata("m");
		// The XML is parsed with the JDK DOM parser; its root element fills the empty
		// `GraphMetadata`.
		MetadataBuilder.readMetadata(metadata, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
		EditMetadataDialog dialog = new EditMetadataDialog(WorkbenchFixture.shell(), metadata);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	@Test
	public void selectingAFieldShowsItsProperties() throws Exception {
		String xml = "<Metadata id=\"m\"><Record name=\"orders\" type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\">"
				+ "<Field name=\"id\" type=\"integer\"/><Field name=\"born\" type=\"date\"/></Record></Metadata>";
		EditMetadataDialog dialog = open(xml);
		final List<Throwable> errors = new ArrayList<Throwable>();
		ISafeRunnableRunner runner = SafeRunnable.getRunner();
		// The runner is replaced so that exceptions thrown by the dialog's listeners are collected
		// instead of shown; `finally` puts the old one back.
		SafeRunnable.setRunner(code -> {
			try {
				code.run();
			} catch (Throwable t) {
				errors.add(t);
			}
		});
		try {
			List<Tree> trees = new ArrayList<Tree>();
			trees(dialog.getShell(), trees);
			Tree fields = trees.get(0), properties = trees.get(1);
			Event click = new Event();
			// Item 0 is the record and its child 1 is the field `born`.
			click.item = fields.getItem(0).getItem(1);
			fields.setSelection(fields.getItem(0).getItem(1));
			fields.notifyListeners(SWT.Selection, click);
			WorkbenchFixture.spin();
			// The message shows the first error caught, or `null` when there is none.
			assertEquals(String.valueOf(errors.isEmpty() ? null : errors.get(0)), 0, errors.size());
			// The expected `born|date|born|` means the label defaults to the name and the size row
			// exists but is empty; a missing row would print `null`.
			assertEquals("born|date|born|", row(properties.getItems(), "Name") + "|" + row(properties.getItems(), "Type") + "|"
					+ row(properties.getItems(), "Label") + "|" + row(properties.getItems(), "Size"));
		} finally {
			SafeRunnable.setRunner(runner);
			dialog.close();
		}
	}

	@Test
	public void previewCharsetNamedByAnAliasOpensAndIsKept() throws Exception {
		String xml = "<Metadata id=\"m\"><Record name=\"orders\" type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\" "
				+ "previewAttachmentCharset=\"UTF8\"><Field name=\"id\" type=\"integer\"/></Record></Metadata>";
		EditMetadataDialog dialog = open(xml);
		try {
			// The alias `UTF8` must come back as written and not be replaced by another charset
			// name.
			assertEquals("UTF8", dialog.getEditedMetadata().getPreviewAttachmentCharset().toString());
		} finally {
			dialog.close();
		}
	}

	@Test
	public void customPropertyOkIsEnabledOnlyForAValidNewName() throws Exception {
		EditMetadataDialog dialog = open("<Metadata id=\"m\"><Record name=\"orders\" type=\"delimited\" fieldDelimiter=\";\" "
				+ "recordDelimiter=\"\\n\"><Field name=\"id\" type=\"integer\"/></Record></Metadata>");
		try {
			List<Tree> trees = new ArrayList<Tree>();
			trees(dialog.getShell(), trees);
			Event click = new Event();
			// Selects field `id`, the only field, under the record item.
			click.item = trees.get(0).getItem(0).getItem(0);
			trees.get(0).setSelection(trees.get(0).getItem(0).getItem(0));
			trees.get(0).notifyListeners(SWT.Selection, click);
			WorkbenchFixture.spin();
			StringBuilder okEnabled = new StringBuilder();
			WorkbenchFixture.onDialog(s -> {
				List<Text> texts = WorkbenchFixture.all(s, Text.class);
				// Only editable text fields are kept, so the first is the property name and the
				// second its value.
				texts.removeIf(t -> !t.getEditable());
				Text name = texts.get(0), value = texts.get(1);
				Button ok = WorkbenchFixture.button(s, "OK");
				// The record is false, false, true: OK is off for an empty name, stays off for
				// `type`, and turns on for `note`.
				okEnabled.append(ok.isEnabled());
				name.setText("type");
				value.setText("string");
				okEnabled.append("|" + ok.isEnabled());
				name.setText("note");
				okEnabled.append("|" + ok.isEnabled());
			});
			// Pressing the tool opens the custom property dialog that the handler above drives.
			WorkbenchFixture.pressTool(dialog.getShell(), "Add custom property");
			assertEquals("false|false|true", okEnabled.toString());
		} finally {
			dialog.close();
		}
	}
}
