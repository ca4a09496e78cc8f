/*
 * Lets a dialog edit the metadata on a component's ports using working copies of the graph
 * metadata, and turns the edits into one undoable command. Selecting a port loads its metadata
 * into the metadata selection through syncFromSelectedPort. Selecting metadata writes it back to
 * the port through applyMetadataToPort and refreshes the fields tree. Each edit replaces a copy:
 * copies with an id are recorded in changedMetadata, copies without an id in newMetadata.
 * applyChanges builds the metadata updates, the metadata additions and the port command, in that
 * order, and executes them on the given stack. Each widget is optional; without a metadata combo
 * the selection is held in singleMetadata.
 */
package com.tordarel.gui;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.actions.EditMetadataAction;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.graph.GraphContextMenuProvider;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Brings together metadata, ports and widgets that use them.
 * Metadata are kept as a copy of all graph metadata and additional metadata created using this class. Metadata can be added,
 * extended and changed. Changes to metadata and port are turned into a command when
 * {@link #applyChanges(CommandStack)} is executed - this class tracks new and changed metadata and applies
 * the selected metadata to a component data port.
 */
public class MetadataWidgetsManager {
	
	/**
	 * Header texts of the two columns of the fields tree.
	 */
	public final static String FIELD_TITLE = "Field";
	public final static String TYPE_TITLE = "Type";

	/**
	 * The component this class operates with. 
	 */
	private ETLComponent component;
	
	/**
	 * Copies of all current metadata defined on the edited graph. It includes metadata added by this class
	 * but not metadata replaced by editing. 
	 */
	private List<GraphMetadata> metadataList;

	/**
	 * Edited copies of metadata that already have an id, keyed by that id; a later edit of the
	 * same id overwrites the earlier entry, and buildChangeCommand turns each entry into an update
	 * of the graph metadata with that id.
	 */
	private Map<String,GraphMetadata> changedMetadata;
	/**
	 * Metadata without an id that were created or edited here; they get ids only when the change
	 * command is built.
	 */
	private List<GraphMetadata> newMetadata;
	
	/**
	 * Port records of the component; its buildCommand supplies the last part of the compound
	 * change command.
	 */
	private PortList portGroup;

	private Button editButton;
	private ComboViewer portCombo;
	private ComboViewer metadataCombo;
	private TreeViewer fieldsTree;
	/**
	 * Selection used only when no metadata combo exists; getSelectedMetadata returns it in that
	 * case.
	 */
	private GraphMetadata singleMetadata;
	
	/**
	 * Result cached by getRecordMetadata; applyMetadataToPort clears it each time the selection is
	 * written to the port.
	 */
	private DataRecordMetadata cachedRecordMetadata;

	/**
	 * Selected port used only when no port combo exists; selectPort sets it.
	 */
	private OutputPortConnector selectedPort;

	/**
	 * Read by the metadata combo listener; while false, metadata selection changes are not written
	 * to the port, which lets refreshPortCombo restore the port selection without pushing metadata
	 * back.
	 */
	private boolean selectionTrackingEnabled = true;
	
	/**
	 * Kept in a field so the same instance can be removed on disposal of the parent and around
	 * command execution in applyChanges.
	 */
	private PropertyChangeListener propertyListener;
	
	private NewMetadataNameProvider newMetadataProvider;
	
	/**
	 * When true, metadata that appear in the graph are also selected, and through the combo
	 * listener they are assigned to the selected port.
	 */
	private boolean autoSelectNewMetadata;
	
	/**
	 * Texts shown by confirmUnlockChanges when edited metadata are locked.
	 */
	private static final TextResource LOCKED_TITLE = GraphEditor.getResources().createText("MetadataWidgetsManager.MetadataLockedTitle", "Metadata locked");
	private static final TextResource LOCKED_TEXT = GraphEditor.getResources().createText("MetadataWidgetsManager.MetadataLockedText", "Metadata are locked and must be unlocked before applying the changes. Do you want to unlock them now?");

	public boolean isAutoSelectNewMetadata() {
		return autoSelectNewMetadata;
	}

	public void setAutoSelectNewMetadata(boolean autoSelectNewMetadata) {
		this.autoSelectNewMetadata = autoSelectNewMetadata;
	}

	/**
	 * Creates the logic without any GUIs.
	 * 
	 * Use {@link #createEditButton}, {@link #createNewMetadataButton}, {@link #createPortCombo}, {@link #createMetadataCombo},
	 * {@link #createFieldsTree}.
	 * 
	 * @param component component whose ports are edited
	 * @param parent GUI control whose disposal stops listening to graph metadata changes
	 * @param metadataOnInput passed to the port list of the component
	 */
	public MetadataWidgetsManager(ETLComponent component, Widget parent, boolean metadataOnInput) {
		// The copies are made first, so the combos created later list every metadata already in
		// the graph.
		this.component = component;

		// copies of all graph metadata
		metadataList = new LinkedList<GraphMetadata>();
		// Only these copies are edited; the graph itself changes only when applyChanges executes
		// the command.
		for (GraphMetadata metadata : component.getGraph().getMetadata()) {
			addMetadataCopy(metadata);
		}
		
		changedMetadata = new HashMap<String,GraphMetadata>();
		newMetadata = new LinkedList<GraphMetadata>();

		portGroup = new PortList(component, metadataOnInput);
		// Port changes only reload the port combo; the metadata selection is not touched.
		portGroup.addListener(new PortGroupChangeListener());

		propertyListener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// The event's new value is treated as the added metadata; it is copied like the
				// initial ones and the combo reloads with it selected.
				GraphMetadata metadata = (GraphMetadata) evt.getNewValue();
				addMetadataCopy(metadata);
				refreshMetadataCombo(metadata);
				if (autoSelectNewMetadata) {
					setSelectedMetadata(metadata);
				}
			}
		};

		// keep metadata copies in sync with changes in the graph
		final ETLGraph graph = component.getGraph();
		graph.addPropertyChangeListener("metadata", propertyListener);

		// Ties the graph listener's lifetime to the parent widget, so a disposed dialog stops
		// receiving metadata events.
		parent.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				graph.removePropertyChangeListener("metadata", propertyListener);
			}
		});
	}
	
	/**
	 * Copies one graph metadata into metadataList and loads its external definition when it has
	 * one. A load failure shows an error dialog, but the copy is still added so it stays
	 * selectable.
	 */
	private void addMetadataCopy(GraphMetadata metadata) {
		GraphMetadata metadataCopy = metadata.createCopy();
		if (metadataCopy.isExternal()) {
			try {
				metadataCopy.loadExternalMetadata();
			} catch (Exception e) {
				MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", "Failed to load external metadata " + metadataCopy.getId() + ":\n\n" + e);
			}
		}
		metadataList.add(metadataCopy);
	}
	
	/**
	 * Creates the button that opens the editor of the selected metadata.
	 * @param parent parent of the edit button
	 * @return new button
	 */
	public Button createEditButton(Composite parent) {
		// Opens the metadata editor on the selected copy; a non-null result replaces that copy,
		// and a null result leaves everything unchanged.
		editButton = new Button(parent, SWT.NONE);

		editButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				GraphMetadata metadataToEdit = getSelectedMetadata();
				GraphMetadata resultingMetadata = EditMetadataAction.editMetadata(metadataToEdit, e.display.getActiveShell());
				if (resultingMetadata != null) {
					replaceMetadata(metadataToEdit, resultingMetadata);
				}
			}
		});
		
		addEditButtonUpdater();
		
		return editButton;
	}
	
	/**
	 * Swaps an edited copy for the editor's result and records the change. An identical instance
	 * throws IllegalArgumentException. Non-external results take the edited id, so they land in
	 * changedMetadata under that id. An external result keeps its own id. A result still without
	 * an id replaces the edited entry in newMetadata only if the edited one was listed there.
	 * Afterwards the combo is reloaded with the result selected, and the result is assigned to the
	 * port.
	 */
	public void replaceMetadata(GraphMetadata editedMetadata, GraphMetadata resultingMetadata) {
		if (editedMetadata == resultingMetadata) {
			throw new IllegalArgumentException("Result of metadata editing has to be new metadata instance");
		}
		
		if (!editedMetadata.isExternal()) {
			resultingMetadata.setId(editedMetadata.getId());
		}
		
		if (resultingMetadata.getId() != null) {
			changedMetadata.put(resultingMetadata.getId(), resultingMetadata);
		}
		else if (newMetadata.remove(editedMetadata)) {
			newMetadata.add(resultingMetadata);
		}

		// The result goes to the end of the list, so an edited entry moves to the bottom of the
		// combo.
		metadataList.add(resultingMetadata); // instead of replacing the metadata
		metadataList.remove(editedMetadata);
		
		refreshMetadataCombo(resultingMetadata);
		// Writes the new instance to the selected port, which still refers to the replaced one,
		// and clears the cached record metadata.
		applyMetadataToPort();
	}
	
	/**
	 * @param graph graph whose editor provides the actions
	 * @param parent parent of the drop down button
	 * @return new button
	 */
	public static Button createNewMetadataButton(ETLGraph graph, Composite parent) {
		// Builds a push button that opens the editor's new-metadata menu. The menu is created once
		// from the graph editor's registered actions.
		ActionRegistry actionRegistry = graph.getGraphEditor().getActionRegistry();
		final MenuManager editMetadataMenuManager = GraphContextMenuProvider.createNewMetadataMenu(actionRegistry, true);
		final Menu menu = editMetadataMenuManager.createContextMenu(parent);
		final Button newMetadataButton = new Button(parent, SWT.PUSH);
		newMetadataButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The event point is converted to display coordinates, and the menu is placed one
				// button height lower so it opens below the button.
				Point point = newMetadataButton.toDisplay(new Point(e.x, e.y));
				menu.setLocation(point.x, point.y + newMetadataButton.getBounds().height);
				menu.setVisible(true);
			}
		});
		return newMetadataButton;
	}
	
	/**
	 * Creates the combo listing the ports of the component.
	 */
	public ComboViewer createPortCombo(Composite parent) {
		// Lists the component's port records; the initial sync selects the metadata of whichever
		// port starts selected.
		portCombo = new ComboViewer(parent);
		
		portCombo.setContentProvider(new ArrayContentProvider());
		portCombo.setLabelProvider(new PortLabelProvider2());
		
		refreshPortCombo();
		
		// Runs before the listener is attached, so the first sync is explicit.
		syncFromSelectedPort();
		
		portCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				syncFromSelectedPort();
			}
		});
		
		return portCombo;
	}
	
	/**
	 * Creates the combo listing the metadata copies.
	 */
	public ComboViewer createMetadataCombo(Composite parent) {
		// Lists NEW_METADATA_LABEL followed by every copy. Selecting an item writes it to the port
		// unless selection tracking is off.
		metadataCombo = new ComboViewer(parent);
		
		metadataCombo.setContentProvider(new ArrayContentProvider());
		metadataCombo.setLabelProvider(new MetadataLabelProvider());
		// Matches items by id, so selecting a fresh copy that has the same id as a listed copy
		// selects the listed item.
		metadataCombo.setComparer(METADATA_COMPARER);
				
		refreshMetadataCombo((GraphMetadata) null);

		// Hooks the tree refresh only if the fields tree already exists; otherwise
		// createFieldsTree does it.
		addFieldsTreeRefresher();
		
		// Shows the metadata of the port that is already selected, if any.
		syncFromSelectedPort();
		
		metadataCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (selectionTrackingEnabled) {
					applyMetadataToPort();
				}
			}
		});

		return metadataCombo;
	}
	
	/**
	 * Creates the tree showing the fields of the selected metadata.
	 */
	public TreeViewer createFieldsTree(Composite parent, int style, boolean editable) {
		// Builds the Field and Type columns. When editable is true it adds name and type editing;
		// the name editor shares this content provider.
		MetadataTreeContentProvider metadataContentProvider = new MetadataTreeContentProvider();

		fieldsTree = new TreeViewer(parent, style);
		fieldsTree.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fieldsTree.setContentProvider(metadataContentProvider);
		fieldsTree.setLabelProvider(new MetadataTableLabelProvider());

		Tree tableTree = fieldsTree.getTree();
		tableTree.setHeaderVisible(true);
		tableTree.setLinesVisible(true);

		// column label provider that leaves the cells untouched
		CellLabelProvider dummyCellLabelProvider = new CellLabelProvider() {
				
				@Override
				public void update(ViewerCell cell) {
				}
			};

		TreeColumn column = new TreeColumn(tableTree, SWT.LEFT);
		column.setText(FIELD_TITLE);
		column.setWidth(200);
		TreeViewerColumn treeViewerColumn = new TreeViewerColumn(fieldsTree, column);
		if (editable) {
			treeViewerColumn.setEditingSupport(new NameEditingSupport(fieldsTree, this, metadataContentProvider));
		}
		treeViewerColumn.setLabelProvider(dummyCellLabelProvider);

		column = new TreeColumn(tableTree, SWT.LEFT);
		column.setText(TYPE_TITLE);
		column.setWidth(200);
		treeViewerColumn = new TreeViewerColumn(fieldsTree, column);
		if (editable) {
			treeViewerColumn.setEditingSupport(new FieldTypeEditingSupport(fieldsTree, this));
		}
		treeViewerColumn.setLabelProvider(dummyCellLabelProvider);
		
		tableTree.pack();
		
		// Fields are matched by number, so after a refresh field 2 of the old record equals field
		// 2 of the new one, which keeps the tree state across refreshes. Any other element is
		// matched only by identity.
		fieldsTree.setComparer(new IElementComparer() {
			
			@Override
			public int hashCode(Object element) {
				if (element instanceof DataFieldMetadata) {
					return ((DataFieldMetadata) element).getNumber();
				} else {
					return System.identityHashCode(element);
				}
			}
			
			@Override
			public boolean equals(Object left, Object right) {
				if (left instanceof DataFieldMetadata && right instanceof DataFieldMetadata) {
					DataFieldMetadata fieldA = (DataFieldMetadata) left;
					DataFieldMetadata fieldB = (DataFieldMetadata) right;
					return fieldA.getNumber() == fieldB.getNumber();
				} else {
					return left == right;
				}
			}
		});
		
		// Fills the tree once, then hooks the combo listeners that need both widgets.
		refreshFieldsTree();
		addFieldsTreeRefresher();
		addEditButtonUpdater();
		
		return fieldsTree;
	}
	
	public TreeViewer getFieldsTree() {
		return fieldsTree;
	}
	
	/**
	 * Registers the tree refresh only when both the combo and the tree exist. Both creators call
	 * it, so whichever of them runs second does the registration.
	 */
	private void addFieldsTreeRefresher() {
		if (metadataCombo != null && fieldsTree != null) {
			metadataCombo.addSelectionChangedListener(new ISelectionChangedListener() {
				
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					refreshFieldsTree();
				}
			});
		}

	}
	
	/**
	 * Registers only when the combo, the tree and the edit button all exist at the time of the
	 * call.
	 */
	private void addEditButtonUpdater() {
		if (metadataCombo != null && fieldsTree != null && editButton != null) {
			metadataCombo.addSelectionChangedListener(new ISelectionChangedListener() {
				
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					editButton.setEnabled(getSelectedMetadata() != null);
				}
			});
		}
	}
	
	/**
	 * Shows the record of the selected metadata. No selection or a MetadataException shows
	 * EMPTY_MARKER instead. The input is a one-element array read by
	 * MetadataTreeContentProvider.getElements.
	 */
	public void refreshFieldsTree() {
		DataRecordMetadata metadata = null;
		GraphMetadata graphMetadata = getSelectedMetadata();
		if (graphMetadata != null) {
			try {
				metadata = WorkaroundMetadata.resolveRecordMetadata(graphMetadata);
			} catch (MetadataException e) {
				// invalid metadata are shown as no metadata
			}
		}
		// Skipped while a cell editor is open, so an edit in progress does not lose its input.
		if (!fieldsTree.isCellEditorActive()) {
			fieldsTree.setInput(new Object[] { metadata != null ? metadata : EMPTY_MARKER});
			fieldsTree.expandAll();
		}
	}

	/**
	 * Without a combo returns singleMetadata. With a combo, an empty selection or the
	 * NEW_METADATA_LABEL item gives null through the instanceof check.
	 */
	public GraphMetadata getSelectedMetadata() {
		if (metadataCombo == null) {
			return singleMetadata;
		}
		
		IStructuredSelection selection = (IStructuredSelection) metadataCombo.getSelection();
		if (selection.isEmpty()) {
			return null;
		}
		
		Object element = selection.getFirstElement();
		return element instanceof GraphMetadata ? (GraphMetadata) element : null;
	}
	
	/**
	 * Selects specified metadata in the {@link #metadataCombo}, or keeps a copy of it
	 * if there is no metadata combo.
	 * 
	 * @param metadata is either new metadata instance or a new copy
	 * of one of the metadata copies registered in {@link #metadataList} 
	 */
	public void setSelectedMetadata(GraphMetadata metadata) {
		// Without a combo a non-null value is copied and its external definition loaded; a load
		// failure only shows a dialog. Null simply clears the selection.
		if (metadataCombo == null) {
			if (metadata != null) {
				singleMetadata = metadata.createCopy();
				if (singleMetadata != null && singleMetadata.isExternal()) {
					try {
						singleMetadata.loadExternalMetadata();
					} catch (Exception e) {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", "Failed to load external metadata " + metadata.getId() + ":\n\n" + e);
					}
				}
			} else {
				singleMetadata = metadata;
			}
		} else {
			// Null selects the label item, so the combo shows the label rather than an empty
			// entry.
			metadataCombo.setSelection(new StructuredSelection(metadata != null ? metadata : NEW_METADATA_LABEL));
		}

		if (editButton != null) {
			editButton.setEnabled(metadata != null);
		}
	}

	/**
	 * Returns record metadata of the selected metadata. The result is cached until the selected
	 * metadata are applied to the port again.
	 */
	public DataRecordMetadata getRecordMetadata() throws MetadataException {
		// Only a non-null result is cached; with no selection each call checks again. A resolve
		// failure propagates and leaves the cache empty.
		if (cachedRecordMetadata != null) {
			return cachedRecordMetadata;
		}
		
		GraphMetadata graphMetadata = getSelectedMetadata();
		if (graphMetadata != null) {
			cachedRecordMetadata = WorkaroundMetadata.resolveRecordMetadata(graphMetadata);
			return cachedRecordMetadata;
		}
		
		return null;
	}

	
	/**
	 * A negative number clears only selectedPort, without touching a port combo or the metadata
	 * selection. Otherwise the port is looked up by index in the port records. With a combo, the
	 * combo selection listener runs the sync; without one, the sync runs directly.
	 */
	public void selectPort(int portNumber) {
		if (portNumber < 0) {
			selectedPort = null;
		} else {
			selectedPort = portGroup.getPortRecords().get(portNumber);
			if (portCombo != null) {
				portCombo.setSelection(new StructuredSelection(selectedPort));
			} else {
				syncFromSelectedPort();
			}
		}
	}
	
	/**
	 * With a combo, an empty selection yields null from getFirstElement.
	 */
	public OutputPortConnector getSelectedPort() {
		if (portCombo != null) {
			IStructuredSelection selection = (IStructuredSelection) portCombo.getSelection();
			return (OutputPortConnector) selection.getFirstElement();
		} else {
			return selectedPort;
		}
	}

	/**
	 * Reflects the selected metadata in the selected port.
	 */
	private void applyMetadataToPort() {
		// The selection may have changed, so any record resolved for the previous one is dropped.
		cachedRecordMetadata = null;
		
		GraphMetadata metadata = getSelectedMetadata();
		if (editButton != null) {
			editButton.setEnabled(metadata != null);
		}
		
		OutputPortConnector portRecord = getSelectedPort();
		if (portRecord != null) {
			portRecord.setMetadata(metadata);
		}
		
		// Port labels show the metadata name, so the combo is reloaded after each assignment.
		refreshPortCombo();
	}
	
	/**
	 * Reflects state of the selected port in the selected metadata.
	 */
	private void syncFromSelectedPort() {
		// A null port clears the metadata selection.
		OutputPortConnector port = getSelectedPort();
		setSelectedMetadata(port != null ? port.getMetadata() : null);
	}

	/**
	 * (Re)loads data in {@link #portCombo}.
	 */
	private void refreshPortCombo() {
		// Reads the selection before replacing the input and restores it afterwards. Tracking is
		// off during the restore, so the sync it triggers does not write metadata back to the
		// port.
		if (portCombo != null) {
			OutputPortConnector port = getSelectedPort();
			portCombo.setInput(portGroup.getPortRecords().toArray());
	
			if (port != null) {
				disableSelectionTracking();
				portCombo.setSelection(new StructuredSelection(port));
				enableSelectionTracking();
			}
		}
	}
	
	/**
	 * (Re)loads data in {@link #metadataCombo} and selects the given metadata if it is not null.
	 */
	private void refreshMetadataCombo(GraphMetadata metadataComboNewSelection) {
		if (metadataCombo != null) {
			// One extra slot holds the label item; for example, 3 copies give 4 items with the
			// label at index 0.
			Object[] comboItems = new Object[metadataList.size() + 1];
	
			// the label item is used instead of the empty marker because the combo needs a label for it
			comboItems[0] = NEW_METADATA_LABEL;
			
			int index = 1;
			for (GraphMetadata gm : metadataList) {
				comboItems[index++] = gm;
			}
			
			metadataCombo.setInput(comboItems);	
			
			if (metadataComboNewSelection != null) {
				// This selection fires the combo listeners: the port assignment (if tracking is
				// on) and the tree refresh.
				metadataCombo.setSelection(new StructuredSelection(metadataComboNewSelection));
			}
		}
		
		// Runs even without a metadata combo, since port labels include metadata names.
		refreshPortCombo();
	}
	
	private class PortGroupChangeListener implements PortList.PortListener {

		@Override
		public void onPortsChanged(PortList changedGroup) {
			refreshPortCombo();
		}
	}
	
	private void enableSelectionTracking() {
		selectionTrackingEnabled = true;
	}

	private void disableSelectionTracking() {
		selectionTrackingEnabled = false;
	}
	
	public boolean confirmUnlockChanges() {
		// Only changedMetadata is checked; new metadata do not exist in the graph yet.
		return DialogUtils.confirmUnlockCollectionWithText(changedMetadata.values(), LOCKED_TITLE.toString(), LOCKED_TEXT.toString(), true);
	}
	
	public boolean hasChangedMetadata() {
		return !changedMetadata.isEmpty();
	}

	/**
	 * Builds one compound command: updates of edited metadata, additions of new metadata, then the
	 * port changes. Update failures are collected and shown in a single error dialog; the failing
	 * entries are skipped while the rest is still built. Returns null when nothing was added.
	 */
	private CompoundCommand buildChangeCommand() {
		// Metadata changes
		ETLGraph graph = component.getGraph();
		
		CompoundCommand compound = new CompoundCommand();
		
		boolean error = false;
		List<IStatus> statuses = new LinkedList<IStatus>();
		
		for (Map.Entry<String, GraphMetadata> changedMetadataEntry: changedMetadata.entrySet()) {
			try {
				// Compares the edited copy with the graph metadata of the same id and appends the
				// needed update commands to the compound.
				ElementPersistenceRegistry.update(changedMetadataEntry.getValue(), graph.getMetadata(changedMetadataEntry.getKey()), compound);
			} catch (GuiException e) {
				error = true;
				statuses.add(new Status(IStatus.ERROR, GuiPlugin.getID(), "Cannot store changes to metadata " + 
								getMetadataLabel(graph.getMetadata(changedMetadataEntry.getKey())), e));
			}
		}
		if (error) {
			IStatus status = new MultiStatus(GuiPlugin.getID(), 1, statuses.toArray(new IStatus[0]),
                    "An error occured while storing metadata.", null);
			ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Error", 
			"Cannot apply changes to some of the metadata.", status);
		}

		// The first id comes from the graph. Each next one is derived from the previous one,
		// because the earlier new metadata are not in the graph until the command executes.
		String lastUniqueId = null;
		for (GraphMetadata editedMetadata : newMetadata) {
			// compute new metadata id
			if (lastUniqueId == null) {
				lastUniqueId = graph.createMetadataId();
				editedMetadata.setId(lastUniqueId);
			}
			else {
				lastUniqueId = graph.getNextUniqueId(lastUniqueId);
				editedMetadata.setId(lastUniqueId);
			}

			AddElementCommand addCmd = new AddElementCommand();
			addCmd.setElement(editedMetadata);
			addCmd.setGraph(graph);
			compound.add(addCmd);
		}
			
		// Added last, so on execution the new metadata, now with ids, are added before the ports
		// change.
		compound.add(portGroup.buildCommand());
		
		return compound.isEmpty() ? null : compound;
	}
	
	/**
	 * External metadata are labelled by file URL, internal ones by name.
	 */
	private String getMetadataLabel(GraphMetadata metadata) {
		String result = null;
		if (metadata.isExternal()) {
			result = ((ExString) metadata.getPropertyValue(GraphMetadata.FILE_URL_PROPERTY)).toString();
		}
		else {
			result = ((ExString) metadata.getPropertyValue(GraphMetadata.NAME_PROPERTY)).getValue();
		}
		return result;
    }

	public void applyChanges(CommandStack commandStack) {
		// The listener is detached while the command runs, so metadata added by the command are
		// not copied back into metadataList.
		component.getGraph().removePropertyChangeListener("metadata", propertyListener);
		
		commandStack.execute(buildChangeCommand());
		
		component.getGraph().addPropertyChangeListener("metadata", propertyListener);
	}
	
	/**
	 * Requires setNewMetadataProvider to have been called; otherwise a NullPointerException is
	 * thrown.
	 */
	public GraphMetadata createNewMetadata() {
		if (newMetadataProvider == null) {
			throw new NullPointerException("New metadata name provider is null");
		}
		
		return createMetadata(newMetadataProvider.getNewMetadataName());
	}
	
	public GraphMetadata createMetadata(String name) {
		// Builds metadata without an id holding one delimited record field; it is tracked in
		// newMetadata, listed and selected. A null name gets a default record name computed from
		// metadataList.
		GraphMetadata graphMetadata = new GraphMetadata(null);
		FieldMetadata metadata = new FieldMetadata(graphMetadata, null);
		if (name == null) {
			metadata.setName(new ExString(MetadataUtils.getDefaultRecordName(metadataList)));
		} else {
			metadata.setName(new ExString(name));
		}
		metadata.setType(new ExString("delimited"));
		metadata.setPropertyValue("fieldDelimiter", new ExString("|"));
		metadata.setPropertyValue("recordDelimiter", new ExString(MetadataUtils.getDefaultRecordDelimiter()));

		graphMetadata.getFields().add(metadata);

		metadataList.add(graphMetadata);
		newMetadata.add(graphMetadata);

		refreshMetadataCombo(graphMetadata);
		setSelectedMetadata(graphMetadata);
		
		return graphMetadata;
	}
	
	public void setNewMetadataProvider(NewMetadataNameProvider provider) {
		newMetadataProvider = provider;
	}
	
	public interface NewMetadataNameProvider {
		public String getNewMetadataName();
	}
	
	/**
	 * Adds a string field to the selected metadata, creating new metadata first if none is
	 * selected (which needs the name provider). The returned field belongs to the copy that
	 * replaces the selected metadata.
	 */
	public FieldMetadata addField() {
		GraphMetadata editedMetadata = getSelectedMetadata();
		if (editedMetadata == null) {
			editedMetadata = createNewMetadata();
		}
		
		// copy current metadata that contains copies of fields too
		GraphMetadata newMetadataCopy = editedMetadata.createCopy();
		
		// record field of the copy
		FieldMetadata recordMetadata = newMetadataCopy.getFields().get(0);
		FieldMetadata newField = new FieldMetadata(newMetadataCopy, recordMetadata);
		newField.setName(new ExString(generateFieldName(recordMetadata)));
		newField.setType(new ExString("string"));
		recordMetadata.getChildFields().add(newField);
		
		// replace the metadata with the one containing the new field
		replaceMetadata(editedMetadata, newMetadataCopy);
		return newField;
	}
	
	/**
	 * Starts at the child count plus one and counts up until the name is free. For example, with
	 * children field1 and field3 it tries field3, finds it taken, and returns field4.
	 */
	private String generateFieldName(FieldMetadata parentField) {
		int index = parentField.getChildFields().size() + 1;
		while (true) {
			String result = "field" + index;
			if (!MetadataUtils.nameExists(result, parentField)) {
				return result;
			}
			index++;
		}
	}
	
	/**
	 * Used as a marker in the input of the fields tree if no record metadata
	 * are available.
	 */
	private static final Object EMPTY_MARKER = new Object();
	

	/**
	 * Special constant that indicates that no metadata is selected.
	 * 
	 * Not a null value because null is an empty selection. It is used in
	 * the combo as an item.  
	 */
	private static final String NEW_METADATA_LABEL = "<new metadata>";

	/**
	 * Configures labels according to the fields of the current structure.
	 * Null means that a field should not be displayed.
	 */
	public static class MetadataTableLabelProvider extends CellLabelProvider implements ITableLabelProvider {
		
		/**
		 * Loaded lazily on the first record row that needs it.
		 */
		private Image metadataIcon;
		/**
		 * Per-element icons set through setElementIcon; they are checked before the default record
		 * icon.
		 */
		private Map<Object,Image> iconOverrides;

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex != 0) {
				return null;
			}
				
			if (iconOverrides != null) {
				Image icon = iconOverrides.get(element);
				if (icon != null) {
					return icon;
				}
			}
			
			if (element instanceof DataRecordMetadata) {
				return getDefaultIcon();
			}
			
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Record rows show only their name, in the first column.
			if (element instanceof DataRecordMetadata) {
				if (columnIndex != 0) {
					return null;
				} else {
					DataRecordMetadata metadata = (DataRecordMetadata) element;
					return metadata.getName();
				}
			}
			
			// children nodes are fields
			if (element instanceof DataFieldMetadata) {
				DataFieldMetadata field = ((DataFieldMetadata) element);

				switch (columnIndex) {
				case 0:
					return field.getName();
				case 1:
					return field.getTypeAsString();
				default:
					// Only columns 0 and 1 exist in the fields tree.
					Assert.fail();
					return null;
				}
			}
			
			// Strings such as placeholders or extra elements show in the first column only.
			if (element instanceof String) {
				if (columnIndex != 0) {
					return null;
				} else {
					return (String) element;
				}
			}
			
			return "!unknown!";
		}
		
		private Image getDefaultIcon() {
			if (metadataIcon == null) {
				metadataIcon = IconRegistry.getImage("icons/metadata-16.png");
			}

			return metadataIcon;
		}
		
		public void setElementIcon(Object element, Image icon) {
			// A null icon removes an override rather than storing null.
			if (iconOverrides == null) {
				iconOverrides = new HashMap<Object, Image>();
			}
			if (icon != null) {
				iconOverrides.put(element, icon);
			} else {
				iconOverrides.remove(element);
			}
		}
		
		@Override
		public void update(ViewerCell cell) {
			// Only sets text; icons come from getColumnImage.
			cell.setText(getColumnText(cell.getElement(), cell.getColumnIndex()));
		}
	}
	
	public static class MetadataTreeContentProvider implements ITreeContentProvider {
		
		/**
		 * Appended after the fields of every record; for example, 3 fields give 4 children.
		 */
		private Object extraElement;
		private Object noElementsPlaceholder;
		
		/**
		 * Sets element which will be displayed after the last child of the record.
		 * @param element
		 */
		public void setExtraElement(Object element) {
			extraElement = element;
		}
		
		public Object getExtraElement() {
			return extraElement;
		}
		
		/**
		 * Sets the element which will be displayed when the content provider does not contain any elements.
		 * @param placeholder
		 */
		public void setNoElementsPlaceholder(Object placeholder) {
			noElementsPlaceholder = placeholder;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// first element of input array is a DataRecordMetadata instance or an empty marker
			Object[] input = (Object[]) inputElement;
			// EMPTY_MARKER becomes the placeholder if one is set, otherwise no rows.
			if (input[0] == EMPTY_MARKER) {
				return noElementsPlaceholder != null ? new Object[] { noElementsPlaceholder } : new Object[] {};
			}
			return input;
		}
		
		@Override
		public Object[] getChildren(Object parentElement) {
			// children nodes are fields
			if (parentElement instanceof DataRecordMetadata) {
				DataRecordMetadata metadata = (DataRecordMetadata) parentElement;
				
				DataFieldMetadata[] fields = metadata.getFields();
				
				if (extraElement != null) {
					Object[] children = new Object[fields.length + 1];
					System.arraycopy(fields, 0, children, 0, fields.length);
					children[children.length - 1] = extraElement;
					return children;
				} else {
					return fields;
				}
			}
			// Only records have children; fields and strings are leaves.
			return null;
		}

		@Override
		public Object getParent(Object element) {
			// parents are not tracked
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof DataRecordMetadata) {
				DataRecordMetadata metadata = (DataRecordMetadata) element;
				// True for a record without fields when an extra element exists, so that element
				// is still shown.
				return metadata.getNumFields() > 0 || extraElement != null;
			} else {
				return false;
			}
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
		}
		
	}

	public static class MetadataLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			// Identity comparison with the label constant; every other item is cast to
			// GraphMetadata.
			if (element == NEW_METADATA_LABEL) {
				return NEW_METADATA_LABEL;
			} else {
				return getMetadataText((GraphMetadata) element);
			}
		}

		private String getMetadataText(GraphMetadata metadata) {
			String metadataName;
			if (metadata.isExternal()) {
				metadataName = ((ExString) metadata.getPropertyValue(GraphMetadata.FILE_URL_PROPERTY)).toString();
			} else {
				metadataName = ((ExString) metadata.getPropertyValue(GraphMetadata.NAME_PROPERTY)).getValue();
			}
			
			// For example, name orders with id M1 gives "orders (id:M1)", and without an id gives
			// "orders (<new metadata>)".
			if (metadata.getId() != null) {
				return metadataName + " (id:" + metadata.getId() + ")";
			} else {
				return metadataName + " (" + NEW_METADATA_LABEL + ")";
			}
		}
	}
	
	public static class PortLabelProvider2 extends LabelProvider {

		@Override
		public String getText(Object element) {
			OutputPortConnector portRecord = (OutputPortConnector) element;
			
			String metadataName;
			if (portRecord.getMetadata() != null) {
				// Uses the name property even for external metadata.
				metadataName = ((ExString) portRecord.getMetadata().getPropertyValue(GraphMetadata.NAME_PROPERTY)).getValue();
			} else {
				metadataName = "<none>";
			}
			
			String portText = portRecord.getPort().getName() + " (" + metadataName + ")";
			// Marks ports that are not connected.
			if (!portRecord.hasConnector()) {
				portText += " (not connected)";
			}
			return portText;
		}
	}
	
	private static final IElementComparer METADATA_COMPARER = new IElementComparer() {
		
		@Override
		public int hashCode(Object element) {
			if (element instanceof GraphMetadata) {
				String id = ((GraphMetadata) element).getId();
				// Metadata with an id hash by that id, so copies with the same id share a hash.
				return id != null ? id.hashCode() : element.hashCode();
			}
			return element.hashCode();
		}
		
		@Override
		public boolean equals(Object left, Object right) {
			if (left == null) {
				return false;
			} else if (left instanceof GraphMetadata && right instanceof GraphMetadata) {
				GraphMetadata gma = (GraphMetadata) left;
				GraphMetadata gmb = (GraphMetadata) right;
				// Metadata without an id on the left are equal only to themselves; otherwise the
				// ids are compared. Other items, such as the label string, fall back to equals.
				return gma.getId() == null ? gma == gmb : gma.getId().equals(gmb.getId());
			} else {
				return left.equals(right);
			}
		}
	};
	
	private static class WorkaroundMetadata extends GraphMetadata {
		
		/**
		 * Static and overwritten by each resolve call, so every instance forwards to the metadata
		 * passed to the latest call.
		 */
		private static GraphMetadata wrappedMetadata;

		public static DataRecordMetadata resolveRecordMetadata(GraphMetadata metadata) throws MetadataException {
			if (!metadata.isExternal()) {
				return metadata.getMetadata();
			}
			
			wrappedMetadata = metadata;
			
			// The id argument is not used; the super constructor receives a fixed value.
			GraphMetadata workaroundMetadata = new WorkaroundMetadata(metadata.getId());
			metadata.copyTo(workaroundMetadata);
			return workaroundMetadata.getMetadata();
		}

		private WorkaroundMetadata(String id) {
			super("Workaround");
		}
		
		@Override
		public GraphMetadata createCopy() {
			return wrappedMetadata.createCopy();
		}
		
		@Override
		public void copyTo(ElementBase eb) {
			wrappedMetadata.copyTo(eb);
		}

		@Override
		public DataRecordMetadata getMetadata() throws MetadataException {
			return super.getMetadata();
		}

		@Override
		public List<FieldMetadata> getFields() {
			return wrappedMetadata.getFields();
		}

		@Override
		public ExString getFileURL() {
			return wrappedMetadata.getFileURL();
		}

		@Override
		public boolean isExternal() {
			return false;
		}

		@Override
		public String getName() {
			return wrappedMetadata.getName();
		}

		@Override
		public String getType() {
			return wrappedMetadata.getType();
		}

		@Override
		public ICommonResource getExternalFile() {
			return wrappedMetadata.getExternalFile();
		}
		
		@Override
        public Object getPropertyValue(Object propName) {
			return wrappedMetadata.getPropertyValue(propName);
		}
		
		@Override
        public Iterator properties() {
			return wrappedMetadata.properties();
		}
		
		@Override
        public void setPropertyValue(Object propName, Object val) {
			wrappedMetadata.setPropertyValue(propName, val);
		}

		@Override
		public String getOrderKey() {
			return wrappedMetadata.getOrderKey();
		}
		
		@Override
		public String toString() {
			return wrappedMetadata.toString();
		}

		@Override
		public boolean isDynamic() {
			return wrappedMetadata.isDynamic();
		}

		@Override
		public String getLockMessage() {
			return wrappedMetadata.getLockMessage();
		}

		@Override
		public void lock(String lockMessage) {
			wrappedMetadata.lock(lockMessage);
		}

		@Override
		public void unlock() {
			wrappedMetadata.unlock();
		}

		@Override
		public boolean isLocked() {
			return wrappedMetadata.isLocked();
		}
		
	}
	
}
