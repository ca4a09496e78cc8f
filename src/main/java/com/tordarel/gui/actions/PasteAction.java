/*
 * Pastes graph XML from the system clipboard into the open graph editor, choosing one of four
 * outcomes: paste the whole fragment, paste a single metadata as a copy, reuse a matching metadata
 * id, or paste metadata elements and groups under the selected outline node. run first checks the
 * license, then calls loadClipboardGraph, which parses the text and fills the instance fields
 * describing the source graph and any metadata match; those fields are read later in the same run.
 * canPasteIntoSelection classifies the selection, and the helpers ask the user about reusing
 * metadata or renaming conflicting groups before the commands execute.
 */
package com.tordarel.gui.actions;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.commands.PasteCommand;
import com.tordarel.gui.commands.PasteMetaElementCommand;
import com.tordarel.gui.commands.PasteMetadataCommand;
import com.tordarel.gui.commands.PasteMetadataIdCommand;
import com.tordarel.gui.commands.RenameElementCommand;
import com.tordarel.gui.dialog.LicenseDialog2;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.MetaElement;
import com.tordarel.gui.model.builder.ETLGraphFormatException;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.license.LicenseManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class PasteAction extends SelectionAction {

    /**
     * Localized dialog title and the two halves of the reuse question; metadataLookupKey is
     * inserted between the halves.
     */
    private static final TextResource RECORD_NAME_FOUND_TITLE = GraphEditor.getResources().createText("PasteAction.RecordNameFoundTitle", "Metadata record name already present");
	private static final TextResource RECORD_NAME_QUESTION1 = GraphEditor.getResources().createText("PasteAction.RecordNameFoundQuestion1", "You are pasting metadata from different graph. The record name '");
	private static final TextResource RECORD_NAME_QUESTION2 = GraphEditor.getResources().createText("PasteAction.RecordNameFoundQuestion2", "' is already present in the graph. Reuse it?\n Click No to create new metadata.");

    /**
     * These flags are written by loadClipboardGraph and read by run afterwards, so
     * loadClipboardGraph must run first on each paste. metadataNameMatched is true when the
     * clipboard holds exactly one metadata and no components.
     */
    private boolean metadataNameMatched = false;
    /**
     * True only when the single metadata comes from a different graph than the one being edited.
     */
    private boolean conflictingRecordName = false;
    
    /**
     * Set by findMatchingMetadata when the target already holds metadata with the same file URL
     * (external) or id (internal).
     */
    private boolean targetHasSameMetadata = false;
    /**
     * Holds the pasted metadata's own id, or the target's matching id once findMatchingMetadata
     * found one.
     */
    private String matchedMetadataId = "";
    
    /**
     * Written only by getSingleMetadataId; it belongs to the current paste only while
     * metadataNameMatched is true.
     */
    private GraphMetadata pastedMetadata;
    /**
     * Either the external file URL or the internal id of the pasted metadata, shown in the reuse
     * question.
     */
    private String metadataLookupKey = null;
    /**
     * Set by canPasteIntoSelection when the selection consists only of outline metadata parts.
     */
    private boolean outlineMetadataSelected = false;
    
    public PasteAction(IWorkbenchPart part) {
        super(part);
    }

    @Override
    protected void init() {
        super.init();
        setId(ActionFactory.PASTE.getId());
        setText("Paste");
        setToolTipText("Paste");
        ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
        setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
        // The action starts disabled, and calculateEnabled returns true, so enablement never
        // depends on the selection; all checks happen in run.
        setEnabled(false);
    }

    protected boolean calculateEnabled() {
        return true;
    }

    /**
     * Classifies the selection: true for connectors only, or for outline metadata parts only
     * (which also sets outlineMetadataSelected); anything mixed, empty or not an edit part gives
     * false.
     */
    private boolean canPasteIntoSelection() {
		int numconn = 0;
		int numother = 0;
		int numoutlinemeta = 0;
		for (Object o : getSelectedObjects()) {
			if (! (o instanceof AbstractEditPart)) return false;
			// Metadata tree parts, metadata group parts and connector parts all count as outline
			// metadata.
			if ((o instanceof MetadataTreeEditPart) || (o instanceof MetadataTreeGroupEditPart) || (o instanceof ConnectorEditPart2)) {
				numoutlinemeta++;
				continue;
			}
    		AbstractEditPart epart = (AbstractEditPart) o;
    		Object o2 = epart.getModel();
    		if (! (o2 instanceof ElementBase)) {
    			numother++;
    			continue;
    		}
    		ElementBase eb = (ElementBase) o2;

		    if(eb instanceof Connector) {
		        numconn++;
		        continue;
		    }

		        numother++;
		}
		outlineMetadataSelected = false;
		// Example: two connectors give true; a connector plus a component give false, since the
		// component counts as other; an empty selection gives false.
		if (numconn > 0 && numother == 0 && numoutlinemeta == 0) return true;
		if (numconn == 0 && numother == 0 && numoutlinemeta > 0) {
			outlineMetadataSelected = true;
			return true;
		}
		return false;
	}
    
    @Override
    public void run() {
        
        // An unlicensed user gets the activation wizard; the paste only goes ahead if the license
        // check passes afterwards.
        if(!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
    		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    		LicenseDialog2.openActivationWizard(shell);
    		if(!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
    			return;
    		}
        }
        
        ETLGraph pasteGraph = loadClipboardGraph();
        if (pasteGraph == null) return;
        boolean isMetaElementPaste = isMetadataPaste(pasteGraph);
        // canPasteIntoSelection is the left operand, so it runs before outlineMetadataSelected is
        // read on the next line.
        boolean isMetadataOnlyPaste = canPasteIntoSelection() || !isMetaElementPaste;
        // This branch handles selections that are not outline metadata when the selection holds
        // only connectors or the clipboard holds components; otherwise the metadata element branch
        // below runs.
        if (!outlineMetadataSelected && (!isMetaElementPaste || isMetadataOnlyPaste)) {
            if (!metadataNameMatched) {
            	GraphEditor editor = (GraphEditor) getWorkbenchPart();
            	// conflictingRecordName is false here, because loadClipboardGraph only sets it
            	// together with a metadata match.
            	PasteCommand cmd = new PasteCommand(editor.getModel(), pasteGraph, conflictingRecordName);
                execute(cmd);
            	editor.setSelection(cmd.getElements(), false);
            } else {
            	// A copy is pasted when the metadata comes from another graph and either the
            	// target has no match, or it is internal and the user answers No. Example:
            	// internal id Metadata0 copied from another graph whose target also holds
            	// Metadata0 asks the question; No pastes a copy under a new id, Yes reuses the
            	// target's id. Same-graph pastes and external matches reuse without asking.
            	if (conflictingRecordName && (!targetHasSameMetadata ||
            		    !pastedMetadata.isExternal() && 
            		     !MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
            		    		 RECORD_NAME_FOUND_TITLE.toString(), 
            		    		 RECORD_NAME_QUESTION1 + metadataLookupKey + RECORD_NAME_QUESTION2))) {
        	        if (conflictingRecordName && !pastedMetadata.isExternal()) {
        	    	    // Only an internal copy from another graph gets a fresh id, so it cannot
        	    	    // clash with the target's metadata.
        	    	    assignUniqueMetadataId(((GraphEditor)getWorkbenchPart()).getModel(), pastedMetadata);        	    	    
        	        }
        	    	PasteMetadataCommand cmd = new PasteMetadataCommand(pastedMetadata, getSelectedObjects());
        	    	execute(cmd);
            	} else {
            	    // Points the selected objects at an existing metadata id instead of adding new
            	    // metadata.
            	    PasteMetadataIdCommand cmd = new PasteMetadataIdCommand(matchedMetadataId, getSelectedObjects()); //paste cmd
            	    execute(cmd);
            	}
            }
        } else { // paste metadata elements and groups
        	GraphEditor editor = (GraphEditor) getWorkbenchPart();
        	CompoundCommand cmd = new CompoundCommand("Paste");
        	// The rename commands are added before the paste command, so the compound command
        	// renames the pasted groups first and then inserts them; if the helper returns false
        	// nothing is executed.
        	if (prepareRenameCommands(pasteGraph, editor.getModel(), getSelectedObjects(), cmd)) {
        		// prepareRenameCommands returns true only for a selection of one edit part, so
        		// get(0) is that part.
        		PasteMetaElementCommand pasteCmd = new PasteMetaElementCommand(editor.getModel(), pasteGraph, (AbstractEditPart) getSelectedObjects().get(0));
        		cmd.add(pasteCmd);
        		execute(cmd);
        		editor.setSelection(pasteCmd.getElements());
        	}
        }
    }

    /**
     * Adds commands for renaming metadata groups to the CompoundCommand object
     * @return true if there are no nested metadata groups with conflicting names. If group names conflict the user can decide whether to rename them
     */
	private boolean prepareRenameCommands(ETLGraph pasteGraph, ETLGraph targetGraph, List<?> selectedObjects, CompoundCommand cmd) {
		// Anything other than exactly one edit part cancels the paste.
		if (selectedObjects.size() != 1 || !(selectedObjects.get(0) instanceof AbstractEditPart)) 
			return false;
		
		AbstractEditPart selectedObject = (AbstractEditPart) selectedObjects.get(0);
		ElementGroup insertionPoint;
		// A selected metadata element inserts beside itself in its parent group, a connector part
		// inserts into its own model, and anything else inserts at the graph's root.
		if (selectedObject instanceof MetadataTreeEditPart) {
			insertionPoint = ((MetaElement) selectedObject.getModel()).getParent();
		} else if (selectedObject instanceof ConnectorEditPart2) {
			insertionPoint = (ElementGroup) selectedObject.getModel();
		} else {
			insertionPoint = null;
		}
		// Only group names at the insertion level are collected; plain metadata elements are not
		// checked for conflicts.
		List<MetaElement> targetRootElements = insertionPoint == null ? targetGraph.getRootMetaElements() : insertionPoint.getChildren();
		Set<String> targetDirNames = new HashSet<String>(targetRootElements.size());
		for (MetaElement rootElement : targetRootElements) {
			if (rootElement instanceof ElementGroup) targetDirNames.add(rootElement.getName());
		}

		List<MetaElement> elementsToRename = new ArrayList<MetaElement>(pasteGraph.getRootMetaElements().size());
		// Only the pasted graph's top-level groups are compared with that level's group names.
		for (MetaElement rootElement : pasteGraph.getRootMetaElements()) {
			if (rootElement instanceof ElementGroup && targetDirNames.contains(rootElement.getName())) {
				elementsToRename.add(rootElement);
			}
		}
		if (!elementsToRename.isEmpty())
			return confirmRenameGroups(targetDirNames, elementsToRename, cmd);

		return true;
	}

	/**
	 * Shows the confirmation dialog to the user and adds rename commands to the CompoundCommand
	 * @param targetDirNames - metadata groups in the target graph
	 * @param elementsToRename - metadata groups in the pasteGraph that need to be renamed
	 * @param cmd - CompoundCommand for rename commands
	 * @return true if user decides to rename conflicting metadata groups
	 */
	private boolean confirmRenameGroups(Set<String> targetDirNames, List<MetaElement> elementsToRename, CompoundCommand cmd) {
		// Answering No returns false, and the whole paste is abandoned.
		boolean doRename = MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "Rename metadata groups", 
				"The selected graph contains metadata groups with conflicting names. Automatically rename pasted metadata?");
		if (doRename) {
			int renameCounter = 1;
			// The new suffix is one above the highest _rN already used at that level. Example:
			// target groups Input and Input_r2 give counter 3, so a pasted Input becomes Input_r3;
			// with no suffixed names the counter stays 1.
			Pattern renamePattern = Pattern.compile("_r\\d+$");
			for (String targetName : targetDirNames) {
				Matcher matcher = renamePattern.matcher(targetName);
				if (matcher.find()) {
					int matchedCounter;
					try {
						matchedCounter = Integer.parseInt(matcher.group().substring(2));
					} catch (NumberFormatException e) {
						// A number too large for an int falls back to the current counter instead
						// of failing.
						matchedCounter = renameCounter;
					}
					if (matchedCounter >= renameCounter) renameCounter = matchedCounter + 1;
				}
			}
			// Every conflicting group gets the same suffix.
			String suffix = "_r" + String.valueOf(renameCounter);
			for (MetaElement elementToRename : elementsToRename) {
				cmd.add(new RenameElementCommand(elementToRename, elementToRename.getName() + suffix));
			}
		}
		return doRename;
	}
    
    
	private void assignUniqueMetadataId(ETLGraph model, GraphMetadata editedMetadata) {
		// The id property may be an ExString or another object; either way it is reduced to a
		// plain string before asking the graph for a unique variant.
		Object theExId = editedMetadata.getPropertyValue("id");
		String theId = "";
		
		if (theExId instanceof ExString) {
			theId = ((ExString)(theExId)).getValue();
		} else {
			theId = theExId.toString();
		}
		
		String newId = model.getUniqueId(theId);
		if (newId != null) {
			editedMetadata.setPropertyValue("id", new ExString(newId, editedMetadata));
		} else {
			// A null from getUniqueId is treated as impossible and fails the assertion.
			Assert.fail();
		}
	}

	private boolean findMatchingMetadata(ETLGraph graph) {
		boolean result = false;
		
        if (pastedMetadata.isExternal()) {
        	// External metadata match by file URL, and only against external metadata in the
        	// target.
        	metadataLookupKey = pastedMetadata.getFileURL().getValue();
            for (GraphMetadata metadata : graph.getMetadata()) {
            	if (metadata.isExternal() && metadataLookupKey.compareTo(metadata.getFileURL().getValue()) == 0) {
            		// The loop keeps going, so with several matches the last one's id wins.
            		matchedMetadataId = metadata.getId();
            		result = true;
            	}
            }
        } else {
        	metadataLookupKey = (String) pastedMetadata.getPropertyValue("id");
        	// Internal metadata without an id cannot match, so the reuse path is skipped.
        	if (metadataLookupKey == null) return false;
            for (GraphMetadata metadata : graph.getMetadata()) {
            	if (!metadata.isExternal() && metadataLookupKey.compareTo((String)metadata.getPropertyValue("id")) == 0) {
            		matchedMetadataId = metadata.getId();
            		result = true;
            	}
            }
        }
        return result;
	}
	
    private ETLGraph loadClipboardGraph() {
        String graphStr = null;
        boolean sameGraph = true;
        // Cleared before parsing so a previous paste's match cannot carry over.
        metadataNameMatched = false;
        
        // get the clipboard contents
		Clipboard cb = new Clipboard(PlatformUI.getWorkbench().getDisplay());
		try {
			graphStr = (String) cb.getContents(TextTransfer.getInstance());
		} finally {
			// The clipboard holds native resources and is disposed even if reading fails.
			cb.dispose();
		}
		
        if (graphStr == null) return null;
        // Only text that starts with '<' after trimming is parsed as graph XML; other text yields
        // null, and run pastes nothing.
        if (graphStr.trim().startsWith("<")) {
            try {
                String origGraphName = null;
                ETLGraph graph = GraphModelProvider.loadModel(graphStr, ResourcesPlugin.getWorkspace().getRoot().getProject());
                // GraphParameter0 carries the source graph's path, which is removed from the
                // pasted graph and compared with the current editor's file path; without it the
                // paste counts as coming from the same graph.
                GraphParameter origGraphParameter = graph.getGraphParameter("GraphParameter0");
                if (origGraphParameter != null) {
                	origGraphName = origGraphParameter.getValue().toString();
                	graph.removeGraphParameter(origGraphParameter);
        
                	String currGraphName = ((IFileEditorInput)((GraphEditor) getWorkbenchPart()).getEditorInput()).getFile().getFullPath().toString();
                
                    sameGraph = origGraphName != null && origGraphName.compareTo(currGraphName) == 0;
                }
                
                // getSingleMetadataId also stores pastedMetadata, which findMatchingMetadata below
                // relies on.
                matchedMetadataId = getSingleMetadataId(graph);
                metadataNameMatched = matchedMetadataId != null;
  
                if (!sameGraph && metadataNameMatched) {
                    conflictingRecordName = true;
                    targetHasSameMetadata = findMatchingMetadata(((GraphEditor)getWorkbenchPart()).getModel());
                } else {
                	conflictingRecordName = false;
                }
                
            	IWorkbenchPart activeEditor = getWorkbenchPart();
				if (activeEditor  instanceof GraphEditor) {
					// remove metadata references when copying to a different graph  
            		String targetEditorId = ((GraphEditor) activeEditor).getModel().getId();
            		// When the target graph's id differs from the source's, connector metadata ids
            		// are cleared so pasted components do not point at metadata of the other
            		// graph; a null target id keeps them.
            		if(targetEditorId != null && ! targetEditorId.equals(graph.getId())){
						for(ETLComponent component : graph.getComponents()){
			    	        for(Connector connector : component.getInputConnectors()){
		    	 		          connector.setMetadataId(null);
			                }        	        
			    	        for(Connector connector : component.getOutputConnectors()){
		    	 		          connector.setMetadataId(null);
			                }        	        
						}
            		}
            	}
               return graph;
            } catch (ETLGraphFormatException e) {
                // Unparsable XML yields null, so run stops without pasting.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * If the pasted graph contains one metadata and no component, the function returns the id of the metadata
     * Otherwise it returns null
     */
    private String getSingleMetadataId(ETLGraph graph) {
        // Any component in the fragment turns off the single-metadata paths, even with one
        // metadata.
        if (graph.getMetadata().size() == 1 && graph.getComponents().size() == 0) {
        	pastedMetadata = graph.getMetadata().get(0);
            return pastedMetadata.getId();
        }
        return null;
    }
    
    /**
     * Returns true if the pasted graph contains only metadata and no component
     */
	private boolean isMetadataPaste(ETLGraph graph) {
		// Metadata groups alone also count, so a fragment of only groups goes to the metadata
		// element branch unless the selection holds only connectors.
		return (graph.getMetadata().size() > 0 || graph.getMetadataGroups().size() > 0) && graph.getComponents().size() == 0;
	}

}
