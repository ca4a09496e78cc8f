package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.SettingsStore;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.runtime.CloverRuntime;
import com.tordarel.gui.plugin.runtime.CloverRuntimeException;
import com.tordarel.gui.plugin.runtime.CloverRuntimeRepository;
import com.tordarel.gui.plugin.runtime.NewSimulation;
import com.tordarel.gui.plugin.runtime.RecordReceiver;
import com.tordarel.gui.plugin.runtime.RecordReceiverException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.aldetec.data.DataRecord;

/**
 * Common portion of code of all actions displaying some data using a simulation.
 * 
 * Subclasses need to:
 * - pass an instance of RecordReceiver and options object to the constructor
 * - implement methods ensuring graph and default fetch options can be queried
 * - implement a method responsible for instatiating a NewSimulation object RecordReceiver and options passed into constructor
 * - implement used to generate options used in subsequent simulation(s). This instance will always be of the same type as the options passed to constructor, but it's state can differ.
 * 
 * @param <T> type of object used to store configuration of the fetch simulation
 */
abstract class SimulationFetchAction<T> implements SettingsStore {
	
	/**
	 * Instance provided as a parameter - used to pass fetched records to the caller.
	 * The instance passed as parameter is encapsulated in this class because the class validates
	 * record constraints.
	 */
	private final ValidatingRecordReceiver receiver;

	/**
	 * Plain options passed as a parameter (may have only initial fetch specific values) used
	 * to generate fetch options.
	 */
	private final T options;

	/**
	 * Last options used to start the simulation.
	 */
	private T lastOptions;

	/**
	 * Shared state allowing simulations to communicate that there are no more records to fetch.
	 */
	private boolean endOfData = false;

	/**
	 * This field is set to true when a fetch of an initial portion of data is performed.
	 * It then allows the UI to call the other fetch methods.
	 */
	boolean initialFetchDone = false;
	
	/**
	 * Wraps the caller's receiver and rejects any record number that is not strictly greater than
	 * the last one accepted. It also records end of data in the shared endOfData flag.
	 */
	private class ValidatingRecordReceiver implements RecordReceiver {

		/**
		 * Wrapped record receiver.
		 */
		private final RecordReceiver wrapped;

		/**
		 * Number of the last fetched record.
		 */
		private int lastRecordNumber = -1;

		/**
		 * @param instanceToWrap not null
		 */
		ValidatingRecordReceiver(RecordReceiver instanceToWrap) {
			if (instanceToWrap == null)
				throw new NullPointerException("param. instanceToWrap can not be null");
			this.wrapped = instanceToWrap;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void endOfDataReached() {
			// The flag is set before the wrapped receiver is told, so isChanged() already reports
			// true while the wrapped receiver reacts.
			endOfData = true;
			wrapped.endOfDataReached();
		}

		/**
		 * {@inheritDoc}
		 * @throws IllegalArgumentException if a record number <= already added recors number is passed as the recordNumber parameter
		 */
		@Override
		public boolean addRecord(DataRecord record, int recordNumber) throws RecordReceiverException, IllegalStateException {
			// Equal or lower numbers are rejected. After numbers 0, 1 and 2 have been added, a
			// repeated 2 throws.
			if (recordNumber <= lastRecordNumber)
				throw new IllegalArgumentException(String.format("duplicate record added; lastRecordNumber:%d, recordNumber:%d, record:%s", Integer.valueOf(lastRecordNumber), Integer.valueOf(recordNumber), record));
			lastRecordNumber = recordNumber;
			return wrapped.addRecord(record, recordNumber);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean accepting() {
			return wrapped.accepting();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void finished() {
			wrapped.finished();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void error(Exception e, boolean finish) {
			wrapped.error(e, finish);
		}
		
		@Override
		public void warning(String cause, boolean finish) {
			wrapped.warning(cause, finish);
		}

		/**
		 * @return last added record number
		 */
		public int getLastRecordNumber() {
			return lastRecordNumber;
		}
		
	}
	
	/**
	 * @return a description of the executed operation used in dialogs
	 */
	abstract String getDescription();

	/**
	 * @return used graph; not null value is expected
	 */
	abstract ETLGraph getGraph();

	/**
	 * Creates a fetch options instance used to start future simulations.
	 * @param lastRecordNumber number of the last record processed in the previous simulation
	 * @return parameter for next fetch simulation
	 */
	abstract T createFetchOptions(int lastRecordNumber);

	/**
	 * Create new simulation instance.
	 * @param runtime - runtime used for running the simulation
	 * @param graph - graph on which the simulation is based
	 * @param fetchOptions fetch options
	 * @return new simulation instance
	 * @throws CloverRuntimeException
	 * @throws InterruptedException
	 */
	abstract NewSimulation createSimulation(CloverRuntime runtime, IFile graph, T fetchOptions)
			throws CloverRuntimeException, InterruptedException;

	
	/**
	 * Constructor with parameters required by subcalsses.
	 * @param recordReceiver fetched records are received in the object's method
	 * @param options type is specific to subclasses. This object is used to generate fetch options for subsequent fetches.
	 */
	SimulationFetchAction(RecordReceiver recordReceiver, T options) {
		this.receiver = new ValidatingRecordReceiver(recordReceiver);
		this.options = options;
	}
	
	/**
	 * Starts a new simulation using options state passed to constriuctor.
	 * This method can be called only once for each instance.
	 * @throws SettingsException if an error occurs starting the simulation
	 * @throws IllegalStateException when this method is called more than once
	 */
	@Override
	public void load() throws SettingsException {
		// The initial fetch runs once; later fetches must go through save().
		if (initialFetchDone)
			throw new IllegalStateException("method can be called only once for each instance");
		// If starting throws, lastOptions and initialFetchDone stay unchanged, so load() can be
		// tried again.
		startSimulation(options);
		lastOptions = options;
		initialFetchDone = true;
	}

	/**
	 * Starts a new simulation using a new fetch options instance created by createFetchOptions() call.
	 * @throws IllegalStateException if any of foregoing calls has read all the data
	 * @throws IllegalStateException if load() call hasn't yet been performed
	 * @throws SettingsException if an error occurs starting the simulation
	 */
	public void save() throws SettingsException {
		if (!initialFetchDone) {
			throw new IllegalStateException("method can be called only after doInitialFetch() call");
		}
		if (isChanged()) {
			throw new IllegalStateException("end of data was reached in one of foregoing calls");
		}
		// The next fetch resumes after the last record received. If records up to 99 arrived, the
		// options are built from 99.
		T fetchOptions = createFetchOptions(receiver.getLastRecordNumber());
		startSimulation(fetchOptions);
		lastOptions = fetchOptions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isChanged() {
		// The SettingsStore "changed" state is reused here to mean that end of data has been
		// reached.
		return endOfData;
	}

	/**
	 * @return the receiver wrapping the one passed into constructor
	 */
	protected RecordReceiver getRecordReceiver() {
		return receiver;
	}
	
	/**
	 * @return last used simulation options; null is no simulation was yet started
	 */
	protected T getLastOptions() {
		return lastOptions;
	}
	

	/**
	 * Starts a new simulation using passed fetch options.
	 * Calls abstract method to obtain a new simulation instance.
	 * @param fetchOptions start using this options
	 * @throws SettingsException if the runtime can not be obtained or the simulation can not be created
	 */
	private void startSimulation(final T fetchOptions) throws SettingsException {
		// The flag is cleared before each new simulation, so only that simulation's
		// endOfDataReached() can set it again.
		endOfData = false;

		final ETLGraph graph = getGraph();

		// obtain the project wrapping the graph
		final FileEditorInput editorInput = (FileEditorInput) graph.getGraphEditor().getEditorInput();
		final IFile file = editorInput.getFile();
		final CloverRuntime runtime = CloverRuntimeRepository.INSTANCE.getRuntime(file.getProject());
		if (runtime == null) {
			throw new SettingsException("clover runtime can not be retrieved for graph " + file);
		}

		NewSimulation simulation;
		try {
			simulation = createSimulation(runtime, file, fetchOptions);
			// A null simulation means the project runtime does not support this fetch. The user is
			// offered the default runtime instead, and declining aborts the fetch.
			if (simulation == null) {
				CloverRuntime defaultRuntime = CloverRuntimeRepository.INSTANCE.getDefaultRuntime();
				if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Warning", "The project's runtime \"" + runtime.getName() + "\" does not support "
						+ getDescription() + ", " +
						"do you want to use the default runtime \"" + defaultRuntime.getName() + "\"?")) {
					simulation = createSimulation(defaultRuntime, file, fetchOptions);
					if (simulation == null) {
						throw new SettingsException("default runtime does not support " + getDescription());
					}
				} else {
					throw new SettingsException("fetch cancelled because project runtime does not support " + getDescription() + "and user does not want to use default runtime");
				}
			}
		} catch (CloverRuntimeException e) {
			final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			final Shell shell = window.getShell();
			ErrorDialog.openError(shell, "Error", "Failed to initialize " + getDescription(), new Status(Status.ERROR, GuiPlugin.getID(), e.getMessage(), e));
			throw new SettingsException("failed to initialize clover runtime", e);
		} catch (InterruptedException e) {
			throw new SettingsException("execution interrupted", e);
		}

		final NewSimulation finalSimulation = simulation;
		// The simulation is only created here. Starting it is queued on the UI thread, so it
		// begins after this method returns.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				finalSimulation.start();
			}
		});
	}

}
