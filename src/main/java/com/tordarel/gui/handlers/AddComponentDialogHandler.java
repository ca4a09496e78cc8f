package com.tordarel.gui.handlers;

import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ComponentCreationFactory;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.tools.ComponentTypeSelectionDialog;
import com.tordarel.gui.utils.ProjectUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddComponentDialogHandler extends AbstractHandler implements IHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		GraphEditor graphEditor = ProjectUtils.getEditor();
		ComponentTypeSelectionDialog dialog = new ComponentTypeSelectionDialog(Display.getDefault().getActiveShell(), graphEditor.getModel());

		if (dialog.open() == Window.OK){
			// Only the first selected component type is used.
			ETLComponentDescriptor descriptor = (ETLComponentDescriptor) dialog.getFirstResult();
			
			// Tool that starts creating as soon as the mouse hovers, releases or loses focus, so
			// the component follows the cursor without a drag.
			CreationTool creationTool = new CreationTool(ComponentCreationFactory.create(descriptor)) {
				/**
				 * When the tool is still in its initial state, moves it to STATE_DRAG
				 * and activates the creation instead of the default handling.
				 */
				@Override
				protected boolean handleFocusLost() {
					// stateTransition only succeeds from STATE_INITIAL, so creation is activated
					// once; later events use the default handling.
					if (stateTransition(STATE_INITIAL, STATE_DRAG)) {
						activateCreation();
						return true;
					}
					return super.handleFocusLost();
				}
				
				/**
				 * When the tool is still in its initial state, moves it to STATE_DRAG
				 * and activates the creation instead of the default handling.
				 */
				@Override
				protected boolean handleButtonUp(int button) {
					if (stateTransition(STATE_INITIAL, STATE_DRAG)) {
						activateCreation();
						return true;
					}
					return super.handleButtonUp(button);
				}
				
				/**
				 * When the tool is still in its initial state, moves it to STATE_DRAG
				 * and activates the creation instead of the default handling.
				 */
				@Override
				protected boolean handleHover() {
					if (stateTransition(STATE_INITIAL, STATE_DRAG)) {
						activateCreation();
						return true;
					}
					return super.handleHover();
				}

				/**
				 * <p>This method is used in previous three methods in order to get CreationTool to desired state and to show rectangle,
				 * where data will be added to GraphEditor.<p>
				 */
				private void activateCreation() {
					updateTargetRequest();
					updateTargetUnderMouse();
					// Computes the command for the current target before showing feedback, so the
					// drop rectangle matches what a click would create.
					setCurrentCommand(getCommand());
					showTargetFeedback();
				}
			};
			DefaultEditDomain editDomain = graphEditor.getEditDomain();
			editDomain.setActiveTool(creationTool);
		}
		return null;
	}
}
