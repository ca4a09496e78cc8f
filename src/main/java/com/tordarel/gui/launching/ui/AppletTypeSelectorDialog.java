package com.tordarel.gui.launching.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.debug.ui.launcher.AppletLaunchConfigurationUtils;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.TwoPaneElementSelector;

/**
 * Two-pane dialog for selecting a type of a Java project or of the whole workspace.
 */
@SuppressWarnings("restriction")
public class AppletTypeSelectorDialog extends TwoPaneElementSelector {

    /**
     * Type label provider showing the package of the type
     */
    private static class TypeLabelProvider extends JavaElementLabelProvider {

        /**
         * The flag value is passed straight to the label provider and decides which parts of an
         * element's label are shown.
         */
        public TypeLabelProvider() {
            super(SHOW_PARAMETERS | SHOW_POST_QUALIFIED | SHOW_ROOT);
        }

        /**
         * Shows the package of the type, so the element passed in must be an IType.
         */
        @Override
		public Image getImage(Object element) {
            return super.getImage(((IType)element).getPackageFragment());
        }

        @Override
		public String getText(Object element) {
            return super.getText(((IType)element).getPackageFragment());
        }
    }
    
    /**
     * Runnable context to run the search in
     */
    private IRunnableContext runnableContext;
    
    private IJavaProject project;
    
    /**
     * An empty array of types.
     */
    private static final IType[] EMPTY_TYPES = new IType[0];

    /**
     * Constructor.
     * @param shell
     *            Parent shell of the dialog
     * @param context
     *            runnable context to support background activity.
     *            Needed for the type search.
     * @param project
     *            project to search in, or null for the whole workspace
     */
    public AppletTypeSelectorDialog(Shell shell, IRunnableContext context, IJavaProject project) {
        // The left pane lists types and the right pane lists their packages through
        // TypeLabelProvider.
        super(shell, new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_OVERLAY_ICONS), new TypeLabelProvider());
        // The context is required because the type search runs inside it.
        Assert.isNotNull(context);
        runnableContext = context;
        this.project = project;
    }

    /**
     * @see org.eclipse.jface.dialogs.SelectionStatusDialog#configureShell(Shell)
     */
    @Override
	protected void configureShell(Shell shell) {
        super.configureShell(shell);
    }

    /**
     * Open the dialog box.
     * 
     * @return the return code of the dialog
     */
    @Override
	public int open() {
        // Types are searched before the dialog opens; a null result means the user cancelled the
        // search.
        IType[] types = findAppletTypes();

        if (types == null) {
            return Dialog.CANCEL;
        }
        try {
            setElements(types);

            if (project != null) {
                project.getProject().members();
            }
        } catch (CoreException e) {
            e.printStackTrace();
        }

         return super.open();
    }

    /**
     * Get the non-binary types in the project, or in the whole workspace when no project is set
     * 
     * @return An array of types, or null if the search was cancelled.
     */
    private IType[] findAppletTypes() {
        IJavaProject[] projects;

        if (project == null) {
            try {
                projects = getJavaModel().getJavaProjects();
            } catch (JavaModelException jme) {
                return EMPTY_TYPES;
            }
        } else {
            projects = new IJavaProject[] { project };
        }
        // One progress unit for each project searched.
        final int nElements = projects.length;
        // Working in a set keeps a type that turns up in more than one project from being listed
        // twice.
        final Set results = new HashSet(nElements); // Sets needed to avoid duplicating results
        final IJavaProject[] javaProjects = projects;
        boolean cancelled = false;

        try {
            // Runs forked and cancellable; cancelling raises InterruptedException.
            runnableContext.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor pm) {
                    final int projectCount = nElements;
                    pm.beginTask("applet-types", projectCount);
                    for (int i = 0; i < projectCount; i++) {
                        IJavaProject jproject = javaProjects[i];
                        // Each project gets one unit of the parent monitor for its own hierarchy
                        // build.
                        IProgressMonitor sub_pm = new SubProgressMonitor(pm, 1);
                        results.addAll(findAppletSubtypes(sub_pm, jproject));
                        pm.worked(1);
                    }
                    pm.done();
                }
            });
        } catch (InvocationTargetException ite) {
        } catch (InterruptedException ie) {
            cancelled = true;
        }
        // Null tells open() to return CANCEL without showing the dialog.
        if (cancelled) {
            return null;
        }
        return (IType[])results.toArray(new IType[results.size()]);
    }

    /**
     * Creates a set of all non-binary subtypes of java.lang.Object in the given project.
     * 
     * @param pm a progress monitor to report progress
     * @param jproject the project to search in
     * @return Returns a set of types contained in the project
     */
    public static Set findAppletSubtypes(IProgressMonitor pm, IJavaProject jproject) {
        HashSet result = new HashSet(5);
        try {
        	IType javaLangObject= AppletLaunchConfigurationUtils.getMainType("java.lang.Object", jproject);
        	
            // Building the hierarchy is the costly step and uses one unit of the given monitor.
            ITypeHierarchy hierarchy = javaLangObject.newTypeHierarchy(jproject,new SubProgressMonitor(pm, 1));
            // Get a list containing all subtypes of java.lang.Object
            IType[] applets = hierarchy.getAllSubtypes(javaLangObject);
            
            int nSuperTypes = applets.length;
            if (nSuperTypes != 0) {
                    for (int i = 0; i < nSuperTypes; i++) {
                        // keep source types only
                        if (applets[i].isBinary() == false) {
                            result.add(applets[i]);
                        }
                    }
            }
        } catch (JavaModelException jme) {
        } catch (CoreException e) {}
        // Always marks the monitor done, even after a swallowed exception.
        pm.done();
        return result;
    }

	@Override
	public Control createDialogArea(Composite parent) {

        Control control = super.createDialogArea(parent);
        applyDialogFont(control);

        return control;
    }
	
    /**
     * Returns the java model.
     * 
     * @return the java model
     */
    private IJavaModel getJavaModel() {
        return JavaCore.create(getWorkspaceRoot());
    }

    /**
     * Returns the workspace root.
     * 
     * @return the workspace root
     */
    private IWorkspaceRoot getWorkspaceRoot() {
        return ResourcesPlugin.getWorkspace().getRoot();
    }
    
}
