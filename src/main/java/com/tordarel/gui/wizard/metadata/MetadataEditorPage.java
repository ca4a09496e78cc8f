/*
 * Wizard page that edits flat-file metadata in a MetadataEditorPanel, optionally inside a vertical
 * sash with a parsed preview and a raw sample panel below it. The constructor fixes the model and
 * installs a FlatFileInputAnalyzer; createControl builds the editor and seeds a delimited record
 * with one string field when the model has none. updateContents needs createControl to have run:
 * it rebuilds the preview and sample for imported metadata, clears the record's fields, runs the
 * analyzer and rebinds the editor. Edits, preview actions and errors all lead into updateValidity,
 * whose last result sits in a static flag shared by every instance.
 */
package com.tordarel.gui.wizard.metadata;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.AbstractPreviewComposite;
import com.tordarel.gui.DelimitedPreviewComposite;
import com.tordarel.gui.FixedLengthPreviewComposite;
import com.tordarel.gui.FlatFileInputAnalyzer;
import com.tordarel.gui.FlatFileMetadataCallback;
import com.tordarel.gui.FlatFileSamplePanel;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.MaximizeRestoreBar;
import com.tordarel.gui.editors.metadata.MetadataEditorPanel;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.aldetec.exception.InvalidGraphObjectNameException;
import org.aldetec.util.string.StringUtils;

/**
 * Implements Listener so it can be registered for SWT events; every such event only rechecks
 * validity.
 */
public class MetadataEditorPage extends MetadataEditorWizardPage implements Listener {
    /**
     * Row count passed to both preview composites when they are created.
     */
    private static final int PREVIEW_ROWS = 10;
   

	/**
	 * Largest number the verify listener lets the user type into the preview's line-count text.
	 */
	private static final int MAX_LINES = 9999;

	// preferred minimum wizard page size
    private static final int MIN_HEIGHT = 500;
    /**
     * Both sizes are applied as the shell's minimum size in createControl.
     */
    private static final int MIN_WIDTH = 300;

    /**
     * Prefixed to the exception message when updateContents meets an invalid column name.
     */
    private static final TextResource INVALID_COLUMN_NAME_TEXT = GraphEditor.getResources().createText(
            "MetadataEditorPage.InvalidColumnNameError", "Invalid column name : ");

    /**
     * Default field name is used for new or re-created metadata. 
     */
    private static final String DEFAULT_FIELD_NAME = "field1"; 
    
    /**
     * Default field type is used for new or re-created metadata. 
     */
    private static final String DEFAULT_FIELD_TYPE = "string";
    
    /**
     * Supplies the default record name in createControl and is attached to newly built
     * GraphMetadata.
     */
    private ETLGraph graph; //source graph for context information

	/**
	 * Set to a FlatFileInputAnalyzer by the public constructor; updateContents skips analysis when
	 * it is null.
	 */
	private FlatFileMetadataCallback inputAnalyzer = null;

    /**
     * Fixed at construction; chooses between a three-pane SashForm and a plain one-column
     * composite.
     */
    private boolean withPreview;
    private AbstractPreviewComposite preview;
    /**
     * True between the two calls of a toggleMaximize pair; savedWeights holds the sash weights to
     * restore.
     */
    private boolean maximized;
    
    private int[] savedWeights;
    
    /**
     * Metadata model being edited
     */
    FlatFileMetadataModel model;
    
      
    /** Error text to be passed to wizard message control */
    private String errorMessage = null;

    /** 
     * Main composite with in memory data preview
     */
    Composite composite2;


	/**
	 * Disposed and recreated on every updateContents together with the preview.
	 */
	private FlatFileSamplePanel sampleView;
    
    /**
     * Marks the page complete, overriding the incomplete state set by the superclass constructor;
     * the model created here is replaced by the public constructor.
     */
    private MetadataEditorPage() {        
        model = new FlatFileMetadataModel();        
        setPageComplete(true);
    }
       
    /**
     * @param importedMetadata metadata to edit, or null for new metadata
     */
    public MetadataEditorPage(FlatFileMetadataModel importedMetadata, boolean withPreview, ETLGraph graph) {
        this();
        
        // A null argument falls back to an empty FlatFileMetadataModel below.
        model = importedMetadata;
        this.graph = graph;
        // default value if no metadata source is available
        if (importedMetadata == null) {
            model = new FlatFileMetadataModel();
        }

        this.withPreview = withPreview;        
        FlatFileInputAnalyzer analyzer = new FlatFileInputAnalyzer();
        setInputAnalyzer(analyzer);
    }
    

	@Override
	public void createControl(Composite parent) {
        getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);

        // SashForm panes follow child creation order: the editor here, then the preview and sample
        // view added by updateContents, which is why the weight arrays elsewhere have three
        // entries.
        if (withPreview) {
	        composite2 = new SashForm(parent, SWT.VERTICAL|SWT.BORDER|SWT.SMOOTH);            
        }
        else {
	        // Without preview there is no second pane, so preview stays null and the editor fills
	        // a single grid column.
	        composite2 = new Composite(parent, SWT.NONE);			
	        preview = null;
	        GridLayout layout2 = new GridLayout();
	        layout2.numColumns = 1;
	        composite2.setLayout(layout2);
        }
        
        editor = new MetadataEditorPanel(composite2, withPreview);
        editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Every edit in the panel reruns the validity check and message update.
        editor.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateValidity();
            }
        });
        
    	if (withPreview) {
            // The editor's maximize button gives the editor pane all the height with weights 100,
            // 0, 0.
            editor.addToolbarListener(new SelectionListener() {                
                public void widgetSelected(SelectionEvent e) {
                	toggleMaximize(100, 0, 0, e.widget);
                }
                
                public void widgetDefaultSelected(SelectionEvent e) {
                }
            });
        }
	    // A model without metadata gets a default: a delimited record named from the graph's
	    // default record name, holding one field named field1 of type string.
	    if (model.getMetadataModel() == null) {
	        GraphMetadata gm = new GraphMetadata(null);
            FieldMetadata fm = new FieldMetadata(gm, null);
            fm.setName(new ExString(MetadataUtils.getDefaultRecordName(graph)));
            fm.setType(new ExString("delimited"));
            FieldMetadata field = new FieldMetadata(gm, fm);
            field.setName(new ExString(DEFAULT_FIELD_NAME));
            field.setType(new ExString(DEFAULT_FIELD_TYPE));
            fm.getChildFields().add(field);
            // Only in the layout without preview are the field delimiter | and the default record
            // delimiter filled in.
            if (!withPreview) { 
                fm.setPropertyValue("fieldDelimiter",
                     new ExString("|")); // default
                fm.setPropertyValue("recordDelimiter",
                        new ExString(MetadataUtils.getDefaultRecordDelimiter()));                
            }            
            // The record is attached to the GraphMetadata before that is handed to the model and
            // the editor.
            gm.getFields().add(fm);
            model.setMetadataModel(gm);
            gm.setGraph(graph);
            editor.setMetadata(model.getMetadataModel());
	    }
	    else {
	    	// Imported metadata is shown as it is.
	    	editor.setMetadata(model.getMetadataModel());
	    }
	    
        setControl(composite2);                   
    	// Runs once at the end so the initial state already shows an error message if the editor
    	// is invalid.
    	updateValidity();
    }

    /**
     * Sets the analyzer that will be invoked by the preview/setMetadata functionality.
     * @param analyzer
     */
    public void setInputAnalyzer(FlatFileMetadataCallback analyzer) {
        this.inputAnalyzer = analyzer;
    }
            
    /**
     * Notifies the model that the real contents has been updated. The new contents is
     * taken from the provided metadata.
     * 
     * Observers are then notified: preview panel and also the editor panel is updated.
     */
    public void updateContents(final FlatFileMetadataModel importedMetadata) {   
        // recreate preview (note: this is needed when metadata type changes!)        
    	if (withPreview) {

	        // The old sample view and preview are disposed first, since the preview class depends
	        // on the metadata type and each call builds new ones.
	        if (sampleView != null) {
	        	sampleView.dispose();
	        }
	        
	        if (preview != null) {
	        	preview.dispose();
	        }
    	
    	
		  	// Type 'D' selects a delimited preview; any other type char gets the fixed-length one.
		  	if (importedMetadata.getMetadataType() == 'D') {
		        preview = new DelimitedPreviewComposite(composite2, SWT.NONE, PREVIEW_ROWS, true, true);
		  	}
		  	else {
		        preview = new FixedLengthPreviewComposite(composite2, SWT.NONE, PREVIEW_ROWS, true);
		  	}
            // Gives the preview the editor panel it works with.
            preview.setMetadataEditor(editor);
            
            // The preview's maximize button gives the middle pane all the height.
            preview.addMaximizeSelectionListener(new SelectionListener() {                
                public void widgetSelected(SelectionEvent e) {
                	toggleMaximize(0, 100, 0, e.widget);
                }
                
                public void widgetDefaultSelected(SelectionEvent e) {
                }
            });
            preview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            
            // A change reported by the preview reruns this whole method with the same imported
            // metadata, rebuilding both panels.
            preview.addChangeListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    updateContents(importedMetadata);
                }                
            });
            
            // Created after the preview so it becomes the third sash pane; it shows as many sample
            // lines as the preview's example-line count.
            sampleView = new FlatFileSamplePanel(composite2, SWT.NONE);
            sampleView.showSample(false, preview.getExampleLines(), importedMetadata);
            		  	
    		// Checks the text as it would read after the edit: empty text is allowed, anything
    		// that is not an integer or exceeds MAX_LINES is refused. For example, appending 3 to
    		// 12 gives 123 and passes, while 12345 or 1a is refused.
    		preview.addVerifyListener(new VerifyListener() {				
    			@Override
    			public void verifyText(VerifyEvent event) {
    			    String oldText = ((Text) event.widget).getText();
    			    String text = oldText.substring(0, event.start) + event.text + oldText.substring(event.end);
    			    if ("".equals(text)) {
    			    	event.doit = true;
    			    	return;
    			    }
    			    int newLines = 0;
    			    try {
    			    	newLines = Integer.parseInt(text);
    			    }
    			    catch (NumberFormatException e) {
    			    	event.doit = false;
    			    	return;
    			    }
    				if (newLines > MAX_LINES) {
    			    	event.doit = false;
    			    	return;
    			    }
    			    event.doit = true;
    			}
    		});
    		

    		// After an accepted edit, blank text counts as 0 lines; preview and sample are
    		// refreshed only when the count differs from the preview's current one, e.g. when 10
    		// becomes 20.
    		preview.addModifyListener(new ModifyListener() {				
    			@Override
    			public void modifyText(ModifyEvent event) {
    			    Text text = (Text) event.widget;
    			    int newLines = 0;
    			    int exampleLines = preview.getExampleLines();    			    
    			    try {
    			    	newLines = Integer.parseInt(text.getText());
    			    }
    			    catch (NumberFormatException e) {
    			    	newLines = 0;
    			    }

    			    if (newLines != exampleLines) {
    			    	preview.setExampleLines(newLines);
    			    	sampleView.showSample(false, newLines, importedMetadata);
    			    	preview.redraw();
    			    }
    			}
    		});
    		
    		// Reloads the sample on text changes, except while the metadata's preview attachment
    		// charset is empty.
    		preview.addTextModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                	// don't reload when attachmentCharset is empty
                	if (StringUtils.isEmpty(importedMetadata.getMetadataModel().getPreviewAttachmentCharset().getValue())) {
                		return;
                	}
					sampleView.showSample(false, preview.getExampleLines(), importedMetadata);                	
                }
    		});
            // The sample view's button gives the bottom pane all the height.
            sampleView.addSelectionListener(new SelectionListener() {                
                public void widgetSelected(SelectionEvent e) {
                	toggleMaximize(0, 0, 100, e.widget);
                }
                
                public void widgetDefaultSelected(SelectionEvent e) {
                }
            });

    	}
    	
        // Cleared first so an error from an earlier call does not survive a successful one.
        errorMessage = null;
        try {
            // The first top-level field is taken as the record; its child fields are emptied
            // before preview and analyzer run, so no fields from earlier contents remain. An empty
            // field list throws here and ends up as the error message.
            FieldMetadata recordModel = importedMetadata.getMetadataModel().getFields().get(0);
    
            if (!recordModel.getChildFields().isEmpty()) {
                recordModel.getChildFields().clear();
            }
            
            // The preview gets the model before its sample rows are refreshed.
            if (withPreview) {
            	preview.setMetadataModel(importedMetadata);           
            	preview.updateSampleRows();
            }
            
            // Analysis runs only when a delimiter is known or the field count is not -1; otherwise
            // the editor keeps its current metadata.
            if (inputAnalyzer != null && (importedMetadata.getDelimiter() != null || importedMetadata.getFieldCount() != -1)) {
                inputAnalyzer.process(importedMetadata);
            	// After analysis the editor shows the result, and a newly added listener copies
            	// each later edit back into the imported model and reloads the preview.
            	editor.setMetadata(importedMetadata.getMetadataModel());
                editor.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        //update model according to editor's current state
                        importedMetadata.setMetadataModel(editor.getMetadata());
                        if (withPreview) {
                        	preview.reload(false);
                        }
                    }
                });
                // Resets the three panes to 40, 38 and 22 parts of the height for editor, preview
                // and sample.
                if (withPreview) {
                	((SashForm)composite2).setWeights(new int[] { 40, 38, 22 });
                	composite2.layout();
                }
            }                
        } catch (InvalidGraphObjectNameException e) {
        	errorMessage =  INVALID_COLUMN_NAME_TEXT + e.getMessage();
        } catch (Exception e) {
        	// Any other failure, including a missing record, shows its own message instead.
        	errorMessage = e.getMessage();
        	e.printStackTrace();
        }
        // Lays the composite out again so the recreated panes appear.
        composite2.layout();
        // Forces the message to be refreshed even if the editor stayed valid.
        lastValid = false;
        updateValidity();
    }

    /**
     * The argument widget is a ToolItem. Its toolbar's parent may be a MaximizeRestoreBar,
     * and only then is the icon switched. The first call saves the current weights and applies the
     * given ones. The next call restores them.
     */
    protected void toggleMaximize(int left, int middle, int right, Widget widget) {
    	// A null widget skips the icon lookup, yet the weights still toggle.
    	Composite maxButtonComposite = null;
    	if (widget != null) {
    		maxButtonComposite = ((ToolItem)widget).getParent().getParent();
    	}
        MaximizeRestoreBar maxButton = null;    	
        if (maxButtonComposite instanceof MaximizeRestoreBar) {
        	maxButton = (MaximizeRestoreBar)maxButtonComposite;
        }
    	
    	// Weights are only touched once the page control exists; the casts below rely on the
    	// SashForm layout.
    	if (composite2 == null) {
    		return;
    	}
    	// The restoring call ignores its arguments: with saved weights 40, 38, 22, a call with 0,
    	// 100, 0 maximizes the preview, and the next call of any kind returns to 40, 38, 22.
    	if (maximized) {
    		maximized = false;
    		((SashForm)composite2).setWeights(savedWeights);
    		if (maxButton != null) {
    			maxButton.showMaximizeIcon();
    		}
    	}
    	else {
    		maximized = true;
    		savedWeights = ((SashForm)composite2).getWeights();
    		((SashForm)composite2).setWeights(new int[] { left, middle, right });
    		if (maxButton != null) {
    			maxButton.showRestoreIcon();
    		}
    	}
	}

	/** 
     * @return the edited metadata model.
     */
    @Override
    public GraphMetadata getMetadataModel() {
        // Reads the editor panel's metadata rather than the model field; editor is null before
        // createControl.
        return getMetadataEditor().getMetadata();
    }
    
    
    public void handleEvent(Event event) {
    	updateValidity();
	}

    
    /**
     * Static, so the last validity result is shared by every page instance rather than kept per
     * page.
     */
    private static boolean lastValid = false;
    /**
     * Updates page validity and visible error message via a side-effect:
     * e.g. examines the state of this.editor and this.errorMessage, and
     * updates the wizard appropriately.
     *
     */
    private void updateValidity() {
    	// The message changes only while invalid or on the step from invalid to valid; staying
    	// valid leaves it as it is. Invalid shows errorMessage or, if none, Invalid metadata;
    	// turning valid shows errorMessage, which clears the message when it is null. Page
    	// completeness is not changed here.
    	boolean newValidity = editor.isValid();
    	// update while invalid, or when switching from invalid to valid
    	if (!newValidity || (!lastValid && newValidity)) {
	    	if (newValidity) {
		    	setErrorMessage("");
	    		setErrorMessage(errorMessage);
	    	}
	    	else if (errorMessage != null) {
	    	    setErrorMessage(errorMessage);
	    	}
	    	else {
	    	    setErrorMessage("Invalid metadata");
	    	}
    	}
    	lastValid = newValidity;
    }

}
