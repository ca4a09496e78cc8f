/*
 * Exercises lookup tables whose settings live in separate .cfg property files. Two tests build
 * graphs from XML text. One expects a sharedLookup entry to become an ExternalLookupTable and an
 * unknown type to become a MissingLookupTable. The other expects setInternalizedProperties to
 * rewrite the file with exactly the given properties. The long test follows the user's path: the
 * wizard writes lookup/lookup.cfg, AddLookupTableAction links it through a URL dialog,
 * ViewDataAction2 shows its rows in a grid, EditLookupTableAction renames it, and the stored graph
 * reopens with the table still shared. The last test expects the wizard to refuse to finish when
 * the metadata file is missing.
 */
package com.tordarel.gui.model;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.tordarel.gui.URLSelectionComposite;
import com.tordarel.gui.actions.AddLookupTableAction;
import com.tordarel.gui.actions.EditLookupTableAction;
import com.tordarel.gui.actions.ViewDataAction2;
import com.tordarel.gui.dialog.GridViewDataDialog;
import com.tordarel.gui.dialog.ViewDataDialog;
import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.graph.edit.ETLGraphEditPart;
import com.tordarel.gui.graph.edit.LookupTableEditPart;
import com.tordarel.gui.jface.dialogs.WizardPageDialog;
import com.tordarel.gui.wizard.lookupTable.LookupTableWizard;

/** Shared lookup tables (a .cfg file of key=value properties, as the plug-in's lookup wizards write it). */
public class ExternalLookupTableWorkbenchTest {

	@Test
	public void graphWithSharedAndUnknownLookupsOpens() throws Exception {
		IProject p = project("sharedlookup");
		// The config file is written before the graph opens, so it is there to read when the model
		// is built.
		file(p, "lookup/shared.cfg", "type=simpleLookup\nname=shared\nmetadata=Metadata0\nkey=name\n");
		ETLGraph graph = openGraph(file(p, "graph/shared.grf", GRAPH.replace("</Global>",
				"<LookupTable id=\"LKP1\" type=\"sharedLookup\" lookupConfig=\"lookup/shared.cfg\"/>\n"
				+ "<LookupTable id=\"LKP2\" type=\"otherLookup\" table=\"t1\"/>\n</Global>"))).getModel();
		LookupTable shared = graph.getLookupTable("LKP1");
		assertTrue(shared instanceof ExternalLookupTable);
		assertEquals("lookup/shared.cfg", shared.getPropertyValue("lookupConfig").toString());
		assertEquals("shared", shared.getPropertyValue("name").toString()); // read from the config file
		LookupTable unknown = graph.getLookupTable("LKP2");
		// An unregistered lookup type still loads, as a MissingLookupTable that keeps attributes
		// such as table=t1.
		assertTrue(unknown instanceof MissingLookupTable);
		assertEquals("t1", unknown.getPropertyValue("table").toString());
	}

	/** Editing a shared table writes its config file with the edited properties and nothing after them. */
	@Test
	public void editedConfigHoldsOnlyTheEditedProperties() throws Exception {
		IProject p = project("sharedsave");
		// The original file holds two keys. The edit keeps type and changes name.
		file(p, "lookup/shared.cfg", "type=simpleLookup\nname=shared\n");
		ETLGraph graph = openGraph(file(p, "graph/shared.grf", GRAPH.replace("</Global>",
				"<LookupTable id=\"LKP1\" type=\"sharedLookup\" lookupConfig=\"lookup/shared.cfg\"/>\n</Global>"))).getModel();
		Properties edited = new Properties(), saved = new Properties();
		edited.setProperty("type", "simpleLookup");
		edited.setProperty("name", "renamed");
		((ExternalLookupTable) graph.getLookupTable("LKP1")).setInternalizedProperties(edited);
		// Loading into Properties and comparing with equals means any extra or missing key fails
		// the test, while key order and formatting are not checked.
		saved.load(p.getFile("lookup/shared.cfg").getContents());
		assertEquals(edited, saved);
	}

	/**
	 * A stub that always returns a one-element selection of the given object and ignores
	 * listeners, so an action can be aimed at one edit part without a real viewer.
	 */
	private static ISelectionProvider selecting(Object part) {
		ISelection selection = new StructuredSelection(part);
		return new ISelectionProvider() {
			public ISelection getSelection() { return selection; }
			public void setSelection(ISelection s) { }
			public void addSelectionChangedListener(ISelectionChangedListener l) { }
			public void removeSelectionChangedListener(ISelectionChangedListener l) { }
		};
	}

	/** A .cfg made by File > New > Lookup table is linked, shows its records, is saved and reopens shared. */
	@Test
	public void wizardConfigIsLinkedViewedSavedAndReopenedShared() throws Exception {
		IProject p = project("sharedlink");
		file(p, "meta/rec.fmt", "<Record name=\"rec\" type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\">"
				+ "<Field name=\"code\" type=\"string\"/><Field name=\"label\" type=\"string\"/></Record>");
		file(p, "data-in/codes.csv", "A;Alpha\nB;Beta\n");
		LookupTableWizard wizard = new LookupTableWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(p));
		WizardDialog wizardDialog = new WizardDialog(shell(), wizard);
		// With blocking off, open returns at once and the test can press the wizard's buttons from
		// its own thread.
		wizardDialog.setBlockOnOpen(false);
		wizardDialog.open();
		press(wizardDialog.getShell(), IDialogConstants.NEXT_ID); // simple lookup
		// Values go into the page's text fields by position, so the test depends on their order.
		List<Text> texts = all((Composite) wizard.getContainer().getCurrentPage().getControl(), Text.class);
		texts.get(0).setText("codes");
		texts.get(1).setText("${META_DIR}/rec.fmt");
		texts.get(2).setText("code");
		texts.get(3).setText("${DATAIN_DIR}/codes.csv");
		press(wizardDialog.getShell(), IDialogConstants.NEXT_ID); // the output page: lookup/lookup.cfg
		press(wizardDialog.getShell(), IDialogConstants.FINISH_ID);
		// The output page's default location is expected to produce lookup/lookup.cfg.
		assertTrue(p.getFile("lookup/lookup.cfg").exists());

		// The graph starts with no lookup tables, so get(0) later can only be the linked table.
		MultiPageGraphEditor editor = openGraph(file(p, "graph/g.grf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Graph id=\"g\" name=\"g\"><Global><Property fileURL=\"workspace.prm\"/></Global><Phase number=\"0\"/></Graph>"));
		ETLGraph graph = editor.getModel();
		page().showView(IPageLayout.ID_OUTLINE); // its Lookups node is the action's selection
		page().hideView(page().findView(IPageLayout.ID_PROP_SHEET)); // the sheet would add the table's type to its descriptor
		spin();
		// The action's selection is the graph's edit part taken from the outline's registry. If
		// the registry held several such parts, the last one wins.
		AddLookupTableAction link = new AddLookupTableAction(editor.getGraphEditor(), true);
		for (Object part : editor.getGraphEditor().getOutlinePage().getEditPartRegistry().values())
			if (part instanceof ETLGraphEditPart) link.setSelectionProvider(selecting(part));
		// Registered before link.run, because run opens the URL dialog and waits for it. The
		// handler enters the path in the first combo of the first URLSelectionComposite and
		// presses OK.
		onShell(URLDialog.class, s -> {
			spin(500); // the dialog opens its first folder
			all(all(s, URLSelectionComposite.class).get(0), Combo.class).get(0).setText("${LOOKUP_DIR}/lookup.cfg");
			press(s, IDialogConstants.OK_ID);
		});
		link.update();
		link.run();
		// The name "codes" is the one typed into the wizard's first field.
		LookupTable shared = graph.getLookupTables().get(0);
		assertEquals("codes", shared.getPropertyValue("name").toString());

		ViewDataAction2 view = new ViewDataAction2(editor.getGraphEditor());
		// A new LookupTableEditPart wraps the linked table directly, instead of one taken from the
		// outline.
		view.setSelectionProvider(selecting(new LookupTableEditPart(shared)));
		List<String> shown = new ArrayList<>();
		// The nested handler opens the grid view by selecting and pressing the Grid button. After
		// a one-second wait for rows, it records columns 1 and 2 of each row as key=value.
		onShell(ViewDataDialog.class, s -> {
			all(s, Button.class).stream().filter(b -> b.getText().equals("Grid")).forEach(b -> { b.setSelection(true); press(b); });
			onShell(GridViewDataDialog.class, g -> {
				spin(1000);
				for (TableItem item : all(g, Table.class).get(0).getItems()) shown.add(item.getText(1) + "=" + item.getText(2));
				g.close();
			});
			press(s, IDialogConstants.OK_ID);
		});
		view.update();
		view.run();
		// Expects both rows of codes.csv, in file order.
		assertEquals("[A=Alpha, B=Beta]", shown.toString());

		EditLookupTableAction edit = new EditLookupTableAction(editor.getGraphEditor()); // outline > the table > Edit
		for (Object part : editor.getGraphEditor().getOutlinePage().getEditPartRegistry().values())
			if (part instanceof LookupTableEditPart) edit.setSelectionProvider(selecting(part));
		onShell(WizardPageDialog.class, s -> {
			all(s, Text.class).get(0).setText("renamed");
			press(s, IDialogConstants.FINISH_ID); // its OK
		});
		edit.update();
		edit.run();
		// Brings the workspace in step with the file on disk, so getContents reads what the edit
		// wrote instead of failing on an out-of-sync resource.
		p.getFile("lookup/lookup.cfg").refreshLocal(IResource.DEPTH_ZERO, null);
		assertTrue(new String(p.getFile("lookup/lookup.cfg").getContents().readAllBytes()).contains("name=renamed"));

		// The model is turned into text, written back over g.grf and opened afresh, so the checks
		// below cover a full store and reload.
		String saved = GraphModelProvider.storeModel(graph); // the save behind its licence gate
		page().closeEditor(editor, false);
		// Shows the properties view again after it was hidden above.
		page().showView(IPageLayout.ID_PROP_SHEET);
		LookupTable reopened = openGraph(file(p, "graph/g.grf", saved)).getModel().getLookupTables().get(0);
		// The stored text must still name the sharedLookup type, and the reopened table must again
		// be an ExternalLookupTable.
		assertTrue(saved, saved.contains("sharedLookup") && reopened instanceof ExternalLookupTable);
		assertEquals("renamed", reopened.getPropertyValue("name").toString());
	}

	/** A metadata file that cannot be read is reported on the lookup page, and the wizard cannot finish. */
	@Test
	public void unreadableMetadataIsReportedAndStopsTheWizard() throws Exception {
		LookupTableWizard wizard = new LookupTableWizard();
		// missing.fmt is never created in this project, so the metadata path cannot be read.
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project("sharedlink")));
		WizardDialog wizardDialog = new WizardDialog(shell(), wizard);
		wizardDialog.setBlockOnOpen(false);
		wizardDialog.open();
		try {
			press(wizardDialog.getShell(), IDialogConstants.NEXT_ID); // simple lookup
			List<Text> texts = all((Composite) wizard.getContainer().getCurrentPage().getControl(), Text.class);
			texts.get(0).setText("codes");
			texts.get(1).setText("${META_DIR}/missing.fmt");
			texts.get(2).setText("code");
			// The error must show as soon as the fields are filled, without pressing Next, and
			// canFinish must then be false.
			assertNotNull(wizard.getContainer().getCurrentPage().getErrorMessage());
			assertFalse(wizard.canFinish());
		} finally {
			// Closing the wizard in finally keeps a failed assertion from leaving it open.
			wizardDialog.close();
		}
	}
}
