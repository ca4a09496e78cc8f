/*
 * Adds a user-defined property to the component shown in a property viewer. run() takes the
 * ComponentPropertyEditor from the viewer input and opens an AddPropertyDialog centred on the
 * active workbench shell. On OK, it stores the entered name with an empty string value through the
 * editor's property source and refreshes the viewer. The dialog checks the name on every edit and
 * enables OK only while the name is non-empty and not already set on the element or declared by
 * its descriptor.
 */
package com.tordarel.gui.jface;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.ComponentPropertyEditor;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class AddPropertyAction extends PropertySheetAction {

	public AddPropertyAction(ExtPropertyViewer viewer, String label) {
		super(viewer, label);
	}

	@Override
	public void run() {
		ExtPropertyViewer viewer = getViewer();
		// Expects the viewer input to be an Object array whose first element is the
		// ComponentPropertyEditor; any other input fails with a ClassCastException.
		ComponentPropertyEditor editor = (ComponentPropertyEditor)((Object[]) viewer.getInput())[0];
		AddPropertyDialog addDialog = new AddPropertyDialog(PlatformUI
				.getWorkbench().getActiveWorkbenchWindow().getShell(),
				editor.getComponent());
		try {
			addDialog.create();
			Shell dialogShell = addDialog.getShell();
			ShellUtils.center(dialogShell, 0.25, 0.125);
			dialogShell.setText("Add Property");
			// open() blocks until the dialog closes; cancelling returns before the property source
			// is touched, and the finally block still runs.
			if (addDialog.open() == TrayDialog.CANCEL) {
				return;
			}
			// propertyName is the last text that passed validation, because OK is enabled only in
			// that state; the new property starts with an empty string value.
			editor.getPropertySource().setPropertyValue(addDialog.getPropertyName(), "");
			viewer.refresh();
		} finally {
			// Runs on every exit from the try block, including when create or open throws.
			addDialog.close();
		}
	}

	protected static class AddPropertyDialog extends TitleAreaDialog {
		/**
		 * Each resource text pairs a lookup key with the default wording used by the dialog.
		 */
		private static final TextResource titleText = GraphEditor
		.getResources()
		.createText(
				"AddPropertyDialog.Title", 
				"Add user-defined property.");
		private static final TextResource titleImageText = GraphEditor
		.getResources().createText("AddPropertyDialog.TitleImage",
				"../editor");

		private static final TextResource labelText = GraphEditor.getResources()
				.createText("AddPropertyDialog.Text",
						"Name of the property:");
		private ElementBase element;
		private String propertyName;

		public AddPropertyDialog(Shell parentShell, ElementBase element) {
			super(parentShell);
			this.element = element;
		}
		
		public String getPropertyName() {
			return propertyName;
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			Composite container = new Composite(area, SWT.NONE);
			container
					.setLayoutData(new GridData(
					GridData.FILL_BOTH));

			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			container.setLayout(layout);

			Label label = new Label(container, SWT.NONE);
			label.setText(labelText.toString());
			label.setLayoutData(new GridData(3));

			final Text field = new Text(container, SWT.SINGLE | SWT.BORDER);
			field.setText("");
			// Limits typed names to 60 characters.
			field.setTextLimit(60);
			field.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					String name = field.getText();
					String errMessage = null;
					if (StringUtils.isEmpty(name)) {
						errMessage = "The name cannot be empty!";
					} else if (isInvalidName(name)) {
						errMessage = "The name contains invalid chars. Valid are a-zA-Z0-9_.";
					} else if (isNameTaken(name)) {
						errMessage = "The name is already used in the component!";
					}
					setErrorMessage(errMessage);
					// OK is enabled exactly when no error was found, so an empty or already used
					// name cannot be confirmed.
					getButton(IDialogConstants.OK_ID).setEnabled(errMessage != null ? false : true);
					// While the text is invalid, propertyName keeps the previous valid name, but
					// OK stays disabled then.
					if (errMessage == null) {
						propertyName = name;
					}
				}
			});
			field.setLayoutData(new GridData(769));

			setTitle(titleText.toString());
			setTitleImage(IconRegistry.getImage("icons/gear.gif"));
			return area;
		}

		private boolean isNameTaken(String name) {
			// A name counts as taken if a value is already set on the element or the element's
			// descriptor declares a property with that name.
			return element.isPropertySet(name)
					|| element.getDescriptor().getProperty(name) != null;
		}

		private boolean isInvalidName(String name) {
			// TODO check invalid chars
			return false;
		}

		@Override
		public void create() {
			super.create();
			// A temporary message is shown while packing, so the shell is sized to include the
			// message line, and is then cleared.
			setErrorMessage("XXX");
			getShell().pack();
			setErrorMessage(null);
			// no name has been entered yet
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}
	}
}
