package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.commands.ComponentEnabledCommand;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ComponentEditPart;
import com.tordarel.gui.graph.edit.ETLComponentEditPart;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.primitive.ExEnabledEnum;
import com.tordarel.gui.plugin.ExtensionLoader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;
import org.aldetec.enums.EnabledEnum;

/**
 * Action setting PassThrough mode for selected components.
 * PassThrough means that only flow of data through the component is allowed,
 * while other functions are skipped.
 */
public class PassThroughAction extends SelectionAction {

	private final static TextResource passThroughTitle = GraphEditor.getResources().createText("SetEnabledAction.Title", "Pass Through");
	private final static TextResource passThroughTooltip = GraphEditor.getResources().createText("SetEnabledAction.Tooltip", "Set Pass Through mode");
	public final static String passThroughActionId = "SetPassThrough";
	
	/**
     * Constructor
     * @param part from where the action is called -- not null
     */
	public PassThroughAction(IWorkbenchPart part) {
		super(part);
	}
	
	/**
	 * Called automatically during construction
	 * 
	 * @see SelectionAction#init()
	 */
	protected void init() {
		super.init();
		setId(passThroughActionId);
		setText(passThroughTitle.toString());
		setToolTipText(passThroughTooltip.toString());
	}
	
	/**
	 * Determines whether the action is applicable to the selected objects.
	 * Returns <code>true</code>, if all selected objects are edit parts of components or notes
	 * and at least one of the selected components is enabled.
	 * In case one or more selected objects are neither, returns <code>false</code>. 
	 * 
	 * @return <code>true</code> if Action can be performed 
     * on the selected objects, and <code>false</code> otherwise
	 */
	@Override
	protected boolean calculateEnabled() {
		List selected = this.getSelectedObjects();
		int count = 0;
		// Stays true while no selected component is enabled. It flips to false on the first
		// enabled one.
		boolean enabled = true;
		for (Object element: selected) {
			if (!(element instanceof AbstractEditPart)) {
				return false;
			}
			AbstractEditPart epart = (AbstractEditPart) element;
			if (!(epart.getModel() instanceof ETLComponent)) {
				if (!(epart.getModel() instanceof Note)) return false;
				// Notes may be part of the selection but are skipped and not counted.
				continue;
			}
			if (((ETLComponent) epart.getModel()).isEnabled()) {
				enabled = false;
			}
			count++;
		}
		setText(passThroughTitle.toString());
		// Needs at least one component and at least one of them enabled. A selection of only notes
		// is disabled.
		return count > 0 && !enabled; 
	}
	
	/**
	 * Creates ComponentEnabledCommand for selected components (other edit parts are excluded from execution) 
	 * and executes it using the command stack.
	 * 
	 */
	@Override
	public void run() {
		boolean enabled = true;
		List selected = this.getSelectedObjects();
		ArrayList<ETLComponent> comps = new ArrayList<ETLComponent>();
		for(Object s : selected) {
        	AbstractEditPart aep = (AbstractEditPart) s; 
            // Only component edit parts are collected, so selected notes are left out.
            if (aep instanceof ComponentEditPart || aep instanceof ETLComponentEditPart) {
	            ETLComponent comp = (ETLComponent) aep.getModel();
	            comps.add(comp);
            }
        }
		ETLComponent[] compArr = comps.toArray(new ETLComponent[comps.size()]);
        // Every collected component is set to pass-through in one command and one undo step,
        // including components that were not enabled.
        execute(new ComponentEnabledCommand(compArr, new ExEnabledEnum(EnabledEnum.PASS_THROUGH)));
	}
	
	/**
     * Not available in the community edition.
     */
	@Override
    public boolean isEnabled() {
    	// The edition check runs first. In the community edition the action is off regardless of
    	// selection.
    	return !ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct())
    			&& super.isEnabled();
    }
}
