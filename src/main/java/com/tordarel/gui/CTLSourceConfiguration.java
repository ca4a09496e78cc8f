/*
 * Configures a CTL text viewer's syntax coloring, auto-editing, background parsing, content assist
 * and hover. The presentation reconciler colors default-partition text with a CTL scanner. It
 * colors multi-line comment partitions with a scanner that only picks out task tags. When the
 * viewer is also a parse listener, a reconciling strategy parses the text and passes each
 * successful parser to the syntax scanner and the completion processor. Both of those fields are
 * created by getPresentationReconciler and getContentAssistant, so those must run before a
 * successful parse is reported.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.ctl.CtlAutoEditStrategy;
import com.tordarel.gui.editors.ctl.CtlColors;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.model.ETLGraph;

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
import org.aldetec.interpreter.ASTnode.SimpleNode;
import org.aldetec.interpreter.ParseException;
import org.aldetec.interpreter.TransformLangParser;

public class CTLSourceConfiguration extends TextSourceViewerConfiguration {
	
	/**
	 * Replaced on every getPresentationReconciler call, and later given the latest successful
	 * parser by the reconciler's listener.
	 */
	private CtlSyntaxScanner syntaxScanner;
	private CtlCompletionProcessor contentAssistProcessor;
	private TransformLangParser parser;
	private ETLGraph graph;
	private IMetadataProvider metadataProvider;
	private boolean fullTransform;

	public CTLSourceConfiguration(TransformLangParser parentParser, 
			ETLGraph graph, IMetadataProvider metadataProvider, boolean isFullTransform) {
		super();
		this.metadataProvider = metadataProvider;
		this.graph = graph;
		this.parser = parentParser;
		this.fullTransform = isFullTransform;
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		syntaxScanner = new CtlSyntaxScanner();
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(syntaxScanner);
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		// Text in multi-line comment partitions gets its own scanner, which keeps the comment
		// color except on task tags.
		dr = new DefaultDamagerRepairer(new TaskTagScanner());
		reconciler.setDamager(dr, "ctl_multiline_comment");
		reconciler.setRepairer(dr, "ctl_multiline_comment");		
		return reconciler;
	}

	@Override
	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
		return new IAutoEditStrategy[] { new CtlAutoEditStrategy() };
	}

	@Override
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		// Parse results are only wired up for viewers that can receive them; any other viewer gets
		// a null reconciler, so no background parsing happens.
		if (sourceViewer instanceof ParseListener) {
			ParseListener parserListener = (ParseListener) sourceViewer;
			TransformReconcilingStrategy strategy = new TransformReconcilingStrategy(
					parser, graph, metadataProvider, fullTransform);
			strategy.addListener(new ParseListener() {

				@Override
				public void onParseError(TransformLangParser parser, SimpleNode rootNode,
						ParseException parseException) {
					// A null parser means the parse failed, so the scanner and processor keep the
					// last successful parser.
					if (parser != null) {
						syntaxScanner.setParser(parser);
						contentAssistProcessor.setParser(parser);
					}
				}
				
			});
			strategy.addListener(parserListener);
			// Passing false makes the reconciler non-incremental, so the strategy always sees the
			// whole document.
			return new MonoReconciler(strategy, false);
		}
		return null;
	}
	
	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		// Proposals pop up on their own 500 ms after an activation trigger.
		assistant.setAutoActivationDelay(500);
		assistant.enableAutoActivation(true);
		assistant.setProposalPopupOrientation(21);
		assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_BELOW);		
		// The reconciler's listener dereferences this field, and each call to this method replaces
		// it with a new processor.
		contentAssistProcessor = new CtlCompletionProcessor(metadataProvider, fullTransform);
		assistant.setContentAssistProcessor(contentAssistProcessor, 
				IDocument.DEFAULT_CONTENT_TYPE);
		return assistant;
	}
	
	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer,
			String contentType) {
		// Shows the message of any annotation under the mouse, such as a parse error the viewer
		// has added.
		return new DefaultTextHover(sourceViewer);
	}	
	
	/**
	 * Scanner for comment text: only whole words equal to a task tag get the bold token, and
	 * everything else gets the comment token.
	 */
	private static class TaskTagScanner extends RuleBasedScanner {
		
		private static final String[] TASK_TAGS = { "TODO", "FIXME", "XXX" };		
		private static IToken DEFAULT_TOKEN = new Token(new TextAttribute(CtlColors.comment));
		private static IToken TASK_TAG_TOKEN = new Token(
				new TextAttribute(CtlColors.separator, null, SWT.BOLD));

		public TaskTagScanner() {
			WordRule rule = new WordRule(new WordCharDetector());
			for (String tag : TASK_TAGS) {
				rule.addWord(tag, TASK_TAG_TOKEN);
			}
			setRules(new IRule[] { rule });
			// Characters that no rule claims, including words that match no tag, come back with
			// this comment-colored token.
			setDefaultReturnToken(DEFAULT_TOKEN);
		}
		
		private static class WordCharDetector implements IWordDetector {
			
			@Override
			public boolean isWordPart(char c) {
				return Character.isJavaIdentifierPart(c);
			}
			
			@Override
			public boolean isWordStart(char c) {
				return Character.isJavaIdentifierStart(c);
			}
			
		}

	}
	
}
