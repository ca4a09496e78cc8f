/*
 * Configures the CTL source viewer: colouring for each partition, auto-edit, content assist, hover
 * and a background reconciler. The reconciler's strategy parses the document, and a listener
 * pushes each non-null root node into the syntax highlighter and the content-assist processor.
 * Those two fields are therefore state shared between getPresentationReconciler,
 * getContentAssistant and the parse listener. Both getters must have run before the first parse
 * result arrives, because the listener calls methods on both fields. The graph, metadata provider
 * and transform flag are handed to the strategy and the processor when they are created.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.model.ETLGraph;

import java.util.List;

import org.eclipse.jface.text.DefaultTextHover;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.ErrorMessage;
import org.aldetec.ctl.TLCompiler;

/**
 * Source viewer configuration for CTL source editor.
 */
public class CtlSourceViewerConfiguration extends TextSourceViewerConfiguration {
	/**
	 * Replaced on every getPresentationReconciler call; the parse listener updates whichever
	 * instance is current.
	 */
	private CtlScanner syntaxHighlighter;
	/**
	 * Set by getContentAssistant and fed parsed root nodes by the same listener.
	 */
	private CtlContentAssistProcessor contentAssistProcessor;
	
	private ETLGraph graph;
	private IMetadataProvider metadataProvider;
	private boolean fullTransform;
	private CtlSourceEditor.SubexpressionModel subexpressionModel;
	/**
	 * Passed only to the reconciling strategy.
	 */
	private String charset;

	public CtlSourceViewerConfiguration(CtlSourceEditor.SubexpressionModel subexpressionModel, ETLGraph graph, IMetadataProvider metadataProvider, boolean isFullTransform, String charset) {
		super();
		this.subexpressionModel = subexpressionModel;
		this.metadataProvider = metadataProvider;
		this.graph = graph;
		this.fullTransform = isFullTransform;
		this.charset = charset;
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		// Uses the partitioning configured for this viewer, so the content types below are looked
		// up in that same partitioning.
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

		syntaxHighlighter = new CtlScanner();
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(syntaxHighlighter);
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		// Comment partitions get only task-tag colouring; all other comment text takes the comment
		// colour.
		dr = new DefaultDamagerRepairer(new TodoTagScanner());
		reconciler.setDamager(dr, CtlPartitioner.MULTILINE_COMMENT_TYPE);
		reconciler.setRepairer(dr, CtlPartitioner.MULTILINE_COMMENT_TYPE);

		return reconciler;
	}

    @Override
	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
    	return new IAutoEditStrategy[] {new CtlAutoEditStrategy()};
    }

	/**
	 * Returns a new {@link CtlReconcilingStrategy}.
	 */
	protected CtlReconcilingStrategy createReconcilingStrategy(final CtlSourceEditor.SubexpressionModel subexpressionModel, ETLGraph graph, IMetadataProvider metadataProvider, boolean isFullTransform) {
		// The charset comes from the field rather than a parameter; subclasses can override this
		// method to supply a different strategy.
		return new CtlReconcilingStrategy(subexpressionModel, graph, metadataProvider, isFullTransform, charset);
	}

	@Override
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		// Only a viewer that is itself a NodeChecker gets background parsing; any other viewer
		// gets null and so no reconciler.
		if (sourceViewer instanceof NodeChecker) {
			NodeChecker parserListener = (NodeChecker) sourceViewer;

			CtlReconcilingStrategy strategy = createReconcilingStrategy(subexpressionModel, graph, metadataProvider, fullTransform);

			// passes parsed node to additional listeners
			strategy.addParserListener(new NodeChecker() {
				public void checkNode(TLCompiler compiler, SimpleNode rootNode, List<ErrorMessage> errors, int lineShift, int columnShift) {
					// A null root is ignored, so the highlighter and the assist processor keep the
					// last non-null tree they were given.
					if (rootNode != null) {
						syntaxHighlighter.setRootNode(rootNode);
						contentAssistProcessor.setRootNode(rootNode);
					}
				}
			});
			strategy.addParserListener(parserListener);

			// Passing false makes the reconciler non-incremental, so each pass hands the whole
			// document to the strategy.
			return new MonoReconciler(strategy, false);
		}
		return null;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		// Proposals pop up automatically 500 ms after an activation trigger.
		assistant.setAutoActivationDelay(500);
		assistant.enableAutoActivation(true);
		assistant.setProposalPopupOrientation(ContentAssistant.CONTEXT_INFO_BELOW);
		assistant.setContextInformationPopupOrientation(ContentAssistant.CONTEXT_INFO_BELOW);
		contentAssistProcessor = new CtlContentAssistProcessor(graph, metadataProvider, fullTransform);
		assistant.setContentAssistProcessor(contentAssistProcessor, IDocument.DEFAULT_CONTENT_TYPE);
		return assistant;
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		return new DefaultTextHover(sourceViewer);
	}

	// highlights task tags inside comments
	private static class TodoTagScanner extends RuleBasedScanner {

		private final static String[] taskTags= { "TODO", "FIXME", "XXX" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		private static class JavaIdentifierWordDetector implements IWordDetector {
			public boolean isWordPart(char c) {
				return Character.isJavaIdentifierPart(c);
			};

			public boolean isWordStart(char c) {
				return Character.isJavaIdentifierStart(c);
			}
		};

		public TodoTagScanner() {
			WordRule rule = new WordRule(new JavaIdentifierWordDetector());
			for(String tag : taskTags) {
				rule.addWord(tag, taskToken);
			}
			setRules(new IRule[] {rule});
			setDefaultReturnToken(defaultToken);
		}

		/**
		 * Static fields are initialised when the class loads, before any constructor runs, so the
		 * constructor can use these tokens even though they are declared below it.
		 */
		private static IToken defaultToken = new Token(
				new TextAttribute(CtlColors.comment));
		private static IToken taskToken = new Token(
				new TextAttribute(CtlColors.separator, null, SWT.BOLD));

	};
	
	public ETLGraph getGraph() {
		return graph;
	}

	public IMetadataProvider getMetadataProvider() {
		return metadataProvider;
	}

	public CtlSourceEditor.SubexpressionModel getSubexpressionModel() {
		return subexpressionModel;
	}
	
	/**
	 * The setters affect only reconcilers and assist processors created afterwards; instances
	 * already built keep the values they were given at creation.
	 */
	public void setSubexpressionModel(CtlSourceEditor.SubexpressionModel subexpressionModel) {
		this.subexpressionModel = subexpressionModel;
	}
	
	public void setMetadataProvider(IMetadataProvider metadataProvider) {
		this.metadataProvider = metadataProvider;
	}
	
	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}
}
