/*
 * Edits a key-range expression by parsing it into per-field lower and upper bounds, showing one
 * FieldRowEditor per field, and rebuilding the expression from those editors. The text is a list
 * of parts separated by ';', one part per port, and each part holds one interval per field, opened
 * by '(' or '<', with a comma between the two bounds, and closed by ')' or '>'. The constructor
 * must have every field set before initRanges parses the initial value into the bound arrays and
 * bracket flags. createDialogArea hands each editor its field's row of bounds. updateErrors and
 * buildValue then keep the error label and the read-only preview text in step with the editors'
 * current text.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.jface.FieldRowEditor;
import com.tordarel.gui.jface.RangeValidator;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.aldetec.data.DataField;
import org.aldetec.data.DataFieldFactory;
import org.aldetec.data.DecimalDataField;
import org.aldetec.data.IntegerDataField;
import org.aldetec.data.LongDataField;
import org.aldetec.data.NumericDataField;
import org.aldetec.exception.BadDataFormatException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * Helper dialog for editing key ranges.
 * Provides a facility for editing range values for each field.
 * 
 */
public class RangeDialog extends Dialog implements ISelectionChangedListener {

    /**
     * Range value being edited
     */
    private ExString rangeValue;

    /**
     * Optional validator.
     */
    private IInputValidator validator;

    /**
     * Metadata of edited keys.
     */
    private DataRecordMetadata metadata;

    /**
     * Message Area, if any.
     */
    private Label messageLabel;

    /**
     * Dialog title, if any.
     */
    private String dialogTitle;

    /**
     * OK button.
     */
    private Button okButton;

    /**
     * Number of fields in metadata.
     */
    protected int fieldCount;

    /**
     * Color used to display status messages with error. Red.
     */
    private static final Color errorColor = Display.getDefault().getSystemColor(SWT.COLOR_RED);

    /**
     * Whether the range start is given with '&lt;'.
     * Every field separately.
     */
    private boolean lowerOpen[];

    /**
     * Whether the range end is given with '&gt;'.
     * Every field separately.
     */
    private boolean upperOpen[];

    /**
     * Range start values.
     * [fieldCount][portCount] size 
     */
    private ExType lowerBounds[][];

    /**
     * Range end values.
     * [fieldCount][portCount] size
     */
    private ExType upperBounds[][];

    /**
     * Number of ranges edited.
     */
    protected int portCount;

    /**
     * Fields editors.
     * Every field separately.
     */
    protected FieldRowEditor[] rangeComposites;

    /**
     * List of errors.
     */
    private ArrayList<String> errors = new ArrayList<String>();
    
    /**
     * Text with expression for ranges.
     */
    private Text rangeText;

    /**
     * initialValue must not be null, because initRanges reads its value; portNo sets how many
     * ranges are edited and also the second size of each bounds array.
     */
    public RangeDialog(Shell parentShell, String dialogTitle, ExString initialValue, DataRecordMetadata keyMetadata,int portNo,
            IInputValidator validatorArg) {
        super(parentShell);
        this.dialogTitle = dialogTitle;
        this.validator = validatorArg;
        this.metadata = keyMetadata;
        this.fieldCount = metadata.getNumFields();
        // Adds resizing to the default dialog style.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.portCount = portNo; 
        this.rangeValue = initialValue;
        // Must run last, since parsing needs the metadata, field count, port count, validator and
        // initial value set above.
        initRanges();
    }

    /**
     * Creates a field of the metadata type for that column and parses the text into it, allowing a
     * null result when the field has a default value or is nullable; the filled field is wrapped
     * as an ExType.
     */
    protected ExType parseField(int fieldIndex,String value) {
        DataField tmp = DataFieldFactory.createDataField(metadata.getField(fieldIndex),false); 
        setFieldValue(tmp,value,metadata.getField(fieldIndex).getDefaultValue() != null || metadata.getField(fieldIndex).isNullable());      
        return ExType.createExType(tmp);
    }

    /**
     * Splits value into range strings, one per part separated by ';'.
     * @param value
     * @return list with field ranges
     */
    protected List<String> splitRanges(ExString value) {
        // Parts are split on ';', and the number of '(' or '<' characters in the first part counts
        // its intervals: "(1,5>" splits into two pieces, giving 1, while a bare "10" gives 0 and
        // is treated as a list of split points.
        List<String> ranges = new ArrayList<String>(portCount);
        if (value != null && !StringUtils.isEmpty(value.toString())) {
            ranges.addAll(Arrays.asList(StringUtils.split(value.getValue(), ";")));
            int intervalNumbers = ranges.get(0).split("[(<]").length - 1;
            if (intervalNumbers == 0) {
                // Turns N split points into N+1 half-open intervals that chain end to start. For
                // example "10;20" becomes "(,10>", "(10,20>" and "(20,>". The first end is
                // element 0; the loop then reads
                // elements 1 onward.
                String[] newRanges = new String[ranges.size() + 1];
                String start = "";
                String end = ranges.get(0);
                for (int i = 0; i < newRanges.length; i++) {
                    newRanges[i] = '(' + start + ',' + end + '>';
                    start = end;
                    end = (i + 1 < newRanges.length - 1) ? ranges.get(i + 1) : "";
                }
                intervalNumbers = 1;
                // Removes every original split-point string from the list before adding the built
                // intervals, so only the intervals remain, one per port.
                ranges.removeAll(Arrays.asList(StringUtils.split(value.getValue(), ";")));
                ranges.addAll(Arrays.asList(newRanges));
            }
        }
        return ranges;
    }

    /**
     * Uses a RangeValidator for the metadata and port count when none was passed in, and shows any
     * message it returns in a warning box before parsing.
     */
    private void initRanges() {
        if (validator == null) {
            validator = new RangeValidator(metadata,portCount);
        }
        if (validator.isValid(rangeValue.getValue()) != null) {
            MessageBox message = new MessageBox(getParentShell(), SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
            message.setMessage(validator.isValid(rangeValue.getValue()));
            if (message.open() == SWT.CANCEL) {
                cancelPressed();
            }
        }
        
        List<String> ranges = splitRanges(rangeValue);
        // "(,>", an interval with both bounds empty, used to fill in missing ranges and missing
        // fields.
        String emptyOnedimensionRange = '(' + "," + '>';
        // Pads missing ports with empty ranges holding one "(,>" per field, so with 2 fields and 3
        // ports but one given part, two "(,>(,>" parts are added; parts beyond portCount are never
        // read by the loop below.
        if (ranges.size() < portCount) {
            String emptyMultidimensionRange = emptyOnedimensionRange;
            for (int i = 1; i < fieldCount; i++) {
                emptyMultidimensionRange += emptyOnedimensionRange; 
            }
            for (int i = ranges.size(); i < portCount; i++) {
                ranges.add(emptyMultidimensionRange);
            }
        }
        // The bracket flags have one entry per field and are set only while parsing port 0, so all
        // ports of a field share them.
        lowerOpen = new boolean[fieldCount];
        upperOpen = new boolean[fieldCount];
        lowerBounds = new ExType[fieldCount][portCount];
        upperBounds = new ExType[fieldCount][portCount];

        // For each port, index points at the opening bracket of the current interval and j at its
        // field; "<1,5)(a,b>" with 2 fields gives field 0 bounds "1" and "5" with lowerOpen true
        // and upperOpen false, then field 1 bounds "a" and "b" with upperOpen true.
        for(int i = 0; i < portCount; i++) {
            String range = ranges.get(i).trim();
            int index = 0,j = 0;
            while(true) {
                // An interval with no comma (or an empty range) is read as an empty interval.
                if (range.indexOf(',', index) == -1) {
                    range = range.substring(0, index) + emptyOnedimensionRange;
                }
                if (i == 0) {
                    lowerOpen[j] = range.charAt(index) == '<';   
                }
                // The lower bound is the trimmed text between the opening bracket and the next
                // comma, parsed with field j's type.
                String value = new ExString(range.substring(index + 1, range.indexOf(',', index)).trim()).getValue();
                lowerBounds[j][i] = parseField(j,value);
                
                index = range.indexOf(',', index);
                // The closing bracket is the nearer of '>' and ')' after the comma, so a '>'
                // belonging to a later interval is not picked up.
                int tmpIndex = range.indexOf('>', index);
                if (tmpIndex == -1) { 
                    tmpIndex = range.indexOf(')', index);
                } else {
                    if (range.indexOf(')', index) != -1) {
                        tmpIndex = Math.min(tmpIndex,range.indexOf(')', index));
                    }
                }
                // With no closing bracket at all, the last character is taken as the closing one
                // and left out of the upper bound.
                if (tmpIndex == -1) tmpIndex = range.length() - 1;
                
                value = new ExString(range.substring(index + 1, tmpIndex).trim()).getValue();
                upperBounds[j][i] = parseField(j,value);
                
                if (i == 0) {
                    upperOpen[j] = range.charAt(tmpIndex) == '>';   
                }

                j++;
                // The next interval starts at the nearer of '<' and '(' after the closing bracket;
                // -1 means this part has no more intervals.
                index = range.indexOf('<',tmpIndex);
                if (index == -1) {
                    index = range.indexOf('(',tmpIndex);
                } else {
                    if (range.indexOf('(',tmpIndex) != -1) {
                        index = Math.min(index,range.indexOf('(', tmpIndex));
                    }                    
                }
                // A part with fewer intervals than fields gets one "(,>" per missing field
                // appended, and the search is repeated, so "(1,5>" with 2 fields becomes
                // "(1,5>(,>" and field 1 gets empty bounds.
                if (index == -1 && j < fieldCount) {
                    for (int k = j; k < fieldCount; k++) {
                        range += emptyOnedimensionRange;
                    }
                    index = range.indexOf('<',tmpIndex);
                    if (index == -1) {
                        index = range.indexOf('(',tmpIndex);
                    } else {
                        if (range.indexOf('(',tmpIndex) != -1) {
                            index = Math.min(index,range.indexOf('(',tmpIndex));
                        }                    
                    }               
                }
                
                // Stops at the end of the part or once every field has bounds; intervals beyond
                // fieldCount are ignored.
                if (index <= -1 || j >= fieldCount) break;
            }
        }
    }

    /**
     * Returns string representation of range value that was entered in dialog.
     * 
     * @return value entered into the dialog
     */
    public String getValueString() {
        // Returns the last value built from the editors; any button other than OK sets rangeValue
        // to null.
        return this.rangeValue.toString();
    }

    /*
     * @seeorg.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt. widgets.Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout gl = new GridLayout();
        // With up to MAX_INLINE_FIELDS fields the editors sit side by side in equal-width columns;
        // with more, a single column holds a tab folder.
        gl.numColumns = fieldCount <= MAX_INLINE_FIELDS ? fieldCount : 1;
        gl.makeColumnsEqualWidth = true;
        composite.setLayout(gl);
        
        CTabFolder tabFolder = null;
        CTabItem[] tabItem = null;
        
        // Example: 3 fields exceed the limit of 2, so three tabs are created, each labelled with
        // its field's name and holding that field's editor.
        if (fieldCount > MAX_INLINE_FIELDS) {
            tabFolder = new CTabFolder(composite, SWT.NONE);
            tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
            tabItem = new CTabItem[fieldCount];
            for (int i = 0; i < tabItem.length; i++) {
                tabItem[i] = new CTabItem(tabFolder,SWT.NONE);
                tabItem[i].setText(metadata.getField(i).getName());
            }
        }
        
        rangeComposites = new FieldRowEditor[fieldCount];
        
        for (int i = 0; i < fieldCount; i++) {
            if (tabFolder != null) {
                // Each editor gets its field's row of bounds, one entry per port, plus the bracket
                // flags read from port 0.
                rangeComposites[i] = new FieldRowEditor(tabFolder,metadata.getField(i),lowerBounds[i],upperBounds[i],lowerOpen[i],upperOpen[i]);
                tabItem[i].setControl(rangeComposites[i]);
            } else {
                rangeComposites[i] = new FieldRowEditor(composite,metadata.getField(i),lowerBounds[i],upperBounds[i],lowerOpen[i],upperOpen[i]);
            }
            rangeComposites[i].createControls();
            // This dialog receives the editors' table selection changes, and selectionChanged
            // passes them on to every editor.
            rangeComposites[i].setSelectionListener(this);
            rangeComposites[i].setLayoutData(new GridData(GridData.FILL_BOTH));
        }       
        
        rangeText = new Text(composite,SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);
        // buildValue replaces rangeValue with the text rebuilt from the editors, so from here on
        // the value reflects the editors rather than the original string.
        rangeText.setText(buildValue().toString());
        rangeText.setBackground(composite.getBackground());
        GridData gd = new GridData(GridData.FILL_BOTH);
        // The preview and the message label span every column, so they sit below all the field
        // editors.
        gd.horizontalSpan = gl.numColumns;
        rangeText.setLayoutData(gd);
        
        messageLabel = new Label(composite, SWT.NONE);
        messageLabel.setForeground(errorColor);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = gl.numColumns;
        messageLabel.setLayoutData(gd);

        // Must follow the creation of messageLabel and rangeText, because updateErrors writes to
        // both.
        updateErrors();
        applyDialogFont(composite);
        return composite;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
     */
    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId != IDialogConstants.OK_ID) {
            this.rangeValue = null;
        }
        super.buttonPressed(buttonId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (dialogTitle != null) {
            shell.setText(dialogTitle);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // JFace builds the button bar after createDialogArea, so messageLabel already exists when
        // the first error is shown here.
        this.okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        if (errors.size() > 0) {
            messageLabel.setText(errors.iterator().next());
        } else {
            messageLabel.setText("");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // Rebuilds the value from the editors; any error found by the last updateErrors call opens
        // a warning showing the first one, where Cancel returns to the dialog and OK accepts the
        // value anyway.
        buildValue();
        if (!errors.isEmpty()) {
            MessageBox message = new MessageBox(getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
            message.setMessage(errors.iterator().next());
            if (message.open() == SWT.CANCEL) {
                return;
            }
        }
        super.okPressed();
    }

    /**
     * Builds string representation of ranges.
     * 
     * @return range entered into dialog
     */
    protected ExString buildValue() {
        // For each port, appends every field editor's text for that port and then ';', so 2 ports
        // with one field give "r0;r1;", with a ';' after the last part too.
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < portCount; i++) {
            for (int j = 0; j < rangeComposites.length; j++) {
                tmp.append(rangeComposites[j].getRangeText(i));
            }
            tmp.append(';');
        }
        rangeValue = new ExString(tmp.toString());
        return rangeValue;
    }

    /**
     * Collects the non-null error message of each editor in field order, shows the first in red or
     * clears the label, and refreshes the preview text.
     */
    public void updateErrors() {
        errors.clear();
        for (FieldRowEditor rangeComposite : rangeComposites) {
            if (rangeComposite.getErrorMessage() != null) {
                errors.add(rangeComposite.getErrorMessage());   
            }
        }
        if (errors.size() > 0) {
            messageLabel.setText(errors.iterator().next());
        } else {
            messageLabel.setText("");
        }
        rangeText.setText(buildValue().toString());
    }
    
    /**
     * Sets field value from string; on bad format sets null if allowed,
     * otherwise zero for numeric fields.
     * @param field
     * @param value
     * @param canSetNull
     */
    private void setFieldValue(DataField field, String value, boolean canSetNull) {
        // On a parse failure a nullable field becomes null, the four numeric field types become 0,
        // and any other type keeps the value it had when created; e.g. "abc" in a non-nullable
        // integer field gives 0.
        try {
            field.fromString(value);
        } catch (BadDataFormatException e) {
            if (canSetNull) {
                field.setNull(true);
            } else if (field instanceof IntegerDataField || field instanceof DecimalDataField || field instanceof LongDataField
                    || field instanceof NumericDataField) {
                field.setValue(0);
            }
        }
    }

    /**
     * Only selections made in a table viewer are passed on; the same selected indices are applied
     * to every field editor, so each one shows the same rows selected.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        if (event.getSource() instanceof TableViewer) {
            Table table = ((TableViewer) event.getSource()).getTable();
            int[] selection = table.getSelectionIndices();
            for (FieldRowEditor editor : rangeComposites) {
                editor.setSelectedIndices(selection);
            }
        }
    }

    /**
     * Maximum field count for which the inline editor is used.
     * With more fields the editors are shown in tabs.
     */
    public static final int MAX_INLINE_FIELDS = 2;
}
