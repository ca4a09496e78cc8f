/*
 * Puts an image label, a single-line title field and a wrapping description field at the top of
 * the dialog area, in a two-column grid where the image spans both rows. The description field
 * switches between the user's text and a grey placeholder: placeholderShown records which one is
 * shown, and getDescriptionText reads it so the placeholder is never returned as text. The setters
 * use widgets created in createDialogArea, so they work only after the dialog area has been built.
 */
package com.tordarel.gui.dialog;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog whose header (image, title and description) is edited in place. An empty description
 * shows a grey placeholder until the field gets focus.
 */
public abstract class EditableHeaderDialog extends TrayDialog {

	private Label imageLabel;
	private Text headerField;
	private Text descriptionField;
	private String placeholder = "";
	/**
	 * True while the description field holds the placeholder rather than user text; set only by
	 * showDescriptionPlaceholder and cleared by setDescriptionText.
	 */
	private boolean placeholderShown;

	protected EditableHeaderDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite header = new Composite(area, SWT.NONE);
		header.setLayout(new GridLayout(2, false));
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		imageLabel = new Label(header, SWT.NONE);
		// Spans two rows so the title and the description stack to the right of the image.
		imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));
		headerField = new Text(header, SWT.SINGLE);
		headerField.setFont(JFaceResources.getBannerFont());
		headerField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		descriptionField = new Text(header, SWT.MULTI | SWT.WRAP);
		descriptionField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		descriptionField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Clears the placeholder on focus, so the user types into an empty field in the
				// normal colour.
				if (placeholderShown) {
					setDescriptionText("");
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Text of only spaces counts as empty and is replaced by the placeholder, so
				// getDescriptionText then returns an empty string.
				if (descriptionField.getText().trim().isEmpty()) {
					showDescriptionPlaceholder();
				}
			}
		});
		return area;
	}

	public void setDescriptionPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public void showDescriptionPlaceholder() {
		placeholderShown = true;
		descriptionField.setText(placeholder);
		descriptionField.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
	}

	public void setDescriptionText(String description) {
		placeholderShown = false;
		descriptionField.setText(description);
		// Null restores the default foreground after the grey placeholder colour.
		descriptionField.setForeground(null);
	}

	/**
	 * The description typed by the user; empty while the placeholder is shown.
	 */
	public String getDescriptionText() {
		return placeholderShown ? "" : descriptionField.getText();
	}

	public void addDescriptionFocusListener(FocusListener listener) {
		descriptionField.addFocusListener(listener);
	}

	public void addHeaderFocusListener(FocusListener listener) {
		headerField.addFocusListener(listener);
	}

	public Text getHeaderField() {
		return headerField;
	}

	public void setHeaderText(String text) {
		headerField.setText(text);
	}

	public void setHeaderImage(Image image) {
		imageLabel.setImage(image);
	}

}
