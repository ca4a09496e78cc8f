package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.GraphEditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Key editor dialog which additionally lets the user set key generation properties
 * for each key field.
 */
public class KeyGenDialog extends KeyEditorDialog {
	
	/** Text of the label preceding the text box with a number of chars used in a given key field.*/ 
	private static final TextResource charsLabelText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.CharsLabel", "number of chars to create key:");
	
	/** Tool tip of the label preceding the text box with a number of chars used in a given key field.*/ 
	private static final TextResource charsTooltipText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.CharsTooltip", "use: \"[from][-]how many\" when there is no from it means key is created from chars from the begining of string or if there is \"-\" from the end of string"); 
	
	/** Title of the group used to group option check boxes 
	 * (for example {@link KeyGenDialog#blanksButton}, {@link KeyGenDialog#diacriticButton}).*/
	private static final TextResource propsTitleText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.PropsTitle", "Matching key properties");
	
	/** Label preceding two option check boxes: {@link KeyGenDialog#alphaButton}, {@link KeyGenDialog#numericButton}. */
	private static final TextResource anLabelText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.ANLabel", "Alpha / numeric:");
	
	/** Tool tip of the label preceding two option check boxes: {@link KeyGenDialog#alphaButton}, {@link KeyGenDialog#numericButton}. */
	private static final TextResource anTooltipText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.ANTooltip", "If not checked used all chars from string");
	
	/** Label of the check box used to specify whether to sign letters in the key. */
	private static final TextResource alphaLabelText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.AlphaLabel", "alpha");
	
	/** Tool tip of the check box used to specify whether to sign letters in the key. */
	private static final TextResource alphaTooltipText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.AlphaTooltip", "If checked used alpha chars from string");
	
	/** Label of the check box used to specify whether to sign numbers in the key. */
	private static final TextResource numericLabelText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.NumericLabel", "numeric");
	
	/** Tool tip of the check box used to specify whether to sign numbers in the key. */
	private static final TextResource numericTooltipText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.NumericTooltip", "If checked used numeric chars from string");

	/** Label of the check box used to specify whether to sign blanks in the key. */
	private static final TextResource blanksLabelText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.BlanksLabel", "remove blank space");
	
	/** Label of the check box used to specify whether to sign diacritics in the key. */
	private static final TextResource diacriticLabelText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.DiacriticLabel", "strip diacritic");
	
	/** Tool tip of the check box used to specify whether to sign diacritics in the key. */
	private static final TextResource diacriticTooltipText = GraphEditor.getResources().createText("KeyEditorForKeyGenDialog.DiacriticTooltip", "If checked diacritic chars are replaced by theirs equivalences without diacritic");
	
	/** Number of characters used in a given key field. This is default value of this setting. */
	private String defaultLength="10";
	
	/** Property value of <i>key</i> produced by this dialog. */
	private String keyValue=null;
	
	/** Label showing name of the field for which setting are edited. */
	private Label selectedKeyLabel;
	
	/** Text box with a number of chars used in the key field. */
	private Text charsText;
	
	/** Check box specifying whether the letter case in this field is considering / not considering 
	 * by the action specified by a component.*/
	Button caseButton;
	
	/** Check box specifying whether the upper letter case in this field is considering 
	 * by the action specified by a component.*/
	Button upperButton;
	
	/** Check box specifying whether the lower letter case in this field is considering 
	 * by the action specified by a component.*/
	Button lowerButton;
	
	/** Check box specifying whether the alphabetic letters are / aren't proceeded 
	 * by the action specified by a component.*/
	Button alphaNumericButton;
	
	/** Check box specifying whether the alphabetic letters in this field are considering 
	 * by the action specified by a component.*/
	Button alphaButton;
	
	/** Check box specifying whether the numbers in this field are considering 
	 * by the action specified by a component.
	 */
	Button numericButton;
	
	/** Check box specifying whether the blank spaces in this field are considering 
	 * by the action specified by a component.
	 */
	Button blanksButton;
	
	/** Check box specifying whether the diacritics in this field are considering 
	 * by the action specified by a component.
	 */
	Button diacriticButton;
	
	/** Collection containing controls used to set properties of a given key field. */
	private ArrayList<Control> propertyControls=new ArrayList<Control>(11);
	
	/** Collection of key fields with adjusted properties. */
	private ArrayList<FieldInfo> keyItems=new ArrayList<FieldInfo>();
	
	/** Key field with the property settings currently present in the dialog. */
	private FieldInfo selectedItem=null;
	
	/** Key field which property setting is being done. */
	private FieldInfo currentItem;
	
	/** Box displaying message to the user when they didn't set all parameters properly. */
	private MessageBox messageBox=null;

	/**
	 * Constructor of the class
	 * @param parentShell shell of a keyItems dialog from which this dialog was called
	 * @param dialogTitle title of the dialog
	 * @param initialValue initial value of the dialog, here its a set of key fields with their 
	 * parameters in a format: field_name <chars>[andslu] separated by the key fields delimiter
	 * @param metadata metadata of a component
	 * @param validator validator of the dialog
	 */
	public KeyGenDialog(Shell parentShell, String dialogTitle,
			String initialValue, DataRecordMetadata metadata,
			IInputValidator validator) {
		super(parentShell, dialogTitle, initialValue, metadata, validator);
		// Held until createButtonsForButtonBar, which splits it into keyItems. It is returned
		// unchanged if the dialog is cancelled.
		keyValue=initialValue;
	}
	
	/**
	 * Adds controls to the dialog.
	 * @param parent an SWT control which will be the parent of the
	 *        created content of this i.e. the parent of this composite
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		//property gb
		Group propertiesComposite=new Group(composite, SWT.BORDER);
		// Three columns: the field name label, the chars label and the chars text box form one
		// row, and the two option groups and two check boxes fill the rows below.
		GridLayout gl=new GridLayout();
		gl.numColumns=3;
		propertiesComposite.setLayout(gl);
		propertiesComposite.setText(propsTitleText.toString());
		
		//selected key
		selectedKeyLabel=new Label(propertiesComposite, SWT.NONE);
		selectedKeyLabel.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, false, false));
		// Every control added to propertyControls is enabled or disabled together, depending on
		// whether exactly one key field is selected.
		propertyControls.add(selectedKeyLabel);
		
		//letters for key properties
		Label labelLetters=new Label(propertiesComposite, SWT.NONE);
		labelLetters.setText(charsLabelText.toString());
		labelLetters.setToolTipText(charsTooltipText.toString());
		propertyControls.add(labelLetters);
		charsText=new Text(propertiesComposite, SWT.SINGLE | SWT.BORDER);
		GridData gridData = new GridData();
		gridData.widthHint=70;
		charsText.setLayoutData(gridData);
		propertyControls.add(charsText);
		
		//case
		Composite caseComposite=new Group(propertiesComposite, SWT.SHADOW_ETCHED_IN);
		caseComposite.setLayout(new GridLayout());
		gridData = new GridData();
		// The same GridData is reused for the alpha/numeric group below, so both groups span two
		// rows.
		gridData.verticalSpan=2;
		caseComposite.setLayoutData(gridData);
		caseButton=new Button(caseComposite, SWT.CHECK);
		caseButton.setText("Case:");
		propertyControls.add(caseButton);
		// The radio buttons are not in propertyControls. Their enabled state follows caseButton
		// through setPairEnabled, so they stay disabled while "Case:" is unchecked.
		upperButton=new Button(caseComposite, SWT.RADIO);
		upperButton.setText("upper");
		upperButton.setEnabled(false);
		lowerButton=new Button(caseComposite, SWT.RADIO);
		lowerButton.setText("lower");
		lowerButton.setEnabled(false);
		caseButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				// Turning case on with neither radio selected selects "lower", because
				// setPairEnabled picks its first button. The result is that a checked case box
				// always carries a direction.
				setPairEnabled(lowerButton, upperButton, (((Button)e.getSource()).getSelection()));
			}
		});
		
		//alphanumeric
		Composite alphaNumericComposite=new Group(propertiesComposite, SWT.SHADOW_ETCHED_IN);
		alphaNumericComposite.setLayout(new GridLayout());
		alphaNumericComposite.setLayoutData(gridData);
		alphaNumericButton=new Button(alphaNumericComposite, SWT.CHECK);
		alphaNumericButton.setText(anLabelText.toString());
		alphaNumericButton.setToolTipText(anTooltipText.toString());
		propertyControls.add(alphaNumericButton);
		alphaButton=new Button(alphaNumericComposite, SWT.CHECK);
		alphaButton.setText(alphaLabelText.toString());
		alphaButton.setEnabled(false);
		alphaButton.setToolTipText(alphaTooltipText.toString());
		numericButton=new Button(alphaNumericComposite, SWT.CHECK);
		numericButton.setText(numericLabelText.toString());
		numericButton.setEnabled(false);
		numericButton.setToolTipText(numericTooltipText.toString());
		alphaNumericButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e){
				setPairEnabled(alphaButton, numericButton, (((Button)e.getSource()).getSelection()));
				// The two options are check boxes, not radios, so both can be cleared. Enabling
				// the group with both clear selects both, so "alpha / numeric" on never means "use
				// no characters".
				if(alphaButton.getSelection()==false && numericButton.getSelection()==false){
					alphaButton.setSelection(true);
					numericButton.setSelection(true);
				}
			}
		});
		
		//blanks
		blanksButton=new Button(propertiesComposite, SWT.CHECK);
		blanksButton.setText(blanksLabelText.toString());
		propertyControls.add(blanksButton);
		
		//regional settings
		diacriticButton=new Button(propertiesComposite, SWT.CHECK);
		diacriticButton.setText(diacriticLabelText.toString());
		diacriticButton.setToolTipText(diacriticTooltipText.toString());
		propertyControls.add(diacriticButton);
		
		// Called after all controls exist, because it touches every one of them. It sets the chars
		// box to defaultLength.
		resetProperties();
		//show only if something is selected
		setPropertiesEnabled(propertyControls,keyList.getSelection().length==1);
		
		super.keyList.addSelectionListener(new SelectionAdapter(){
			String selectedKey;
			
			/**
			 * Sets different property values for each key field. 
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Settings belong to the field that was shown before this click, so they are
				// stored before the controls are reloaded for the new selection.
				if(selectedItem!=null){saveState(selectedItem);}
				if(((List)e.getSource()).getSelectionCount() != 1){
					setPropertiesEnabled(propertyControls,false);
				}else{
					setPropertiesEnabled(propertyControls,true);
					selectedKey=((List)e.getSource()).getSelection()[0];
					selectedKeyLabel.setText(selectedKey);
					// FieldInfo is built from the name only. contains and indexOf rely on
					// FieldInfo equality to find an entry that already exists for this field.
					currentItem=new FieldInfo(selectedKey);
					if(keyItems.contains(currentItem)==false){
						// A field shown for the first time starts from the defaults, and an entry
						// is registered so its settings are saved on the next switch or on OK.
						resetProperties();
						keyItems.add(currentItem);
						selectedItem=currentItem;
					}else{
						selectedItem=keyItems.get(keyItems.indexOf(currentItem));
						diacriticButton.setSelection(selectedItem.diacritic);
						charsText.setText(selectedItem.chars);
						alphaButton.setSelection(selectedItem.alpha);
						numericButton.setSelection(selectedItem.numeric);
						// The group boxes are not stored. They are checked again whenever either
						// option of their pair is set, which matches how saveState drops the
						// options of an unchecked group.
						alphaNumericButton.setSelection(alphaButton.getSelection() || numericButton.getSelection());
						setPairEnabled(alphaButton, numericButton, alphaNumericButton.getSelection());
						lowerButton.setSelection(selectedItem.lower);
						upperButton.setSelection(selectedItem.upper);
						caseButton.setSelection(lowerButton.getSelection() || upperButton.getSelection());
						setPairEnabled(lowerButton, upperButton, caseButton.getSelection());
						blanksButton.setSelection(selectedItem.blanks);
					}
				}
			}
		});

		applyDialogFont(composite);
		return composite;
	}
	
	/**
	 * Sets enabled properties when removing elements from key field list
	 */
	@Override
	protected void removeSelectedKeys(SelectionEvent e) {
		super.removeSelectedKeys(e);
		// set properties depending on the current number of selected elements
		setPropertiesEnabled(propertyControls, keyList.getSelection().length == 1);
	}
	
	/**
	 * Sets enabled properties when adding elements from key field list
	 */
	@Override
	protected void addSelectedFields(SelectionEvent e) {
		super.addSelectedFields(e);
		// set properties depending on the current number of selected elements
		setPropertiesEnabled(propertyControls, keyList.getSelection().length == 1);
	}
	
	/**
	 * Saves the values of controls settings into the given key field.
	 * @param element key field which settings are saved
	 */
	private void saveState(FieldInfo element){
		// When a group box is unchecked, its options are stored as false, whatever the inner
		// buttons still show.
		element.alpha=alphaNumericButton.getSelection()?alphaButton.getSelection():false;
		element.diacritic=diacriticButton.getSelection();
		// The text is stored as typed, without validation. okPressed writes it into the key string
		// as it is.
		element.chars=charsText.getText();
		element.lower=caseButton.getSelection()?lowerButton.getSelection():false;
		element.numeric=alphaNumericButton.getSelection()?numericButton.getSelection():false;
		element.upper=caseButton.getSelection()?upperButton.getSelection():false;
		element.blanks=blanksButton.getSelection();
	}
	
	/**
	 * Sets enabled properties.
	 * @param collection list of controls to set
	 * @param enabled flag if controls have to be enabled
	 */
	@SuppressWarnings("unchecked")
	private void setPropertiesEnabled(Collection collection,boolean enabled){
		for (Iterator i = collection.iterator();i.hasNext();) {
			Control control = (Control) i.next();
			control.setEnabled(enabled);
			if(enabled && control instanceof Button){
				Button button=(Button)control;
				// Buttons are recognised by their visible text, so these literals must equal the
				// captions set in createDialogArea.
				if(button.getText().equals("Case:")){
					setPairEnabled(lowerButton, upperButton, button.getSelection());
				}
				if(button.getText().equals("Alpha / numeric:")){
					setPairEnabled(alphaButton, numericButton, button.getSelection());
				}
			}
		}
		// When disabling, the inner pairs, which are not in the collection, are disabled
		// explicitly as well.
		if(!enabled){
			setPairEnabled(lowerButton,upperButton,false);
			setPairEnabled(alphaButton,numericButton,false);
		}
	}
	
	/**
	 * Resets values of all properties
	 */
	private void resetProperties(){
		charsText.setText(defaultLength);
		// The group box is cleared before setPairEnabled, so the pair is disabled and no default
		// option is selected. Both options are cleared after that.
		caseButton.setSelection(false);setPairEnabled(lowerButton,upperButton,false);lowerButton.setSelection(false);upperButton.setSelection(false);
		alphaNumericButton.setSelection(false);setPairEnabled(alphaButton,numericButton,false);alphaButton.setSelection(false);numericButton.setSelection(false);
		diacriticButton.setSelection(false);
		blanksButton.setSelection(false);
	}
	
	/**
	 * Enables/disables a pair of property controls and selects the first one if the pair is enabled
	 * and none is selected. The pair of property controls are the controls which 
	 * represent settings closely related to each other.
	 * @param firstButton first control of the pair of settings 
	 * @param secondButton second control of the pair of settings
	 * @param enabled flag whether the controls have to be enabled
	 */
	private void setPairEnabled(Button firstButton,Button secondButton, boolean enabled){
		firstButton.setEnabled(enabled);
		secondButton.setEnabled(enabled);
		// With the pair enabled, one option is always selected, so an enabled group never saves an
		// empty choice.
		if(enabled && firstButton.getSelection()==false && secondButton.getSelection()==false){
			firstButton.setSelection(true);
		}
	}
	
	/**
	 * Called when OK button of the dialog is hit and outputs a proper value of <i>keyValue</i>
	 * string used to create property of a given component.
	 */
	@Override
	protected void okPressed() {
		// The field on display is saved first, because its edits are otherwise only stored when
		// the selection changes.
		if(selectedItem!=null){saveState(selectedItem);}
		StringBuffer newValue = new StringBuffer();
		for(int i =0; i < keyList.getItemCount(); i++){
			try{
				// indexOf returns -1 for a field listed but never selected, and get(-1) throws.
				// That exception is the signal that a field has no settings.
				currentItem=keyItems.get(keyItems.indexOf(new FieldInfo(keyList.getItem(i))));
			}catch(IndexOutOfBoundsException ex){
				// A single message box is created lazily and reused on later OK attempts.
				// Returning here keeps the dialog open.
				if(null==messageBox){
					messageBox = new MessageBox(selectedKeyLabel.getShell(), SWT.ICON_INFORMATION|SWT.OK);
				}
				messageBox.setMessage("Set key properties for each column");
				messageBox.open();
				return;
			}
			// Each part looks like "name chars flags", for example "city 10as", in the letter
			// order a, n, d, s, l, u that parseKeyPart reads back.
			newValue.append(currentItem.name+" "+currentItem.chars);
			if(currentItem.alpha){newValue.append('a');}
			if(currentItem.numeric){newValue.append('n');}
			if(currentItem.diacritic){newValue.append('d');}
			if(currentItem.blanks){newValue.append('s');}
			if(currentItem.lower){newValue.append('l');}
			if(currentItem.upper){newValue.append('u');}
			newValue.append(Defaults.Component.KEY_FIELDS_DELIMITER);
		}
		// Drops the delimiter after the last part. With an empty list nothing is removed and the
		// key becomes "".
		if(newValue.length()>0){newValue.setLength(newValue.length() - 1);}
		keyValue=newValue.toString();
		super.okPressed();
	}
	
	/**
	 * Sets key field after initialization.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Runs after createDialogArea, so keyList exists and can be filled from the initial value.
		super.createButtonsForButtonBar(parent);
		if(StringUtils.isEmpty(keyValue)==false){
			// Each part becomes one FieldInfo with its saved flags. The list shows the fields in
			// the order given by the initial value.
			String[] key=keyValue.split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX);
			for(int i=0;i<key.length;i++){
				currentItem=this.parseKeyPart(key[i]);
				keyItems.add(currentItem);
			}
		}
		for(FieldInfo element:keyItems){
			super.keyList.add(element.name);
		}
		return;
	}
	
	/**
	 * Parses initial value and creates key field properties.
	 * @param param single key field with its properties 
	 * in a format: field_name <i>chars</i>[andslu]
	 * @return field with adjusted properties
	 */
	private FieldInfo parseKeyPart(String param){
		// The part must contain a space: the word before it is the field name and the word after
		// it is the chars and flags.
		String[] paramWords=param.split(" ", -1);
		currentItem=new FieldInfo(paramWords[0]);
		String keyParam=paramWords[1];
		int counter=0;
		char charFromKeyParam=' ';
		StringBuffer number=new StringBuffer();
		number.setLength(0);
		// Reads "[from][-]count" as written. For example, "3-5un" gives chars "3-5", leaving "un"
		// for the flags, and "-4" gives "-4".
		while(counter<keyParam.length() && Character.isDigit(charFromKeyParam=keyParam.charAt(counter))){
			number.append(charFromKeyParam);
			counter++;
		}
		// charFromKeyParam holds the first non-digit read, or ' ' for an empty parameter, so the
		// dash is taken only when it follows the leading digits.
		if(charFromKeyParam=='-'){
			number.append(charFromKeyParam);
			counter++;
		}
		while(counter<keyParam.length() && Character.isDigit(charFromKeyParam=keyParam.charAt(counter))){
			number.append(charFromKeyParam);
			counter++;
		}
		currentItem.chars=number.toString();
		while(counter<keyParam.length()){
			// Flags are case-insensitive and unknown letters are ignored. A repeated letter only
			// sets the same flag again.
			charFromKeyParam=Character.toLowerCase(keyParam.charAt(counter));
			switch(charFromKeyParam){
				case 'u':currentItem.upper=true;break;
				case 'l':currentItem.lower=true;break;
				case 'a':currentItem.alpha=true;break;
				case 'n':currentItem.numeric=true;break;
				case 'd':currentItem.diacritic=true;break;
				case 's':currentItem.blanks=true;break;
			}
			counter++;
		}
		return currentItem;
	}
	
	/**
	 * Gives a string used to create property of a given component.
	 * @return property field
	 */
	@Override
	public String getValue(){
		return keyValue;
	}
}
