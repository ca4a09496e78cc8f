/*
 * Shows a date picker whose chosen date is held in one GregorianCalendar field. That calendar
 * starts at the constructor's Date, or at the current time when that Date is null.
 * createDialogArea builds an SWT calendar widget with next-day, previous-day and today buttons
 * beside it. A click in the widget writes year, month and day into the calendar, while each button
 * changes the calendar and then copies it back into the widget. getDate reads the calendar, so it
 * reflects whichever path ran last; clicks in the widget keep the time of day and change only the
 * date.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.utils.IconRegistry;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

/**
 * Calendar dialog to pick a date.
 * 
 */
public class CalendarDialog extends Dialog {

    private static final TextResource title = GraphEditor.getResources().createText(
			"CalendarDialog.DialogTitle", "Date selection");
    private static final Image navRightImage = IconRegistry.getImage("icons/navRight.png");
    private static final Image navLeftImage = IconRegistry.getImage("icons/navLeft.png");
    private static final Image todayImage = IconRegistry.getImage("icons/today.png");
    
    /**
     * A fixed 86,400,000 ms step used by the next-day and previous-day buttons; the product
     * becomes long only at the final 1000L operand.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
    
	private DateTime dateTime;
	/**
	 * Holds the current selection and is shared by the widget listener, the three buttons and
	 * getDate; until set, it holds the moment the dialog object was created.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * Resolved once in the constructor and applied to the shell when the dialog area is built.
	 */
	private String titleText;
	
	/**
	 * Construct a dialog object.
	 * @param parentShell
	 */
	public CalendarDialog(Shell parentShell, Date input) {
		super(parentShell);
		// With null input the calendar keeps its construction-time value, so the dialog opens on
		// today.
		if (input != null) {
			calendar.setTime(input);
		}
		titleText = title.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		getShell().setText(titleText);

		// The two-column grid places the calendar widget in the left column and the button column
		// in the right one.
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout gl = new GridLayout(2, false);
		gl.marginLeft = 14;
		composite.setLayout(gl);

		dateTime = new DateTime(composite, SWT.CALENDAR);
		dateTime.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		GridLayout gridLayout = new GridLayout(1, false);
        dateTime.setLayout(gridLayout);
        // This must come after the widget is created, because updateDateTime writes into dateTime.
        updateDateTime();
		dateTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    // Calendar.set(year, month, day) leaves hour, minute and second unchanged, and SWT
			    // DateTime months are zero-based like Calendar's, so the values pass straight
			    // through.
			    calendar.set(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
			}
		});
		
		// The nested one-column composite stacks the three buttons vertically, and marginTop moves
		// them 20 pixels down from the top of the calendar.
		Composite addComposite = new Composite(composite, SWT.NONE);
		GridData gridData = new GridData(SWT.CENTER, SWT.TOP, false, false);
		addComposite.setLayoutData(gridData);
        gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 20;
        addComposite.setLayout(gridLayout);
		
		Button navRightButton = new Button(addComposite, SWT.PUSH);
		navRightButton.setImage(navRightImage);
		navRightButton.setToolTipText("Next day");
		navRightButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		navRightButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The step moves the full timestamp, so 31 Jan 10:00 becomes 1 Feb 10:00 and
                // updateDateTime then shows 1 Feb.
                calendar.setTimeInMillis(calendar.getTimeInMillis()+MILLIS_PER_DAY);
                updateDateTime();
            }
        });
		
        Button navLeftButton = new Button(addComposite, SWT.PUSH);
        navLeftButton.setImage(navLeftImage);
        navLeftButton.setToolTipText("Previous day");
        navLeftButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        navLeftButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                calendar.setTimeInMillis(calendar.getTimeInMillis()-MILLIS_PER_DAY);
                // Sets the month before the day; updateDateTime first resets the day to 1, so the
                // two paths order their setters differently.
                dateTime.setMonth(calendar.get(Calendar.MONTH));
                dateTime.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                // The year is set last; stepping back from 1 Jan 2024, the widget passes through 1
                // Dec 2024 and 31 Dec 2024 before the year becomes 2023.
                dateTime.setYear(calendar.get(Calendar.YEAR));
            }
        });

        Button todayButton = new Button(addComposite, SWT.PUSH);
        todayButton.setImage(todayImage);
        todayButton.setToolTipText("Today");
        todayButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        todayButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // This replaces the time of day as well as the date with the current moment.
                calendar.setTime(new Date());
                updateDateTime();
            }
        });

        applyDialogFont(composite);
		return composite;
	}
	
	/**
	 * Copies year, month and day from the calendar into the widget; the day is first reset to 1
	 * so no intermediate date is invalid for the widget.
	 */
	private void updateDateTime() {
        // Going from 31 Jan to 28 Feb, the widget shows 1 Jan, then 1 Feb, then 28 Feb; setting
        // February directly while the day is 31 would ask for a date that doesn't exist.
        dateTime.setDay(1);
        dateTime.setYear(calendar.get(Calendar.YEAR));
        dateTime.setMonth(calendar.get(Calendar.MONTH));
        dateTime.setDay(calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * This returns whatever the calendar last held and does not check whether the dialog was
	 * confirmed or cancelled.
	 */
	public Date getDate() {
		return calendar.getTime();
	}
}
