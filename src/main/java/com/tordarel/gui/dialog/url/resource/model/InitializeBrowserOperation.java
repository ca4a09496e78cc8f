/*
 * Loads a browser's initial data away from the calling thread for a progress dialog. The worker
 * applies the data element to the browser and then reads the model's current resource and listing,
 * which the getters expose once run returns normally. run polls the worker every 10 ms. On
 * cancellation it releases the browser and throws InterruptedException, and it rethrows any worker
 * Throwable wrapped in InvocationTargetException.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.editors.GraphEditor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class InitializeBrowserOperation implements IRunnableWithProgress {
	
	private static final TextResource initializingText = GraphEditor.getResources().createText("URLConnection.Connecting",
			"Initializing browser data");
	private static final TextResource failedText = GraphEditor.getResources().createText(
			"InitiateConnection.ConnectionError", "Initializing failed");
	
	private static final TextResource cancelledText = GraphEditor.getResources().createText(
			"InitiateConnection.ConnectionCancel", "Initializing cancelled");
	
    private static final int pollInterval = 10;
        
    private Throwable failure;
	private VirtualBrowser browser;
	private URLDialogDataElement dataElement;
	private URLResource[] resources;
	private Object currentResource;
	
	public InitializeBrowserOperation(VirtualBrowser vBrowser, URLDialogDataElement dataElement) {
		this.browser = vBrowser;
		this.dataElement = dataElement;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		
		final IProgressMonitor progress = monitor;
		progress.beginTask(initializingText.toString(), 100);
		
		Thread executor=new Thread() {
		      public void run() {
					try {
						progress.worked(20);
						// The model is queried only after setInitialData, so the resource and
						// listing reflect this data element.
						browser.setInitialData(dataElement);
						progress.worked(70);
					    currentResource = browser.getResourceModel().getResource();
						resources = browser.getResourceModel().listURLResources();
						
						failure = null;
					} catch (Throwable e) {
						failure = e;
						browser.release();
					} 
					progress.worked(100);
					progress.done();
		      }
		      };
		      executor.start();
		      while (executor.isAlive()) {
		    	  if (monitor.isCanceled()) {
		    		// The browser is released before throwing; the worker thread is not
		    		// interrupted and finishes on its own.
		    		browser.release();
		            throw new InterruptedException(cancelledText.toString());
		          }
		    	  Thread.sleep(pollInterval);
		      }
		      if (failure != null){ 
				throw new InvocationTargetException(failure, failedText.toString() + " (" + failure.getMessage() + ")");
		}
	}
	
	/**
	 * Null until a worker run has completed the listing.
	 */
	public URLResource[] getResources() {
		return resources;
	}
	
	public Object getCurrentResource() {
		return currentResource;
	}

}
