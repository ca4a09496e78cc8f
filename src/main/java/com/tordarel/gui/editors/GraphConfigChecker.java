/*
 * Runs a two-stage check of a graph file's configuration and turns the results into problem
 * markers on that file. checkConfiguration first clears the file's problem markers and the graph's
 * stored status. If the preference is on, it then runs the model's own check at once and schedules
 * a background job that asks the project's runtime to check the file. When the job ends, its done
 * listener reports on the UI thread either one error marker for a recorded exception or the
 * engine's status. If the project runtime returns no status, the worker may fall back to the
 * default runtime, asking the user unless static flags shared by every checker remember an earlier
 * "Always" or "Never".
 */
package com.tordarel.gui.editors;

import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.runtime.CloverRuntime;
import com.tordarel.gui.plugin.runtime.CloverRuntimeException;
import com.tordarel.gui.plugin.runtime.CloverRuntimeRepository;
import com.tordarel.gui.preferences.PluginPreferencesConstants;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.aldetec.exception.ConfigurationStatus;

/**
 * This class manages configuration check of a graph and visualization of resulting problems.
 * 
 */
public class GraphConfigChecker {
	
	/**
	 * File that gets the markers; when it is null, checkConfiguration does nothing at all, not
	 * even clearing markers.
	 */
	private IFile graphFile;
	
	/**
	 * Model that runs the fast check and holds the engine status applied in reportEngineProblems.
	 */
	private ETLGraph graph;
	
	// user's choice "Always" in the default runtime dialog
	private static boolean alwaysUseDefaultRuntime = false;
	
	// user's choice "Never" in the default runtime dialog
	private static boolean neverUseDefaultRuntime = false;
	
	/**
	 * Constructs configuration checker.
	 * @param graphFile
	 * @param graphModel
	 */
	public GraphConfigChecker(IFile graphFile, ETLGraph graphModel) {
		this.graphFile = graphFile;
		this.graph = graphModel;
	}
	
	/**
	 * Starts configuration check job on this graph. 
	 */
	public void checkConfiguration() {
		if (graphFile != null) {
			clearMarkers();
			// When this preference is off, the markers stay cleared and no check runs.
			if (PluginPreferencesConstants.getStore().getBoolean("rootCheckGraphConfiguration")) {
				// 1. run GUI check (fast)
				isConfigValid(); 
				// 2. run engine check (slow)
				startConfigJob();
			}
		}
	}
	
	/**
	 * removes all problem markers from editor
	 */
	private void clearMarkers() {
		try {
			// Removes problem markers and their subtypes at every depth, then resets the graph's
			// status so old engine results do not survive a new check; a CoreException is only
			// printed.
			graphFile.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			graph.setConfigurationStatus(null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks whether graph configuration is valid so the graph can be effectively executed.
	 * @return true if graph is valid, false otherwise
	 */
	private boolean isConfigValid() {
		// The model checks itself with a null argument, and applyResource ties the found problems
		// to the graph file.
		ConfigurationStatus2 status = graph.checkConfig(null);
		status.applyResource(graphFile);
		return status.isEmpty();
	}
	
	/**
	 * Runs from the job's done listener on a job thread; syncExec moves the marker work to the UI
	 * thread and blocks until it finishes.
	 */
	private void reportEngineProblems(final ConfigCheckJob engineProblemsUpdater) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// A recorded exception wins: the engine status is not applied when error is set.
				if (engineProblemsUpdater.error != null) {
					try {
						IMarker marker = graphFile.createMarker("com.tordarel.gui.CloverProblemMarker");
						// For example, an InvocationTargetException wrapping an exception with
						// message "x" gives "ENGINE: Error during graph initialization (x).",
						// using the wrapped cause's message.
						marker.setAttribute(IMarker.MESSAGE, "ENGINE: Error during graph initialization (" + 
								(engineProblemsUpdater.error instanceof InvocationTargetException ? 
										((InvocationTargetException) engineProblemsUpdater.error).getTargetException().getMessage()
										: engineProblemsUpdater.error.getMessage()) 
								+ ").");
						marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
						marker.setAttribute(IMarker.LOCATION, graph.getId());
						marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
					} catch (CoreException e1) {
						e1.printStackTrace();
					}
				} else { // no error - adding problems (if any)
					ConfigurationStatus engineStatus = engineProblemsUpdater.getConfigStatus();
					// Stays null when no runtime was found, the user declined the fallback, or the
					// check was aborted, so nothing is added.
					if (engineStatus != null) {
						ConfigurationStatus2 status = ConfigurationStatus2.fromStatus(engineStatus);
						status.applyResource(graphFile);
						graph.setConfigurationStatus(status);
					}
				}	
			}
		});
	}
	
	/**
	 * checks graph configuration
	 */
	private void startConfigJob() {
		if (graphFile != null) {
			final ConfigCheckJob engineProblemsUpdater = new ConfigCheckJob("Check graph configuration");
			// runs job
			engineProblemsUpdater.schedule();
			engineProblemsUpdater.addJobChangeListener(new IJobChangeListener() {
				@Override
				public void sleeping(IJobChangeEvent arg0) {
				}
				@Override
				public void scheduled(IJobChangeEvent arg0) {
				}
				@Override
				public void running(IJobChangeEvent arg0) {
				}
				@Override
				public void done(IJobChangeEvent arg0) {
					reportEngineProblems((ConfigCheckJob) arg0.getJob());
				}
				@Override
				public void awake(IJobChangeEvent arg0) {
				}
				@Override
				public void aboutToRun(IJobChangeEvent arg0) {
				}
			});			
			
			// The worker clears succeeded only when it catches an OutOfMemoryError.
			if (!engineProblemsUpdater.isSucceeded()) {
				MessageDialog.openError(null, "Not Enough Memory","Insufficient memory to finish the operation correctly!\nTry adding -Xmx512m to your eclipse.ini configuration file.");
			}
		}
	}
	
	/**
	 * Job whose run waits for a worker thread doing the engine check; the worker leaves its
	 * results in the configStatus, succeeded and error fields, which reportEngineProblems reads
	 * once the job is done.
	 */
	private class ConfigCheckJob extends Job {

	    private ConfigurationStatus configStatus;
        
        public ConfigCheckJob(java.lang.String name) {
            super(name);
            // A user job, so the platform shows its progress to the user.
            setUser(true);
        }
        
		private boolean succeeded = true;
		
		private Exception error;
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
            monitor.setTaskName("Checking graph configuration...");
            monitor.beginTask("Checking graph configuration...", IProgressMonitor.UNKNOWN);
            final ConfigCheckThread innerThread = new ConfigCheckThread();
            
            // Daemon so that a worker left running after a cancel does not keep the JVM alive.
            innerThread.setDaemon(true);
            innerThread.start();
            
            try {
                // The join times out after one second, so the loop notices a cancel within about a
                // second; on cancel it stops waiting but does not stop the worker.
                while (!monitor.isCanceled() && innerThread.isAlive()) {
                    innerThread.join(1000);
                }
            }
            catch (InterruptedException e) {
                // An interrupted wait is kept as the error and so becomes an error marker.
                error = e;
            }
            
            monitor.done();
            // OK is returned even on failure; results travel through the fields, not the status.
            return Status.OK_STATUS;
		}
		
		public boolean isSucceeded() {
			return succeeded;
		}

		public ConfigurationStatus getConfigStatus() {
			return configStatus;
		}
		
		private class ConfigCheckThread extends Thread {
			
			/**
			 * Set by the dialog's "OK" button for this one check and reset after the fallback
			 * runs.
			 */
			private boolean useDefaultRuntime = false;
			private CloverRuntime runtime;
			
			@Override
			public void run() {
				IProject project = graphFile.getProject();
				// The runtime is looked up on the UI thread; syncExec blocks the worker until it
				// is found.
				Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						runtime = CloverRuntimeRepository.INSTANCE.getRuntime(project);
					}
				});
				
				// Without a runtime the worker ends with no status and no error, so nothing is
				// reported.
				if (runtime == null) {
					return;
				}
				
				try {
					// run config check
					configStatus = runtime.runCheckConfig(graphFile);
					// A non-null status means the project runtime handled the check; only a null
					// result leads on to the default runtime.
					if (configStatus != null) {
						return;
					}
					
					// get default runtime
					final CloverRuntime defaultRuntime = CloverRuntimeRepository.INSTANCE.getDefaultRuntime();
					
					// An earlier "Always" or "Never" skips the dialog; after "Never",
					// useDefaultRuntime stays false, so no fallback runs.
					if (!alwaysUseDefaultRuntime && !neverUseDefaultRuntime) {
						// show dialog about using default runtime
						Display.getDefault().syncExec(new Runnable() {
							
							@Override
							public void run() {
								Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
								MessageDialog dialog = new MessageDialog(shell, "Warning", null, 
										"The project's runtime \"" + runtime.getName() + "\" does not support checkconfig, " +
										"do you want to use the default runtime \"" + defaultRuntime.getName() + "\"?", MessageDialog.QUESTION, 
										new java.lang.String[] { "Always", "Never", "OK", "Cancel" }, 0); 
								// Buttons map to indexes 0 Always, 1 Never, 2 OK, 3 Cancel; any
								// result other than 0, 1 or 2 changes no flag, so no fallback
								// runs.
								int result = dialog.open();
								if (result == 0) {
									// Static, so it holds for every later check by any checker
									// while the class stays loaded.
									alwaysUseDefaultRuntime = true;
								} else if (result == 1) {
									neverUseDefaultRuntime = true;
								} else if (result == 2) {
									useDefaultRuntime = true;
								}
							}
						});
					}
					
					// run check config using default runtime
					if (useDefaultRuntime || alwaysUseDefaultRuntime) {
						configStatus = defaultRuntime.runCheckConfig(graphFile);
						useDefaultRuntime = false;
					}
					
				} catch (OutOfMemoryError e) {
					// Out of memory clears succeeded; the stack trace is printed and no marker is
					// made.
					succeeded = false;
					e.printStackTrace();
				} catch (CloverRuntimeException e) {
					error = e;
				} catch (InterruptedException e) {
					// Transformation was stopped/aborted - no error marker in this case.
					error = null;
				} catch (Exception e) {
					// Any other exception is kept and reported as one error marker.
					error = e;
				}
			}
		}
	}
}
