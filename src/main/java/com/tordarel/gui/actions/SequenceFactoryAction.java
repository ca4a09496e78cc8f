/*
 * Adds sequences to a graph in one of two modes fixed at construction. Internal mode creates a
 * sequence with SequenceWizard; external mode links one or more sequence files chosen in a URL
 * dialog. The mode also decides the id, labels and icons. run finds the graph from the selected
 * sequence group or sequence node, builds the sequences and asks the selected edit part for one
 * AddElementCommand per sequence. It wraps them all in a single compound command. isEnabled adds a
 * licence check on top of GEF's selection-based enablement.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.ElementFactory;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.StringValidator;
import com.tordarel.gui.commands.AddElementCommand;
import com.tordarel.gui.dialog.url.URLConstants;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.SequenceGroupEditPart;
import com.tordarel.gui.graph.edit.SequenceTreeEditPart;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.sequence.SequencePage;
import com.tordarel.gui.wizard.sequence.SequenceWizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.file.FileURLParser;

public class SequenceFactoryAction extends SelectionAction {
	
    /** Title of the sequence adding command. */
    public static final TextResource addSequenceTitle = GraphEditor.getResources().createText("AddSequenceAction.Title", "Add sequence");

    private static final TextResource internalTitle = GraphEditor.getResources().createText("AddSequenceAction.InternalTitle", "Create sequence");
	private static final TextResource internalTooltip = GraphEditor.getResources().createText("AddSequenceAction.InternalTooltip", "Create sequence");
	private static final TextResource externalTitle = GraphEditor.getResources().createText("AddSequenceAction.ExternalTitle", "Link shared sequence");
	private static final TextResource externalTooltip = GraphEditor.getResources().createText("AddSequenceAction.ExternalTooltip", "Link shared sequence");
	private static final TextResource internalIcon = GraphEditor.getResources().createText("AddSequenceAction.InternalIcon", "icons/sequence-16.png");
	private static final TextResource externalIcon = GraphEditor.getResources().createText("AddSequenceAction.ExternalIcon", "icons/sequence-external-16.png");
	
	public static final String internalId = "AddSequenceAction.Internal";
	public static final String externalId = "AddSequenceAction.External";
	
	/**
	 * The same request object is passed to getCommand once per sequence, and each result is cast
	 * and configured on its own.
	 */
	private Request addRequest = new Request(RequestConstants.REQ_ADD);
    /**
     * Fixed at construction; it selects the branch taken in run.
     */
    private boolean external;
	
	public SequenceFactoryAction(IWorkbenchPart part, boolean external) {
		super(part);
		this.external = external;
		
		if (external) {
			setId(externalId);
			setText(externalTitle.toString());
			setToolTipText(externalTooltip.toString());
			setImageDescriptor(IconRegistry.getDescriptor(externalIcon.toString()));
			setDisabledImageDescriptor(IconRegistry.getDescriptor(externalIcon.toString()));
		} else {
			setId(internalId);			
			setText(internalTitle.toString());
			setToolTipText(internalTooltip.toString());
		    setImageDescriptor(IconRegistry.getDescriptor(internalIcon.toString()));
		    setDisabledImageDescriptor(IconRegistry.getDescriptor(internalIcon.toString()));
		}
	}

	@Override
	protected boolean calculateEnabled() {
		List<?> selected = getSelectedObjects();
		if (selected.isEmpty())
			return false;
		
		// Only the first selected object is checked, and run also uses only index 0. A
		// multi-selection is therefore enabled whenever its first element is a sequence group or a
		// sequence node.
		return selected.get(0) instanceof SequenceGroupEditPart || selected.get(0) instanceof SequenceTreeEditPart;
	}
	
	@Override
    public void run() {
		
        ETLGraph graph = null;
        GraphSequence[] seqToPass = null;
        
        EditPart selected = (EditPart)getSelectedObjects().get(0);
        // Otherwise the selection is a SequenceTreeEditPart whose model is cast to GraphSequence
        // to reach its graph.
        if (selected instanceof SequenceGroupEditPart)
        	graph = ((SequenceGroupEditPart)selected).getGraph();
        else
        	graph = ((GraphSequence)((SequenceTreeEditPart)selected).getModel()).getGraph();
		
		if (external) {
			List<StringValidator> lRestrictions = new ArrayList<StringValidator>();
			// For a location inside an archive, the user is asked whether to keep it; answering no
			// makes isValid return false. Any other location is accepted.
			lRestrictions.add(new StringValidator() {
				@Override
				public boolean isValid(String urlResource) {
					if (FileURLParser.isArchiveURL(urlResource)) {
						return MessageDialog.openQuestion(PlatformUI
								.getWorkbench().getActiveWorkbenchWindow()
								.getShell(), "Question","Archived file probably wont be accessed in the ETL engine. Do you want to select it anyway?\n\n" + urlResource);
					} else
						return true;

				}
			});
			
			URLDialogConfiguration conf = new URLDialogConfiguration(graph);
			conf.addResourceRestriction(lRestrictions);	
			
			// The URL dialog is limited to selecting files.
			conf.useFileSelectionOnly();
			
	        String result = ResourceUtil.getStringFromURLDialog(
	        		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
	        		conf);

			// A null result means the dialog gave nothing back, so nothing is added.
			if (result == null) {
				return;
			}
			
			// One dialog result can hold several locations joined by URLConstants.URL_SEPARATOR.
			// For example, two chosen files give two entries, and each entry adds at most one
			// sequence.
			String locations[] = result.split(URLConstants.URL_SEPARATOR);
			
			List <GraphSequence> seqToPassList = new ArrayList<GraphSequence>();
			
			ElementFactory factory = ElementFactory.getInstance();
			for (int i = 0; i < locations.length; i++) {
				// Only the first sequence of each created array is used, and only if the graph
				// does not already contain it under its element name. A null array is skipped, as
				// is a file that is already linked.
				GraphSequence sequences[] = factory.createSequences(graph, new ExString(locations[i]), false);
				if (sequences != null) {
					boolean alreadyInGraph = graph.containsElement(sequences[0], factory.getElementName(sequences[0]));
					if (!alreadyInGraph) {
						seqToPassList.add(sequences[0]);
					}
				}
			}
			// The array may be empty, for example when every chosen file is already linked; the
			// compound command then gets no children.
			seqToPass = seqToPassList.toArray(new GraphSequence[0]);
		} else {
			// Internal mode wraps the wizard's single result. A null from createSequence ends the
			// run.
			seqToPass = new GraphSequence[] { createSequence((IStructuredSelection)getSelection(), graph)};
	        if (seqToPass[0] == null)
	            return;
		}
		
		CompoundCommand mainCmd = new CompoundCommand(addSequenceTitle.toString());
		for(GraphSequence sequence : seqToPass) {
            // Every add command comes from the selected edit part, whether that part is the group
            // or a tree node.
            AddElementCommand command = ((AddElementCommand)selected.getCommand(addRequest));
            command.setElement(sequence);
            command.setGraph(graph);
            mainCmd.add(command);
		}
        execute(mainCmd);
	}

    /**
     * Opens SequenceWizard centred on the workbench shell and returns null on cancel. Otherwise
     * the wizard's SequencePage, looked up by its page name, builds the sequence.
     */
    public static GraphSequence createSequence(IStructuredSelection selection, ETLGraph graph) {
        SequenceWizard wizard = new SequenceWizard(graph);
        wizard.init(PlatformUI.getWorkbench(), selection);
        WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        dialog.create();
        ShellUtils.center(dialog.getShell());
        int retCode = dialog.open();
        
        if (retCode == Window.CANCEL) {
        	return null;
        }
        
        SequencePage page = (SequencePage) wizard.getPage(SequencePage.PAGE_NAME.toString());
        // The cast picks the String overload of createSequence.
        return page.createSequence((String) null);
    }
	
	/** Not available in the community edition. */
	@Override
	public boolean isEnabled() {
		// The licence check is added to the normal selection-based enablement, so in the community
		// edition the action reports itself disabled whatever the selection.
		return super.isEnabled() && !ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct());
	}
}
