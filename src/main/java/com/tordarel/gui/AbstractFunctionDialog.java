/*
 * Shows a filterable selection dialog over CTL function signatures that are gathered from three
 * overridable sources: hardcoded, builtin and user functions. getItems, the label provider and the
 * selection history all read one array that getCachedFunctions builds on first request, so
 * functions are loaded once per dialog instance. Each item is displayed and stored in history by
 * its formatted signature, and history entries are restored by matching that string against the
 * cached array. Items are sorted by name, ignoring case.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.ctl.CTLUtils;
import com.tordarel.gui.jface.dialogs.BaseCloverFilteredSelectionDialog;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;
import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.extensions.TLFunctionDescriptor;
import org.aldetec.ctl.extensions.TLFunctionPluginRepository;

/**
 * Base dialog for selecting CTL functions.
 */
public abstract class AbstractFunctionDialog extends BaseCloverFilteredSelectionDialog {

	/**
	 * Returned by getSettingsSectionName, so unless a subclass overrides that method, every
	 * subclass keeps its dialog settings and selection history under this one key.
	 */
	private static final java.lang.String dialogId = "com.tordarel.gui.editors.ctl.functionselection.FunctionSelectionDialog";

    /**
     * Stays null until the first getCachedFunctions call and is never reset afterwards, so later
     * changes in the function sources are not seen by an existing dialog.
     */
    private FunctionModel[] cachedFunctions;
    
    /**
     * Creates dialog with given parent.
     * @param shell parent of dialog
     */
    public AbstractFunctionDialog(Shell shell){
		super(shell, new FunctionLabelProvider(), false);
		setTitle("Available CTL Functions");
		setMessage("Search in function name or description");
		setSeparatorLabel("Other matching functions");
		// The history restores items through getCachedFunctions, so restoring it can be the step
		// that first loads the functions.
		setSelectionHistory(new FunctionSelectionHistory());
	}
    
    /**
     * Overridable. By default, returns null. May be used to add hardcoded functions.
     */
    protected List<FunctionModel> getHardcodedFunctions() {
    	// A null result is skipped by loadAllFunctions and adds no functions.
    	return null;
    }
    
    /**
     * Provides builtin functions.
     * @return list with builtin functions.
     */
    protected List<FunctionModel> getBuiltinFunctions() {
    	List<FunctionModel> result = new ArrayList<FunctionModel>();
    	// Functions are grouped by name, and each descriptor under a name becomes its own model,
    	// so every overload of a name appears as a separate item.
    	Map<java.lang.String, List<TLFunctionDescriptor>> allFunctions = TLFunctionPluginRepository.getAllFunctions();
    	for (java.lang.String name : allFunctions.keySet()) {
    		for (TLFunctionDescriptor functionPrototype : allFunctions.get(name)) {
    			TLType[] formalParams = functionPrototype.getFormalParameters();
    			java.lang.String[] paramTypes = new java.lang.String[formalParams.length];
    			for (int i = 0; i < paramTypes.length; i++) {
    				paramTypes[i] = formalParams[i].name();
    			}
    			// Only the return type is lowercased; parameter type names are kept exactly as
    			// TLType.name() returns them.
    			FunctionModel model = new FunctionModel(name, functionPrototype.getReturnType().name().toLowerCase(), paramTypes, functionPrototype.isVarArg(), functionPrototype.getDescription());
    			if (functionPrototype.isDeprecated()) {
    				model.setDeprecated(true);
    			}
    			// The library name becomes the category that FunctionLabelProvider.getCategory
    			// reports.
    			model.setCategory(functionPrototype.getLibrary().getName());
    			result.add(model);
    		}
    	}
    	return result;
    }
    
    /**
     * Provides user functions.
     * @return list with user functions (if any) or null
     */
    protected List<FunctionModel> getUserFunctions() {
    	return null;
    }
    
    /**
     * Provides all functions from hardcodes, builtins and user defined functions.
     * @return array with all functions
     */
    private FunctionModel[] loadAllFunctions() {
		// Results are concatenated in the order hardcoded, builtin, user; duplicates are not
		// removed, and any source may return null.
		List<FunctionModel> hardcodedFunctions = getHardcodedFunctions();
		List<FunctionModel> builtinFunctions = getBuiltinFunctions();
		List<FunctionModel> userFunctions = getUserFunctions();
		List<FunctionModel> functionList = new ArrayList<FunctionModel>();
		if (hardcodedFunctions != null) {
			functionList.addAll(hardcodedFunctions);
		}
		if (builtinFunctions != null) {
			functionList.addAll(builtinFunctions);
		}
		if (userFunctions != null) {
			functionList.addAll(userFunctions);
		}
		return functionList.toArray(new FunctionModel[functionList.size()]);
    }

	/* (non-Javadoc)
	 * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog#getItemsComparator()
	 */
	protected Comparator<FunctionModel> getItemsComparator() {
		return new Comparator<FunctionModel>()
		{
			public int compare(FunctionModel o1, FunctionModel o2)
			{
				// Overloads share a name, so this comparator ranks them as equal.
				return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			}
		};
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog#getElementName(java.lang.Object)
	 */
	public java.lang.String getElementName(java.lang.Object item) {
		// Null maps to a null name rather than failing the cast.
		if (item == null)
			return null;
		FunctionModel function = (FunctionModel)item;
		return function.getName();
	}

	@Override
	protected java.lang.String getSettingsSectionName() {
    	return dialogId;
	}

	private class FunctionSelectionHistory extends FilteredItemsSelectionDialog.SelectionHistory {

		@Override
		protected java.lang.Object restoreItemFromMemento(IMemento memento) {
			// Scans the cached functions and returns the first one whose signature equals the
			// stored text; returns null when no function matches, for example when the function
			// has been removed since the text was stored.
			java.lang.String displayString = memento.getTextData();
			for (FunctionModel function : getCachedFunctions()) {
				if (getDisplayName(function).equals(displayString)) {
					return function;
				}
			}
			return null;
		}

		@Override
		protected void storeItemToMemento(java.lang.Object item, IMemento memento) {
			// Null items are not written, so the memento keeps no text.
			if (item == null)
				return;
			FunctionModel function = (FunctionModel)item;
			java.lang.String displayString = getDisplayName(function);
			memento.putTextData(displayString);
		}
	}

	/**
	 * Provides all known functions, loading them on first use.
	 */
	protected FunctionModel[] getCachedFunctions() {
		if (cachedFunctions == null) {
			cachedFunctions = loadAllFunctions();
		}
		return cachedFunctions;
	}

	/**
	 * Label provider for function items.
	 */
	private static class FunctionLabelProvider implements ItemLabelProvider {
		/* (non-Javadoc)
		 * @see com.tordarel.gui.jface.dialogs.BaseCloverFilteredSelectionDialog.ItemLabelProvider#getText(java.lang.Object)
		 */
		@Override
		public java.lang.String getText(java.lang.Object element) {
			FunctionModel function = (FunctionModel)element;
			return getDisplayName(function);
		}
		/* (non-Javadoc)
		 * @see com.tordarel.gui.jface.dialogs.BaseCloverFilteredSelectionDialog.ItemLabelProvider#getShortDescription(java.lang.Object)
		 */
		@Override
		public java.lang.String  getShortDescription(java.lang.Object element){
			FunctionModel function = (FunctionModel)element;
			return function.getDescription();
		}
		/* (non-Javadoc)
		 * @see com.tordarel.gui.jface.dialogs.BaseCloverFilteredSelectionDialog.ItemLabelProvider#getCategory(java.lang.Object)
		 */
		@Override
		public java.lang.String getCategory(java.lang.Object element) {
			FunctionModel function = (FunctionModel)element;
			return function.getCategory();
		}
		/* (non-Javadoc)
		 * @see com.tordarel.gui.jface.dialogs.BaseCloverFilteredSelectionDialog.ItemLabelProvider#getImage(java.lang.Object)
		 */
		@Override
		public Image getImage(java.lang.Object element) {
			FunctionModel function = (FunctionModel)element;
			if (function.isDeprecated())
				return IconRegistry.getImage("icons/ctl/deprecated.gif", "icons/ctl/function.gif");
			else
				return IconRegistry.getImage("icons/ctl/function.gif");
		}
	}

	/**
	 * The label provider and the history both use this one signature format, so the shown text
	 * equals the stored text; changing the format stops restoring history that was stored earlier.
	 */
	private static java.lang.String getDisplayName(FunctionModel function) {
		return CTLUtils.formatSignature(function.getName(), function.getParamTypes(), function.getReturnType(), function.hasMoreParams());
	}
	
	@Override
	protected java.lang.Object[] getItems() {
		return getCachedFunctions();
	}

}
