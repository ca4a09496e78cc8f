/*
 * Edits a graph's dictionary through a wizard opened from the dictionary tree. On finish it
 * replaces the whole dictionary: every current entry gets a delete command and every entry
 * returned by the wizard gets an add command. All of these run as one compound command. The action
 * is enabled when the first selected object is a dictionary group part, a dictionary entry part,
 * or a TreeGroup of type "dictionary".
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.commands.DeleteElementCommand;
import com.tordarel.gui.graph.edit.DictionaryEntryTreeEditPart;
import com.tordarel.gui.graph.edit.DictionaryGroupEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.TreeGroup;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.dict.DictionaryWizard;

import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Action for dictionary edit wizard.
 * 
 */
public class EditDictionaryAction extends SelectionAction {

	/**
	 * id of the action
	 */
	public static final String ID = "EditDictionaryAction";
	
	/**
	 * @param part
	 */
	public EditDictionaryAction(IWorkbenchPart part) {
		// Delegates with style AS_UNSPECIFIED, so the action is created with no extra style bits.
		this(part, IAction.AS_UNSPECIFIED);
	}

	/**
	 * @param part
	 * @param style
	 */
	public EditDictionaryAction(IWorkbenchPart part, int style) {
		super(part, style);
		// The id is set after the super call, and the entry-point constructor delegates here.
		this.setId(ID);

		setText(ActionsMessages.EditDictionaryAction_editDictActionName);
		setToolTipText(ActionsMessages.EditDictionaryAction_editDictTooltip);
		setImageDescriptor(IconRegistry.getDescriptor("icons/dictionary-16.png"));
		setDisabledImageDescriptor(IconRegistry.getDescriptor("icons/dictionary-16.png"));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#calculateEnabled()
	 */
	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty()) {
			return false;
		}

		// The type comparison on TreeGroup is case-sensitive, so only the exact string
		// "dictionary" enables the action.
		return ((selected.get(0) instanceof DictionaryGroupEditPart) 
				|| (selected.get(0) instanceof DictionaryEntryTreeEditPart)
				|| (selected.get(0) instanceof TreeGroup && ((TreeGroup)selected.get(0)).getType().equals("dictionary")));
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		//get the selected dictionary element
		Object selected = getSelectedObjects().get(0);
		// This stays null for group selections, so only an entry selection passes a selected entry
		// to the wizard.
		GraphDictEntry selection = null;
		
		ETLGraph graph;
		if (selected instanceof DictionaryEntryTreeEditPart) {
			graph = ((GraphDictEntry) ((DictionaryEntryTreeEditPart) selected).getModel()).getGraph();
			selection = (GraphDictEntry) ((DictionaryEntryTreeEditPart) selected).getModel(); 
		} else if (selected instanceof DictionaryGroupEditPart) {
			TreeGroup tg = (TreeGroup) ((DictionaryGroupEditPart)selected).getModel();
			graph = tg.getGraph();
		} else {
			// Reached for a TreeGroup selection of type "dictionary".
			graph = ((TreeGroup) selected).getGraph();
		}
		
		DictionaryWizard wizard = new DictionaryWizard(graph, selection);
		
		//show the wizard
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.create();
		// Centering must follow create(), because the dialog's shell exists only after that call.
		ShellUtils.center(dialog.getShell(), 930, 450);
		int retCode = dialog.open();
		if (retCode == WizardDialog.CANCEL) {
			return;
		}
		List<GraphDictEntry> newDict = wizard.getEntries();
		// The loops below only build commands and do not change the dictionary while it is being
		// iterated. Removal happens later, when the compound command runs.
		List<GraphDictEntry> oldDict = graph.getDictionary();
		
		CompoundCommand result = new CompoundCommand(ActionsMessages.EditDictionaryAction_commandLabel);
		
		// Deletes are queued before adds, and the compound command runs them in that order. For
		// example, three old entries and two from the wizard give five commands: three deletes,
		// then two adds.
		for (Iterator<GraphDictEntry> it = oldDict.iterator(); it.hasNext();) {
			GraphDictEntry gp = it.next();
			DeleteElementCommand delCmd = new DeleteElementCommand();
			delCmd.setLabel(ActionsMessages.EditDictionaryAction_deleteCommandLabel);
			delCmd.setElement(gp);
			result.add(delCmd);
		}
		for (Iterator<GraphDictEntry> it = newDict.iterator(); it.hasNext();) {
			GraphDictEntry gde = it.next();
			AddElementCommand addCmd = new AddElementCommand();
			addCmd.setElement(gde);
			addCmd.setGraph(graph);
			result.add(addCmd);
		}
		
		execute(result);
	}

}
