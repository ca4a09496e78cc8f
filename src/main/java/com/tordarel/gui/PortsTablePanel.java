/*
 * Shows a component's ports in a two-column tree of port name and metadata, where only the
 * metadata column can be edited. The constructor builds the tree and its columns, then wires
 * content provider, label provider and cell modifier. A GraphMetadataEnumToolkit bound to the
 * component's property source creates the metadata cell editor. The viewer input is the
 * ComponentPropertyEditor itself.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.propertytoolkit.GraphMetadataEnumToolkit;
import com.tordarel.gui.propertytoolkit.UIPropertyToolkit;
import com.tordarel.gui.model.descriptors.EdgeDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Table panel for displaying port properties.
 */
public class PortsTablePanel {

	/**
	 * Column property keys; their order must match the columns and the cell editor array below.
	 */
	final static String metadataProperty = "metadata";
	final static String portNameProperty = "portName";

	private static final TextResource portNameHeader = GraphEditor.getResources()
			.createText("ComponentEditor.PortsTab.PrortName", "Port");
	private static final TextResource metadataHeader = GraphEditor.getResources()
			.createText("ComponentEditor.PortsTab.PrortMetadata", "Metadata");

	private TreeViewer viewer;
	private ComponentPropertyEditor model;

	/**
	 * Create and initialize the GUI.
	 */
	public PortsTablePanel(Composite parent, ComponentPropertyEditor data) {
		this.model = data;

		// A Tree with visible headers and lines serves as a table so ports can be grouped by the
		// content provider.
		Tree tableTree = new Tree(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION
				| SWT.HIDE_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		Tree table = tableTree;
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableLayout tl = new TableLayout();
		table.setLayout(tl);

		TreeColumn pnameColumn = new TreeColumn(table, SWT.LEFT);
		pnameColumn.setText(portNameHeader.toString());
		// Weights 40 and 60 split the width, so a 500-pixel tree gives 200 to the port column and
		// 300 to metadata.
		tl.addColumnData(new ColumnWeightData(40, true));

		TreeColumn pvalueColumn = new TreeColumn(table, SWT.LEFT);
		pvalueColumn.setText(metadataHeader.toString());
		tl.addColumnData(new ColumnWeightData(60, true));

		viewer = new TreeViewer(tableTree);
		final ETLGraph graph = data.getComponent().getGraph();

		viewer.setColumnProperties(new String[] { portNameProperty, metadataProperty });
		viewer.setContentProvider(new GroupTreeContentProvider(viewer));
		viewer.setLabelProvider(new PortsTableLabelProvider());
		// When a port's metadata changes, only that port's metadata cell is updated instead of
		// refreshing the whole viewer.
		viewer.setCellModifier(new PortMetadataCellModifier(graph) {

			@Override
			protected void portUpdated(OutputPortConnector port) {
				viewer.update(port, new String[] { metadataProperty });
			}
		});

		UIPropertyToolkit metadataToolkit = new GraphMetadataEnumToolkit();
		metadataToolkit.setPropertyDescriptor(EdgeDescriptor.metadata);
		metadataToolkit.setPropertySource(data.getPropertySource());
		metadataToolkit.setEditableValue(data.getComponent());

		// The null editor for the first column leaves port names read-only.
		viewer.setCellEditors(new CellEditor[] { null, metadataToolkit.getEditor(table) });

		viewer.setInput(data);
	}

	/**
	 * @return the table tree control
	 */
	public Control getControl() {
		return viewer.getControl();
	}

	/**
	 * refresh viewer contents
	 */
	public void refresh() {
		// Rebuilds every row from the input, unlike the per-port update used after edits.
		viewer.refresh();
	}
}
