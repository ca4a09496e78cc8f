/*
 * Validates CTL source each time the reconciler asks, whatever region changed, and hands the
 * compiler, the parse root and the sorted messages to registered NodeChecker listeners on the SWT
 * UI thread. A TLCompiler is kept between runs and rebuilt only when the provider's input or
 * output metadata differs from what it was built with. With a subexpression model, the editable
 * text is wrapped into a full source before validation, and line and column shifts let listeners
 * map results back. Without one, the fullTransform flag chooses between validating a whole program
 * and a single expression.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.DisplayUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.swt.widgets.Display;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.ErrorMessage;
import org.aldetec.ctl.ErrorMessage.ErrorLevel;
import org.aldetec.ctl.TLCompiler;
import org.aldetec.ctl.TLUtils;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.property.RefResFlag;

/**
 * Reconciling strategy that validates CTL source and notifies listeners about the result.
 */
@SuppressWarnings("restriction")
public class CtlReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {

	private IDocument document;
	private List<NodeChecker> listeners = new ArrayList<NodeChecker>();

	/**
	 * Created lazily by ensureCompiler and replaced whenever the metadata changes.
	 */
	private TLCompiler compiler; 
	private ETLGraph graph;
	private IMetadataProvider metadataProvider;

	private boolean fullTransform;
	
	private CtlSourceEditor.SubexpressionModel subexpressionModel;

	private String charset;

	public CtlReconcilingStrategy(CtlSourceEditor.SubexpressionModel subexpressionModel, ETLGraph graph, IMetadataProvider metadataProvider, boolean isFullTransform, String charset) {
		this.graph = graph;
		this.subexpressionModel = subexpressionModel;
		this.metadataProvider = metadataProvider;
		this.fullTransform = isFullTransform;
		this.charset = charset;
	}
	
	public void addParserListener(NodeChecker listener) {
		listeners.add(listener);
	}
	
	public void removeListener(NodeChecker listener) {
		listeners.remove(listener);
	}
	
	@Override
	public void setDocument(IDocument document) {
		this.document = document;
	}

	@Override
	public void reconcile(IRegion partition) {
		// Every reconcile entry point ignores the given region and revalidates the whole document.
		reconcileNow();
	}

	@Override
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		reconcileNow();
	}

	@Override
	public void initialReconcile() {
		reconcileNow();
	}

	@Override
	public void setProgressMonitor(IProgressMonitor monitor) {
		//no monitor used in this strategy
	}

	protected List<ErrorMessage> validateTransform(final String transform) {
		final List<ErrorMessage> result = new ArrayList<ErrorMessage>();
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				// A subexpression is always checked as a full program, because the model has
				// already wrapped it into complete source.
				if(fullTransform || subexpressionModel != null) {
					result.addAll(compiler.validate(transform));
				} else {
					result.addAll(compiler.validateExpression(transform));
				}
			}
		};
		// Validation runs with the graph held inside the compiler itself, taken from it by
		// extractGraph.
		CTLUtils.runWithGraph(extractGraph(compiler), runnable);
		return result;
	}
	
	private void reconcileNow() {
		ensureCompiler();
		// The raw document text is resolved through ExString with special characters off before it
		// is compiled.
		String transform = new ExString(document.get(), graph).getValue(RefResFlag.SPEC_CHARACTERS_OFF);
		if(subexpressionModel != null) {
			subexpressionModel.setModifiableExpression(transform);
			transform = subexpressionModel.getFullSource();
		}
		// A source holding only the CTL2 header is not validated and listeners are not notified,
		// so they keep the previous result.
		if(transform.equals("//#CTL2\n")) {
			return;
		}
		List<ErrorMessage> errors = validateTransform(transform);
		// The model filters the messages against the editable subexpression.
		if(subexpressionModel != null && subexpressionModel != null) {
			errors = subexpressionModel.filterErrorMessages(errors);
		}
		// Ranks an ERROR before a WARN, for example [WARN, ERROR] becomes [ERROR, WARN]; any other
		// pair compares equal, and since Collections.sort is stable, equal entries keep the
		// compiler's order.
		Collections.sort(errors, new Comparator<ErrorMessage>() {

			@Override
			public int compare(ErrorMessage o1, ErrorMessage o2) {
				if(o1.getErrorLevel() == ErrorLevel.ERROR && o2.getErrorLevel() == ErrorLevel.WARN) {
					return -1;
				} else if(o1.getErrorLevel() == ErrorLevel.WARN && o2.getErrorLevel() == ErrorLevel.ERROR) {
					return 1;
				}
				return 0;
			}
			
		});
		
		CLVFStart ctl = null;
		if(fullTransform || subexpressionModel != null) {
			ctl = compiler.getStart();
			// Both shifts stay 0 unless a subexpression model supplies the offset of the editable
			// text inside the full source.
			int lineShift = 0;
			int columnShift = 0;
			if(subexpressionModel != null) {
				lineShift = subexpressionModel.getLineShift();
				columnShift = subexpressionModel.getColumnShift();
			}
			// asyncExec queues the notification on the UI thread so listeners can update widgets,
			// and this method returns without waiting for them.
			Display.getDefault().asyncExec(new CompileTask(compiler, ctl, errors, lineShift, columnShift));
		} else {
			CLVFStartExpression expression = compiler.getExpression();
			Display.getDefault().asyncExec(new CompileTask(compiler, expression, errors, 0, 0));
		}
	}
	
	private void ensureCompiler() {
		// The compiler is rebuilt when none exists yet or when either metadata list no longer
		// matches the one it was built with.
		if(compiler == null || 
				!metadataMatches(compiler.getInputMetadata(), metadataProvider.getInMetadata().toEngineMetadataList()) || 
				!metadataMatches(compiler.getOutputMetadata(), metadataProvider.getOutMetadata().toEngineMetadataList())) {
			final DataRecordMetadata[] outMetadata = metadataProvider.getOutMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0]);
			final DataRecordMetadata[] inMetadata  = metadataProvider.getInMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0]);
			// Without an ETLGraph the compiler is built with no engine graph.
			final TransformationGraph engineGraph = graph != null ? graph.createTransformationGraphForCompiler() : null;
			// runSync blocks until the compiler has been created on the UI thread, so the later
			// validation always sees the new instance.
			DisplayUtils.runSync(new Runnable() {
				@Override
				public void run() {
					compiler = new TLCompiler(engineGraph, inMetadata, outMetadata, charset);
					// A tab size of 1 makes each tab count as one column in reported positions.
					compiler.setTabSize(1);
				}
			});
		}
	}
	
	/**
	 * Reads the private graph field of the compiler via reflection.
	 */
	private TransformationGraph extractGraph(TLCompiler compiler) {
		// Any lookup or access failure, such as a missing field, surfaces as an unchecked
		// RuntimeException that ends the current reconcile.
		try {
			Field graphField = ((Object) compiler).getClass().getDeclaredField("graph");
			if (!graphField.isAccessible()) {
				graphField.setAccessible(true);
			}
			return (TransformationGraph) graphField.get(compiler);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Matches only when the lengths agree and the entries at each position are equal by
	 * TLUtils.equals, so reordering counts as a change: [A, B] against [B, A] forces a rebuild.
	 */
	private boolean metadataMatches(DataRecordMetadata[] inputMetadata1, List<DataRecordMetadata> inputMetadata2) {
		// A mismatch when exactly one side is null.
		if((inputMetadata1 == null) != (inputMetadata2 == null)) {
			return false;
		}
		if(inputMetadata1.length != inputMetadata2.size()) {
			return false;
		}
		int i = 0;
		for (DataRecordMetadata metadata : inputMetadata2) {
			if(!TLUtils.equals(metadata, inputMetadata1[i++])) {
				return false;
			}
		}
		return true;
	}

	private void notifyListeners(TLCompiler parser, SimpleNode rootNode, List<ErrorMessage> errors, int lineShift, int columnShift) {
		// Listeners are called in registration order with the same message list and shifts.
		for (NodeChecker listener : listeners) {
			listener.checkNode(parser, rootNode, errors, lineShift, columnShift);
		}
	}
	
	/**
	 * Captures the compiler, root node and messages at the moment it is queued, so a later
	 * compiler rebuild does not change what these listeners receive.
	 */
	private class CompileTask implements Runnable {
		private TLCompiler compiler;
		private SimpleNode rootNode;
		private List<ErrorMessage> errors;
		private int lineShift;
		private int columnShift;
		
		public CompileTask(TLCompiler parser, SimpleNode rootNode, List<ErrorMessage> errors, int lineShift, int columnShift) {
			super();
			this.compiler = parser;
			this.rootNode = rootNode;
			this.errors = errors;
			this.lineShift = lineShift;
			this.columnShift = columnShift;
		}

		@Override
		public void run() {
			notifyListeners(compiler, rootNode, errors, lineShift, columnShift);
		}

	}
}
