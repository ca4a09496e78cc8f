package com.tordarel.gui.editors.tree.reader;

import com.tordarel.commons.utils.Pair;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog which uses a 'schema generator', e.g. a class which takes some arbitrary input parameters and from them
 * generates a schema source.
 * <p/>
 * The typical use of this class is to create a subclass containing a 'SchemaGenerator' which contains the actual logic
 * to generate the schema. This subclass can then expose getters and setters to configure the schema generator. The
 * main SWT Dialog has to be implemented by the subclass and has to use the schema generator to generate a schema.
 */
public abstract class SchemaGeneratorDialog<T> extends TitleAreaDialog {

	public SchemaGeneratorDialog(Shell parentShell) {
		super(parentShell);
	}

	/** @return pair of generated schema source and schema-specific output. */
	public abstract Pair<java.lang.String, T> getGeneratedSchema() throws Exception;

	/**
	 * Generates schema by a generator, it hides the execution of the generator inside a progress bar.
	 * 
	 * @throws InterruptedException
	 * @throws InvocationTargetException
	 */
	protected Pair<java.lang.String, T> generateSchema(SchemaGenerator<T> generator) throws InvocationTargetException, InterruptedException {
		// A generator failure arrives as InvocationTargetException wrapping the original
		// exception.
		ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(getShell());
		SchemaGeneratorRunnable<T> schemaGenerator = new SchemaGeneratorRunnable<T>(generator);
		// Runs in a forked thread and cannot be cancelled. This call returns only after the
		// runnable finishes, so the result read below is complete.
		progressDialog.run(true, false, schemaGenerator);

		// Null if the generator itself returned null.
		return schemaGenerator.getResult();
	}

	// --------------- SchemaGenerator related inner classes -------------------------

	/**
	 * Represents a generator that returns schema together with some generator-specific output.
	 */
	public interface SchemaGenerator<T> {
		public Pair<java.lang.String , T> generate(IProgressMonitor monitor) throws Exception;
	}

	/**
	 * Hides the execution of the generator of type of T
	 */
	protected static class SchemaGeneratorRunnable<T> implements IRunnableWithProgress {
		private SchemaGenerator<T> generator;
		/**
		 * Written on the worker thread and read by the dialog thread only after run() has
		 * returned.
		 */
		private Pair<java.lang.String , T> result;

		public SchemaGeneratorRunnable(SchemaGenerator<T> generator) {
			this.generator = generator;
		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			monitor.beginTask("Generating tree structure...", IProgressMonitor.UNKNOWN);
			try {
				result = generator.generate(monitor);
			} catch (Exception e) {
				// The checked Exception is wrapped because run() may only throw
				// InvocationTargetException or InterruptedException.
				throw new InvocationTargetException(e);
			} finally {
				// Ends the task on success and on failure alike.
				monitor.done();
			}
		}

		/**
		 * @return Pair of (schemaSource, specificOutputOfTheGenerator)
		 */
		public Pair<java.lang.String , T> getResult() {
			return result;
		}
	}

}
