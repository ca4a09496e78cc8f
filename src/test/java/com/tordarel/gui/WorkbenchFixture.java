package com.tordarel.gui;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

import com.tordarel.gui.editors.MultiPageGraphEditor;
import com.tordarel.gui.wizard.project.CloverProjectWizard;

/**
 * What the in-workbench tests share: projects made by the plug-in's new-project wizard, files in them, the graph
 * editor, and the event loop.
 */
public class WorkbenchFixture {

	/** A graph with a reader, a trash component, an edge between them and its metadata. */
	public static final String GRAPH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Graph id=\"g1\" name=\"g1\">\n<Global>\n"
			+ "<Metadata id=\"Metadata0\">\n<Record name=\"person\" type=\"delimited\" fieldDelimiter=\";\" recordDelimiter=\"\\n\">\n"
			+ "<Field name=\"name\" type=\"string\"/>\n<Field name=\"age\" type=\"integer\"/>\n</Record>\n</Metadata>\n"
			+ "</Global>\n<Phase number=\"0\">\n"
			+ "<Node id=\"DATA_READER0\" type=\"DATA_READER\" fileURL=\"${DATAIN_DIR}/people.txt\" guiX=\"20\" guiY=\"20\"/>\n"
			+ "<Node id=\"TRASH0\" type=\"TRASH\" guiX=\"300\" guiY=\"20\"/>\n"
			+ "<Edge id=\"Edge0\" fromNode=\"DATA_READER0:0\" toNode=\"TRASH0:0\" metadata=\"Metadata0\"/>\n"
			+ "</Phase>\n</Graph>\n";

	/** How often the licence activation wizard was shown and closed (there is no licence: it always shows). */
	public static int licenceWizardsClosed;

	/** The texts of the message and error dialogs that the code opened and the watch closed, oldest first. */
	public static final List<String> messagesClosed = new ArrayList<>();

	static {
		// The watch starts when the class loads, and that must happen on the UI thread because
		// Display.getCurrent() returns null on any other thread.
		watchDialogs();
	}

	/** Starts the watch (the harness does so before the first test). */
	public static void start() {
	}

	/**
	 * Closes the licence activation wizard with its Close button whenever it shows, and the message and error dialogs
	 * the code opens (keeping their texts), as their user would, so that no modal dialog stops the tests.
	 */
	private static void watchDialogs() {
		Display d = Display.getCurrent();
		for (Shell s : d.getShells()) {
			// Shells not backed by a Window have no data and are left alone.
			if (s.isDisposed() || !s.isVisible() || s.getData() == null) continue;
			// Matched by class name only; a class with another name is not closed here.
			if (s.getData().getClass().getName().equals("com.tordarel.gui.dialog.LicenseWizardDialog")) {
				Button close = cancelButton(s);
				// With no Cancel button yet, the wizard is tried again on the next tick.
				if (close != null) {
					close.notifyListeners(SWT.Selection, new Event());
					licenceWizardsClosed++;
				}
			} else if (s.getData() instanceof MessageDialog || s.getData() instanceof ErrorDialog) {
				StringBuilder text = new StringBuilder();
				labels(s, text);
				// The texts are gathered before closing, because the labels are disposed with the
				// shell.
				messagesClosed.add(text.toString().trim());
				System.out.println("closed dialog: " + text.toString().trim());
				s.close();
			}
		}
		// Re-arms itself every 100 ms for the rest of the run; timerExec runs it on the UI thread.
		d.timerExec(100, WorkbenchFixture::watchDialogs);
	}

	private static void labels(Composite c, StringBuilder text) {
		for (Control child : c.getChildren()) {
			if (child instanceof Label) text.append(((Label) child).getText()).append('\n');
			if (child instanceof Text) text.append(((Text) child).getText()).append('\n');
			if (child instanceof Composite) labels((Composite) child, text);
		}
	}

	private static Button cancelButton(Composite c) {
		for (Control child : c.getChildren()) {
			// Dialog buttons carry their id as Integer data; comparing through Integer.valueOf
			// copes with null data.
			if (child instanceof Button && Integer.valueOf(IDialogConstants.CANCEL_ID).equals(child.getData()))
				return (Button) child;
			if (child instanceof Composite) {
				Button b = cancelButton((Composite) child);
				if (b != null) return b;
			}
		}
		return null;
	}

	public static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** The project of that name, made by the plug-in's new-project wizard the first time. */
	public static IProject project(String name) {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// The wizard runs only once per name; later calls return the existing project as it is.
		if (p.exists()) return p;
		CloverProjectWizard wizard = new CloverProjectWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		wizard.setDefaultProjectName(name);
		WizardDialog dialog = new WizardDialog(shell(), wizard);
		// Non-blocking, so open() returns and performFinish can be called without a user.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			if (!wizard.performFinish()) throw new IllegalStateException("new project wizard refused " + name);
		} finally {
			// Closed even when finishing fails or throws.
			dialog.close();
		}
		// Lets the events queued while the project was created run.
		spin();
		return p;
	}

	/** Writes the file, making its folders. */
	public static IFile file(IProject project, String path, String content) throws CoreException {
		IFile f = project.getFile(path);
		mkdirs(f.getParent());
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		// An existing file is overwritten, so a test can reuse a path.
		if (f.exists()) f.setContents(in, true, false, null);
		else f.create(in, true, null);
		return f;
	}

	private static void mkdirs(IContainer c) throws CoreException {
		// Creates missing parents first, recursing up to the first folder that exists or to the
		// project.
		if (c instanceof IFolder && !c.exists()) {
			mkdirs(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	public static IEditorPart open(IFile f) throws PartInitException {
		IEditorPart e = IDE.openEditor(page(), f, true);
		spin();
		return e;
	}

	/** Opens the graph file in the graph editor. */
	public static MultiPageGraphEditor openGraph(IFile f) throws PartInitException {
		return (MultiPageGraphEditor) open(f);
	}

	/**
	 * Drives the next dialog that opens (while the code under test blocks in its modal open()) with the driver, then
	 * closes its shell if the driver left it open; gives up after 20 s.
	 */
	public static void onDialog(Consumer<Shell> driver) {
		Display d = Display.getCurrent();
		// Shells already open are excluded, so only the newly opened dialog is driven.
		List<Shell> before = Arrays.asList(d.getShells());
		d.timerExec(200, new Runnable() {
			// 100 tries, 200 ms apart, give up after about 20 s.
			int tries = 100;

			public void run() {
				// The licence wizard is left to the watch, and progress dialogs to the operation
				// that runs them.
				for (Shell s : d.getShells())
					if (!before.contains(s) && s.isVisible() && s.getData() instanceof Window
							&& !s.getData().getClass().getName().endsWith("LicenseWizardDialog") && !(s.getData() instanceof ProgressMonitorDialog)) {
						try {
							driver.accept(s);
						} finally {
							// The shell is closed even if the driver throws, so the blocked open()
							// returns.
							if (!s.isDisposed()) s.close();
						}
						return;
					}
				// When the tries run out, nothing more happens and the test carries on.
				if (--tries > 0) d.timerExec(200, this);
			}
		});
	}

	/** The button of that label (mnemonics left out) in the control tree, or null. */
	public static Button button(Composite c, String label) {
		for (Control child : c.getChildren()) {
			// "&" is removed so that "&Next >" matches "Next >".
			if (child instanceof Button && ((Button) child).getText().replace("&", "").equals(label)) return (Button) child;
			if (child instanceof Composite) {
				Button b = button((Composite) child, label);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** The controls of that class in the control tree, in order. */
	public static <T extends Control> List<T> find(Composite c, Class<T> type) {
		return all(c, type);
	}

	/** Presses the first tool bar item of that tooltip in the control tree, as its user would. */
	public static void pressTool(Composite c, String tooltip) {
		for (ToolBar bar : find(c, ToolBar.class))
			for (ToolItem item : bar.getItems())
				if (tooltip.equals(item.getToolTipText())) {
					item.notifyListeners(SWT.Selection, new Event());
					spin();
					return;
				}
		throw new IllegalStateException("no tool " + tooltip);
	}

	/** Presses the button as its user would. */
	public static void press(Button b) {
		b.notifyListeners(SWT.Selection, new Event());
		spin();
	}

	/** Runs what is queued on the event loop. */
	public static void spin() {
		Display d = Display.getCurrent();
		// Returns once the queue is empty; it does not wait for new events.
		while (d.readAndDispatch()) {
		}
	}

	/** Runs the event loop for about that long. */
	public static void spin(long millis) {
		long end = System.currentTimeMillis() + millis;
		Display d = Display.getCurrent();
		while (System.currentTimeMillis() < end) {
			// Sleeps 10 ms only when no event is waiting, so the loop does not spin idle; an
			// interrupt ends it early.
			if (!d.readAndDispatch()) try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs the action on the next shell that opens for a window of that type (a modal dialog the code under test
	 * opens), from the event loop that dialog runs; a failing action is printed and the shell disposed, so the
	 * dialog cannot block the test.
	 */
	public static void onShell(Class<? extends Window> type, Consumer<Shell> action) {
		Display d = Display.getCurrent();
		List<Shell> before = Arrays.asList(d.getShells());
		// A 30 s limit, counted from when the watch is queued.
		long end = System.currentTimeMillis() + 30000;
		d.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : d.getShells()) {
					if (!before.contains(s) && s.isVisible() && type.isInstance(s.getData())) {
						try {
							action.accept(s);
						} catch (Throwable e) {
							e.printStackTrace();
							s.dispose();
						}
						return;
					}
				}
				if (System.currentTimeMillis() < end) d.timerExec(100, this);
			}
		});
	}

	/** Presses the dialog button of that id (IDialogConstants). */
	public static void press(Shell s, int buttonId) {
		for (Button b : all(s, Button.class)) {
			if (Integer.valueOf(buttonId).equals(b.getData())) {
				b.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		// An AssertionError, so a missing button fails the test.
		throw new AssertionError("no button " + buttonId);
	}

	/** The controls of that type below the composite, in creation order. */
	public static <T> List<T> all(Composite c, Class<T> type) {
		List<T> ret = new ArrayList<>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child)) ret.add(type.cast(child));
			// Also recurses into a matching composite, so matches nested inside it are found.
			if (child instanceof Composite) ret.addAll(all((Composite) child, type));
		}
		return ret;
	}
}
