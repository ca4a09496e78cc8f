/*
 * Supplies text, and no images, for a two-column port table whose rows are either port list
 * headers or output port connectors. A header shows its description in column 0 and nothing in
 * column 1. A connector shows its port label, or "new port" when it has no port yet, followed by
 * its metadata label.
 */
package com.tordarel.gui;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.propertytoolkit.GraphMetadataLabelProvider;
import com.tordarel.gui.propertytoolkit.PortLabelProvider;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for the table which shows current port configuration of a component.
 */
public class PortsTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	final GraphMetadataLabelProvider formatter = new GraphMetadataLabelProvider();

	@Override
	public Image getColumnImage(final Object element, final int columnIndex) {
		return null;
	}

	private static final TextResource noConnectorText = GraphEditor.getResources().createText("ComponentEditor.PortsTab.NoConnector", "no connector");
	private static final TextResource newPortText = GraphEditor.getResources().createText("ComponentEditor.PortsTab.NewPort", "new port");
	
	@Override
	public String getColumnText(final Object element, final int columnIndex) {
		if (element instanceof PortList) {
			return columnIndex == 0
					? ((PortList) element).describe()
					: "";
		}
		
		// Any row that is not a PortList is assumed to be an OutputPortConnector; other types
		// throw ClassCastException.
		final OutputPortConnector portRecord = (OutputPortConnector) element;

		switch (columnIndex) {
		case 0:
			Port port = portRecord.getPort();
			return port == null
					? newPortText.toString()
					: PortLabelProvider.getLabel(port);
		case 1:
			GraphMetadata metadata = portRecord.getMetadata();
			// The no-connector text appears only when there is neither metadata nor a connector;
			// otherwise the metadata, possibly null, goes to the formatter.
			if (metadata == null && !portRecord.hasConnector()) {
				return noConnectorText.toString();
			}
			return formatter.getText(metadata);
		// Only two columns exist, so any other index fails the assertion.
		default:
			Assert.fail();
			return null;
		}
	}

}
