/*
 * Installs a creation tool in a graph editor's edit domain and moves it straight into its drag
 * state, so no mouse press is needed before placing the new object. activate sets the tool, then
 * defers a simulated focus gain and a feedback refresh. The nested tool leaves its initial state
 * on the first focus loss, button release or hover.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.editors.GraphEditor;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.swt.widgets.Display;

public class CreationToolActivator {

    public static void activate(final GraphEditor graphEditor, CreationFactory aFactory) {
        final OneShotCreationTool creationTool = new OneShotCreationTool(aFactory);
        
        DefaultEditDomain editDomain = graphEditor.getEditDomain();
        editDomain.setActiveTool(creationTool);
        
        // asyncExec queues this on the UI thread, so it runs only after activate has returned.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                creationTool.focusGained(null, graphEditor.getGraphicalViewer());
                creationTool.refreshFeedback();
            }
        });
    }
    
    private final static class OneShotCreationTool extends CreationTool {
        
        private OneShotCreationTool(CreationFactory aFactory) {
            super(aFactory);
        }
        
        @Override
        protected boolean handleFocusLost() {
            // stateTransition succeeds only from the initial state, so this branch fires once;
            // returning true consumes the event and skips the superclass handling.
            if (stateTransition(STATE_INITIAL, STATE_DRAG)) {
                refreshFeedback();
                return true; 
            }
            return super.handleFocusLost();
        }
        
        @Override
        protected boolean handleButtonUp(int button) {
            if (stateTransition(STATE_INITIAL, STATE_DRAG)) {
                refreshFeedback();
                return true; 
            }
            return super.handleButtonUp(button);
        }
        
        @Override
        protected boolean handleHover() {
            if (stateTransition(STATE_INITIAL, STATE_DRAG)) {
                refreshFeedback();
                return true; 
            }
            return super.handleHover();
        }

        // updates the target and command and shows the target feedback
        public void refreshFeedback() {
            // Order matters: the request is updated before the target is found, and the command
            // and feedback are then built for that target.
            updateTargetRequest();
            updateTargetUnderMouse();
            setCurrentCommand(getCommand());
            showTargetFeedback();
        }

    }

}
