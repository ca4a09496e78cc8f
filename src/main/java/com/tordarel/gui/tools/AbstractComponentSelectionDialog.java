package com.tordarel.gui.tools;

import com.tordarel.gui.jface.dialogs.BaseCloverFilteredSelectionDialog;

import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Shell;

/**
 * Base class for component selection dialogs.
 * Highlights the parts of the item labels that match the filter pattern,
 * leaving the component collection itself to subclasses.
 * 
 */
public abstract class AbstractComponentSelectionDialog extends BaseCloverFilteredSelectionDialog {

	public AbstractComponentSelectionDialog(Shell shell, ItemLabelProvider itemLabelProvider, boolean multi) {
		super(shell, itemLabelProvider, multi);
		
		// Set custom styled label provider instead of standard label provider
		setListLabelProvider(new HighlightingLabelProvider(itemLabelProvider));
	}
	
	/**
	 * Creates pattern items filter which can handle camel case patterns properly.
	 * 
	 * @return an items filter
	 */
	protected ItemsFilter createFilter() {
		return filter = new PatternItemsFilter();
	}
	
	/**
	 * Items filter which also accepts values containing the filter text, not only values matching the pattern.
	 */
	private class PatternItemsFilter extends CloverItemsFilter {

		@Override
		protected boolean matchesPattern(String value) {
			if (value == null) {
	            return false;
	        }
			// Besides the pattern match, any value containing the filter text, ignoring case, is
			// accepted; for example "read" matches "FlatFileReader" even though it is not a
			// prefix.
			return patternMatcher.matches(value) || value.toLowerCase()	.contains(getPattern().toLowerCase());
		}

	}
	
	/**
	 * Label provider that highlights the filter pattern in the item label.
	 * 
	 */
	private class HighlightingLabelProvider extends StyledItemLabelProvider {

		public HighlightingLabelProvider(ItemLabelProvider itemLabelProvider) {
			super(itemLabelProvider);
		}

		@Override
        public StyledString getStyledText(Object element) {
			String text = getText(element);
			if (text == null) {
				return new StyledString();
			}
			StyledString result = new StyledString(text);
			String filterPattern = filter.getPattern();

			// This marker string stands for an empty filter, in which case nothing is highlighted.
			if (filterPattern.equals("com.tordarel.gui.jface.jface.BaseCloverFilteredSelectionDialog.EMPTY_FILTER")) {
				// no pattern
				return result;
			}
			/*
			 * given element doesn't match the filter pattern
			 */ 
			if (!filter.matchItem(element)) {
				return result;
			}

			// Search and highlight all occurrences in component's title
			int[] matchingRegions;
			if (filter.isCamelCasePattern()) {
				matchingRegions = SearchPattern.getMatchingRegions(filterPattern, text, SearchPattern.R_CAMELCASE_MATCH);
			} else if (filter.getMatchRule() == SearchPattern.R_PATTERN_MATCH) {
				matchingRegions = SearchPattern.getMatchingRegions(filterPattern, text, SearchPattern.R_PATTERN_MATCH);
			} else {
				matchingRegions = null;
			}
			
			if (matchingRegions != null) {
				// camel case and wildcard patterns
				if (matchingRegions.length > 1) {
					StyledString.Styler boldStyler = createBoldStyler();
					for (int i = 0; i < matchingRegions.length; i += 2) {
						result.setStyle(matchingRegions[i], matchingRegions[i + 1], boldStyler);
					}
				}
			} else { // other match rules
				// Asterisks are dropped so a trailing wildcard like "read*" is searched as "read"
				// by a plain substring search.
				String pattern = filterPattern.toLowerCase()
						.replaceAll("\\*", ""); //$NON-NLS-1$ //$NON-NLS-2$
				int index = text.toLowerCase().indexOf(pattern);
				if (index < 0) {
					/*
					 * the pattern is not in the name, so concatenate the name with the description,
					 * separated by " - ", and highlight the pattern in the description
					 */
					String details = labelProvider.getShortDescription(element);
					if (details != null) {
						// If the pattern is not in the description either, index is -1 here and
						// the bold range below starts one character before the description.
						index = details.toLowerCase().indexOf(pattern);
						result = new StyledString(text + " - " + details); //$NON-NLS-1$
						// The offset is shifted past the name and separator; with name "Reader"
						// and a match at 2 in the details, the bold range starts at 6 + 3 + 2 =
						// 11.
						index += text.length() + " - ".length(); //$NON-NLS-1$
						// style the appended details
						result.setStyle(text.length(), result.length() - text.length(),
										createStyler(false));
						StyledString.Styler boldGrayStyler = createStyler(true);
						result.setStyle(index, pattern.length(), boldGrayStyler);
					}
				} else {
					// pattern in name
					StyledString.Styler boldStyler = createBoldStyler();
					result.setStyle(index, pattern.length(), boldStyler);
				}
			}

			return result;
		}

	}
	
}
