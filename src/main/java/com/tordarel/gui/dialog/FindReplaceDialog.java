/*
 * A modeless find-and-replace dialog that drives a text target through the callback passed in.
 * Each button press reads the find and replace fields and the case, whole-word and direction
 * options, then calls the target's findAndSelect and replaceSelection. The callback supplies both
 * the target and the start offset for a fresh search. The only state carried between presses is
 * the target's current selection, since each replace continues from the end of what is selected,
 * or from just before its start. A status line under the options shows a not-found message or is
 * blanked after each search, and closing the dialog disposes the callback.
 */
package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lil dialog for find and replace function
 * 
 */
public class FindReplaceDialog extends Dialog {

    /**
     * Each caption is created from the editor's resources by key, with the second argument as its
     * default text. An & before a letter marks that control's SWT mnemonic.
     */
    final static private TextResource findButtonText = GraphEditor.getResources().createText("FindDialog.FindButton", "Fi&nd");;
    final static private TextResource replaceButtonText = GraphEditor.getResources().createText("FindDialog.ReplaceButton", "&Replace");;
    final static private TextResource replaceAllButtonText = GraphEditor.getResources().createText("FindDialog.ReplaceAllButton", "Replace &All");;
    final static private TextResource dialogTitle = GraphEditor.getResources().createText("FindDialog.DialogTitle", "Find...");;
    final static private TextResource findLabelText = GraphEditor.getResources().createText("FindDialog.FindLabel", "&Find:");;
    final static private TextResource replaceLabelText = GraphEditor.getResources().createText("FindDialog.ReplaceLabel", "R&eplace with:");;
    final static private TextResource matchCaseText = GraphEditor.getResources().createText("FindDialog.MatchCaseButton", "&Match case");;
    final static private TextResource wholeWordText = GraphEditor.getResources().createText("FindDialog.WholeWordButton", "&Whole word");;
    final static private TextResource directionText = GraphEditor.getResources().createText("FindDialog.DirectionLabel", "&Direction");;
    final static private TextResource forwardText = GraphEditor.getResources().createText("FindDialog.ForwardButton", "F&orward");;
    final static private TextResource backwardText = GraphEditor.getResources().createText("FindDialog.BackwardButton", "&Backward");;
    final static private TextResource stringNotFoundMessage = GraphEditor.getResources().createText("FindDialog.StringNotFoundMessage", "String not found ");;
    
    /**
     * Supplies the find/replace target and the start offset for Find and Replace All; it is
     * disposed when the dialog closes.
     */
    private DialogCallback searcher;
    
    private Text findText;
    private Text replaceText;
    /**
     * Only the forward radio is kept, since backward is implied when it is not selected; every
     * search passes forwardButton.getSelection() as the direction flag.
     */
    private Button forwardButton;
    private Button matchCaseButton;
    private Button wholeWordButton;

    private Button findButton;
    private Button replaceButton;
    private Button replaceAllButton;
    private Button closeButton;

    private Label statusLabel;
    
    public FindReplaceDialog(Shell parentShell, DialogCallback searcher) {
        super(parentShell); 
        this.searcher = searcher;
        // Modeless and non-blocking, so open() returns at once and the user can keep working in
        // the editor between searches.
        setShellStyle(SWT.MODELESS | SWT.BORDER | SWT.TITLE | SWT.CLOSE );
        setBlockOnOpen(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite composite = (Composite)super.createDialogArea(parent);
        // Two equal columns: the field block spans both, the option checkboxes sit on the left
        // with the direction group on the right, and the status label spans both again.
        composite.setLayout(new GridLayout(2, true));
        
        Composite topComposite = new Composite(composite, SWT.NONE);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.horizontalSpan = 2;
        data.grabExcessHorizontalSpace = true;
        topComposite.setLayoutData(data);
        //should be two columns - label and text field
        topComposite.setLayout(new GridLayout(2, false));
        
        Label findLabel = new Label(topComposite, SWT.NONE);
        findLabel.setText(findLabelText.toString());
        findText = new Text(topComposite, SWT.SINGLE | SWT.BORDER);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        findText.setLayoutData(data);
        
        Label replaceLabel = new Label(topComposite, SWT.NONE);
        replaceLabel.setText(replaceLabelText.toString());
        replaceText = new Text(topComposite, SWT.SINGLE | SWT.BORDER);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        replaceText.setLayoutData(data);
        
        
        Composite leftDownComposite = new Composite(composite, SWT.NONE);
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        leftDownComposite.setLayoutData(data);
        leftDownComposite.setLayout(new GridLayout(1, false));
        
        matchCaseButton = new Button(leftDownComposite, SWT.CHECK);
        matchCaseButton.setText(matchCaseText.toString());
        wholeWordButton = new Button(leftDownComposite, SWT.CHECK);
        wholeWordButton.setText(wholeWordText.toString());
        
        Group rightDownComposite = new Group(composite, SWT.NONE);
        rightDownComposite.setText(directionText.toString());
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        rightDownComposite.setLayoutData(data);
        rightDownComposite.setLayout(new GridLayout(1, false));
        
        forwardButton = new Button(rightDownComposite, SWT.RADIO);
        forwardButton.setText(forwardText.toString());
        // Forward is preselected, so a newly opened dialog searches forward.
        forwardButton.setSelection(true);
        Button backwardButton = new Button(rightDownComposite, SWT.RADIO);
        backwardButton.setText(backwardText.toString());

        statusLabel = new Label(composite,SWT.NONE);
        // A run of spaces rather than an empty string gives the label a nonzero preferred width at
        // first layout; updateStatus restores the same text after a hit.
        statusLabel.setText("                 ");
        data = new GridData(SWT.FILL,SWT.FILL,true,false);
        data.horizontalSpan = 2;
        statusLabel.setLayoutData(data);
        return composite;
    }
    
	
    @Override
	protected void createButtonsForButtonBar(Composite parent) {  
        // The three client ids are the values buttonPressed switches on. Find is the default
        // button, so pressing Enter runs a search.
        findButton = createButton(parent, IDialogConstants.CLIENT_ID,
                findButtonText.toString(), true);
        replaceButton = createButton(parent, IDialogConstants.CLIENT_ID + 1,
        		replaceButtonText.toString(), false);
        replaceAllButton = createButton(parent, IDialogConstants.CLIENT_ID + 2,
        		replaceAllButtonText.toString(), false);
        closeButton = createButton(parent, IDialogConstants.CLOSE_ID,
                IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(dialogTitle.toString());
    }
        
    @Override
	protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.CLIENT_ID) {
        	//findAndSelect expecting number of character to start searching.
            int index = searcher.getFindReplaceTarget().findAndSelect(searcher.getSearchOffset(forwardButton.getSelection()), 
            		findText.getText(), forwardButton.getSelection(),
            		matchCaseButton.getSelection(), wholeWordButton.getSelection());
            // findAndSelect returns -1 when nothing matches, which updateStatus turns into the
            // not-found message.
            updateStatus(index);
        }
        if (buttonId == IDialogConstants.CLIENT_ID + 1) {
            // The selection is read as x = start offset and y = length. The next search starts
            // after it going forward, or one before it going backward; for example, a match at 10
            // of length 4 continues at 14 forward or at 9 backward.
            Point selection= searcher.getFindReplaceTarget().getSelection();
            int findReplacePosition = 0;

            if (forwardButton.getSelection()) {
            	findReplacePosition = selection.x + selection.y;
            } else {
            	findReplacePosition = selection.x - 1;
            }
            // Going backward from a selection at offset 0 gives -1; then nothing is replaced, no
            // search runs, and the status line is left as it was.
            if (findReplacePosition != -1) {
                searcher.getFindReplaceTarget().replaceSelection(replaceText.getText());
                int index = searcher.getFindReplaceTarget().findAndSelect(findReplacePosition, findText.getText(), 
                		forwardButton.getSelection(), matchCaseButton.getSelection(), wholeWordButton.getSelection());
                updateStatus(index);                
            }
        }
        // Loops find, replace, then moves the start past the replacement, until findAndSelect
        // returns -1. result stays -1 only if the very first search fails, so not found is
        // reported only when nothing was replaced.
        if (buttonId == IDialogConstants.CLIENT_ID + 2) {
	        int index = 0;
	        int findReplacePosition = searcher.getSearchOffset(forwardButton.getSelection());
            int result=-1; //not found status
            while (index != -1) {
                index = searcher.getFindReplaceTarget().findAndSelect(findReplacePosition, findText.getText(), 
                		forwardButton.getSelection(), matchCaseButton.getSelection(), wholeWordButton.getSelection());
                // continue jumps to the loop test, which now sees -1 and ends the loop.
                if (index == -1)
                	continue;
                result=0;//ok status
                //from now on, findAndSelect has to be called with selection positioned correctly
                //else it will always return the same string
                searcher.getFindReplaceTarget().replaceSelection(replaceText.getText());
                Point selection= searcher.getFindReplaceTarget().getSelection();
                // Going forward resumes right after the replaced text, so a replacement that
                // itself contains the search string is not matched again.
                if (forwardButton.getSelection()) {
	            	findReplacePosition = selection.x + selection.y;
	            } else {
	            	findReplacePosition = selection.x - 1;
	            	if (findReplacePosition == -1) 
	            		break; //otheriwse it starts the search from the end, and finds the string replaced previously
	            }
	        }
            updateStatus(result);
        }		
        if (buttonId == IDialogConstants.CLOSE_ID) {
        	// close() also disposes the callback through the override below.
        	close();
        }
        super.buttonPressed(buttonId);
    }
    
    /**
     * Any index other than -1 counts as success, including the 0 that Replace All passes.
     */
    private void updateStatus(int index) {
    	if (index == -1) {
            statusLabel.setText(stringNotFoundMessage.toString());    		
    	} else {
            statusLabel.setText("                 ");
    	}
    }
    
    @Override
	public boolean close() {
    	// The null check lets the dialog close even when it was built without a callback.
    	if (searcher != null) {
    		searcher.dispose();
    	}
    	return super.close();
    }

}
