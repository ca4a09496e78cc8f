/*
 * Check-box actions that set the edge-type property on the selected connectors to a fixed value:
 * direct, buffered, direct fast propagate, or unset. The static factories give each variant its
 * label and an id made from the property name plus the value. run applies the value with one
 * PropertyChangeCommand over all selected connectors. isChecked reports whether a single selected
 * connector already has that value.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.PropertyChangeCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.descriptors.EdgeDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action which changes edge type.
 */
public class SetEdgeTypeAction extends EditPartSelectionAction {
	
	private static final TextResource directText = GraphEditor.getResources().createText("SetEdgeTypeAction.Direct", "Direct");
	
	private static final TextResource bufferedText = GraphEditor.getResources().createText("SetEdgeTypeAction.Buffered", "Buffered");
	
	private static final TextResource fastPropagateText = GraphEditor.getResources().createText("SetEdgeTypeAction.FastPropagate", "Direct fast propagate");
	
	private static final TextResource defaultText = GraphEditor.getResources().createText("SetEdgeTypeAction.Default", "Detect default");
	
	private static final String edgeTypePropertyName = EdgeDescriptor.edgeType.getName();
	
	private static final String directValue = "direct"; //$NON-NLS-1$
	
	private static final String bufferedValue = "buffered"; //$NON-NLS-1$
	
	private static final String fastPropagateValue = "directFastPropagate"; //$NON-NLS-1$
	
	public static final String directId = edgeTypePropertyName + directValue;
	
	public static final String bufferedId = edgeTypePropertyName + bufferedValue;
	
	public static final String fastPropagateId = edgeTypePropertyName + fastPropagateValue;
	
	/**
	 * The default variant uses the literal suffix default because its value is null and cannot
	 * supply one.
	 */
	public static final String defaultId = edgeTypePropertyName + "default"; //$NON-NLS-1$
	
	public static SetEdgeTypeAction createDirect(IWorkbenchPart part) {
		SetEdgeTypeAction result = new SetEdgeTypeAction(part, new ExString(directValue));
		result.setText(directText.toString());
		result.setId(directId);
		return result;
	}
	
	public static SetEdgeTypeAction createBuffered(IWorkbenchPart part) {
		SetEdgeTypeAction result = new SetEdgeTypeAction(part, new ExString(bufferedValue));
		result.setText(bufferedText.toString());
		result.setId(bufferedId);
		return result;
	}
	
	public static SetEdgeTypeAction createDirectFastPropagate(IWorkbenchPart part) {
		SetEdgeTypeAction result = new SetEdgeTypeAction(part, new ExString(fastPropagateValue));
		result.setText(fastPropagateText.toString());
		result.setId(fastPropagateId);
		return result;
	}
	
	public static SetEdgeTypeAction createDefault(IWorkbenchPart part) {
		// An ExString holding null means the edge-type property is cleared, so the edge falls back
		// to its detected default.
		SetEdgeTypeAction result = new SetEdgeTypeAction(part, new ExString((String) null));
		result.setText(defaultText.toString());
		result.setId(defaultId);
		return result;
	}
	
	private ExType value;
	
	private SetEdgeTypeAction(IWorkbenchPart part, ExType value) {
		// AS_CHECK_BOX lets menus show a tick next to the edge type the connector currently has.
		super(part, IAction.AS_CHECK_BOX);
		this.value = value;
	}

	@Override
	protected boolean calculateEnabled() {
		// Enablement depends only on ConnectorSelections returning a list, with note items
		// skipped, not on the list's length.
		return getSelectedConnectors() != null;
	}

	@Override
	public void run() {
		List<Connector> selectedConnectors = getSelectedConnectors();
		// All selected connectors are changed by one command, so a single undo reverts them
		// together.
		execute(new PropertyChangeCommand(selectedConnectors.toArray(new Connector[selectedConnectors.size()]), edgeTypePropertyName, value));
	}
	
	private List<Connector> getSelectedConnectors() {
		return ConnectorSelections.getConnectorsSkippingNotes(getSelectedObjects());
	}
	
	@Override
	public boolean isChecked() {
		List<Connector> selectedConnectors = getSelectedConnectors();
		// With several connectors no variant is ticked, even if they all share the same type.
		if (selectedConnectors.size() > 1) return false;   
		Connector connector = selectedConnectors.get(0);
		// The default variant is ticked when the connector's edge type is null. The other variants
		// are ticked when the stored value equals this one.
		if (value.isNull()) {
			return ((ExType)connector.getPropertyValue(edgeTypePropertyName)).isNull();
		} else {
			return connector.getPropertyValue(edgeTypePropertyName).equals(value);
		}
	}

}
