/*
 * Lets the user inspect the data of one selected component, either as plain text read from the
 * file its "file"-type property names or as records in a grid. calculateEnabled decides whether
 * the component acts as a source or a sink and which view modes its descriptor allows, storing
 * this in fields that run then reads. run therefore assumes calculateEnabled was last evaluated
 * for the same selection. While run works, a transformation graph built from the component's graph
 * is registered with ContextProvider, and it is unregistered in a finally block on every exit
 * path. In grid mode, a nested loader fetches records chunk by chunk through a runtime simulation.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.dialog.FileURLReadOptions;
import com.tordarel.gui.dialog.GridViewDataDialog;
import com.tordarel.gui.dialog.ReadFileURLDialog;
import com.tordarel.gui.dialog.SettingsStore.SettingsException;
import com.tordarel.gui.dialog.ViewDataDialog;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.descriptors.ComponentCategories2;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.runtime.CloverRuntime;
import com.tordarel.gui.plugin.runtime.CloverRuntimeException;
import com.tordarel.gui.plugin.runtime.NewSimulation;
import com.tordarel.gui.plugin.runtime.ViewDataOptions;
import com.tordarel.gui.utils.ResourceUtil;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.aldetec.graph.ContextProvider;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Action for viewing data flowing trough all ports of selected component.
 */
public class ViewDataAction extends SelectionAction {

	public static final String ACTION_ID = "ViewDataComponent";
	
	/**
	 * Set by calculateEnabled: true for a reader-like component with outputs and no input
	 * connectors, and false for a writer-like component with input ports.
	 */
	private boolean isSource;
	/**
	 * Starts as the descriptor's flag, but run narrows it to whether the file resource can
	 * actually be found. The narrowed value stays until calculateEnabled runs again.
	 */
	private boolean viewPlainData;
    private boolean viewGridData;
	
	public ViewDataAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected void init() {
		super.init();
		setId(ACTION_ID);
		setText(ActionsMessages.ViewDataComponentAction_viewDataText);
		setToolTipText(ActionsMessages.ViewDataComponentAction_viewDataTooltip);
	}

	/**
	 * Requires exactly one selected edit part whose model is a component that allows at least one
	 * view mode. The source rule is tested first, so a deprecated component with output ports and
	 * no input connectors counts as a source even if it has input ports.
	 */
	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
    	if (selected.size() != 1) return false;
        Object o = selected.get(0);
        if (!(o instanceof AbstractEditPart)) {
            return false;
        }
        final AbstractEditPart epart = (AbstractEditPart) o;
        
        // enable on edit part - component
        if (epart.getModel() instanceof ETLComponent) {
        	ETLComponent component = (ETLComponent) epart.getModel();
        	if(!component.getComponentDescriptor().isViewPlainData() && !component.getComponentDescriptor().isViewGridData()){
        	    return false;
        	}
        	
        	// enable if component is reader or deprecated and it hasn't input connectors and has at least one output connector
        	if ((component.getComponentDescriptor().getCategory().equals(ComponentCategories2.READERS) || component.getComponentDescriptor().getCategory().equals(ComponentCategories2.DEPRECATED)) 
        			&& component.getOutputPortsSize() > 0 
        			&& component.getInputConnectors().isEmpty()) {
        		isSource = true;
        		viewPlainData = component.getComponentDescriptor().isViewPlainData();
        	    viewGridData = component.getComponentDescriptor().isViewGridData();
        		return true;
        	}
        	
        	// or if component is writer or deprecated and has at least one input port
        	if ((component.getComponentDescriptor().getCategory().equals(ComponentCategories2.WRITERS) || component.getComponentDescriptor().getCategory().equals(ComponentCategories2.DEPRECATED))
        			&& component.getInputPortsSize() > 0) {
        		isSource = false;
                viewPlainData = component.getComponentDescriptor().isViewPlainData();
                viewGridData = component.getComponentDescriptor().isViewGridData();
                return true;
        	}
        }
		return false;
	}

   public void run() {
     List<?> selected = getSelectedObjects();
     // The unchecked casts rely on calculateEnabled having accepted exactly one component edit
     // part.
     AbstractEditPart aep = (AbstractEditPart)selected.get(0);
     ETLComponent component = (ETLComponent) aep.getModel();

     try {
       // Registered before any property or resource lookup; the finally block below undoes it even
       // on early return or exception.
       ContextProvider.registerGraph(component.getGraph().createTransformationGraphForCompiler());

       ExString charset = (ExString) component.getPropertyValue("charset");
       
       // Plain-text viewing needs a property of type "file"; without one it is switched off here
       // regardless of the descriptor.
       viewPlainData = viewPlainData && component.getComponentDescriptor().hasPropertyType("file");
       if (viewPlainData) {
         String fileURLPropertyName = component.getDescriptor().getPropertyNameFromPropertyType("file");
         String fileURL = ((ExString) component.getPropertyValue(fileURLPropertyName)).getValue();
         viewPlainData = resourceExists(component, fileURL);
         if (!viewPlainData) {
           // try to perform substitution of parameter ($x to 0 for example)
           fileURL = fileURL == null ? fileURL : fileURL.replaceAll("\\$", "0");
           viewPlainData = resourceExists(component, fileURL);
         }
       }
       // A sink with no readable file has nothing to show, so an error is displayed and run stops.
       // A source continues, because grid viewing does not need the file.
       if (!viewPlainData && !isSource) {
         String fileURLPropertyName = component.getDescriptor().getPropertyNameFromPropertyType("file");
         String fileURL = ((ExString) component.getPropertyValue(fileURLPropertyName)).getValue();
         if (fileURL != null) {
           MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
             ActionsMessages.ViewDataComponentAction_error,
             MessageFormat.format(ActionsMessages.ViewDataComponentAction_fileNotAvailable, fileURL));
         } else {
           MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
             ActionsMessages.ViewDataComponentAction_error, ActionsMessages.ViewDataComponentAction_fileNotSpecified);
         }

         return;
       }

       // Grid mode is offered only for sources. The charset property's value, or null when the
       // property is unset, is passed as the dialog's initial charset.
       final ViewDataDialog dialog = new ViewDataDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
         viewPlainData, isSource && viewGridData, charset != null ? charset.getValue() : null);
       dialog.setElement(component);
       dialog.create();
       String title = dialog.getShellText();
       final Shell sh = dialog.getShell();
       ShellUtils.centerBest(sh);
       if (dialog.open() == Dialog.CANCEL) {
         return;
       }

       // plain text mode
       if (dialog.getDisplayMode() == ViewDataDialog.MODE_PLAIN_TEXT) {
         String fileURLPropertyName = component.getDescriptor().getPropertyNameFromPropertyType("file");
         if (component.isPropertySet(fileURLPropertyName) == false) {
           MessageDialog.openError(Display.getDefault().getActiveShell(),
             ActionsMessages.ViewDataComponentAction_errorTitle,
             ActionsMessages.ViewDataComponentAction_fileURLNotSet);
           return;
         }

         String fileURL = ((ExString) component.getPropertyValue(fileURLPropertyName)).getValue();
         ReadFileURLDialog readFileURLDialog = new ReadFileURLDialog(PlatformUI.getWorkbench()
           .getActiveWorkbenchWindow().getShell(), title, new FileURLReadOptions(component.getGraph(),
           fileURL, dialog.getStartRecord(), dialog.getRecordCount(), dialog.getCharset()));
         // The text dialog is created and opened only when loadData reports success.
         if (readFileURLDialog.loadData()) {
           readFileURLDialog.create();
           ShellUtils.center(readFileURLDialog.getShell());
           readFileURLDialog.open();
         }

         return;
       }

       // grid data mode
       if (dialog.getDisplayMode() == ViewDataDialog.MODE_GRID) {
         Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
         // A null result means an error dialog has already been shown, so run simply returns.
         DataRecordMetadata metadata = getOutputMetadata(component);
         if (metadata == null) {
           return;
         }
         ViewDataOptions options = new ViewDataOptions(component, metadata, dialog.getStartRecord(), dialog.getRecordCount(),
           dialog.getFilter(), dialog.isTruncateStrings());
         GridViewDataDialog gridViewDataDialog = new GridViewDataDialog(shell, title, options.truncateStringsAndByteArrays());
         gridViewDataDialog.setMetadata(metadata);
         gridViewDataDialog.create();
         // open it
         ComponentDataLoader miniGraphDataLoader = new ComponentDataLoader(component, gridViewDataDialog, options);
         // fetch data
         try {
           // A SettingsException ends run silently; the grid dialog has been created but is never
           // opened.
           miniGraphDataLoader.load();
         } catch (SettingsException e) {
           return;
         }
         gridViewDataDialog.setChunkDataFetcher(miniGraphDataLoader);
         ShellUtils.center(gridViewDataDialog.getShell());
         gridViewDataDialog.open();
       }
     } finally {
       ContextProvider.unregister();
     }
   }
   
   /**
    * Supplies the fetch action with the component's graph, a runtime view-data simulation that
    * feeds the grid's record receiver, and the options for each following chunk.
    */
   private static class ComponentDataLoader extends SimulationFetchAction<ViewDataOptions> {
       private final ETLComponent component;
       ComponentDataLoader(ETLComponent component, GridViewDataDialog gridViewDataDialog, ViewDataOptions options) {
           super(gridViewDataDialog, options);
           this.component = component;
       }
       @Override
        ETLGraph getGraph() {
            return component.getGraph();
        }
        @Override
        NewSimulation createSimulation(CloverRuntime runtime, IFile file,
                ViewDataOptions fetchOptions) throws CloverRuntimeException,
                InterruptedException {
            return runtime.getViewData(file, fetchOptions, getRecordReceiver());
        }
        @Override
        String getDescription() {
            return "data view";
        }
        @Override
        ViewDataOptions createFetchOptions(int lastFetchedRecordNumber) {
            ViewDataOptions lastFetchOptions = getLastOptions();
            // The next chunk starts one record past the last one fetched and keeps every other
            // option. If record 100 was the last fetched, the next request starts at 101 with the
            // same count, filter and truncation.
            return new ViewDataOptions(lastFetchOptions.getComponent(), lastFetchOptions.getMetadata(), lastFetchedRecordNumber+1, lastFetchOptions.getRecordCount(), lastFetchOptions.getFilterExpression(), lastFetchOptions.truncateStringsAndByteArrays());
        }
    };
	
	private DataRecordMetadata getOutputMetadata(ETLComponent component) {
	    // Only the first output connector is used; a missing connector or one without metadata is
	    // reported as undefined and yields null.
	    if (component.getOutputConnectors().size() < 1 || component.getOutputConnectors().get(0).getMetadata() == null) {
            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                    ActionsMessages.ViewDataComponentAction_errorTitle, 
                    ActionsMessages.ViewDataComponentAction_connectorUndefined);
            return null;
	    } else {
	        try {
	            return component.getOutputConnectors().get(0).getMetadata().getMetadata();
            } catch (Exception e) {
                MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
                        ActionsMessages.ViewDataComponentAction_errorTitle, 
                        MessageFormat.format(ActionsMessages.ViewDataComponentAction_cannotOpenMetadataFile, 1) + e.getMessage());
                return null;
            }
	    }
    }

    /**
	 * Checks whether the resource (file, URL) given by the file URL exists
	 * in the context of the component's graph.
	 */
    private boolean resourceExists(ETLComponent component, String fileURL) {
        // A null URL, which comes from an unset property value, never counts as an existing
        // resource.
        if (fileURL == null) {
            return false;
        }

        // Existence means the URL can be resolved to a resource in the context of the component's
        // graph.
        ICommonResource resource = ResourceUtil.getResource(component.getGraph(), fileURL);

        return resource != null;
    }

}
