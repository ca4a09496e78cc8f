/*
 * Opens a URL connection on a background thread as a progress-dialog task, to check that the
 * resource can be connected to and its input stream opened, and then closes everything again. run
 * starts the worker, polls it for completion or cancellation, and reports a recorded failure as
 * InvocationTargetException. The worker and the waiting thread share the connection and failure
 * fields. While connecting, the JVM-wide default Authenticator is cleared, and afterwards it is
 * reinstalled from the Eclipse org.eclipse.core.net authenticator extension point.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.protocols.amazon.S3InputStream;

public class ConnectOperation implements IRunnableWithProgress {
	
	private static final TextResource connectingText = GraphEditor.getResources().createText("URLConnection.Connecting",
			"Connecting to ");
	private static final TextResource refreshingText = GraphEditor.getResources().createText("URLConnection.Refreshong",
			"Refreshing ");
	private static final TextResource connectionErrorText = GraphEditor.getResources().createText(
			"InitiateConnection.ConnectionError", "Connection failed");
	private static final TextResource refreshErrorText = GraphEditor.getResources().createText(
			"InitiateConnection.RefreshongGError", "Refreshing failed");
	
	private static final TextResource connectionCancelText = GraphEditor.getResources().createText(
			"InitiateConnection.ConnectionCancel", "Connection cancelled");
	private static final TextResource refreshCancelText = GraphEditor.getResources().createText(
			"InitiateConnection.RefreshongCancel", "Refreshing cancelled");
	
    /**
     * Milliseconds the calling thread sleeps between checks of the worker and the monitor.
     */
    private static final int pollInterval = 10;
    
    private URL url;
    private Proxy proxy;
    private URLConnection connection = null;
    /**
     * Exception from the last worker run, or null on success; run reads it only after the worker
     * has ended.
     */
    private Exception failure;
    
    /**
     * Without a proxy, the connection comes from FileUtils.getAuthorizedConnection(url) alone.
     */
    public ConnectOperation(URL url){
    	this(url, null);
    }
    
	public ConnectOperation(URL url, Proxy proxy) {
		this.url = url;
		this.proxy = proxy;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		
		final IProgressMonitor progress = monitor;
		// A null URL selects the refreshing wording here and in the cancel and error messages.
		progress.beginTask(url != null ? connectingText.toString() + url.getHost() : refreshingText.toString(), 100);
		
		Thread executor=new Thread() {
		      public void run() {
		    	  InputStream is = null;
		    	  
					try {
						progress.worked(20);
						// Clearing the global default Authenticator keeps any installed one from
						// answering credential requests during this connection; the finally block
						// installs one again.
						Authenticator.setDefault(null);
						
						connection = proxy == null ? FileUtils.getAuthorizedConnection(url) : FileUtils.getAuthorizedConnection(url, proxy);
				        connection.connect();
				        
				        // S3 addresses are read through S3InputStream with the same proxy instead
				        // of the connection's own stream. Either way, the stream is opened only to
				        // prove access and is closed in the finally block.
				        if (S3InputStream.isS3File(url)){
				        	is = new S3InputStream(url, proxy);
				        } else {
				        	is = connection.getInputStream();
				        }
				        
						progress.worked(70);
						failure = null;
					} catch (Exception e) {
						failure = e;
					} finally {
						
						// Reinstalls the Authenticator built from the first configuration element
						// of the first extension of this extension point. With no extension or no
						// element, the default stays null.
						IExtensionPoint exp = RegistryFactory.getRegistry().getExtensionPoint("org.eclipse.core.net", "authenticator");
						IExtension[] extensions = exp.getExtensions();
						if (extensions.length > 0) {
							IExtension extension = extensions[0];
							IConfigurationElement[] configs = extension.getConfigurationElements();
							if (configs.length > 0) {
								try {
									IConfigurationElement config = configs[0];
									Authenticator.setDefault((Authenticator)config.createExecutableExtension("class"));
								} catch (CoreException ex) {
									GuiPlugin.logErrorMessage("Failed to restore Authenticator", ex);
								}
							}
						}
					
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								GuiPlugin.log(e);
							}
				        }
						// HTTP connections are disconnected so the connection is released; other
						// connection types are left to the stream close above.
						if (connection instanceof HttpURLConnection){
							((HttpURLConnection)connection).disconnect();
						}
						progress.worked(100);
						progress.done();
					}
		      }
		      };
		      executor.start();
		      // Cancelling ends only this wait; the worker thread keeps running through its
		      // finally block. Once isAlive returns false, the worker's writes to failure are also
		      // visible to this thread.
		      while (executor.isAlive()) {
		    	  if (monitor.isCanceled()) {
		            throw new InterruptedException(
		            		url != null ? connectionCancelText.toString() : refreshCancelText.toString());
		          }
		    	  Thread.sleep(pollInterval);
		      }
		      // The cause's message is appended in parentheses, for example "Connection failed
		      // (Connection refused)".
		      if (failure != null){ 
				throw new InvocationTargetException(failure,
						url != null ? connectionErrorText.toString() + " (" + failure.getMessage() + ")" :
							refreshErrorText.toString() + " (" + failure.getMessage() + ")");
		}
	}

}
