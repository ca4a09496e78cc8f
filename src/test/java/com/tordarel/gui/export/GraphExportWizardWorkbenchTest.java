/*
 * Each test creates a workspace project, writes graph files into it and runs GraphExportWizard on
 * a selection of one graph, setting the strip option and output directory through the dialog's
 * controls. The exported files are read back with ETLGraphBuilder and as raw text. A further case
 * writes a shared lookup config and a graph whose metadata file does not exist. The last test
 * places the project outside the workspace and expects the page to be incomplete when the output
 * is the project's own folder.
 */
package com.tordarel.gui.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordarel.gui.model.builder.ETLGraphBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** File > Export > Graphs: the wizard opens and exports graphs, plain and with the GUI stripped, that read back. */
public class GraphExportWizardWorkbenchTest {

	/**
	 * Depth-first search for the first control of the given type; text is compared through a
	 * Button cast, so callers pass null when they look for other types.
	 */
	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText()))) return type.cast(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void export(IFile graph, boolean stripGui, String outputDirectory) {
		GraphExportWizard wizard = new GraphExportWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(graph));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		try {
			// create() builds the shell and pages without opening them, so the controls exist and
			// can be set before finishing.
			dialog.create();
			// The mnemonic "&" is part of the button text, so it is included in the text searched
			// for.
			find(dialog.getShell(), Button.class, "&Strip gui tags").setSelection(stripGui);
			// The first Combo in the dialog is taken as the output directory field.
			find(dialog.getShell(), Combo.class, null).setText(outputDirectory);
			// The wizard was started with one file selected, so exactly one graph must be chosen.
			assertEquals(1, wizard.page.getSelectedGraphs().size());
			assertTrue(wizard.performFinish());
		} finally {
			// The dialog is closed in finally, even though it was created and never opened.
			dialog.close();
		}
	}

	@Test
	public void twoGraphsAreExportedOneWithoutGuiAndBothReadBack() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("exported");
		project.create(null);
		project.open(null);
		project.getFolder("out").create(true, true, null);
		for (String id : new String[] { "g1", "g2" }) {
			// Each graph holds one note node with gui attributes, so the exported text shows
			// whether they were stripped.
			String xml = "<?xml version='1.0' encoding='UTF-8'?><Graph id='" + id + "' name='" + id + "'><Global/><Phase number='0'>"
					+ "<Node enabled='enabled' guiName='Note' guiX='20' guiY='20' id='NOTE0' type='GRAPH_NOTE'/></Phase></Graph>";
			project.getFile(id + ".grf").create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		}
		// The wizard is given the folder's file-system path, not a workspace path.
		String out = project.getFolder("out").getLocation().toOSString();
		export(project.getFile("g1.grf"), false, out);
		export(project.getFile("g2.grf"), true, out);
		// The export writes through the file system, so the workspace is refreshed before the
		// files are read as workspace resources.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);

		assertEquals("g1", new ETLGraphBuilder().buildGraphModel(project.getFile("out/g1.grf")).getId());
		assertEquals("g2", new ETLGraphBuilder().buildGraphModel(project.getFile("out/g2.grf")).getId());
		assertTrue(new String(Files.readAllBytes(project.getFile("out/g1.grf").getLocation().toFile().toPath()), StandardCharsets.UTF_8).contains("guiX"));
		// No "gui" anywhere means guiName, guiX and guiY were all removed from g2.
		assertFalse(new String(Files.readAllBytes(project.getFile("out/g2.grf").getLocation().toFile().toPath()), StandardCharsets.UTF_8).contains("gui"));
	}

	/** Export with the insert options writes a shared lookup table's own definition and keeps unreadable metadata as a reference. */
	@Test
	public void insertedExportWritesSharedLookupAndKeepsUnreadableMetadataReferenced() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("inserted");
		project.create(null);
		project.open(null);
		project.getFolder("out").create(true, true, null);
		// A one-field delimited record that the lookup config points to.
		project.getFile("rec.fmt").create(new ByteArrayInputStream("<Record name='rec' type='delimited' fieldDelimiter=';' recordDelimiter='\\n'><Field name='code' type='string'/></Record>".getBytes(StandardCharsets.UTF_8)), true, null);
		// A shared lookup config that defines a simpleLookup table keyed on field code.
		project.getFile("shared.cfg").create(new ByteArrayInputStream("type=simpleLookup\nname=shared\nkey=code\nmetadata=rec.fmt\n".getBytes(StandardCharsets.UTF_8)), true, null);
		// The metadata points at missing.fmt, which is never created, and the lookup table points
		// at the shared config.
		String xml = "<?xml version='1.0' encoding='UTF-8'?><Graph id='g' name='g'><Global><Metadata id='Metadata1' fileURL='missing.fmt'/>"
				+ "<LookupTable id='LKP1' type='sharedLookup' lookupConfig='shared.cfg'/></Global><Phase number='0'/></Graph>";
		project.getFile("g.grf").create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		export(project.getFile("g.grf"), false, project.getFolder("out").getLocation().toOSString());

		String out = new String(Files.readAllBytes(project.getFolder("out").getLocation().append("g.grf").toFile().toPath()), StandardCharsets.UTF_8);
		// (?s) lets "." match newlines; the export must write the lookup table with type
		// simpleLookup taken from the config, and leave the metadata as a fileURL reference.
		assertTrue(out, out.matches("(?s).*<LookupTable[^>]* type=\"simpleLookup\".*") && out.matches("(?s).*<Metadata [^>]*fileURL=\"missing.fmt\".*"));
	}

	/** A graph of a project kept outside the workspace cannot be exported into its own folder. */
	@Test
	public void exportIntoTheSourceFolderOfAnOutsideProjectIsRefused() throws Exception {
		// The project's location is set to a temporary directory, so it lies outside the
		// workspace.
		File folder = Files.createTempDirectory("outside").toFile();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("outside");
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("outside");
		description.setLocation(new Path(folder.getAbsolutePath()));
		project.create(description, null);
		project.open(null);
		String xml = "<?xml version='1.0' encoding='UTF-8'?><Graph id='g' name='g'><Global/><Phase number='0'/></Graph>";
		IFile graph = project.getFile("g.grf");
		graph.create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		GraphExportWizard wizard = new GraphExportWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(graph));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		try {
			dialog.create();
			// The output directory is the project's own folder, which the page must not accept.
			find(dialog.getShell(), Combo.class, null).setText(folder.getAbsolutePath());
			assertFalse(wizard.page.isPageComplete());
		} finally {
			dialog.close();
		}
	}
}
