package com.tordarel.gui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import com.tordarel.gui.utils.CompatibilityMarkers;

public class ProjectSelectionPage extends WizardPage {

	/**
	 * The id of the TordaRel Server nature for a project.
	 */
	private static final String SERVER_NATURE_ID = "com.tordarel.gui.runtime.server";

	/**
	 * The id of the TordaRel local runtime nature for a project.
	 * @see {@link #SERVER_NATURE_ID}
	 */
	private static final String LOCAL_NATURE_ID = "com.tordarel.gui.runtime.local";

	/**
	 * Table element of the page, where projects are listed.
	 */
	private Table projectTable;

	/**
	 * Creates a wizard page for CTL compatibility check.
	 */
	protected ProjectSelectionPage(String pageName) {
		super(pageName);
		setTitle("Select projects to be checked");
	}

	@Override
	public boolean isPageComplete() {
		// complete only if at least one project is checked
		if (isCurrentPage()) {
			for (TableItem item : projectTable.getItems()) {
				if (item.getChecked()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void createControl(Composite parent) {
		// The style value is passed as a raw number.
		Composite main = new Composite(parent, 128);
		main.setLayout(new GridLayout(1, false));
		main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Listing all the projects.
		TableViewer viewer = new TableViewer(main, SWT.BORDER | SWT.V_SCROLL | SWT.CHECK);
		projectTable = viewer.getTable();
		projectTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		projectTable.setHeaderVisible(true);
		projectTable.setLinesVisible(true);

		//Single column - Project.
		TableViewerColumn projectColumnViewer = new TableViewerColumn(viewer, 32);
		projectColumnViewer.getColumn().setText("Project");
		projectColumnViewer.getColumn().setWidth(400);
		projectColumnViewer.getColumn().setResizable(true);

		viewer.setContentProvider(new ProjectContentProvider());
		projectColumnViewer.setLabelProvider(new ProjectLabelProvider());

		//Providing projects as input.
		viewer.setInput(CompatibilityMarkers.getOpenProjects());

		//Checking our projects (those which have our natures enabled)
		for (TableItem item : projectTable.getItems()) {
			try {
				if (item.getData() instanceof IProject
						&& (((IProject) item.getData()).isNatureEnabled(LOCAL_NATURE_ID)
								|| ((IProject) item.getData()).isNatureEnabled(SERVER_NATURE_ID))){
					item.setChecked(true);
				}
			} catch (CoreException e) {
				IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
						"Cannot check nature of projects: " + e.getMessage(), e);
				ErrorDialog.openError(Display.getDefault().getActiveShell(), "Error",
						"Failed to initialize CTL Compatibility Check wizard.", status);
			}
		}

		//Listening on check state changes in the table. If one is found, the isPageComplete() method is ran
		//and the buttons on the page are updated according to the result.
		projectTable.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Selection events fire for row selection too; only check box toggles change
				// completeness.
				if (event.detail == SWT.CHECK) {
					setPageComplete(isPageComplete());
					getContainer().updateButtons();
				}
			}
		});

		// Bottom buttons
		Composite buttonsComposite = new Composite(main, 128);
		buttonsComposite.setLayout(new GridLayout(3, false));
		buttonsComposite.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));

		//Listener for the select all button
		Button selectAll = new Button(buttonsComposite, 128);
		selectAll.setText("Select All");
		// Acts on mouse down, so the button works from a mouse press but not from the keyboard.
		selectAll.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				setAllChecked(true);
				setPageComplete(isPageComplete());
				getContainer().updateButtons();
			}
		});

		//Listener for the invert selection button
		Button invert = new Button(buttonsComposite, 128);
		invert.setText("Invert Selection");
		invert.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				invertSelection();
				setPageComplete(isPageComplete());
				getContainer().updateButtons();
			}
		});

		//Listener for the deselect all button
		Button deselectAll = new Button(buttonsComposite, 128);
		deselectAll.setText("Deselect All");
		deselectAll.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				setAllChecked(false);
				setPageComplete(isPageComplete());
				getContainer().updateButtons();
			}
		});

		setControl(main);
		// Runs after the default checks so that Next shows the right state at once.
		setPageComplete(isPageComplete());
	}

	public List<IProject> getCheckedProjects() {
		List<IProject> projects = new ArrayList<IProject>();
		// Gives an empty list when the page control has not been created yet.
		if (projectTable != null) {
			for (TableItem item: projectTable.getItems()) {
				if (item.getData() instanceof IProject && item.getChecked()) {
					projects.add((IProject) item.getData());
				}
			}
		}
		return projects;
	}

	private void setAllChecked(boolean select) {
		for (TableItem item : projectTable.getItems()) {
			item.setChecked(select);
		}
	}

	private void invertSelection() {
		for (TableItem item : projectTable.getItems()) {
			item.setChecked(!item.getChecked());
		}
	}

	private class ProjectContentProvider extends ArrayContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof Object[]) {
				return (Object[]) inputElement;
			} else {
				return new Object[0];
			}
		}
	}

	private class ProjectLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof IProject) {
				return ((IProject) element).getName();
			} else {
				return null;
			}
		}
	}
}
