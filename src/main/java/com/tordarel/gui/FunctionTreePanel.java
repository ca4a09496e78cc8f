/*
 * Filter panel for a function tree. It adds a viewer filter that matches the trimmed, lowercased
 * filter text against each function's name or hint, and keeps a library node only if at least one
 * of its functions matches.
 */
package com.tordarel.gui;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.util.string.StringUtils;

public class FunctionTreePanel extends FilterPanel{

	
	public FunctionTreePanel(Composite mainComposite, TreeViewer treeViewer) {
		super(mainComposite, treeViewer);			
		treeViewer.addFilter(new FunctionFilter());	
	}
	
	
	private class FunctionFilter extends ViewerFilter {

		@Override
		public boolean select(Viewer viewer, java.lang.Object parentElement, java.lang.Object element) {
			// Blank filter text shows every element, including empty libraries.
			if (StringUtils.isBlank(filterText.getText())) {
				return true;
			}
			
			if (element instanceof FunctionsViewer.FunctionLibrary) {
				FunctionsViewer.FunctionLibrary library = (FunctionsViewer.FunctionLibrary) element;
				List<FunctionEntry> functions = library.getFunctions();
				// While a filter is active, a library with no functions is always hidden.
				if (functions.isEmpty()) {
					return false;
				}
				
				for (FunctionEntry function : functions) {
					// The recursive call checks each function through the FunctionEntry branch
					// below, so a library shows if any one of its functions matches.
					if (select(viewer, library, function)) {
						return true;
					}
				}
				return false;
			} else if (element instanceof FunctionEntry) {
				FunctionEntry function = (FunctionEntry) element;
				// The text is trimmed and lowercased, so "  Str " matches a function named
				// "substring".
				java.lang.String filterString = filterText.getText().trim().toLowerCase();
				
				java.lang.String name = function.getName().toLowerCase();
				if (name.contains(filterString)) {
					return true;
				}
				
				// A function without a hint can only match by name.
				if (function.getHint() == null) {
					return false;
				}
				
				java.lang.String description = function.getHint().toLowerCase();				
				return description.contains(filterString);
			} else {
				// Any other node type is hidden while a filter is active.
				return false;
			}
		}

		/**
		 * Returning false means no property change makes the viewer refilter through this filter.
		 */
		@Override
		public boolean isFilterProperty(java.lang.Object element, java.lang.String property) {
			return false;
		}
		
	};
}
