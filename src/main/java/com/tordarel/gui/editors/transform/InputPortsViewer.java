/*
 * Builds an SWT panel that stacks three parts: a connect-warning label, a two-column tree of the
 * mapping model's input ports and their fields, and a filter toolbar. It also keeps a highlight
 * array of fields, which the label provider reads back through getSelection. Selecting rows clears
 * that array, deselects the transforms table and passes the selected fields to the mapping
 * viewer's transforms viewer before the connecting curves are redrawn. Expanding or collapsing a
 * node also redraws the curves. Dragging sends DndData for fields or for a single port. When the
 * input records are valid, a popup menu rebuilds its copy-fields and map-record submenus from the
 * output ports each time it is shown.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.gui.FieldFilterTreePanel;
import com.tordarel.gui.CopyFieldsListener;
import com.tordarel.gui.FilterPanel;
import com.tordarel.gui.editors.transform.model.FieldTE;
import com.tordarel.gui.editors.transform.model.IInputOutputPorts;
import com.tordarel.gui.editors.transform.model.PortTE;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.editors.transform.model.TransformMappingModelTE;
import com.tordarel.gui.editors.transform.model.VisualNode;
import com.tordarel.gui.model.descriptors.PortDescriptor;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Widget showing the Input ports according to the included metadata.
 */
public class InputPortsViewer implements FieldsSelectable {
	/**
	 * Column property keys given to setColumnProperties, in the same order the columns are
	 * created: port name first, then type.
	 */
	static final String COLUMN_TYPE = "type";
	static final String COLUMN_PORT_NAME = "portName";
	
	
	private TreeViewer treeViewer;
	private FieldFilterTreePanel toolbarPanel;
	private TransformMappingViewer mappingViewer;
	/**
	 * Fields to highlight; never null, because the constructor, SelectionSync and
	 * setSelectedFields all fall back to FieldTE.EMPTY and addSelectedFields always builds a new
	 * array.
	 */
	private FieldTE [] selectedFields;
	private Composite panel;
	private TransformEditorConfiguration config;

	/**
	 * These menu fields stay null unless conf.hasValidInputRecords(); only PopupMenuListener reads
	 * them, and it is registered only inside that same branch.
	 */
	MenuItem copyFieldsItem;
	Menu copyFieldsMenu;
	
	MenuItem mapRecordItem;
	Menu mapRecordMenu;
	
	
	public InputPortsViewer(Composite superParent,TransformEditorConfiguration conf, TransformMappingModelTE model, TransformMappingViewer editor) {
		mappingViewer = editor;
		config = conf;
    	// Starts empty so the label provider sees no highlighted fields before the first
    	// selection.
    	selectedFields = FieldTE.EMPTY;

    	panel = new Composite(superParent, SWT.NONE);
		// Zero spacing and margins stack the warning label, the tree and the toolbar flush in one
		// column.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		panel.setLayout(gridLayout);
		    
		// hasRequiredInput reads config, so config must be assigned before this call; the label is
		// created first so it sits above the tree.
		Label noInputLabel = ConnectWarningFactory.createConnectWarning(panel, true, hasRequiredInput());
		
		Composite treeViewerComposite = new Composite(panel, SWT.NONE);
    	// SWT.MULTI allows the multi-row selections that SelectionSync and the drag handler
    	// iterate over.
    	Tree tree = new Tree(treeViewerComposite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.HIDE_SELECTION | SWT.FULL_SELECTION | SWT.H_SCROLL);
    	tree.setHeaderVisible(true);
    	tree.setLinesVisible(true);

    	treeViewer = new TreeViewer(tree);
    	treeViewer.setColumnProperties(new String[]{COLUMN_PORT_NAME, COLUMN_TYPE});
    	
		// The configured factory may be absent or may return null; in either case the default
		// PortsTreeContentProvider over the same input ports is used.
		ITreeContentProvider contentProvider = null;
		PortTreeContentProviderProvider contentProviderProvider = conf.getPortTreeContentProviderProvider();
		if (contentProviderProvider != null) {
			contentProvider = contentProviderProvider.getInputPortViewerContentProvider(model.getInputPorts());
		}
		if (contentProvider != null) {
			treeViewer.setContentProvider(contentProvider);
		} else {
			treeViewer.setContentProvider(new PortsTreeContentProvider(model.getInputPorts()));
		}
    	
    	
		// The provider receives this viewer as its FieldsSelectable so it can colour the rows held
		// in selectedFields; a null factory or a null result falls back to PortsLabelProvider.
		IBaseLabelProvider labelProvider = null;
		PortTreeLabelProviderProvider labelProviderProvider = conf.getPortTreeLabelProviderProvider();
		if (labelProviderProvider != null) {
			labelProvider = labelProviderProvider.getInputPortViewerLabelProvider(treeViewer, this);
		}
		if (labelProvider != null) {
			treeViewer.setLabelProvider(labelProvider);
		} else {
			treeViewer.setLabelProvider(new PortsLabelProvider(treeViewer,this));
		}

    	ColumnViewerToolTipSupport.enableFor(treeViewer, ToolTip.RECREATE);
    	
    	final TreeViewerColumn fieldNameColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
    	// Each column delegates to the viewer-level label provider by column index, so this must
    	// run after setLabelProvider or getLabelProvider would not return the chosen provider.
    	fieldNameColumn.setLabelProvider(new ColumnDelegatingLabelProvider(0, treeViewer.getLabelProvider()));
		TreeColumn column = fieldNameColumn.getColumn();
		column.setText(TransformMessages.getString("InputPortsViewer.fieldname_header"));  //$NON-NLS-1$
		column.setResizable(true);

		final TreeViewerColumn fieldTypeColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
		fieldTypeColumn.setLabelProvider(new ColumnDelegatingLabelProvider(1, treeViewer.getLabelProvider()));
		column = fieldTypeColumn.getColumn();
		column.setText(TransformMessages.getString("InputPortsViewer.fieldtype_header"));  //$NON-NLS-1$
		column.setResizable(true);
		
    	TreeColumnLayout columnLayout = new TreeColumnLayout();
    	// The name column has weight 100 and the type column weight 0, so all extra width goes to
    	// the name column while the type column keeps its 100-pixel minimum.
    	columnLayout.setColumnData(fieldNameColumn.getColumn(), new ColumnWeightData(100, 100, true));
    	columnLayout.setColumnData(fieldTypeColumn.getColumn(), new ColumnWeightData(0,100,true));
    	
    	treeViewerComposite.setLayout(columnLayout);
    	treeViewerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    	
    	// Input is set only after both providers exist, and expandAll follows so that every port
    	// starts open.
    	treeViewer.setInput(model.getInputPorts());
    	treeViewer.addTreeListener(new ITreeViewerListener() {
    		
    		@Override
    		public void treeCollapsed(TreeExpansionEvent event) {
    			// The curves are drawn against row positions, which change whenever nodes open or
    			// close.
    			mappingViewer.redrawCurves();
    		}
    	
    		@Override
    		public void treeExpanded(TreeExpansionEvent event) {
    			mappingViewer.redrawCurves();
    			
    		}
    	});
    	treeViewer.expandAll();
		treeViewer.addSelectionChangedListener(new SelectionSync());
	    	
		// The drag carries a DndData object through TemplateTransfer rather than text, and it may
		// be copied or moved.
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		Transfer[] transfers = new Transfer [] {TemplateTransfer.getInstance()};
		treeViewer.addDragSupport(operations, transfers, new DragSourceHandler());
	    
		if (conf.hasValidInputRecords()) {
			// createPopupMenu
			Menu popupMenu = new Menu(tree.getShell(), SWT.POP_UP);
			// The Show listener rebuilds both submenus every time the menu opens, so they match
			// the current selection and the current output ports.
			popupMenu.addListener (SWT.Show, new PopupMenuListener());
			tree.setMenu(popupMenu);
			MenuItem expandAll = new MenuItem(popupMenu, SWT.PUSH);
			expandAll.setText(TransformMessages.getString("InputPortsViewer.expand_all")); //$NON-NLS-1$
			expandAll.setImage(IconRegistry.getImage("icons/expandall.gif"));
			expandAll.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {    			
					treeViewer.expandAll();
				}
			});
			MenuItem collapseAll = new MenuItem(popupMenu, SWT.PUSH);
			collapseAll.setText(TransformMessages.getString("InputPortsViewer.collapse_all")); //$NON-NLS-1$
			collapseAll.setImage(IconRegistry.getImage("icons/collapseall.gif"));
			collapseAll.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {    			
					treeViewer.collapseAll();
				}
			});
			new MenuItem(popupMenu, SWT.SEPARATOR);
			copyFieldsItem = new MenuItem(popupMenu, SWT.CASCADE);
			copyFieldsItem.setText(TransformMessages.getString("InputPortsViewer.copy_fields_to")); //$NON-NLS-1$
			copyFieldsMenu = new Menu(tree.getShell(), SWT.DROP_DOWN);
			copyFieldsItem.setMenu (copyFieldsMenu);
	
			mapRecordItem = new MenuItem(popupMenu, SWT.CASCADE);
			mapRecordItem.setText(TransformMessages.getString("InputPortsViewer.map_record_to")); //$NON-NLS-1$
			mapRecordMenu = new Menu(tree.getShell(), SWT.DROP_DOWN);
			mapRecordItem.setMenu(mapRecordMenu);
		}
 		
 		IInputOutputPorts inputPorts = model.getInputPorts();
 		// A null port array and a zero-length port array both count as having no input.
 		boolean isEmptyPorts = inputPorts.getPorts() == null || inputPorts.getPorts().length == 0;
 		if (isEmptyPorts) {
 			// This swaps the tree for the warning; resetting heightHint to SWT.DEFAULT lets the
 			// label take its preferred height.
 			noInputLabel.setVisible(true);
 			treeViewerComposite.setVisible(false);
 			((GridData) noInputLabel.getLayoutData()).heightHint = SWT.DEFAULT;
 		}
		
		// The toolbar is created last so it lands below the tree in the one-column grid, and it is
		// disabled when there are no ports.
		toolbarPanel = new FieldFilterTreePanel(panel, treeViewer);
		toolbarPanel.setEnabled(!isEmptyPorts);
	}
	
	/**
	 * Turns a tree selection into a list of input fields for the transforms viewer.
	 */
	class SelectionSync implements ISelectionChangedListener {

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			// The old highlight is cleared and repainted before the new selection is read.
			selectedFields = FieldTE.EMPTY;
			treeViewer.refresh();
			
			IStructuredSelection selection = (IStructuredSelection)event.getSelection();
			List<FieldTE> fieldList = new ArrayList<FieldTE>();
			for (Object field : selection.toList()) {
				if(field != null && field instanceof FieldTE) {
					// The transforms table is deselected each time a field is found, so a
					// selection with no fields leaves it untouched.
					mappingViewer.transformsViewer.getTable().deselectAll();
					
					fieldList.add((FieldTE) field);
				}
				else if (field != null && field instanceof VisualNode){
					VisualNode treeElement = (VisualNode) field;
					final List<? extends VisualNode> children = treeElement.getVisualChildren();
					for (VisualNode child : children) {
						if (child instanceof FieldTE) {
							mappingViewer.transformsViewer.getTable().deselectAll();
							
							fieldList.add((FieldTE) child);
						}
					}
						
				}
			}
			// This is called even when the list is empty, so the transforms viewer is also told
			// when no field is selected.
			mappingViewer.transformsViewer.selectInputFields(fieldList);
			mappingViewer.redrawCurves();
		}
		
	}
	
	
	class DragSourceHandler implements DragSourceListener {
		
		private DndData dragData;
		
		/**
		 * Cancels the drag unless the selection holds a field or a port. A port may be dragged
		 * only on its own.
		 */
		public void dragStart(DragSourceEvent event) {
			event.doit = false;
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			List<?> list = selection.toList();
			// Each slot matches its selection index; an element that is neither FieldTE nor PortTE
			// leaves null at its slot.
			String [] values = new String[list.size()];
			// select all xor all ports -- must not mix!
			DndData.DndSourceType source = DndData.DndSourceType.INPUT;
			for (int i = 0; i < list.size(); i++) {
				Object el = list.get(i);
				if (el instanceof FieldTE) {
					event.doit = true;
					values[i] = config.toString(el);
				} else if (el instanceof PortTE) {
					source = DndData.DndSourceType.INPUT_PORT;
					event.doit = true;
					values[i] =  config.toString(el);
				}
			}
			if (source == DndData.DndSourceType.INPUT_PORT) {
				// allow only one port at the time
				if (list.size() != 1) {
					event.doit = false;
				}
			}
	        // The data is built even for a cancelled drag; dragSetData hands it over later.
	        dragData = new DndData(source, values);
		}
		
		public void dragSetData(DragSourceEvent event) {
	        // Data is supplied only when the requested type is TemplateTransfer.
	        if (TemplateTransfer.getInstance().isSupportedType(event.dataType)) {
	        	event.data = dragData;
	        }
		};

		public void dragFinished(DragSourceEvent event) {};
	};	
	
	/**
	 * Handles a click in the map-record submenu. The port comes from the first selected element,
	 * either the port itself or a field's parent port. The item's Integer data is the output port
	 * index that updateMapRecordMenu set. Nothing happens when the first element is neither a port
	 * nor a field.
	 */
	private class MenuItemSelectionAdapter extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			Object selectedElement = selection.getFirstElement();
			PortTE selectedPort = null;
			if (selectedElement instanceof PortTE) { 
				selectedPort = (PortTE) selectedElement;
			} else if (selectedElement instanceof FieldTE) {
				selectedPort = ((FieldTE) selectedElement).getParentPort();
			}
			if (selectedPort != null) {
				MenuItem source = (MenuItem) e.getSource();
				mappingViewer.transformsViewer.addTransformForOutputPort(((Integer)source.getData()).intValue(), config.toString(selectedPort));
			}
		};
	};		
	
	class PopupMenuListener implements Listener {
		
		/**
		 * When any port is selected, the item is disabled and the method returns before the
		 * submenu is rebuilt. Otherwise the old items are disposed and one item is created per
		 * output port, all sharing a single CopyFieldsListener.
		 */
		private void updateCopyFieldsMenu() {
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			for (Object o : selection.toList()) {
				if (o instanceof PortTE) { 
					copyFieldsItem.setEnabled(false);
					return;
				}
			}
			copyFieldsItem.setEnabled(true);
			MenuItem [] menuItems = copyFieldsMenu.getItems();
			for(int i = 0 ; i < menuItems.length; i++) {
				menuItems[i].dispose();
			}
			CopyFieldsListener copyFields = new CopyFieldsListener(treeViewer, mappingViewer);
			final PortTE[] ports = mappingViewer.getModel().getOutputPorts().getPorts();
			for (int i=0; i<ports.length; i++) {
				MenuItem mi = new MenuItem(copyFieldsMenu, SWT.PUSH);
				mi.setText(ports[i].getVisualName());
				// The output port's index in the array is stored as the item's data.
				mi.setData(new Integer(i));
				mi.addSelectionListener(copyFields);
			}
		}
		
	
		private void updateMapRecordMenu() {
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			// Enabled only for exactly one selected element, though the submenu is rebuilt for
			// every selection.
			mapRecordItem.setEnabled(selection.size() == 1);
			MenuItem [] menuItems = mapRecordMenu.getItems();
			for(int i = 0 ; i < menuItems.length; i++) {
				menuItems[i].dispose();
			}
			SelectionListener listener = new MenuItemSelectionAdapter();
			final PortTE[] ports = mappingViewer.getModel().getOutputPorts().getPorts();
			for (int i=0; i<ports.length; i++) {
				MenuItem mi = new MenuItem(mapRecordMenu, SWT.PUSH);
				mi.setText(ports[i].getVisualName());
				mi.setData(new Integer(i));
				mi.addSelectionListener(listener);
			}
		}
		
		public void handleEvent (Event event) {
			updateCopyFieldsMenu();
			updateMapRecordMenu();
		}
	}
	
	
	public Control getControl() {
		return panel;
	}

	public Tree getTree() {
		return treeViewer.getTree();
	}
	
    public TreeViewer getTreeViewer() {
    	return treeViewer;
    }

	public FilterPanel getToolbar() {
		return toolbarPanel;
	}

	/**
	 * A null argument becomes FieldTE.EMPTY. The tree's own selection is cleared and the viewer is
	 * refreshed so the colours follow the new highlight; both steps are skipped once the control
	 * is disposed.
	 */
	public void setSelectedFields(FieldTE[] fields) {
		if (fields == null) {
			selectedFields = FieldTE.EMPTY;
		} else {
			selectedFields = fields;
		}
		if(!treeViewer.getControl().isDisposed()){
			treeViewer.getTree().setSelection(new TreeItem[0]);
			treeViewer.refresh();
		}
	}

	/**
	 * New fields go before the existing ones and duplicates are kept. For example, existing [a]
	 * plus [b, a] gives [b, a, a].
	 */
	public void addSelectedFields(List<FieldTE> selection) {
		List<FieldTE> res = new ArrayList<FieldTE>();
		res.addAll(selection);
		res.addAll(Arrays.asList(selectedFields));
		selectedFields = res.toArray(new FieldTE[0]);
		if(!treeViewer.getControl().isDisposed())
			treeViewer.refresh();
	}

	public FieldTE[] getSelection() {
		return selectedFields;
	}
	
	/**
	 * Returns true as soon as any source port in this component's descriptor is marked required;
	 * no ports gives false.
	 */
	private boolean hasRequiredInput(){
		for (PortDescriptor port : config.getGraph().getComponent(config.getComponentId())
				.getComponentDescriptor().getSourcePorts()) {
			if (port.isRequired()) {
				return true;
			}
		}
		return false;
	}

}
