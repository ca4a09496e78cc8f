/*
 * Lets the user check fields from copies of the graph's metadata, name the merged record and
 * choose how duplicate field names are handled. Every user edit runs applyToMerger, which pushes
 * the name, the checked fields and the chosen resolution into the MetadataMerger and rebuilds the
 * merged metadata. It then runs updateState, which clears the message and redraws the conflict
 * area and the tree from the merger's problems. Page completion and canMerge both come from the
 * merger's problem state. When the wizard's next page is a MetadataEditorWizardPage, getNextPage
 * hands it the merged metadata. The metadata shown are copies made in the constructor; external
 * ones are loaded there, and any that fail are left out and reported together in one error dialog.
 */
package com.tordarel.gui.wizard.metadata.merge;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.metadata.MetadataMerger;
import com.tordarel.gui.editors.metadata.MetadataMerger.MergeProblem;
import com.tordarel.gui.editors.metadata.MetadataMerger.MergeProblemResolution;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.jface.GraphMetadataTreePanel;
import com.tordarel.gui.jface.MetadataTreePanel;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page with an overview of selected metadata and fields.
 * 
 */
public class MergeSelectionPage extends WizardPage {
       
	/** Path to icon to be used for the wizard page. */
	private static final String EDITOR_ICON_PATH = "icons/editor64.png"; 
	
    /** Number of lines to make visible in multi-line text label. */
    private static final int LINE_COUNT = 3;
    /** Empty strings, one per line. */
    private static final String[] EMPTY_STRINGS = new String[LINE_COUNT];
    static {
        // A new String array holds nulls, so it is filled to give LINE_COUNT (3) empty strings
        // instead.
        Arrays.fill(EMPTY_STRINGS, "");
    }
    
    
    /** Composite to hold all the components of the wizard page */
    private Composite mainComposite;
    
    /** Composite to hold label and text field for result metadata name */
    private Composite nameComposite;
    /** Text field for the name of result metadata */
    private Text nameText;
    
    /** Contains the tree view with selected fields and metadata items */
    private MetadataTreePanel metadataViewer;
    /** Composite for the tree. */
    private Composite treeComposite;
        
    /** Composite with conflicting names and resolution options. */
    private Composite conflictComposite;
    /** Label listing conflicting field names */
    private Label conflictNamesLabel;
    /** Contains conflict resolution options */
    private Composite optionsComposite;
    /** Conflicts resolution option. */
    private Button skipDuplicatesButton;
    /** Conflicts resolution option. */
    private Button renameDuplicatesButton;
    /** Conflicts resolution option. */
    private Button resolveManuallyButton;
    
    /** TordaRel graph metadata are used in. */
    private ETLGraph graph;
    /** IDs of initial metadata to check */
    private Set<String> selectedIds = new HashSet<String>();
    /** All copies of metadata currently available in a graph. */
    private Collection<GraphMetadata> availableMetadata = new LinkedList<GraphMetadata>();

    /** Merger object to provide the logic for the wizard */
    private MetadataMerger merger;

    /**
     * Listener for tree changes. 
     */
    private Listener treeListener = new Listener() {
        // Only check-box toggles (detail SWT.CHECK) rebuild the merge; selecting a row without
        // changing its check is ignored.
        public void handleEvent(Event event) {
            if (event.detail == SWT.CHECK) {
                applyToMerger();
                updateState();
            }
        }
    };
    
    /**
     * Listener for conflict resolution change.
     */
    private Listener optionListener = new Listener() {
        
        // SWT sends Selection to both the radio that loses selection and the one that gains it, so
        // this can run twice per click. Each run reads the current buttons, so the last run leaves
        // the merger matching the final choice.
        public void handleEvent(Event event) {
            applyToMerger();
            updateState();
        }
    };
    
    /**
     * Construct a wizard page.
     */
    public MergeSelectionPage(ETLGraph g) {
        // The page name, title and 64px editor icon descriptor go to WizardPage; all text comes
        // from the message bundle.
        super(
                WizardMetadataMergeMessages.MergeSelectionPage_name.toString(),
                WizardMetadataMergeMessages.MergeSelectionPage_title.toString(),
                IconRegistry.getDescriptor(EDITOR_ICON_PATH.toString())
                );
        graph = g;
        // The merger exists before any widget does. It is first fed with real input when
        // createControl calls refreshPage.
        merger = new MetadataMerger(graph);
        setDescription(WizardMetadataMergeMessages.MergeSelectionPage_description.toString());
    }
    
    /**
     * Construct a wizard page.
     */
    public MergeSelectionPage(ETLGraph g, Collection<GraphMetadata> selection ) {
    	this(g,selection,null);    	
    }
    
    /**
     * selection gives the metadata whose IDs are checked at start; available limits the tree to
     * those items, and null means every metadata item in the graph.
     */
    public MergeSelectionPage(ETLGraph g, Collection<GraphMetadata> selection, Collection<GraphMetadata> available) {
        this(g);
        
        if (selection != null) {
            for (GraphMetadata metadata : selection) {
                // Only IDs are kept because the tree shows copies, not these objects; checkByName
                // later matches the copies through these IDs.
                selectedIds.add(metadata.getId());
            }
        }

        if (available == null) {
        	availableMetadata = getAllMetadataCopies();
        } else {
        	// The caller's collection is first put into a list and then deep-copied item by item,
        	// so edits in the wizard do not reach the originals' objects through this page.
        	availableMetadata = copyMetadata(new LinkedList<GraphMetadata>(available));
        }
        
    }

    /**
     * Relies on IMessageProvider severities rising from NONE(0) through INFORMATION(1) and
     * WARNING(2) to ERROR(3). A message replaces the current one only if it is strictly more
     * severe, so the first ERROR set after updateState clears the message stays; a later ERROR
     * such as nothing-to-merge is dropped.
     */
    protected void showMessage(String message, int type) {
        // show only if there is no other message of higher severity 
        if (getMessageType() < type) {
            setMessage(message, type);
        }
    }
    
    /**
     * The name row, the tree and the radio buttons must all exist before refreshPage, because
     * applyToMerger reads the text field, the tree checks and the buttons.
     */
    public void createControl(Composite parent) {
        mainComposite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        gl.verticalSpacing = 10;
        mainComposite.setLayout(gl);        
        
        createNameRow(mainComposite);
        
        createTreeArea(mainComposite);
        
        createConflictArea(mainComposite);
        
        // The page listens on the tree widget itself, so treeListener receives every selection
        // event and filters for check toggles.
        metadataViewer.getViewer().getTree().addListener(SWT.Selection, treeListener);
        
        setControl(mainComposite);

        HelpSupport.setHelp(mainComposite, "MergeSelectionPage");
        
        // Performs the first merge and GUI sync with the initial name, checks and (empty)
        // resolution.
        refreshPage();
    }
    
    /**
     * Rebuilds the merge and refreshes the GUI, then expands the tree down to the fields used by
     * the merge result so that checked fields are visible.
     */
    protected void refreshPage() {    	
        applyToMerger();
        updateState();
        
        // Expand metadata in order to show all selected fields
        metadataViewer.expandToFields( merger.getMergeResult() );  
    }
    
    /**
     * Builds a two-column row: a label and a text field that grabs the extra horizontal space.
     */
    protected void createNameRow(Composite parent) {
        nameComposite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);        
        nameComposite.setLayout(gl);
        nameComposite.setLayoutData(gd);    
    
        Label labelName = new Label(nameComposite, SWT.NONE);
        labelName.setText(WizardMetadataMergeMessages.MergeSelectionPage_result_metadata_name_label);
        nameText = new Text(nameComposite, SWT.BORDER);
        // Starts from the graph's default record name; selectAll lets the user's first keystroke
        // replace it.
        nameText.setText( MetadataUtils.getDefaultRecordName( graph ) );
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        nameText.setLayoutData(gd);
        nameText.selectAll();
        // Every change to the text, including each keystroke, rebuilds the merged metadata and
        // revalidates the name.
        nameText.addModifyListener(new ModifyListener() {
            /**
             * Applies name text field value to merger and
             * updates wizard state.
             */
            public void modifyText(ModifyEvent e) {
                applyToMerger();
                updateState();
            }           
        });
    }
    
    /**
     * Builds the label and the checkable metadata tree; heightHint 200 sets the tree's preferred
     * height, and the area still grows with the dialog.
     */
    protected void createTreeArea(Composite parent) {
        treeComposite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        gl.verticalSpacing = 10;
        treeComposite.setLayout(gl);        
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = 200;        
        treeComposite.setLayoutData(gd);
      
        Label label = new Label(treeComposite, SWT.NONE);
        label.setText(WizardMetadataMergeMessages.MergeSelectionPage_name_label.toString());
        label.setLayoutData(new GridData(SWT.BEGINNING));

        metadataViewer = new GraphMetadataTreePanel(MetadataTreePanel.TreeOptions.CHECKABLE);

        // The visuals provider asks the merger on each call, so after updateView the icons and
        // fonts reflect the latest merge.
        metadataViewer.setVisualsProvider(new MetadataTreePanel.NullMetadataVisuals<GraphMetadata, FieldMetadata>() {

            // A field is marked only if its name is a conflicting key and that name's set holds
            // this exact field object. Another field with the same name that is not in the set
            // stays unmarked.
            protected boolean isConflicting(FieldMetadata fieldMetadata) {
                Map<String, Set<FieldMetadata>> conflicting = merger.getConflictingNames();
                if ( (conflicting.containsKey(fieldMetadata.getName().toString())) 
                        && (conflicting.get(fieldMetadata.getName().toString()).contains(fieldMetadata))) {
                    return true;
                }
                return false;
            }

            protected boolean isConflicting(GraphMetadata metadata) {
                // check all fields of a metadata item
                for (FieldMetadata fieldMetadata : metadata.getFields().get(0).getChildFields()) {
                    if (isConflicting(fieldMetadata)) {
                        return true;
                    }
                }
                return false;
            }
            
            // Conflicting fields get the workbench's shared error icon; null leaves the default
            // image.
            public Image getFieldImage(FieldMetadata fieldMetadata) {                
                if (isConflicting(fieldMetadata)) {
                    return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
                }
                
                return null;
            }
            
            // Puts the same error icon on a metadata node when any of its fields conflicts.
            public Image getMetadataImage(GraphMetadata graphMetadata) {
                if (isConflicting(graphMetadata)) {
                    return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
                }
                
                return null;
            }
            
            // Bold text uses the merger's getConflictingFields set, which is separate from the
            // name map that drives the icons.
            public Font getFieldFont(FieldMetadata fieldMetadata) {
                if (merger.getConflictingFields().contains(fieldMetadata)) {                   
                    return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
                }
                
                return null;
            }
        });
        
        // Order matters: the control must exist before it gets metadata, and the tree is fully
        // expanded before checkByName checks the selected items, after which updateExpansion
        // adjusts what stays open.
        metadataViewer.createControl(treeComposite);
        metadataViewer.setMetadata(availableMetadata);
        metadataViewer.expandAll();
        metadataViewer.checkByName(selectedIds);
        metadataViewer.updateExpansion();
    }
        
    protected void createConflictArea(Composite parent) {
        conflictComposite = new Composite(mainComposite, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        gl.verticalSpacing = 10;
        conflictComposite.setLayout(gl);        
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);  
        conflictComposite.setLayoutData(gd);                     
    
        // The bold label holds a summary of the conflicting names; updateConflictState replaces
        // its text and shows or hides it.
        conflictNamesLabel = new Label(conflictComposite, SWT.NONE);
        conflictNamesLabel.setText(WizardMetadataMergeMessages.MergeSelectionPage_conflicting_names_label);
        conflictNamesLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);              
        conflictNamesLabel.setLayoutData(gd);
        
        optionsComposite = new Composite(conflictComposite, SWT.NONE);
        gl = new GridLayout();
        gl.numColumns = 1;
        gl.verticalSpacing = 10;
        optionsComposite.setLayout(gl);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);         
        optionsComposite.setLayoutData(gd);                     
        
        Label label = new Label(optionsComposite, SWT.NONE);
        label.setText(WizardMetadataMergeMessages.MergeSelectionPage_conflict_options_label.toString());        
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false); 
        label.setLayoutData(gd);
        
        // The three radios share optionsComposite, so SWT lets at most one be selected. None is
        // selected at start, so the first resolution set is empty.
        skipDuplicatesButton = new Button(optionsComposite, SWT.RADIO);
        skipDuplicatesButton.setText(WizardMetadataMergeMessages.MergeSelectionPage_conflict_option_skip_duplicates.toString());
        skipDuplicatesButton.addListener(SWT.Selection, optionListener);
        
        renameDuplicatesButton = new Button(optionsComposite, SWT.RADIO);
        renameDuplicatesButton.setText(WizardMetadataMergeMessages.MergeSelectionPage_conflict_option_rename_duplicates.toString());
        renameDuplicatesButton.addListener(SWT.Selection, optionListener);
        
        resolveManuallyButton = new Button(optionsComposite, SWT.RADIO);
        resolveManuallyButton.setText(WizardMetadataMergeMessages.MergeSelectionPage_conflict_options_resolve_manually.toString());
        resolveManuallyButton.addListener(SWT.Selection, optionListener);
    }    
      
    /**
     * Used by the wizard's canFinish on this page. It checks unresolved problems, while
     * isPageComplete checks unhandled ones, so the two can differ.
     */
    public boolean canMerge() {
    	return ! merger.hasUnresolvedProblems();
    }
       
    @Override
    public boolean isPageComplete() {
    	return ! merger.hasUnhandledProblems();
    }

    /**
     * Next is enabled only when the page is complete and the wizard actually supplies a following
     * page.
     */
    @Override
    public boolean canFlipToNextPage() {
        if (!isPageComplete()) {
            return false;
        }
        IWizard w = getWizard();
        if (w == null) {
            return false;
        }
        return w.getNextPage(this) != null;
    }

    @Override
    public IWizardPage getNextPage() {
        // Without a wizard there is nowhere to go, so the page returns itself.
        IWizard w = getWizard();
        if (w == null) {
            return this;
        }
        
        IWizardPage nextPage = w.getNextPage(this);
        // The editor page receives the merged metadata to edit. If no merged metadata can be
        // produced, the user stays on this page.
        if (nextPage instanceof MetadataEditorWizardPage) {   
            GraphMetadata newMetadata = merger.getMergedMetadata();
            if (newMetadata == null) {
                return this;
            }
            
            ((MetadataEditorWizardPage) nextPage).setMetadataModel(newMetadata);
            return nextPage;
        }
        return super.getNextPage();
    }

    /**
     * Disables the conflict resolution options.
     */
    private void disableOptions() {       
    	skipDuplicatesButton.setEnabled(false);
        renameDuplicatesButton.setEnabled(false);
        resolveManuallyButton.setEnabled(false);  
    }
    
    /**
     * Enables the conflict resolution options.
     */
    private void enableOptions() {       
    	skipDuplicatesButton.setEnabled(true);
    	renameDuplicatesButton.setEnabled(true);
    	resolveManuallyButton.setEnabled(true);    	
    }

    /**
     * Returns resolutions selected by radio buttons
     */
    private Set<MergeProblemResolution> getSelectedResolutions() {
        // Because the radios are exclusive, the set holds zero or one resolution; empty means no
        // choice has been made yet.
        Set<MergeProblemResolution> resolutions = EnumSet.noneOf(MergeProblemResolution.class);
        if (skipDuplicatesButton.getSelection()) {
            resolutions.add(MergeProblemResolution.SKIP_DUPLICATES);
        }
        if (renameDuplicatesButton.getSelection()) {
            resolutions.add(MergeProblemResolution.RENAME_DUPLICATES);
        }
        if (resolveManuallyButton.getSelection()) {
            resolutions.add(MergeProblemResolution.MANUAL);
        }
        
        return resolutions;
    }
    
    /**
     * Joins conflicting names after a prefix, with ", " between them. For example, names a,b,c,d,e
     * and max 3 give "a, b, c" plus the more-message with 2. Exactly 3 names give "a, b, c" with
     * no trailing comma, and no names give just the prefix. Order follows the key set of the
     * merger's map.
     */
    private String buildConflictNamesText(int maxConflictsShown) {             
    	
        Set<String> conflictingNames = merger.getConflictingNames().keySet();    	
    	
        StringBuilder builder = new StringBuilder( WizardMetadataMergeMessages.MergeSelectionPage_conflict_names_label.toString() );        
        int count = 0;
        for (String name : conflictingNames) {
            builder.append(name);
            // count is incremented before the test, so the cut happens right after the
            // maxConflictsShown-th name, and only when more names remain.
            if (++count == maxConflictsShown && conflictingNames.size() > maxConflictsShown) {
                // The number of hidden names is passed as text, made by concatenating with an
                // empty string, and inserted into the message's placeholder by NLS.bind.
                builder.append(WizardMetadataMergeMessages.bind(WizardMetadataMergeMessages.MergeSelectionPage_conflict_names_detail_more, (conflictingNames.size() - maxConflictsShown) + ""));
                break;
            } else if (count < conflictingNames.size()) {
                builder.append(", ");                
            }
        }        

        return builder.toString();
    }
    
    /**
     * Updates GUI state based on merge problems.
     */
    protected void updateConflictState() {
        // update the conflicts and warnings area
      	Set<MergeProblem> problems = merger.getProblems();
      	
      	// Nothing-to-merge outranks name conflicts: the options are disabled, the names label is
      	// hidden and an error is shown.
      	if (problems.contains(MergeProblem.NOTHING_TO_MERGE)) {
            // no fields 
    		disableOptions();    		
            showMessage(WizardMetadataMergeMessages.MergeSelectionPage_message_nothing_to_merge.toString(), IMessageProvider.ERROR);    		            
            conflictNamesLabel.setVisible(false);
        } else if (problems.contains(MergeProblem.FIELD_NAME_CONFLICT)) {
            // unresolved name conflicts
            enableOptions();   
            conflictNamesLabel.setVisible(true);
            
            // Severity depends on the choice: no resolution gives ERROR, manual gives WARNING, and
            // rename or skip gives INFORMATION. In every case the label lists up to 3 names and
            // the tooltip up to 50.
            MergeProblemResolution resolution = merger.getResolution(MergeProblem.FIELD_NAME_CONFLICT);
            if (resolution == null) {
                showMessage(WizardMetadataMergeMessages.MergeSelectionPage_message_name_conflict_found.toString(), IMessageProvider.ERROR);                
                conflictNamesLabel.setText(buildConflictNamesText(3));
                conflictNamesLabel.setToolTipText(buildConflictNamesText(50));
            } else if (resolution == MergeProblemResolution.MANUAL) {
                showMessage(WizardMetadataMergeMessages.MergeSelectionPage_message_name_conflict_found.toString() 
                        + WizardMetadataMergeMessages.MergeSelectionPage_conflict_resolution_manual.toString(), IMessageProvider.WARNING);                
                conflictNamesLabel.setText(buildConflictNamesText(3));
                conflictNamesLabel.setToolTipText(buildConflictNamesText(50));
            } else {
                // Any resolution other than rename, in practice skip, gets the skip wording.
                showMessage(WizardMetadataMergeMessages.MergeSelectionPage_message_name_conflict_found.toString() 
                        + (resolution == MergeProblemResolution.RENAME_DUPLICATES 
                            ? WizardMetadataMergeMessages.MergeSelectionPage_conflict_resolution_rename.toString()
                            : WizardMetadataMergeMessages.MergeSelectionPage_conflict_resolution_skip.toString()),
                            IMessageProvider.INFORMATION);                
                conflictNamesLabel.setText(buildConflictNamesText(3));
                conflictNamesLabel.setToolTipText(buildConflictNamesText(50));                
            }
        } else {
            // everything is ok
        	disableOptions();
            // With no conflict, the options are disabled and the label is hidden; any choice
            // already made stays selected.
            conflictNamesLabel.setVisible(false);            
        }
        
        // update page complete state
        setPageComplete(isPageComplete());
    }

    /**
     * Applies values and selections from page components to merger.
     */
    protected void applyToMerger() {
    	// All three inputs must be set before buildMergedMetadata, which reads them. The
    	// LinkedHashSet keeps the tree's order of checked fields and drops duplicates.
    	merger.setMetadataName(nameText.getText());    	
    	merger.setSourceFields( new LinkedHashSet<FieldMetadata>(getSelectedFields()) );
    	merger.setResolutions(getSelectedResolutions());
        
        merger.buildMergedMetadata();

        // Runs after every rebuild so the wizard buttons follow the new problem set.
        setPageComplete(isPageComplete());
    }
    
    /**
     * Synchronizes the GUI with current merger state.
     */
    protected void updateState() {
        // clear message
        setMessage(null, IMessageProvider.NONE);
        // The name is checked before conflicts, so an invalid-name error wins over conflict
        // messages through showMessage's first-of-equal-severity rule.
        checkInvalidName();
        // update the conflicts and warnings area
        updateConflictState();
        
        // Repaints the tree so the visuals provider redraws icons and bold fonts for the new
        // conflicts.
        metadataViewer.updateView();
    }

    protected void checkInvalidName() {
        if (merger.getProblems().contains(MergeProblem.INVALID_METADATA_NAME)) {
            showMessage(WizardMetadataMergeMessages.MergeSelectionPage_message_invalid_name.toString(), IMessageProvider.ERROR);
        }
    }

    /**
     * Returns the merger's current merged metadata; getNextPage treats null as no usable result.
     */
    public GraphMetadata getResultMetadata() {        
        return merger.getMergedMetadata();
    }
    
    private Collection<FieldMetadata> getSelectedFields() {
        return metadataViewer.getCheckedFields();
    }
    
    private Set<GraphMetadata> getAllMetadataCopies() {
        return copyMetadata(graph.getMetadata());
    }
    
    /**
     * Copies each item with createCopy. An external copy also loads its external definition; if
     * that throws, the failure is recorded and the item is left out, so the result can be smaller
     * than the input. The LinkedHashSet keeps the input order.
     */
    private Set<GraphMetadata> copyMetadata(List<GraphMetadata> all) {
        Set<GraphMetadata> copy = new LinkedHashSet<GraphMetadata>();
        boolean error = false;
        List<IStatus> statuses = new LinkedList<IStatus>();
        
        for (GraphMetadata metadataItem : all) {
            GraphMetadata metadataItemCopy = metadataItem.createCopy();
            if (metadataItemCopy.isExternal()) {
                try {
                    metadataItemCopy.loadExternalMetadata();
                } catch (Exception e) {
                    // Each failure names the original item and carries the exception message after
                    // the bundle prefix.
                    statuses.add(new Status(IStatus.ERROR, GuiPlugin.getID(), WizardMetadataMergeMessages.MergeSelectionPage_error_retrieving_external_metadata + MetadataUtils.getName(metadataItem) + "': " + e.getMessage()));
                    error = true;
                    continue;
                }                
            }
            copy.add(metadataItemCopy);
        }
        
        if (error) {
            // All failures are shown together in one ErrorDialog after the loop, not one dialog
            // per failure.
            IStatus multiStatus = new MultiStatus(GuiPlugin.getID(), IStatus.ERROR, statuses.toArray(new IStatus[statuses.size()]), 
                    WizardMetadataMergeMessages.MergeSelectionPage_error_retrieving_external_metadata_description, null);
            ErrorDialog.openError(getShell(), WizardMetadataMergeMessages.MergeSelectionPage_error_retrieving_external_metadata_title, 
                    WizardMetadataMergeMessages.MergeSelectionPage_error_retrieving_external_detail, multiStatus);                         
        }
        
        return copy;
    }

    /**
     * A two-cell row with an icon label on the left and a text label that takes the remaining
     * width.
     */
    protected class LabelRowComposite extends Composite {

        private Label textLabel;
        private Label iconLabel;

        public LabelRowComposite(Composite parent) {
            super(parent, SWT.NONE);
            GridLayout gl = new GridLayout(2, false);
            setLayout(gl);

            iconLabel = new Label(this, SWT.NONE);
            GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
            iconLabel.setLayoutData(gd);

            textLabel = new Label(this, SWT.NONE);
            gd = new GridData(SWT.FILL, SWT.FILL, true, false);
            textLabel.setLayoutData(gd);
        }

        public void setText(String text) {
            textLabel.setText(text);
        }

        public String getText() {
            return textLabel.getText();
        }

        public void setImage(Image image) {
            iconLabel.setImage(image);
        }

        public Image getImage() {
            return iconLabel.getImage();
        }
    }

    /**
     * A vertical stack of lineCount single-line labels that inherit the parent's background.
     */
    protected class MultiLineComposite extends Composite {

        private Label[] lines;

        public MultiLineComposite(Composite parent, int lineCount, int style) {
            super(parent, style);
            setBackgroundMode(SWT.INHERIT_DEFAULT);
            GridLayout gl = new GridLayout(1, false);
            setLayout(gl);

            lines = new Label[lineCount];
            for (int i = 0; i < lineCount; i++) {
                lines[i] = new Label(this, SWT.NONE);
                GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
                lines[i].setLayoutData(gd);

            }
        }

        public int getLineCount() {
            return lines.length;
        }

        public void setLine(int line, String text) {
            lines[line].setText(text);
        }

        public String getLine(int line) {
            return lines[line].getText();
        }

        /**
         * Writes lines from index 0 up to text.length minus one and leaves the remaining lines
         * unchanged; text must not have more entries than lineCount.
         */
        public void setLines(String... text) {
            for (int i = 0; i < text.length; i++) {
                lines[i].setText(text[i]);
            }
        }
    }
}
