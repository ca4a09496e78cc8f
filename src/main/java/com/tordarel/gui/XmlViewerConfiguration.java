/*
 * Configures syntax colouring for an XML source viewer with three content types: default text,
 * comments and tags. The presentation reconciler gives each type a damager and repairer. Tags use
 * the tag scanner with navy as the default colour, plain content uses the content scanner with
 * black, and comments are coloured gray by a comment repairer. Both scanners are created lazily,
 * cached, and share the given colour manager.
 */
package com.tordarel.gui;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * Configuration for XML viewer
 * 
 */
public class XmlViewerConfiguration extends SourceViewerConfiguration {
	private TagScanner tagScanner;
	private ContentScanner contentScanner;
	private ColorManager colorManager;

	public XmlViewerConfiguration(ColorManager colorManager) {
		this.colorManager = colorManager;
	}

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// These names must match the partition types produced by the document's partitioner, or
		// the matching regions get no colouring.
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE,
				"__xml_comment",
				"__xml_tag" };
	}

	protected ContentScanner getContentScanner() {
		if (contentScanner == null) {
			contentScanner = new ContentScanner(colorManager);
			contentScanner.setDefaultReturnToken(new Token(new TextAttribute(
					colorManager.getColor(ColorKeys.BLACK))));
		}
		return contentScanner;
	}

	protected TagScanner getTagScanner() {
		if (tagScanner == null) {
			tagScanner = new TagScanner(colorManager);
			tagScanner.setDefaultReturnToken(new Token(new TextAttribute(
					colorManager.getColor(ColorKeys.NAVY))));
		}
		return tagScanner;
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(
			ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		// Each damager-repairer object serves as both damager and repairer for its type; dr is
		// reassigned, so each setDamager and setRepairer pair must follow its own constructor.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(getTagScanner());
		reconciler.setDamager(dr, "__xml_tag");
		reconciler.setRepairer(dr, "__xml_tag");

		dr = new DefaultDamagerRepairer(getContentScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		CommentRepairer cr = new CommentRepairer(new TextAttribute(
				colorManager.getColor(ColorKeys.GRAY)));
		reconciler.setDamager(cr, "__xml_comment");
		reconciler.setRepairer(cr, "__xml_comment");
		return reconciler;
	}
}
