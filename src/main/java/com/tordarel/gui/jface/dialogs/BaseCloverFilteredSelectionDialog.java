/*
 * Serves as an abstract base for Eclipse filtered selection dialogs. Subclasses supply the items
 * through getItems and name the settings section, and an ItemLabelProvider gives each item's text,
 * short description, category and image. createFilter stores a case-insensitive substring filter
 * in the shared field filter. The list label provider reads that field to bold the matched part of
 * each row, and when only the short description matches, it appends the description in gray. The
 * details area joins category, text and description with separators, and dialog settings live in a
 * section of the plugin's settings that is created on first use.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.GuiPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;
import org.aldetec.util.string.StringUtils;

public abstract class BaseCloverFilteredSelectionDialog extends FilteredItemsSelectionDialog {

    /**
     * Used as value of empty filter pattern.
     */
	protected static final String EMPTY_FILTER = "com.tordarel.gui.jface.jface.BaseCloverFilteredSelectionDialog.EMPTY_FILTER";
    
    /**
     * Separates item text from its short description.
     */
    protected static final String SEPARATOR = " - ";
    
    /**
     * Separates category from item text in dialog's details area.
     */
    protected static final String CATEGORY_SEPARATOR = ": ";
    
    
    /**
     * Assigned by createFilter and read by StyledItemLabelProvider.getStyledText, so rows can only
     * be styled after createFilter has run.
     */
    protected ItemsFilter filter;
    
    protected final ItemLabelProvider labelProvider;
    
    public BaseCloverFilteredSelectionDialog(Shell shell, ItemLabelProvider labelProvider, boolean multi) {
        super(shell, multi);
        this.labelProvider = labelProvider;
        // Both label providers wrap the same ItemLabelProvider, so list rows and the details area
        // agree on text and images.
        setListLabelProvider(new StyledItemLabelProvider(labelProvider));
        setDetailsLabelProvider(new DetailsLabelProvider(labelProvider));
    }
    
    @Override
    protected Control createExtendedContentArea(Composite parent) {
        return null;
    }

    protected abstract String getSettingsSectionName();
    
    
    @Override
    protected IDialogSettings getDialogSettings() {
    	// Reuses the section named by the subclass and adds it when absent, so later dialogs with
    	// the same name share the stored settings.
    	IDialogSettings dialogSettings = GuiPlugin.getDefault().getDialogSettings().getSection(getSettingsSectionName());
	    if (dialogSettings == null) {
	    	dialogSettings = GuiPlugin.getDefault().getDialogSettings().addNewSection(getSettingsSectionName());
	    }
		return dialogSettings;
    }
    
    @Override
    protected IStatus validateItem(Object item) {
        // Every item is accepted as a valid selection.
        return new Status(Status.OK, GuiPlugin.getID(), "");
    }

    @Override
    protected ItemsFilter createFilter() {
        // Kept in a field as well as returned so the list label provider can highlight against the
        // current pattern.
        filter = new CloverItemsFilter();
        return filter;
    }
    
    /**
     * Returns items. Called by {@link #fillContentProvider(AbstractContentProvider, ItemsFilter, IProgressMonitor)}.
     */
    protected abstract Object[] getItems();

    @Override
    protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
            IProgressMonitor progressMonitor) throws CoreException {
        // getItems is called on every fill, and each item is handed to the content provider with
        // the filter, which decides whether it shows. Progress advances one unit per item, so an
        // empty array begins and ends a zero-length task.
        Object[] items = getItems();
        progressMonitor.beginTask("Loading ...", items.length); //$NON-NLS-1$
        for (Object item : items) {
            contentProvider.add(item, itemsFilter);
            progressMonitor.worked(1);
        }
        progressMonitor.done();
    }

	/**
     * Label provider used in the results view to which description string can be added.
     *
     */
    public class StyledItemLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    	private final ItemLabelProvider provider;
		/**
		 * Created lazily by getBoldFont from the dialog area's font and released in dispose.
		 */
		private Font boldFont;

        public StyledItemLabelProvider(ItemLabelProvider provider) {
			this.provider = provider;
        }

        @Override
		public void dispose() {
        	if (boldFont != null)
        		boldFont.dispose();
		}

		@Override
		public Image getImage(Object element) {
        	if (element == null)
        		return null;
			return provider.getImage(element);
        }

        @Override
		public String getText(Object element) {
        	if (element == null)
        		return null;
        	return provider.getText(element);
        }

        /**
         * For text "Orders" and pattern "der", index 2 is found and characters 2 to 4 become bold.
         * If the text lacks the pattern but the description "customer data" has "cust", the row
         * becomes "Orders - customer data". The gray styling then starts at 6 with length 16, and
         * the bold starts at 0 + 6 + 3 = 9 with length 4.
         */
        public StyledString getStyledText(Object element) {
			String elementText = getText(element);

			if (elementText == null)
				return new StyledString();
			
			StyledString result = new StyledString(elementText);

			// getPattern is already trimmed and turns an empty pattern into the EMPTY_FILTER
			// marker.
			String filterText = filter.getPattern();
			if (filterText.equals(EMPTY_FILTER))
				return result;

			// Rows the filter rejects keep their plain text.
			if (!filter.matchItem(element))
				return result;
			
			int filterLength = filterText.length();
			int index = elementText.toLowerCase().indexOf(filterText.toLowerCase());
			
			if (index >= 0) {
				StyledString.Styler styler = createBoldStyler();
				result.setStyle(index, filterLength, styler);

			} else {
				// Reached when the match lies only in the short description; a null description
				// leaves the row unstyled.
				String detailsStr = provider.getShortDescription(element);
				if (detailsStr != null) {
					index = detailsStr.toLowerCase().indexOf(filterText.toLowerCase());
					result = new StyledString(elementText + SEPARATOR + detailsStr);
					index += elementText.length() + SEPARATOR.length();
					
					StyledString.Styler grayStyler = createStyler(false);
					// The gray range covers the separator and the whole description.
					result.setStyle(elementText.length(), result.length() - elementText.length(), grayStyler);
					StyledString.Styler styler = createStyler(true);
					// Applied after the gray style, so this overrides it on the matched range;
					// that styler is bold and also dark gray.
					result.setStyle(index, filterLength, styler);
				}
			}

			return result;
        }

	    /**
	     * Bold only, without a color change, for matches inside the item text.
	     */
	    protected StyledString.Styler createBoldStyler() {
		    final StyledString.Styler styler = new StyledString.Styler() {
		        @Override
				public void applyStyles(TextStyle textStyle) {
		        	textStyle.font = getBoldFont();
		        }
		    };
		    return styler;
	    }

	    /**
	     * Always sets dark gray; isBold adds the bold font on top.
	     */
	    protected StyledString.Styler createStyler(final boolean isBold) {
    	    final StyledString.Styler styler = new StyledString.Styler() {
                @Override
				public void applyStyles(TextStyle textStyle) {
                    if (isBold) {
                    	textStyle.font = getBoldFont();
                    }                    
                    textStyle.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
                }
            };
            return styler;
	    }

		private Font getBoldFont() {
			if (boldFont == null) {
				// Built from the dialog area's font, so the dialog area must exist; every FontData
				// entry gets the bold style before a new Font is made on the same device.
				Font defaultFont = getDialogArea().getFont();
				FontData[] fontDatas = defaultFont.getFontData();
				for (int i = 0; i < fontDatas.length; i++) {
					fontDatas[i].setStyle(SWT.BOLD);
				}
				boldFont = new Font(defaultFont.getDevice(), fontDatas);
			}
			return boldFont;
		}
            
    }


	/**
     * Label provider for the details area.
     *
     */
    private static class DetailsLabelProvider extends LabelProvider {

		private final ItemLabelProvider provider;

        public DetailsLabelProvider(ItemLabelProvider provider) {
            this.provider = provider;
        }

        @Override
		public Image getImage(Object element) {
        	if (element == null)
        		return null;
			// String elements are shown as their own text without an image and bypass the item
			// provider.
			if (element instanceof String)
				return null;
            return provider.getImage(element);
        }

        @Override
		public String getText(Object element) {
        	if (element == null)
        		return null;
        	
        	if (element instanceof String)
        		return (String) element;

        	// For category "Mapping", text "my table" and description "main", the result is
        	// "Mapping: my table - main"; a null category or blank description is left out.
        	String label = "";
			String category = provider.getCategory(element);
			if (category != null) {
				label += category + CATEGORY_SEPARATOR;
			}
			label += provider.getText(element);
			String detailsStr = provider.getShortDescription(element);
			if (!StringUtils.isBlank(detailsStr)) {
				label += SEPARATOR + detailsStr;
			}
			return label;
        }

    }
	
	/**
	 * This class provides matching filtered items in the results view. Filter
	 * is case insensitive. Extends base filter by matching not only against item
	 * description, but also against item label.
	 * 
	 */
	public class CloverItemsFilter extends ItemsFilter {

		protected CloverItemsFilter() {
		}

		@Override
		public String getPattern() {
	        // Trimming makes a whitespace-only pattern count as empty, and the EMPTY_FILTER marker
	        // is what matchItem and getStyledText test for.
	        String pattern = super.getPattern().trim();
	        if (pattern.length() == 0)
	            return EMPTY_FILTER;
	        return pattern;
		}
		
		@Override
		public boolean matchItem(Object item) {
            if (item == null)
                return false;

            String filterText = getPattern();
            if (filterText == null || filterText.equals(EMPTY_FILTER))
                return true;

            // The label text is tried first, then the short description; a null string never
            // matches.
            if (matchesPattern(labelProvider.getText(item)))
                return true;
            if (matchesPattern(labelProvider.getShortDescription(item)))
                return true;
            return false;
		}
		
		/**
		 * @return true iff the given name matches the current filter pattern
		 */
		protected boolean matchesPattern(String stringToMatch) {
			if (stringToMatch == null) {
				return false;
			}
		    // Plain case-insensitive substring test rather than the base pattern matcher, so "ord"
		    // matches "Orders".
		    return stringToMatch.toLowerCase().contains(getPattern().toLowerCase());
		}

	    /* (non-Javadoc)
	     * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog.ItemsFilter#isConsistentItem(java.lang.Object)
	     */
	    @Override
		public boolean isConsistentItem(Object item) {
	        return true;
	    }

		
	}
	
    /**
     * Public interface providing functions needed in dialog list of items.
     */
    public interface ItemLabelProvider {

        /**
         * Returns label shown in the left list.
         * 
         * @return label
         */
        public String getText(Object element);

        /**
         * Returns detail information shown at the bottom of the dialog.
         * 
         * @return detail label
         */
        public String getShortDescription(Object element);

        /**
         * Returns element package category. Used in details area and it is
         * separated with ':'. Example of output: "Mapping: my table"
         * 
         * @return element category
         */
        public String getCategory(Object element);

		/**
		 * Returns image for item.
		 */
		Image getImage(Object element);

    }
}
