/*
 * Builds a single-choice list of transform subtypes found in the project of the active file
 * editor. On each selection, it passes the chosen type's fully qualified name to the enclosing
 * wizard as the superclass. The list is filled once, in createControl, from a map of simple names
 * to qualified names, and selections are later looked up in the same map. The page starts
 * incomplete and is complete only while an item is selected.
 */
package com.tordarel.gui.wizard.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.text.Collator;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page that lists every subtype of org.aldetec.component.Transform in the active editor's
 * project and passes the chosen one to the enclosing NewJavaTransformWizard as the superclass.
 */
public class TransformSelectionPage extends WizardPage {
	List transformTypeList;
		
	private static final TextResource titleText = GraphEditor.getResources().createText("TransformSelectionPage.title", "Select Transform Type");
	private static final TextResource descriptionText = GraphEditor.getResources().createText("TransformSelectionPage.desc", "Select type of transform to implement");

	/**
	 * The map is keyed by simple name, so two subtypes with the same simple name in different
	 * packages collapse into one entry, and the one that getAllSubtypes returns later wins.
	 */
	private HashMap<String, String> subtypeNames;
	
	public TransformSelectionPage(String pageName) {
		super(pageName);
		this.subtypeNames = new HashMap<String, String>();
		
		this.setTitle(titleText.toString());
		this.setDescription(descriptionText.toString());
		// Because the page starts incomplete, the wizard cannot move past it before a type is
		// chosen.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout());
		
		// This line requires an active workbench window and page; only the editor itself may be
		// null.
		IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		
		if (editorPart != null && editorPart.getEditorInput() instanceof IFileEditorInput) {
			// Only an active editor backed by a workspace file is used; any other input
			// type leaves the list empty.
			IFileEditorInput input = (IFileEditorInput) editorPart.getEditorInput();
			IFile file = input.getFile();
			
			IProject activeProject = file.getProject();
			
			// The cast to the internal JavaProject class relies on JavaCore.create returning that
			// implementation.
			JavaProject javaProject = (JavaProject) JavaCore.create(activeProject);
			try {
				// findType returns null when the interface is not on the project's build path, and
				// the list is then left empty.
				IType myInterface = javaProject.findType("org.aldetec.component", "Transform");
				if (myInterface != null) {
				ITypeHierarchy hierarchy = myInterface.newTypeHierarchy(new NullProgressMonitor());
				
				// getAllSubtypes returns both direct and indirect subtypes, so classes that extend
				// other Transform implementations are listed too.
				IType[] subTypes = hierarchy.getAllSubtypes(myInterface);
				
				for (IType tip : subTypes)
					this.subtypeNames.put(tip.getElementName(), tip.getFullyQualifiedName());
				}
			} catch (JavaModelException e) {
				e.printStackTrace();
			}
		}
		
		this.transformTypeList = new List(composite, SWT.SINGLE | SWT.V_SCROLL);
		// Items are shown in the map's key order, sorted with the default-locale Collator; for
		// example, "alpha" comes before "Beta", whereas plain String ordering would put "Beta"
		// first.
		String[] items = this.subtypeNames.keySet().toArray(new String[this.subtypeNames.size()]);
		Arrays.sort(items, Collator.getInstance());
		this.transformTypeList.setItems(items);
		this.transformTypeList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				onSelectionChanged();
			}
		});
		
		GridData data = new GridData(GridData.FILL_BOTH);
		// This sets a preferred list height of 400 pixels.
		data.heightHint = 400;
		this.transformTypeList.setLayoutData(data);
		
		this.setControl(composite);
	}
	
	private void onSelectionChanged() {
		if (this.transformTypeList != null) {
			// With SWT.SINGLE, at most one item can be selected, so index 0 below is the choice.
			boolean pageComplete = this.transformTypeList.getSelectionCount() > 0;

			this.setPageComplete(pageComplete);
			// The cast requires this page to be hosted by a NewJavaTransformWizard or a subclass
			// of it. Deselecting only marks the page incomplete and leaves the previously set
			// superclass on the wizard.
			if(pageComplete) {
				((NewJavaTransformWizard) getWizard()).setSuperClass(this.subtypeNames.get(this.transformTypeList.getSelection()[0]));
			}
		}
	}
}
