/*
 * Lists every component descriptor from the registry plus the single note descriptor so the user
 * can pick one to add to a graph. Items are gathered once when the dialog is built, labelled by
 * name, sorted by that label and, through the label provider, described and given icons. Past
 * picks are saved and restored by component type string. A list filter hides components that are
 * not visible for the graph's nature; where advanced filtering is enabled, a checkbox turns that
 * filter off.
 */
package com.tordarel.gui.tools;

import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.descriptors.ComponentCategories2;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.descriptors.NoteDescriptor;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;

/**
 * This class allows locating a component by its name or component type.
 * 
 */
public class ComponentTypeSelectionDialog extends AbstractComponentSelectionDialog {
	
	/**
	 * Also serves as the name of the dialog settings section.
	 */
	private static final String DIALOG_ID = "com.tordarel.gui.tools.ComponentTypeSelectionDialog";
	
	/**
	 * Filled once in the constructor; getItems hands back this same array on every call.
	 */
	private Object[] items;
	/**
	 * Starts true, so the visibility filter is active even when the checkbox is never created.
	 */
	private boolean showPaletteComponents = true;
	private ETLGraph graph;

	/**
	 * Creates a new instance.
	 * @param shell
	 * @param graph
	 */
	public ComponentTypeSelectionDialog(Shell shell, ETLGraph graph) {
		super(shell, new ComponentTypeLabelProvider(), false);
		this.graph = graph;
		setTitle(ToolsMessages.ComponentTypeSelectionDialog_AddComponent);
		setMessage(ToolsMessages.ComponentTypeSelectionDialog_SearchInComponent); 
		setSeparatorLabel(ToolsMessages.ComponentTypeSelectionDialog_OtherComponents);
		setSelectionHistory(new ComponentTypeSelectionHistory());
		// ComponentTypeFilter reads showPaletteComponents and graph on each call, so it follows
		// the checkbox without being replaced.
		addListFilter(new ComponentTypeFilter());

		// The registry is read only here; later calls to getItems reuse this snapshot.
		List<Object> descriptorsList = collectItems();
		this.items = descriptorsList.toArray(new Object[descriptorsList.size()]);
	}
	
	private List<Object> collectItems() {
    	ComponentRegistry componentDescriptorProvider = ComponentRegistry.getInstance();
    	List<ETLComponentDescriptor> descriptorsList = componentDescriptorProvider.getAllComponents();
    	// One extra slot for the note descriptor that is appended after the components.
    	List<Object> ret = new ArrayList<>(descriptorsList.size()+1);
    	ret.addAll(descriptorsList);
    	ret.add(ComponentRegistry.NOTE_DESCRIPTOR);
    	
    	return ret;
    }
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite parentControl = (Composite) super.createDialogArea(parent);
		
		// Without this setting no checkbox exists and showPaletteComponents keeps its initial
		// true.
		if (ProductCustomization.isAdvancedComponentFilteringEnabled()) {
			// Add new checkbox button.
			Button button = new Button(parentControl, SWT.CHECK);
			button.setText(ToolsMessages.ComponentTypeSelectionDialog_ViewPaletteComponents);
			button.setSelection(this.showPaletteComponents);
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Button button = (Button) e.widget;
					ComponentTypeSelectionDialog.this.showPaletteComponents = button.getSelection();
					// After the flag changes, the cache is reloaded and the list refreshed so that
					// ComponentTypeFilter runs again with the new value.
					reloadCache(false, null);
					refresh();
				}
			});
		}
		
		return parentControl;
	}

	@Override
	protected String getSettingsSectionName() {
		return DIALOG_ID;
	}

	@Override
	protected Object[] getItems() {
	    return this.items;
	}

	@Override
	protected void handleSelected(StructuredSelection selection) {
		super.handleSelected(selection);
		
		Object firstElement = selection.getFirstElement();
		// Only component descriptors get context help; picking the note leaves it unchanged.
		if (firstElement != null && firstElement instanceof ETLComponentDescriptor) {
			ETLComponentDescriptor descriptor = (ETLComponentDescriptor)firstElement;
			String type = descriptor.getType();
			// The help id is the type with a prefix, so type "T" gives "COMPONENT_T".
			HelpSupport.setHelp(getContents(), (String) null, "COMPONENT_" + type); //$NON-NLS-1$
		}
	}
	
	/**
	 * Method returns dialog item comparator. Items are compared by name.
	 */
	protected Comparator<Object> getItemsComparator() {
		return new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				// Relies on every item being a component or the note, since getComponentLabel
				// returns null for anything else.
				return getComponentLabel(o1).compareTo(getComponentLabel(o2));
			}
		};
	}
	
	@Override
	public String getElementName(Object item) {
		return getComponentLabel(item);
	}
	
	private static String getComponentLabel(Object component) {
		if (component instanceof ETLComponentDescriptor) {
			ETLComponentDescriptor descriptor = (ETLComponentDescriptor) component;
			String result = descriptor.getName();
			// A deprecated component named "Reader" is shown, filtered and sorted as "Reader
			// (Deprecated)".
			if (descriptor.getCategory() == ComponentCategories2.DEPRECATED) {
				result += " (Deprecated)";
			}
			return result;
		} else if (component instanceof NoteDescriptor) {
			return "Note";
		} else {
			return null;
		}
	}
	
	private static class ComponentTypeLabelProvider implements ItemLabelProvider {
		
		public String getText(Object element) {
			return getComponentLabel(element);
		}
		
		public String getShortDescription(Object element) {
			if (element instanceof ETLComponentDescriptor) {
				ETLComponentDescriptor descriptor = (ETLComponentDescriptor) element;
				return descriptor.getShortDescription();
			} else if (element instanceof NoteDescriptor) {
				// This text is what the highlighting label provider searches when the filter text
				// is not in the note's name.
				return "Creates a text note";
			} else {
				return null;
			}
		}

		public String getCategory(Object element) {
			if (element instanceof ETLComponentDescriptor) {
				ETLComponentDescriptor descriptor = (ETLComponentDescriptor) element;
				return descriptor.getCategory().getName();
			} else if (element instanceof NoteDescriptor) {
				// The note has no category, just like unknown elements.
				return null;
			} else {
				return null;
			}
		}
		
		public Image getImage(Object element) {
			if (element instanceof ETLComponentDescriptor) {
				ETLComponentDescriptor descriptor = (ETLComponentDescriptor) element;
				return descriptor.getSmallIcon();
			} else if (element instanceof NoteDescriptor) {
				return IconRegistry.getDescriptor("icons/note16.png").createImage();
			} else {
				return null;
			}
		}
	}
	
	private static class ComponentTypeSelectionHistory extends SelectionHistory {
		
		@Override
		protected Object restoreItemFromMemento(IMemento memento) {
			// Reverses storeItemToMemento: the text "NOTE" restores the note, any other text is
			// looked up as a component type.
			String componentType = memento.getTextData();
			
			if ("NOTE".equals(componentType)) {
				return ComponentRegistry.NOTE_DESCRIPTOR;
			}
			
			return ComponentRegistry.getInstance().getDescriptor(componentType);
		}

		@Override
		protected void storeItemToMemento(Object item, IMemento memento) {
			// Null items and items of other types leave the memento untouched.
			if (item != null) {
				String componentType;
				
				if (item instanceof ETLComponentDescriptor) {
					ETLComponentDescriptor descriptor = (ETLComponentDescriptor) item;
					componentType = descriptor.getType();
					memento.putTextData(componentType);
				} else if (item instanceof NoteDescriptor) {
					// Fixed key for the note, matched again in restoreItemFromMemento.
					componentType = "NOTE";
					memento.putTextData(componentType);
				}
			}
		}
	}

	/**
	 * Filters components according to their visibility.
	 *
	 */
	private class ComponentTypeFilter extends ViewerFilter {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// With the flag on, a component is kept only if visible for this graph's nature, the
			// note is always kept, and other objects are dropped; with it off, everything passes.
			if (ComponentTypeSelectionDialog.this.showPaletteComponents) {
				if (element instanceof ETLComponentDescriptor) {
					ETLComponentDescriptor descriptor = (ETLComponentDescriptor) element;
					return descriptor.isVisible(graph.getNature());
				} else if (element instanceof NoteDescriptor) {
					return true;
				}else {
					return false;
				}
			} else {
				return true;
			}
		}
	}
}
