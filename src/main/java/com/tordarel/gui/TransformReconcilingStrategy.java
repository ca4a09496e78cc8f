/*
 * Reparses a CTL transform or expression on every reconcile, whatever region changed, and reports
 * the outcome to registered parse listeners. parseTransform expands the document text through the
 * graph, builds a parser either from the input and output metadata or from a parent parser, and
 * parses a full program or a single expression. Results and errors are passed to
 * Display.asyncExec, so listeners are called later on the UI thread with the parser, the root node
 * and the exception.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.swt.widgets.Display;
import org.aldetec.interpreter.ASTnode.CLVFStart;
import org.aldetec.interpreter.ASTnode.CLVFStartExpression;
import org.aldetec.interpreter.ASTnode.SimpleNode;
import org.aldetec.interpreter.ParseException;
import org.aldetec.interpreter.TokenMgrError;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.property.RefResFlag;
import org.aldetec.util.string.StringUtils;

public class TransformReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {
	private IDocument document;
	private List<ParseListener> listeners = new ArrayList<ParseListener>();
	private TransformLangParser parentParser;
	private ETLGraph graph;
	private IMetadataProvider metadataProvider;
	/**
	 * Chooses full-program parsing over single-expression parsing and turns on the empty-text
	 * check.
	 */
	private boolean fullTransform;
	
	public TransformReconcilingStrategy(TransformLangParser parentParser, ETLGraph graph, IMetadataProvider metadataProvider, boolean isFullTransform) {
		this.graph = graph;
		this.parentParser = parentParser;
		this.metadataProvider = metadataProvider;
		this.fullTransform = isFullTransform;
	}
	
	public void addListener(ParseListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(ParseListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public void setDocument(IDocument document) {
		this.document = document;
	}

	@Override
	public void reconcile(IRegion partition) {
		// Region arguments are ignored; each reconcile reparses the whole document.
		parseTransform();
	}

	@Override
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		parseTransform();
	}

	@Override
	public void initialReconcile() {
		parseTransform();
	}

	@Override
	public void setProgressMonitor(IProgressMonitor monitor) {
	}
	
	private void parseTransform() {

		// The document text goes through ExString with the graph, with special characters off,
		// before it is parsed.
		String transform = new ExString(document.get(), graph).getValue(RefResFlag.SPEC_CHARACTERS_OFF);
		// Blank text stops parsing only in full-transform mode, where it is reported as an error
		// with a null parser and root node.
		if (fullTransform && (StringUtils.isEmpty(transform) || StringUtils.isBlank(transform))) {
			Display.getDefault().asyncExec(new ParseResultRunnable(null, null, new ParseException("Filter expression is empty")));
			return;
		}
		
		DataRecordMetadata[] outMetadata = metadataProvider.getOutMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0]);
		DataRecordMetadata[] inMetadata = metadataProvider.getInMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0]);
		
		// Without a parent parser the parser is built from the input and output metadata;
		// otherwise it is derived from the parent parser.
		TransformLangParser parser = parentParser == null ? 
				new TransformLangParser(inMetadata, outMetadata, transform) :
				new TransformLangParser(parentParser, "", transform);
		
		// A tab size of 1 makes parser column numbers count a tab as one character.
		parser.setTabSize(1);
		
		IPath projectIPath = graph.getResourceLoader().getProjectContainer().getLocation();
		// The project directory is set only when the project container has a location, and it
		// always ends with a slash.
		if (projectIPath != null) {
			String projectPath = projectIPath.toString();
			projectPath = FileUtils.appendTrailingSlash(projectPath);
			parser.setProjectDir(projectPath);
		}

		parser.ReInit(transform, false);
		
		CLVFStart ctl = null;
		
		try {
			if (fullTransform) {
				ctl = parser.Start();
				ctl.init();
				
				Display.getDefault().asyncExec(new ParseResultRunnable(parser, ctl, null));
			} else {
				CLVFStartExpression expression = parser.StartExpression();
				expression.init();
				
				// In expression mode ctl is still null, so listeners get the parser with a null
				// root node.
				Display.getDefault().asyncExec(new ParseResultRunnable(parser, ctl, null));
			}
				
		} catch (ParseException e) {
			// On failure, listeners get a null parser along with the exception.
			Display.getDefault().asyncExec(new ParseResultRunnable(null, ctl, e));
		} catch (TokenMgrError e) { // TokenMgrError is not declared to be thrown by Start()
			// TokenMgrError is wrapped so that listeners only ever receive a ParseException.
			Display.getDefault().asyncExec(new ParseResultRunnable(null, ctl, new ParseException(e.getMessage())));
		}
	}
	
	/**
	 * onParseError is also called after a successful parse, with a null exception.
	 */
	private void notifyListeners(TransformLangParser parser, SimpleNode rootNode, ParseException parseException) {
		for (ParseListener listener : listeners) {
			listener.onParseError(parser, rootNode, parseException);
		}
	}

	/**
	 * Carries one parse outcome to the UI thread; the listener list is read when run executes, not
	 * when the runnable was posted.
	 */
	private class ParseResultRunnable implements Runnable {

		private TransformLangParser parser;
		private SimpleNode rootNode;
		private ParseException parseException;
		
		public ParseResultRunnable(TransformLangParser parser, SimpleNode rootNode, ParseException parseException) {
			this.parser = parser;
			this.rootNode = rootNode;
			this.parseException = parseException;
		}
		
		@Override
		public void run() {
			notifyListeners(parser, rootNode, parseException);
		}
	}
}
