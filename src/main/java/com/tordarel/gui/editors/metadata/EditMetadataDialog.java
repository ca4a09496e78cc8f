package com.tordarel.gui.editors.metadata;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.AbstractPreviewComposite;
import com.tordarel.gui.DelimitedPreviewComposite;
import com.tordarel.gui.FixedLengthPreviewComposite;
import com.tordarel.gui.LockData;
import com.tordarel.gui.FlatFileSamplePanel;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.jface.dialogs.LockableTitleAreaDialog;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ColorRegistry;
import com.tordarel.gui.utils.IconRegistry;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.aldetec.exception.InvalidGraphObjectNameException;

/**
 * Dialog for editing metadata, with an 'attachment bar' for specifying an
 * attachment for the metadata to preview and choosing its character encoding.
 * For delimited and fixed-length metadata, its attached preview can be seen and
 * partially edited next to the metadata editor.
 * 
 */
public class EditMetadataDialog extends LockableTitleAreaDialog {

	private static final TextResource invalidQuestion = GraphEditor.getResources()
			.createText("EditMetadataDialog.MetadataInvalidQuestion", "The metadata are invalid, save them anyway?");
	private static final TextResource invalidTitle = GraphEditor.getResources()
			.createText("EditMetadataDialog.InvalidMetadata", "Invalid metadata");
	private static final TextResource confirmTitle = GraphEditor.getResources()
			.createText("EditMetadataDialog.ConfirmTitle", "Unsaved Changes");
	private static final TextResource confirmText = GraphEditor.getResources()
			.createText("EditMetadataDialog.ConfirmText", "There are unsaved changes. Is it ok to exit?");

	private static final String attachedPreviewPrefix = "Attached preview: "; //$NON-NLS-1$
	private static final String removeLabel = "Remove"; //$NON-NLS-1$
	private static final String noneLabel = "(none)"; //$NON-NLS-1$

	private static final int initialWidth = 900;
	private static final int initialHeight = 600;

	private static final int defaultLineCount = 10;
	private static final int maxLineCount = 9999;

	private static final String defaultCharset = "ISO-8859-1"; //$NON-NLS-1$

	private Map availableCharsets = Charset.availableCharsets();

	private FlatFileMetadataModel metadataModel;
	private GraphMetadata graphMetadata;

	private MetadataEditorPanel metadataEditor;
	private AbstractPreviewComposite previewPanel;

	/**
	 * The composite which is used as the root of dialog content (also shared
	 * between split and non-split variant).
	 */
	private Composite contentComposite;
	/**
	 * The sash form itself named 'sashForm' used for dialog creation with
	 * attached preview (split layout). This variable works as "split layout is
	 * used" flag as well.
	 */
	private Composite sashForm;
	/**
	 * Flag for remembering if there was some 'maximizing' action going on
	 * (toolbar maximize button).
	 */
	private boolean maximized;
	/** Remembers weights from the split layout (not the entire one). */
	private int[] savedWeights;
	private ValidationListener validationListener;

	private FlatFileSamplePanel sampleViewer;

	/**
	 * A label informing users which file is attached here. Can be empty.
	 */
	private Label attachedLabel;
	/**
	 * Shows '(none)' if no attachment is present.
	 */
	private Label attachmentNameLabel;
	/**
	 * Combo containing available encoding sets (the default one is ISO-8859-1).
	 */
	private Combo charsetCombo;
	/**
	 * Remove button which removes the attachment when pressed.
	 */
	private Button removeButton;
	private ModifyListener previewListener;
	private ModifyListener charsetListener;

	/**
	 * Maximized height and width values of the dialog.
	 */
	private static final int maximizedWidth = 1200, maximizedHeight = 1000;

	/**
	 * Works on a copy of the metadata, so cancelling leaves the caller's object untouched; the
	 * copy is also what gets locked and, on OK, handed back.
	 */
	public EditMetadataDialog(Shell shell, GraphMetadata metadata) {
		super(shell, GraphMetadata.class);
		/*
		 * Metadata get copied so that when you cancel the dialog, there
		 * wouldn't be any changes made.
		 */
		this.graphMetadata = metadata.createCopy();
		this.metadataModel = new FlatFileMetadataModel();
		metadataModel.setMetadataModel(graphMetadata);
		setShellStyle(SWT.SHELL_TRIM | SWT.PRIMARY_MODAL);
		setTitleImage(IconRegistry.getImage("icons/tordarel32.gif")); //$NON-NLS-1$
		getLockHelper().setLockData(new LockData(graphMetadata));
	}

	public GraphMetadata getEditedMetadata() {
		getLockHelper().getLockData().applyTo(graphMetadata);
		return graphMetadata;
	}

	@Override
	protected void handleShellCloseEvent() {
		// Returning without calling super keeps the dialog open when the user declines to discard
		// unsaved changes.
		if (metadataEditor.isDirty()) {
			if (!MessageDialog.openConfirm(getShell(), confirmTitle.toString(), confirmText.toString())) {
				return;
			}
		}
		super.handleShellCloseEvent();
	}

	/**
	 * Builds the layout of this dialog without attached preview.
	 */
	private void buildLayout(Composite parent) {

		if (graphMetadata.isExternal()) {
			showExternalNotice();
		}
		metadataEditor = new MetadataEditorPanel(contentComposite);
		metadataEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		metadataEditor.setMetadata(graphMetadata);

		validationListener = new ValidationListener();
		metadataEditor.addModifyListener(validationListener);
		// The first validation runs asynchronously, after the dialog has finished building. Until
		// then getButton(OK_ID) returns null and the OK button could not be updated.
		parent.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				validationListener.modifyText(null);
			}
		});

		createAttachmentBar(contentComposite);
	}

	/**
	 * Creates the attachment bar.
	 */
	private void createAttachmentBar(Composite composite) {
		// Loading data from existing metadata (describing attachment).
		String attachment = null;
		ExString exAttachment = metadataModel.getMetadataModel().getPreviewAttachment();
		if (exAttachment != null) {
			attachment = exAttachment.toString();
		}
		// check if existing record type allows attachment
		ExString exRecordType = (ExString) metadataModel.getMetadataModel().getFields().get(0)
				.getPropertyValue(AttributeConstants.TYPE.getName());
		String recordType = ""; //$NON-NLS-1$
		if (exRecordType != null) {
			recordType = exRecordType.toString();
		}
		// if both conditions are satisfied, attachment part can be built
		// otherwise, remove button is disabled and '(none)' is shown
		boolean isAttachment = attachment != null && !attachment.equals("") && !recordType.equals("mixed"); //$NON-NLS-1$ //$NON-NLS-2$

		// Charsets set
		Set charsetNameSet = availableCharsets.keySet();
		// Default charset
		String recordCharset = metadataModel.getRecordCharsetName();
		if (recordCharset == null || recordCharset.equals("")) //$NON-NLS-1$
			recordCharset = defaultCharset;
		// Find the index of the record charset
		String[] charsetNames = (String[]) charsetNameSet.toArray(new String[charsetNameSet.size()]);
		// Case-insensitive search for the record charset among the available names, so a stored
		// "iso-8859-1" still selects "ISO-8859-1". The index ends up as the position of the match.
		int defEncoding = 0;
		while (defEncoding < charsetNames.length) {
			if (charsetNames[defEncoding].compareToIgnoreCase(recordCharset) == 0) {
				break;
			}
			defEncoding++;
		}
		// create composite
		Composite composite2 = new Composite(composite, SWT.NONE);
		composite2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout layout = new GridLayout();
		composite2.setLayout(layout);
		GC gc = new GC(composite2);
		int charHeight = gc.getFontMetrics().getHeight();
		gc.dispose();

		final Composite attachFile = new Composite(composite2, SWT.BORDER);
		attachFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		attachFile.setLayout(new FormLayout());

		/**
		 * Remove button is placed first since its position in the layout is
		 * 'dependent'.
		 */

		this.removeButton = new Button(attachFile, SWT.NONE);
		this.removeButton.setText(removeLabel);
		FormData fd = new FormData();
		fd.right = new FormAttachment(100, 0);
		removeButton.setLayoutData(fd);
		removeButton.setEnabled(isAttachment);
		removeButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				/*
				 * When Remove button is pressed, the attachment (if any) gets
				 * removed and the content is rebuilt without preview.
				 */
				attachmentNameLabel.setText(noneLabel);
				// Clears both the origin name and the stored attachment with its charset, so the
				// metadata no longer reference a preview.
				metadataModel.setOriginName(null);
				metadataModel.getMetadataModel().setPreviewAttachment(null);
				metadataModel.getMetadataModel().setPreviewAttachmentCharset(null);
				rebuildContent(false);
			}
		});

		/**
		 * Attach button is next in the layout, together with it's
		 * 'positioning' part.
		 */

		Button attachButton = new Button(attachFile, SWT.NONE);
		fd = new FormData();
		fd.right = new FormAttachment(removeButton);
		attachButton.setLayoutData(fd);
		attachButton.setText("Browse..."); //$NON-NLS-1$
		// it is not possible to attach external preview if the metadata has
		// record type 'mixed'
		attachButton.setEnabled(!recordType.equals("mixed")); //$NON-NLS-1$
		attachButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				/*
				 * Opens the dialog for choosing the preview file; unless it is
				 * cancelled, the chosen file and its charset are stored in the
				 * metadata and the content is rebuilt with preview.
				 */
				MetadataPreviewFileDialog dialog = new MetadataPreviewFileDialog(getShell(), graphMetadata.getGraph());
				dialog.create();
				dialog.setMetadataModel(metadataModel);
				ShellUtils.center(dialog.getShell());
				if (dialog.open() != MetadataPreviewFileDialog.CANCEL) {
					attachedLabel.setText(attachedPreviewPrefix + (metadataModel.getOriginName() != null ? metadataModel.getOriginName() : "")); //$NON-NLS-1$
					// If the attachment has been removed we set it to 'none'
					if (metadataModel.getOriginName() == null) {
						attachmentNameLabel.setText(noneLabel);
						removeButton.setEnabled(false);
					}
					metadataModel.getMetadataModel().setPreviewAttachment(metadataModel.getOriginName());
					metadataModel.getMetadataModel().setPreviewAttachmentCharset(new ExString(metadataModel.getRecordCharsetName()));
					rebuildContent(true);
				}
			}
		});

		charsetCombo = new Combo(attachFile, SWT.READ_ONLY | SWT.DROP_DOWN);
		fd = new FormData();
		fd.right = new FormAttachment(attachButton);
		charsetCombo.setLayoutData(fd);
		charsetCombo.setVisibleItemCount(defaultLineCount);
		charsetCombo.setEnabled(true);
		charsetListener = new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent e) {
				String encoding = charsetCombo.getText();
				if (encoding.isEmpty())
					return;

				metadataModel.setRecordCharsetName(encoding);
				// sampleViewer and previewPanel exist only in the split layout. In the plain
				// layout, or while content is being rebuilt, both are null and only the model is
				// updated.
				if (sampleViewer != null)
					sampleViewer.showSample(false, previewPanel.getExampleLines(), metadataModel);
				if (previewPanel != null)
					previewPanel.refreshPreview();
			}
		};
		// The listener is added before setText on purpose. Setting the initial text fires it and
		// writes the selected charset back into the model.
		charsetCombo.addModifyListener(charsetListener);
		charsetCombo.setItems(charsetNames);
		// A record charset that is not among the available names leaves the combo empty and the
		// model unchanged.
		if (defEncoding < charsetNames.length) {
			charsetCombo.setText(charsetNames[defEncoding]);
		}

		/**
		 * This label shows 'Attached preview: ' followed by the attachment
		 * name (also as its tooltip).
		 */
		attachedLabel = new Label(attachFile, SWT.NONE);
		fd = new FormData();
		fd.left = new FormAttachment(0, 10);
		// Centres the labels vertically: half a line height above the bar's middle.
		fd.top = new FormAttachment(50, -charHeight / 2);
		attachedLabel.setLayoutData(fd);
		attachedLabel.setText(attachedPreviewPrefix + (isAttachment ? attachment : "")); //$NON-NLS-1$
		attachedLabel.setToolTipText(attachedPreviewPrefix + (isAttachment ? attachment : "")); //$NON-NLS-1$

		/**
		 * This label shows '(none)' when there is no attachment and it is
		 * positioned after the 'Attached preview' label.
		 */
		attachmentNameLabel = new Label(attachFile, SWT.NONE);
		fd = new FormData();
		fd.left = new FormAttachment(attachedLabel);
		fd.top = new FormAttachment(50, -charHeight / 2);
		attachmentNameLabel.setLayoutData(fd);
		attachmentNameLabel.setForeground(attachmentNameLabel.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		if (!isAttachment) {
			attachmentNameLabel.setText(noneLabel);
		} else {
			attachmentNameLabel.setText(""); //$NON-NLS-1$
		}
	}

	/**
	 * In case the metadata has been loaded from an external file, a yellow
	 * notice is displayed in the top part of the dialog.
	 */
	private void showExternalNotice() {
		// The absolute path of the external file is shown in a yellow notice above the editor.
		createLabelComposite(contentComposite, "External metadata: ", graphMetadata.getExternalFile().toAbsolutePath());
	}

	/**
	 * Creates a composite containing a small description with yellow background
	 * for notice labels (warnings).
	 */
	public static Composite createLabelComposite(Composite parent, String label, String value) {
		Composite labelComposite = new Composite(parent, SWT.NONE);
		labelComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		labelComposite.setLayout(layout);

		Composite yellowComposite = new Composite(labelComposite, SWT.BORDER);
		yellowComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		yellowComposite.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.HIGHLIGHT_COLOR_KEY));
		layout = new GridLayout();
		layout.numColumns = 2;
		yellowComposite.setLayout(layout);

		Text textLabel = new Text(yellowComposite, SWT.LEFT);
		textLabel.setEditable(false);
		textLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		textLabel.setText(label);
		textLabel.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.HIGHLIGHT_COLOR_KEY));
		textLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

		textLabel = new Text(yellowComposite, SWT.LEFT);
		textLabel.setEditable(false);
		textLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		textLabel.setText(value);
		textLabel.setBackground(ColorRegistry.getColorRegistry().get(ColorRegistry.HIGHLIGHT_COLOR_KEY));
		return labelComposite;
	}

	/**
	 * Builds the split layout with the attached preview.
	 */
	private void createSplitLayout(Composite parent) throws MetadataException2 {

		if (graphMetadata.isExternal()) {
			showExternalNotice();
		}
		String recordType = ((ExString) metadataModel.getMetadataModel().getFields().get(0)
				.getPropertyValue(AttributeConstants.TYPE.getName())).toString();
		if (!recordType.equals("delimited") && !recordType.equals("fixed")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new MetadataException2();
		}

		sashForm = new SashForm(parent, SWT.SMOOTH | SWT.BORDER | SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		metadataEditor = new MetadataEditorPanel(sashForm, true);
		metadataEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		metadataEditor.addToolbarListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleMaximize(100, 0, 0, e.widget);
			}
		});
		metadataEditor.setMetadata(graphMetadata);

		validationListener = new ValidationListener();
		metadataEditor.addModifyListener(validationListener);
		parent.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				validationListener.modifyText(null);
			}
		});

		// Build the preview canvas based on the record type
		if (recordType.equals("delimited")) { //$NON-NLS-1$
			previewPanel = new DelimitedPreviewComposite(sashForm, SWT.NONE, defaultLineCount, false, false);
		} else if (recordType.equals("fixed")) { //$NON-NLS-1$
			previewPanel = new FixedLengthPreviewComposite(sashForm, SWT.NONE, defaultLineCount, false);
		}
		if (previewPanel == null) {
			throw new MetadataException2();
		}

		previewPanel.setMetadataEditor(metadataEditor);

		// add maximize selection listener
		previewPanel.addMaximizeSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleMaximize(0, 100, 0, e.widget);
			}
		});

		previewPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		previewPanel.addChangeListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				rebuildContent(true);
			}
		});

		// Build the sample viewer pane together with the attachment bar

		// create the composite holding table and charset table
		Composite composite = new Composite(sashForm, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout());

		sampleViewer = new FlatFileSamplePanel(composite, SWT.NONE);

		createAttachmentBar(composite);

		sampleViewer.showSample(false, previewPanel.getExampleLines(), metadataModel);

		/*
		 * Allow only numeric values and correct up to 9999 line number in
		 * lineCountText field for preview.
		 */
		previewPanel.addVerifyListener(new VerifyListener() {

			@Override
			public void verifyText(VerifyEvent event) {
				Text text = (Text) event.widget;
				String oldText = text.getText();
				// Builds the text as it would be after the edit. For example, old "12" with "3"
				// inserted at position 2 gives "123". An empty result is allowed so the field can
				// be cleared.
				String newText = oldText.substring(0, event.start) + event.text + oldText.substring(event.end);
				if (newText.equals("")) { //$NON-NLS-1$
					event.doit = true;
					return;
				}
				int newLines = 0;
				try {
					// Anything that does not parse as an int is refused, including a lone "-".
					// Values above 9999 are refused too, so "10000" cannot be typed.
					newLines = Integer.parseInt(newText);
				} catch (NumberFormatException exc) {
					event.doit = false;
					return;
				}
				if (newLines > maxLineCount) {
					event.doit = false;
				} else {
					event.doit = true;
				}
			}
		});

		/*
		 * Instant update the preview and auto-sample view on line count change
		 * on preview, without having to apply it first manually.
		 */
		previewPanel.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent event) {
				Text text = (Text) event.widget;

				int newLines = 0;
				int exampleLines = previewPanel.getExampleLines();
				try {
					// Text that does not parse, such as an empty field, counts as 0 lines. Values
					// above 9999 are capped at 9999.
					newLines = Integer.parseInt(text.getText());
				} catch (NumberFormatException nExc) {
					newLines = 0;
				}
				if (newLines > maxLineCount) {
					newLines = maxLineCount;
				}
				// Reloading only on a real change avoids reading the sample again when the text
				// changes but the number stays the same.
				if (newLines != exampleLines) {
					previewPanel.setExampleLines(newLines);
					sampleViewer.showSample(false, newLines, metadataModel);
					previewPanel.redraw();
				}
			}
		});

		sampleViewer.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleMaximize(0, 0, 100, e.widget);
			}
		});

		previewPanel.setMetadataModel(metadataModel);
		previewListener = new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				previewPanel.refreshPreview();
			}
		};
		metadataEditor.addModifyListener(previewListener);
		previewPanel.setExampleLines(defaultLineCount);

		((SashForm) sashForm).setWeights(new int[] { 40, 38, 22 });
		sashForm.layout();
	}

	/**
	 * Having preview configured, enables to maximize/restore one of the three
	 * composites. This is done with setting their weights. The new weights are
	 * passed as parameters and the toolbar owner of the pressed button gets
	 * its maximize/restore state switched.
	 */
	protected void toggleMaximize(int leftWeight, int middleWeight, int rightWeight, Widget widget) {
		/*
		 * First, the maxButtonComposite is the MaximizeRestoreBar owning the
		 * toolbar of the pressed button, depending on whatever was just
		 * maximized here
		 */
		Composite maxButtonComposite = null;
		if (widget != null) {
			// The widget is expected to be a ToolItem. Its toolbar's parent is the composite whose
			// button state gets switched.
			maxButtonComposite = ((ToolItem) widget).getParent().getParent();
		}
		MaximizeRestoreBar maxButton = null;
		if (maxButtonComposite instanceof MaximizeRestoreBar) {
			maxButton = (MaximizeRestoreBar) maxButtonComposite;
		}
		/*
		 * Nothing to do without the split layout.
		 */
		if (sashForm == null) {
			return;
		}
		/*
		 * Maximizing and restoring is done by turning zero weight on and off on
		 * the parts of the preview. Also the button state gets changed.
		 */
		if (maximized) {
			maximized = false;
			((SashForm) sashForm).setWeights(savedWeights);
			if (maxButton != null) {
				maxButton.showMaximizeIcon();
			}
		} else {
			maximized = true;
			// sashForm is not null anymore here, therefore there is no 'if'
			// testing for it
			savedWeights = ((SashForm) sashForm).getWeights();
			((SashForm) sashForm).setWeights(new int[] { leftWeight, middleWeight, rightWeight });
			if (maxButton != null) {
				maxButton.showRestoreIcon();
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		if (graphMetadata.isExternal()) {
			getShell().setText("Edit external metadata");
			setTitle("Modifications of the metadata will be stored in the metadata configuration file");
		} else {
			getShell().setText("Edit metadata");
			setTitle("Edit metadata");
		}

		contentComposite = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		contentComposite.setLayout(layout);

		// Loading data from existing metadata (describing attachment).
		String attachment = null;
		ExString exAttachment = metadataModel.getMetadataModel().getPreviewAttachment();
		if (exAttachment != null) {
			attachment = exAttachment.getValue();
		}
		// The origin name comes from the stored attachment, so the preview file dialog starts from
		// the file already attached (null if none).
		metadataModel.setOriginName(exAttachment);

		String attachmentCharset = null;
		ExString exAttachmentCharset = metadataModel.getMetadataModel().getPreviewAttachmentCharset();
		if (exAttachmentCharset != null) {
			attachmentCharset = exAttachmentCharset.toString();
		}
		// The stored preview charset becomes the record charset. When it is null or empty,
		// createAttachmentBar falls back to ISO-8859-1.
		metadataModel.setRecordCharsetName(attachmentCharset);

		ExString exRecordType = (ExString) metadataModel.getMetadataModel().getFields().get(0)
				.getPropertyValue(AttributeConstants.TYPE.getName());
		String recordType = ""; //$NON-NLS-1$
		if (exRecordType != null) {
			recordType = exRecordType.toString();
		}
		ExString metadataRow = metadataModel.getMetadataModel().getPreviewAttachmentMetadataRow();

		/*
		 * Build the content based on the attachment data.
		 */
		if (attachment != null && !attachment.equals("") && metadataRow == null && !recordType.equals("mixed")) { //$NON-NLS-1$ //$NON-NLS-2$

			try {
				createSplitLayout(contentComposite);
				setLargeSize();
			} catch (MetadataException2 e) {
				buildLayout(contentComposite);
			}
		} else {
			buildLayout(contentComposite);
		}

		// add support for context help to free form dialog
		HelpSupport.setHelp(contentComposite, "EditMetadataDialog"); //$NON-NLS-1$

		return contentComposite;
	}

	/**
	 * Rebuilt the content of the contentComposite and reestablish all
	 * necessary listeners.
	 */
	private void rebuildContent(boolean isPreviewUsed) {
		// Listeners are detached before disposal so the old editor and combo cannot call into
		// panels that are being destroyed.
		metadataEditor.removeModifyListener(validationListener);
		metadataEditor.removeModifyListener(previewListener);
		charsetCombo.removeModifyListener(charsetListener);
		metadataEditor.dispose();
		// These are nulled so the charset listener skips them until the new layout creates them
		// again.
		sampleViewer = null;
		previewPanel = null;
		// Generically delete all children.
		for (Control control : contentComposite.getChildren()) {
			control.dispose();
		}
		if (isPreviewUsed) {
			try {
				createSplitLayout(contentComposite);
				setLargeSize();
			} catch (MetadataException2 e1) {
				buildLayout(contentComposite);
				setDefaultSize();
			}
		} else {
			buildLayout(contentComposite);
			setDefaultSize();
		}
		contentComposite.layout();
	}

	/**
	 * Centres the shell on the monitor's client area and keeps it on screen. Example: a 1920x1080
	 * area with 1200x1000 gives x = (1920-1200)/2 = 360 and y = (1080-1000)/2 = 40. The height is
	 * capped at 1080-40 = 1040.
	 */
	private void setDialogSize(int width, int height) {
		// Compute and change size of the shell.
		Shell sh = getShell();
		Rectangle r = sh.getMonitor().getClientArea();
		int maxH = r.height - 40;
		int maxW = r.width;
		Point cs = sh.computeSize(width, height);
		r.x = (r.width - Math.max(cs.x, width)) / 2;
		r.y = (r.height - Math.max(cs.y, height)) / 2;
		r.width = width;
		r.height = height;
		sh.setBounds(r);
		sh.setSize(Math.min(width, maxW), Math.min(height, maxH));
		// Clamping at 0 keeps the title bar reachable when the dialog is larger than the screen.
		sh.setLocation(Math.max(r.x, 0), Math.max(r.y, 0));
	}

	private void setLargeSize() {
		setDialogSize(maximizedWidth, maximizedHeight);
	}

	private void setDefaultSize() {
		setDialogSize(initialWidth, initialHeight);
	}

	@Override
	protected Point getInitialSize() {
		return new Point(initialWidth, initialHeight);
	}

	@Override
	protected void okPressed() {
		try {
			// getMetadata is called only for its exceptions. An invalid name, or an editor
			// reporting invalid content, leads to the question below; answering no keeps the
			// dialog open.
			getEditedMetadata().getMetadata();
			if (!metadataEditor.isValid()) {
				throw new MetadataException();
			}
		} catch (InvalidGraphObjectNameException e) {
			boolean confirm = MessageDialog.openQuestion(getParentShell(), invalidTitle.toString(),
					invalidQuestion.toString());
			if (!confirm) {
				return;
			}
		} catch (MetadataException e) {
			boolean confirm = MessageDialog.openQuestion(getParentShell(), invalidTitle.toString(),
					invalidQuestion.toString());
			if (!confirm) {
				return;
			}
		}
		super.okPressed();
		// Lock data receives the edited metadata only when the lock can be released after the
		// dialog has closed.
		if (!getLockHelper().isLockGranted()) {
			return;
		}
		getLockHelper().getLockData().applyTo(graphMetadata);
	}

	private class ValidationListener implements ModifyListener {

		@Override
		public void modifyText(ModifyEvent e) {
			// Checked because the asynchronous first validation can run after a rebuild has
			// disposed this editor.
			if (!metadataEditor.isDisposed()) {
				if (metadataEditor.isValid()) {
					setErrorMessage(""); //$NON-NLS-1$
					setErrorMessage(null);
				} else {
					setErrorMessage(invalidTitle.toString());
				}
				// OK stays enabled even when the metadata are invalid. Invalid content is instead
				// confirmed in okPressed.
				setOkButtonEnabled(true);
			}
		}

		private void setOkButtonEnabled(boolean enabled) {
			Button button = getButton(IDialogConstants.OK_ID);
			if (button != null) {
				button.setEnabled(enabled);
			}
		}
	}
}
