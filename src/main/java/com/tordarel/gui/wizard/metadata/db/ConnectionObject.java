/*
 * A node in a tree of database objects whose children are filled in lazily by an attached
 * SchemaOperation. run hands this node to the operation as its parent and keeps the operation's
 * result as children. getChildren drives run through a modal progress dialog on first access,
 * while extract drives it recursively to a given depth under the caller's monitor. A cancelled
 * flag, spread down the loaded subtree by setCancelled, stops getChildren from loading until it is
 * cleared.
 */
package com.tordarel.gui.wizard.metadata.db;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

public class ConnectionObject implements IRunnableWithProgress {
	
	// properties for jdbc specific metadata:
	public static final String TYPE_KEY = "TYPE";
	public static final String SIZE_KEY = "SIZE";
	
	private String label;
	private String type;
	private String owner;
	private ConnectionObject parent;
	private List<ConnectionObject> children;
	private Properties properties; // some additional properties like owner, type, size etc.
	/**
	 * Package-visible flag; while true getChildren does not try to load, and each getChildren call
	 * resets it for the whole loaded subtree.
	 */
	boolean cancelled = false;
	
	/**
	 * Causes of load failures from the last extract call on this node; extract clears it at its
	 * start.
	 */
	private List<Throwable> errors = new ArrayList<Throwable>();
	
	/**
	 * Operation that loads the children of this node
	 */
	private SchemaOperation operation;
	
	/**
	 * Creates a new connection object. 
	 */
	public ConnectionObject(String label, String type, ConnectionObject parentNode, SchemaOperation childOperation) {
		this(label, type, parentNode, childOperation, null);
	}
	
	/**
	 * Creates a new connection object. 
	 */
	public ConnectionObject(String label, String type, ConnectionObject parentNode, SchemaOperation childOperation, String owner) {
		super();
		this.parent = parentNode;
		this.operation = childOperation;
		this.label = label;
		this.type = type;
		this.owner = owner;
	}
	
	public boolean hasOperation() {
		return operation != null;
	}

	public List<ConnectionObject> getChildren() {
	    //lazy load of children
		if (children == null && !cancelled) {
			try {
				// Forks a worker thread with cancel enabled and calls back into run below, which
				// fills children.
				new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true, this);
			} catch (Exception ex) { //notify the user, e.g. when connection to database failed
				ex.printStackTrace();
				String err = null;
				// The dialog wraps failures of run, so the cause's message is preferred, then the
				// exception's own message, then a fixed text.
				if (ex.getCause() != null && ex.getCause().getMessage() != null) {
					err = ex.getCause().getMessage();
				} else if (ex.getMessage() != null) {
					err = ex.getMessage();
				} else {
					err = "Unknown error when creating schema tree";
				}
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()
						,"Connection error", err);
			}
			// A failed or cancelled load leaves an empty list, so callers never get null and the
			// node is not retried.
			if (children == null) {
				children = Collections.emptyList();
			}
		}
		// Clears the flag on this node and every loaded descendant, so a tree cancelled during
		// extract can be expanded again.
		setCancelled(false);
		return children;
	}
	
	public List<Throwable> getErrors() {
		return errors;
	}
	
	/**
	 * level is the remaining depth: 0 returns at once, 1 loads this node's children only, 2 also
	 * loads theirs. Load failures go to errors instead of being thrown; only cancellation escapes,
	 * as InterruptedException.
	 */
	public void extract(IProgressMonitor progressMonitor, int level) throws InterruptedException {
		cancelled = false;
		errors.clear();
		if (level == 0) {		// don't extract children in last level
			return;
		}
		// 110 units: 10 for loading this node's children and 100 shared among the child
		// extractions.
		progressMonitor.beginTask("Extracting....", 110);
		
		// fix list of children (lazy load)
		if (children == null) {
			try {
				run(new SubProgressMonitor(progressMonitor, 10));
			} catch (InvocationTargetException e) {
				// The failure is recorded and the walk goes on with whatever children run left
				// behind.
				errors.add(e.getCause());
			}
		}
		cancelled = progressMonitor.isCanceled();
		if (cancelled) {
			// Marks the whole loaded subtree so nothing below starts loading while the cancel
			// unwinds.
			setCancelled(true);
			throw new InterruptedException();
		}
		
		// run children
		if (children == null) {
			children = Collections.emptyList();
		}
		for (ConnectionObject child : children) {
			if (!cancelled) {
				// Each child gets 100/size units, e.g. 3 children get 33 each; an empty list never
				// reaches this division.
				child.extract(new SubProgressMonitor(progressMonitor, 100/children.size()), level - 1);
				cancelled = progressMonitor.isCanceled();
			} else {
				// A cancel seen after one child's extraction stops the loop before the next child
				// starts.
				setCancelled(true);
				throw new InterruptedException();
			}
		}
		progressMonitor.done();
	}

	protected void setCancelled(boolean canceled) {
		cancelled = canceled;
		
		if (children != null) {
			for (ConnectionObject child: children) {
				child.setCancelled(canceled);
			}
		}
	}
	
	public void run(IProgressMonitor progressMonitor) throws InterruptedException, InvocationTargetException {
		// Does nothing without an operation or once children exist; the parent is set first so the
		// operation reads this node's label and hangs its new nodes under it.
		if (operation != null && children == null) {
			operation.setParent(this);
			progressMonitor.beginTask("Extracting....", 100);
			operation.run(new SubProgressMonitor(progressMonitor, 100));
			children = operation.getResult();
			progressMonitor.done();
		}
	}

	public ConnectionObject getParent() {
		return parent;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getType() {
		return type;
	}
	
	public String getOwner() {
		return owner;
	}
	
	/**
	 * @return <code>true</code> if <code>this</code> represents a table
	 */
	public boolean isTableNode() {
		// Table nodes are recognised by the kind of operation that expands them, not by their type
		// string.
		return operation instanceof DbSchemaLoader;
	}

	/**
	 * Leaf nodes can have children but it has no operation to get them
	 */
	public boolean isLeaf() {
		return operation == null;
		
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	public void setProperties(Properties props) {
		this.properties = props;
	}
}
