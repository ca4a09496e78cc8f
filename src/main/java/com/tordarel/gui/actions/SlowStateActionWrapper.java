package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.GuiException;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adapter for an action that needs to evaluate its state in order to become enabled or visible, but the evaluation may take some time.
 * The evaluation runs in a background thread; until it finishes the action shows an evaluating state.
 */

public abstract class SlowStateActionWrapper extends SelectionAction {

	private static final TextResource evaluatingText = GraphEditor.getResources().createText("SlowStateActionWrapper.EvaluatingText", "evaluating...");
	private static final TextResource evaluatingTooltip = GraphEditor.getResources().createText("SlowStateActionWrapper.EvaluatingTooltip", "Evaluating...");
	private static final TextResource evaluationErrorText = GraphEditor.getResources().createText("SlowStateActionWrapper.EvaluatingTextError", "evaluation error");
	
	private boolean evaluating = false;
    private ActionState state = ActionState.HIDDEN;
    private boolean evaluationFailed = false;
    private final Object lock = new Object();
    private Thread evaluationThread;
    private IMenuManager menuManager;
    
    public enum ActionState {
    	ENABLED,
    	DISABLED,
    	HIDDEN;
    	
        public static ActionState[] allStates() {
            return values().clone();
        }
        
        public static ActionState byName(String s) {
            return Enum.valueOf(ActionState.class, s);
        }
    }
	
	public SlowStateActionWrapper(IWorkbenchPart part) {
		super(part);
		// Enablement is computed at once on selection change so the background evaluation starts
		// right away.
		setLazyEnablementCalculation(false);
		// Shows the initial hidden state before any evaluation is done.
		refreshState();
	}
	
	/**
	 * @return the text that will be used when action is in enabled state
	 */
	protected abstract String getEnabledText();
	
	/**
	 * @return the tooltip text that will be used when action is in enabled state
	 */
	protected abstract String getEnabledTooltip();
	
	/**
     * @return the image that will be used when action is in enabled state
     */
    protected abstract ImageDescriptor getEnabledImage();

    /**
     * @return the image that will be used when action is in disabled state
     */
    protected abstract ImageDescriptor getDisabledImage();

    /**
	 * @return the text that will be used when action is in evaluating state
	 */
	protected String getEvaluatingText() {
		return evaluatingText.toString();
	}

	/**
	 * @return the text that will be used when action is in erroneous state
	 */
	protected String getErrorText() {
		return evaluationErrorText.toString();
	}

	/**
	 * @return the tooltip text that will be used when action is in evaluating state
	 */
	protected String getEvaluatingTooltip() {
		return evaluatingTooltip.toString();
	}
	
	/**
     * @return the image that will be used when action is in evaluating state
     */
    protected ImageDescriptor getEvaluatingImage() {
        return null;
    }

    /**
     * @return true if the action is in evaluating state
     */
    protected boolean isEvaluating() {
		return evaluating;
	}
	
	/**
	 * Updates the action's state to enabled, disabled, erroneous or evaluating,
	 * or removes it from the attached menu if it is hidden.
	 */
	protected void refreshState() {
		if (isEvaluating()) {
			setText(getEvaluatingText());
			setToolTipText(getEvaluatingTooltip());
			setImageDescriptor(getEvaluatingImage());
            setDisabledImageDescriptor(getEvaluatingImage());
            setEnabled(false);
		} else if (evaluationFailed) {
			setText(getErrorText());
			setToolTipText(null);
			setImageDescriptor(null);
            setDisabledImageDescriptor(null);
			setEnabled(false);
		} else {
			if (state != ActionState.HIDDEN) {
				setText(getEnabledText());
				setToolTipText(getEnabledTooltip());
	            setImageDescriptor(getEnabledImage());
	            setDisabledImageDescriptor(getDisabledImage());
				// Enablement follows the last finished evaluation; the text and images are the
				// same for enabled and disabled.
				setEnabled(state == ActionState.ENABLED);
			} else if (menuManager != null) {
				// Menu removal is posted to the UI thread, since refreshState may run on the
				// evaluation thread.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Checked again because the menu manager may change before the posted task
						// runs.
						if (menuManager != null) {
							menuManager.remove(getId());
							menuManager.update(true);
						}
					}
				});
			} else {
				setText(getEnabledText());
				setToolTipText(getEnabledTooltip());
                setImageDescriptor(getEnabledImage());
                setDisabledImageDescriptor(getEnabledImage());
				setEnabled(false);
			}

		}
	}
	
	/**
	 * Performs the evaluation that needs to be done for the enablement and visibility state of this action.
	 * 
	 * @return the target action state that will be set on the wrapped action if the evaluation is successful
	 * @throws GuiException
	 */
	protected abstract ActionState evaluate() throws GuiException;
	
	public boolean isAlwaysVisible() {
	    return false;
	}
	
	/**
	 * Attaches the menu manager so that this action can hide itself in the menu when needed.
	 * @param manager
	 */
	public void attachMenuManager(IMenuManager manager) {
		this.menuManager = manager;
		// The base refresh is called directly because the override below does nothing.
		super.refresh();
	}
	
	/**
	 * Disabled so refreshes come only from attachMenuManager and the evaluation thread, not from
	 * every base refresh.
	 */
	@Override
	protected void refresh() {
		// Intentionally does nothing; see attachMenuManager.
	}

	@Override
	protected boolean calculateEnabled() {
		synchronized (lock) {
			if (evaluating) {
				cancelEvaluation();
			}
			// A new evaluation replaces any running one; its thread is interrupted and its result
			// will be ignored.
			evaluating = true;
			state = ActionState.DISABLED;
			refreshState();
			evaluationThread = new Thread(new Runnable() {
				@Override
				public void run() {
					ActionState evaluationResult = ActionState.DISABLED;
					boolean evaluationError = false;
					try {
						evaluationResult = evaluate();
					} catch (Throwable e) {
						evaluationError = true;
					} finally {
						synchronized (lock) {
		                    // A cancelled or replaced thread sees a different evaluationThread and
		                    // drops its result.
		                    if (Thread.currentThread() == evaluationThread) { // make sure that no other evaluation has been started meanwhile
		                    		state = evaluationResult;
			                    	evaluating = false;
		        					evaluationFailed = evaluationError;
			                    	refreshState();
		                    }
		                }
					}
				}
			});
			evaluationThread.start();
		}
		
		// Always false; the real enablement is set later by refreshState when evaluation ends.
		return false;
	}

	/**
	 * Attempts to cancel the evaluation that is currently in progress.
	 */
	protected void cancelEvaluation() {
		synchronized (lock) {
			Thread oldThread = evaluationThread;
			evaluationThread = null;
			if (oldThread != null) {
				// Interrupt only asks for a stop; evaluate must check it, and a late result is
				// dropped by the thread check.
				oldThread.interrupt();
			}
		}
	}
	
}
