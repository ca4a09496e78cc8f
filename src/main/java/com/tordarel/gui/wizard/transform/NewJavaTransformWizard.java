/*
 * Sets up a single JDT new-class page, pre-filling its superclass and package fragment root from
 * values passed in through the setters, and creates the type when the wizard finishes.
 * setSuperClass can be called before or after addPages: the value is stored in a field and also
 * applied to the page if the page already exists. setSourceFolder only takes effect if it is
 * called before addPages. On finish, finishPage creates the type, and performFinish then selects
 * the resulting resource in the workspace and opens it in an editor.
 */
package com.tordarel.gui.wizard.transform;

import com.tordarel.gui.ProductCustomization;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.internal.ui.wizards.NewElementWizard;
import org.eclipse.jdt.ui.wizards.NewClassWizardPage;
import org.eclipse.ui.INewWizard;

/**
 * Wizard that creates a new Java transform class.
 */
public class NewJavaTransformWizard extends NewElementWizard implements INewWizard {
	private NewClassWizardPage classPage;
	/**
	 * Both stay null unless set; while null, the page keeps the defaults that init derived from
	 * the current selection.
	 */
	private String sourceFolder, superClass;

	public void setSourceFolder(String sourceFolder) {
		this.sourceFolder = sourceFolder;
	}
	
	public void setSuperClass(String superClass) {
		this.superClass = superClass;
		
		if (this.classPage != null) {
			this.classPage.setSuperClass(this.superClass, true);
		}
	}
	
	public NewJavaTransformWizard() {
		setDefaultPageImageDescriptor(JavaPluginImages.DESC_WIZBAN_NEWCLASS);
		setDialogSettings(JavaPlugin.getDefault().getDialogSettings());
		setWindowTitle("New "+ProductCustomization.getShortProductName()+ " Java Transform");
	}

	public void addPages() {
		// The page is built only once, so later calls reuse it together with its settings.
		if (classPage == null) {
			classPage = new NewClassWizardPage();
			
			classPage.init(getSelection());
			classPage.setTitle(ProductCustomization.getShortProductName() + " Java Transform");
			classPage.setDescription("Create a new "+ProductCustomization.getShortProductName()+" Java Transform");
			
			if (this.superClass != null) {
				classPage.setSuperClass(this.superClass, true);
			}
		
			if (this.sourceFolder != null) {
				try {
					// The root is the workspace path in sourceFolder with a trans child appended;
					// for example, "/proj/src" becomes "/proj/src/trans".
					IPath path = new Path(this.sourceFolder + "/trans");
					IResource res = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
					// If no member exists at that path, res is null and the resulting exception is
					// caught below, so the page keeps the root chosen by init.
					IProject proj = res.getProject();
					IJavaProject jproject = JavaCore.create(proj);

					IPackageFragmentRoot fCurrRoot =          
					            jproject.getPackageFragmentRoot(res);

					classPage.setPackageFragmentRoot(fCurrRoot, true);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		addPage(classPage);
	}

	protected void finishPage(IProgressMonitor monitor) throws InterruptedException, CoreException {
		classPage.createType(monitor);
	}
	
	public IJavaElement getCreatedElement() {
		return classPage.getCreatedType();
	}

	/**
	 * Creation runs forked only for a top-level class; when an enclosing type is selected, it does
	 * not run forked.
	 */
	protected boolean canRunForked() {
		return !classPage.isEnclosingTypeSelected();
	}

	@Override
	public boolean performFinish() {
		warnAboutTypeCommentDeprecation();
		boolean res= super.performFinish();
		if (res) {
			// The cast below requires the modified resource to be a file.
			IResource resource= classPage.getModifiedResource();
			if (resource != null) {
				selectAndReveal(resource);
				openResource((IFile) resource);
			}
		}
		return res;
	}
}
