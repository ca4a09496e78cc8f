/*
 * Assigns a phase number to the selected components and carries it to later components. Run
 * gathers the selected component models and their lowest phase. assignPhase finds the highest
 * phase among outside source components that feed them and passes both values to the phase dialog.
 * applyPhase then builds one compound command that either sets each component to the chosen phase
 * or shifts it by that amount. Each new phase is carried downstream, raising any component reached
 * through output connectors whose phase is lower.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.commands.ComponentPhaseCommand;
import com.tordarel.gui.dialog.SetPhaseDialog;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ComponentEditPart;
import com.tordarel.gui.graph.edit.ETLComponentEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.primitive.ExInteger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class SetPhaseAction extends SelectionAction {
	private static final TextResource title = GraphEditor.getResources().createText("SetPhaseAction.Title", "Set phase"); //$NON-NLS-1$
	private static final TextResource tooltip = GraphEditor.getResources().createText("SetPhaseAction.Tooltip", "Set phase"); //$NON-NLS-1$
	public static final String actionId = "SetPhaseAction"; //$NON-NLS-1$

	public SetPhaseAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected void init() {
		super.init();
	    setId(actionId);
	    setText(title.toString());
	    setToolTipText(tooltip.toString());
	}
	
	@Override
	protected boolean calculateEnabled() {
		List selected = getSelectedObjects();
		
		int componentCount = 0;
		Iterator it = selected.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (!(o instanceof AbstractEditPart)) {
				return false;
			}
			AbstractEditPart epart = (AbstractEditPart) o; 
			if (!(epart.getModel() instanceof ETLComponent)) {
				if (!(epart.getModel() instanceof Note)) {
					return false;
				}
				continue;
			}
			componentCount++;
		}
		
		// Notes may be selected with components but are not counted. Any other model, or an object
		// that is not an edit part, disables the action, and at least one component is required.
		return componentCount > 0;
	}
	
	@Override
	public void run() {
		ExInteger phase = null;
		
		List selected = getSelectedObjects();
		List<ETLComponent> components = new ArrayList<ETLComponent>();
		
		Iterator it = selected.iterator();
		while (it.hasNext()) {
			AbstractEditPart aep = (AbstractEditPart) it.next();
			
			// Filtering here is by edit part class, so notes and other parts are skipped.
			if (!(aep instanceof ComponentEditPart) && !(aep instanceof ETLComponentEditPart)) {
				continue;
			}
			
			ETLComponent comp = (ETLComponent) aep.getModel();
			
			// Keeps the lowest phase in the selection, e.g. phases 4, 2 and 7 give 2; this value
			// is passed to the dialog.
			if (phase == null || comp.getPhase().compareTo(phase) < 0) {
				phase = comp.getPhase();
			}
			
			components.add(comp);
		}
		
		assignPhase(true, phase, components);
	}
	
	/**
	 * With needsUserInteraction false, the given phase is applied directly to every component,
	 * with no dialog and no shifting.
	 */
	public void assignPhase(boolean needsUserInteraction, ExInteger phase, List<ETLComponent> components) {
		ExInteger minPhase = null;
		
		for (ETLComponent component: components) {
			for (Connector inConnector: component.getInputConnectors()) {
				ETLComponent c1 = inConnector.getSource();
				
				// Sources that are themselves in the list are ignored, because their phase is
				// being changed too.
				if (components.contains(c1)) {
					continue;
				}
				
				ExInteger tmpPhase = c1.getPhase();
				// Keeps the highest source phase: minPhase is replaced whenever it is lower than
				// tmpPhase. For example, outside sources in phases 1 and 3 give 3. It stays null
				// if no outside source exists.
				if (minPhase == null || minPhase.compareTo(tmpPhase) < 0) {
					minPhase = tmpPhase;
				}
			}
		}
		
		if (needsUserInteraction) {
			SetPhaseDialog dialog = new SetPhaseDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), phase, minPhase);
			
			try {
				dialog.create();
				Shell sh = dialog.getShell();
				ShellUtils.centerBest(sh);
				
				if (dialog.open() == Dialog.CANCEL) {
					return;
				}
				
				phase = dialog.getPhase();
				
				applyPhase(dialog.isMoveSelected(), phase, components);
			} finally {
				// Closing in finally covers cancel, a normal apply, and any exception thrown while
				// applying.
				dialog.close();
			}
		} else {
			applyPhase(false, phase, components);
		}
	}
	
	private void applyPhase(boolean movePhase, ExInteger phase, List<ETLComponent> components) {
		int i = 0;
		
		if (movePhase) {
			// In move mode the dialog's phase is an offset rather than a target value. An offset
			// of zero would change nothing, so no command is built.
			i = phase.getValue();
			
			if (i == 0) {
				return;
			}
		}
		
		CompoundCommand command = new SetPhaseCompoundCommand(title.toString());
		for (ETLComponent component: components) {
			if (movePhase) {
				// Each component shifts by the offset, clamped at zero: phase 3 with offset -5
				// gives 0, and with offset 2 gives 5.
				phase = new ExInteger((Integer) Math.max(0, component.getPhase().getValue() + i));
			}
			command.add(new ComponentPhaseCommand(component, phase));
			collectPhaseMoves(command, component, phase);
		}
		
		// GEF's unwrap returns the lone contained command when there is only one, and otherwise
		// the compound itself.
		execute(command.unwrap());
	}

	private void collectPhaseMoves(CompoundCommand command, ETLComponent component, ExInteger phase) {
		for (Connector outConnector: component.getOutputConnectors()) {
			ETLComponent targetComponent = outConnector.getTarget();
			ExInteger targetPhase = targetComponent.getPhase();
			
			// Only targets in a lower phase are raised to this phase, and the walk continues from
			// them. A target already at or above the phase ends the walk on that branch.
			if (targetPhase.compareTo(phase) < 0) {
				command.add(new ComponentPhaseCommand(targetComponent, phase));
				collectPhaseMoves(command, targetComponent, phase);
			}
		}
	}
}
