/*
 * Shows the installed licenses in a resizable dialog and lets the user add, view and remove them.
 * createDialogArea builds a bordered, scrolled list area with an 'Add New License' button below
 * it. refreshLicenseList rebuilds the list content from ExtensionLoader.licenseManager through
 * populateLicenses, which calls addLicenseEntry for valid licenses first and expired ones after.
 * Adding a license (through the LicenseDialog2 activation wizard) and removing one both end in
 * refreshLicenseList, so the whole list is rebuilt rather than patched. createButtonBar replaces
 * the standard bar with an info link, whose popup lists the license sources, next to a single
 * Close button.
 */
package com.tordarel.gui.license;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.dialog.LicenseDialog2;
import com.tordarel.gui.dialog.LicenseDialog;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.license.CloverProduct;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.net.URL;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.string.StringUtils;

/**
 * License Manager dialog
 *
 */
public class LicenseManagerDialog extends TitleAreaDialog {
	/**
	 * Bundle-relative paths of the license texts; the constructor resolves each one to a URL
	 * through the GUI plugin bundle's getEntry.
	 */
	private static final String EVAL_LICENSE_PATH = "license/license.eval.html";
	private static final String COMMUNITY_LICENSE_PATH = "license/license.community.html";
	private static final String COMM_LICENSE_PATH = "license/license.comm.html";
	
	/**
	 * Read once when the dialog object is created and used in the title line.
	 */
	private final String productName = ProductCustomization.getShortProductName();

	/**
	 * Icons come from IconRegistry; addLicenseEntry picks ribbonImage or expiredRibbonImage per
	 * license, and addLicenseImage is handed to the activation wizard.
	 */
	protected Image titleImage = IconRegistry.getImage("icons/licenseImage.png");
	protected Image windowImage = IconRegistry.getImage("icons/tordarel.gif");
	protected Image ribbonImage = IconRegistry.getImage("icons/ribbon.png");
	protected Image expiredRibbonImage = IconRegistry.getImage("icons/ribbon_grey.png");
	protected Image addButtonImage = IconRegistry.getImage("icons/ribbon24.png");
	protected Image addLicenseImage = IconRegistry.getImage("icons/addNewLicense.png");
	/**
	 * Handed unchanged to LicenseDialog2.openActivationWizard when the user adds a license; this
	 * class only reads it.
	 */
	protected LicenseManagerHost callback;
	
	/**
	 * Created in createDialogArea; refreshLicenseList dereferences it, so the list can only be
	 * rebuilt after the dialog area exists.
	 */
	private ScrolledComposite scrolledComposite;
	
	/**
	 * Resolved in the constructor; Bundle.getEntry returns null when the bundle has no entry at
	 * that path.
	 */
	protected URL commLicenseUrl;
	protected URL communityLicenseUrl;
	protected URL evalLicenseUrl;
	
	public LicenseManagerDialog(Shell parentShell) {
		super(parentShell);
		// Called before the shell exists so the help button is never created.
		setHelpAvailable(false);
	    commLicenseUrl = GuiPlugin.getGuiPlugin().getBundle().getEntry(COMM_LICENSE_PATH);
	    communityLicenseUrl = GuiPlugin.getGuiPlugin().getBundle().getEntry(COMMUNITY_LICENSE_PATH);
	    evalLicenseUrl = GuiPlugin.getGuiPlugin().getBundle().getEntry(EVAL_LICENSE_PATH);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The single button uses OK_ID with the Close label and is the default button, so pressing
		// Enter or clicking it closes the dialog through the standard OK handling.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
	
	@Override
	protected Point getInitialSize() {
		// Starting size in pixels; createDialogArea sets a smaller minimum of 500 x 300 so the
		// resizable shell can still shrink.
		return new Point(630, 570);
	}
	
	@Override
	protected int getShellStyle() {
		// Adds resizing on top of the inherited style; the nested layouts all grab excess space,
		// so the license list grows with the shell.
		return super.getShellStyle() | SWT.RESIZE;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The shell already exists when the dialog area is built, so its text and icon can be set
		// here.
		getShell().setText("License Manager");
		getShell().setImage(windowImage);
		setTitle(productName + " License Manager");
		setTitleImage(titleImage);
		getShell().setMinimumSize(new Point(500, 300));
		// Provisional text; populateLicenses replaces it right away depending on whether any
		// license is installed.
		setMessage("Available TordaRel licenses");
		
		// Nesting: TitleAreaDialog's area, then outerArea with 5 px left, right and top margins,
		// then the bordered mainArea holding the scrolled list and, below it, the row with the Add
		// button.
		Composite mainComposite = (Composite)super.createDialogArea(parent);
		Composite outerArea = new Composite(mainComposite, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginLeft = 5;
		gl.marginRight = 5;
		gl.marginTop = 5;
		gl.marginHeight = 0;
		gl.marginBottom = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		outerArea.setLayout(gl);
		outerArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite mainArea = new Composite(outerArea, SWT.BORDER);
		gl = new GridLayout(1, false);
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginTop = 0;
		gl.marginHeight = 0;
		gl.marginBottom = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		mainArea.setLayout(gl);
		mainArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite fillComposite = new Composite(mainArea, SWT.NONE);
		fillComposite.setLayout(new FillLayout());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Preferred height of the list viewport; because the cell grabs vertical space it can grow
		// beyond 350 px when the shell is enlarged.
		gd.heightHint = 350;
		fillComposite.setLayoutData(gd);
		scrolledComposite = new ScrolledComposite(fillComposite, SWT.H_SCROLL | SWT.V_SCROLL);
		
		//INITIALIZE LICENSE LIST
		refreshLicenseList();
		
		//END OF INITIALIZE LICENSE LIST
		scrolledComposite.setExpandHorizontal(true);
		// With expansion on both axes the content fills the viewport; a vertical scrollbar appears
		// only when the viewport is shorter than the minimum height that refreshLicenseList sets.
		scrolledComposite.setExpandVertical(true);
		// One click on a scroll arrow moves the list by 30 pixels.
		scrolledComposite.getVerticalBar().setIncrement(30);
		
		Composite buttonsComposite = new Composite(mainArea, SWT.NONE);
		// Four equal columns: a 5 x 5 spacer, the Add button spanning two columns, and another
		// spacer, so the button takes the middle half of the row (1 + 2 + 1 = 4).
		buttonsComposite.setLayout(new GridLayout(4, true));
		buttonsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		buttonsComposite.setBackground(ColorConstants.white);
		Composite emptyComposite = new Composite(buttonsComposite, SWT.NONE);
		emptyComposite.setLayoutData(new GridData(5, 5));
		emptyComposite.setBackground(ColorConstants.white);
		
		Button addLicenseButton = new Button(buttonsComposite, SWT.NONE);
		addLicenseButton.setImage(addButtonImage);
		// Derives a bold variant from the button's current first FontData.
		FontData[] fD = addLicenseButton.getFont().getFontData();
		fD[0].setStyle(SWT.BOLD);
		addLicenseButton.setFont(new Font(Display.getDefault(), fD[0]));
		addLicenseButton.setText("Add New License");
		addLicenseButton.addSelectionListener(new SelectionAdapter() {
            
			@Override
            public void widgetSelected(SelectionEvent event) {
				// The wizard is parented on the active workbench window's shell rather than on
				// this dialog's shell.
				LicenseDialog2.openActivationWizard(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), addLicenseImage, null, null, callback);
				//after we added new license, we need to refresh existing licenses view
				refreshLicenseList();
            }
            
        });
		gd = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd.horizontalSpan = 2;
		addLicenseButton.setLayoutData(gd);
		emptyComposite = new Composite(buttonsComposite, SWT.NONE);
		emptyComposite.setLayoutData(new GridData(5, 5));
		emptyComposite.setBackground(ColorConstants.white);
		
		return mainComposite;
	}
	
	private void refreshLicenseList() {
		// Kept so it can be disposed once the new content is installed.
		Control oldContent = scrolledComposite.getContent();
		
		Composite licensesListComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.marginTop = 0;
		gl.marginHeight = 0;
		licensesListComposite.setBackground(ColorConstants.white);
		licensesListComposite.setLayout(gl);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 300;
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;
		licensesListComposite.setLayoutData(gridData);
		
		// A failure while filling the list is logged and the partly filled composite is still
		// installed, so the dialog still opens.
		try {
			populateLicenses(licensesListComposite);
		} catch (Exception e) {
			GuiPlugin.logErrorMessage("license list initialization failed", e);
		}
		scrolledComposite.setContent(licensesListComposite);
		// Passing true flushes cached sizes so the height reflects the freshly added entries; for
		// example, a 600 px list in a 350 px viewport scrolls over the remaining 250 px.
		scrolledComposite.setMinHeight(licensesListComposite.computeSize(-1, -1, true).y);
		
		// Disposing before setContent would leave the scrolled composite holding a disposed
		// control; on the first call there is no old content.
		if (oldContent != null) {
			oldContent.dispose(); // only dispose old content after setting the new content!
		}
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		// info link on the left, dialog buttons on the right
		Composite bottomComposite = new Composite(parent, SWT.NONE);
		// Two columns: the info link on the left and the button composite on the right.
		bottomComposite.setLayout(new GridLayout(2, false));
		bottomComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite leftPart = new Composite(bottomComposite, SWT.NONE);
		leftPart.setLayout(new RowLayout(SWT.VERTICAL));
		final Label label = new Label(leftPart, SWT.NONE);
		label.setText("License Manager Info");
		label.setForeground(ColorConstants.blue);
		// The blue text and hand cursor make the label act as a link; releasing the mouse on it
		// opens the sources popup.
		label.setCursor(new Cursor(Display.getDefault(), SWT.CURSOR_HAND));
		label.addMouseListener(new MouseAdapter() {
			
			@Override
            public void mouseUp(MouseEvent e) {
				// A tool-style popup that takes focus when opened, persists neither size nor
				// location, shows no menu and has no title or info text.
				PopupDialog popup = new PopupDialog(label.getShell(), SWT.TOOL, true, false, false, false, false, null, null) {
					
					@Override
                    protected Control createDialogArea(Composite parent) {
						Composite composite = (Composite)super.createDialogArea(parent);
						Composite mainComposite = new Composite(composite,SWT.NONE);
						mainComposite.setLayout(new GridLayout(1, false));
                        // A right-aligned 'X' label; releasing the mouse on it closes the popup.
                        Label xLabel = new Label(mainComposite, 262144);
                        xLabel.setText("X");
                        xLabel.setCursor(new Cursor(Display.getDefault(), SWT.CURSOR_HAND));
                        GridData gd = new GridData(SWT.RIGHT, SWT.TOP, true, false, 1, 1);
                        xLabel.setLayoutData(gd);
                        xLabel.addMouseListener(new MouseAdapter() {
                        	@Override
                        	public void mouseUp(MouseEvent e) {
                        		close();
                        	}
                        });
						Label label = new Label(mainComposite, 262144);
                        label.setText("Available license sources:");
                        // One read-only text per source description, indented 15 px; with an empty
                        // list only the heading is shown.
                        List<String> descriptions = ExtensionLoader.licenseManager.getSourcesDescriptions();
                        for (String sourceDescription : descriptions) {
                        	Text sourceText = new Text(mainComposite, 262144);
                        	sourceText.setText(sourceDescription);
                        	sourceText.setEditable(false);
                        	gd = new GridData(GridData.FILL_HORIZONTAL);
                        	gd.horizontalIndent = 15;
                        	sourceText.setLayoutData(gd);
                        }
                        return composite;
                    }
					
					@Override
                    protected Point getDefaultLocation(Point initialSize) {
						// Converts the link's top-left corner to display coordinates and moves the
						// popup up by its own height plus 5 px, e.g. link at y = 700 with a 120 px
						// popup gives y = 575, just above the link.
						Point point = label.toDisplay(0, 0);
	                    point.y -= initialSize.y + 5;
	                    return point;
                    }
					
				};
				popup.open();
            }
			
		});
		
		Composite composite = new Composite(bottomComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 0; // this is incremented by createButton
		layout.makeColumnsEqualWidth = true;
		// Margins and spacing are converted from dialog units so the buttons are spaced like a
		// standard JFace button bar.
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		composite.setLayout(layout);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
		// Grabbing the spare width while aligning to the end pushes the buttons to the right edge.
		data.grabExcessHorizontalSpace = true;
		composite.setLayoutData(data);
		
		composite.setFont(parent.getFont());
		
		// Add the buttons to the button bar.
		createButtonsForButtonBar(composite);
		// Returns the button composite, not bottomComposite, so that is what the dialog treats as
		// its button bar.
		return composite;
	}
	
	
	private void populateLicenses(Composite licensesListComposite) {
		
		// Runs on every refresh, so the message follows the current contents after an add or a
		// remove.
		List<LicenseDescriptor> licenses = ExtensionLoader.licenseManager.getAllLicenses();
		if (licenses == null || licenses.size() == 0) {
			setMessage("No license available in system. Please use 'Add New License' button to register license");
		} else {
			setMessage("Available TordaRel licenses");
		}
		
		// valid licenses are listed first, expired ones after them
		for (LicenseDescriptor licenseDescriptor : licenses) {
			// Two passes over the same list keep the manager's order within each group; e.g. [A
			// expired, B, C expired] is shown as B, A, C.
			if (licenseDescriptor.isExpired()) continue;

			addLicenseEntry(licensesListComposite, licenseDescriptor);
			
			// Each entry is followed by a separator, including the last one.
			Label separator = new Label (licensesListComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			separator.setLayoutData(gridData);
		}
		
		for (LicenseDescriptor licenseDescriptor : licenses) {
			if (!licenseDescriptor.isExpired()) continue;

			addLicenseEntry(licensesListComposite, licenseDescriptor);
			
			Label separator = new Label (licensesListComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			separator.setLayoutData(gridData);
		}
	}
	
	/**
	 * Builds one entry: the ribbon image on the left and, on the right, an info part (details
	 * column and expiration column) above a row with a status text, View and optional Remove
	 * buttons. Every text in an expired entry is gray instead of black.
	 */
	private void addLicenseEntry(Composite parent, final LicenseDescriptor license) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginTop = 0;
		gl.marginHeight = 0;
		gl.marginBottom = 8;
		composite.setLayout(gl);
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite.setBackground(ColorConstants.white);

		Label ribbonLabel = new Label(composite, 1);
		if (license.isExpired()) {
			ribbonLabel.setImage(expiredRibbonImage);	
		} else {
			ribbonLabel.setImage(ribbonImage);
		}
		
		GridData gridData = new GridData(SWT.CENTER, SWT.TOP, false, false, 0, 10);
		// Shifts the ribbon 7 px down from the top of the entry.
		gridData.verticalIndent = 7;
		ribbonLabel.setLayoutData(gridData);
		Composite rightSide = new Composite(composite, 1073741824);
		gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;	
		gl.marginWidth = 0;	        		
		rightSide.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.TOP;
		gd.verticalIndent = 0;
		gd.horizontalIndent = 0;
		rightSide.setLayoutData(gd);
		rightSide.setBackground(ColorConstants.white);
		
		Composite infoPart = new Composite(rightSide, 1073741824);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.TOP;
		infoPart.setLayoutData(gd);
		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginTop = 5;
		gl.marginHeight = 0;
		gl.marginBottom = 0;
		infoPart.setLayout(gl);
		infoPart.setBackground(ColorConstants.white);
		Composite column1 = new Composite(infoPart, 1073741824);
		gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.marginTop = 0;
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		column1.setLayout(gl);
		column1.setBackground(ColorConstants.white);
		
		// A single color for all detail texts of this entry, chosen once from isExpired.
		Color color = ColorConstants.black;
		if  (license.isExpired()) {
			color = ColorConstants.gray;
		}
		
		Label label = new Label(column1, SWT.NONE);
		label.setBackground(ColorConstants.white);
		label.setForeground(color);
		label.setText("License number:");
		
		Label value = new Label(column1, 1073741824);
		value.setBackground(ColorConstants.white);
		// The bold FontData is reused later for each product name.
		FontData[] fD = value.getFont().getFontData();
		fD[0].setStyle(SWT.BOLD);
		value.setFont(new Font(Display.getDefault(), fD[0]));
		value.setForeground(color);
		value.setText(license.getLicenseNo());
		
		// The company row is added only when StringUtils.isEmpty reports a value.
		if (!StringUtils.isEmpty(license.getCompany())) {
			label = new Label(column1, 1073741824);
			label.setBackground(ColorConstants.white);
			label.setForeground(color);
			label.setText("Company:");

			value = new Label(column1, 1073741824);
			value.setBackground(ColorConstants.white);
			value.setForeground(color);
			value.setText(license.getCompany());
		}
		
		// The vendor row is skipped when the vendor is null or only whitespace.
		if (license.getVendor() != null && license.getVendor().trim().length() > 0) {
			label = new Label(column1, 1073741824);
			label.setBackground(ColorConstants.white);
			label.setForeground(color);
			label.setText("Vendor:");

			value = new Label(column1, 1073741824);
			value.setBackground(ColorConstants.white);
			value.setForeground(color);
			value.setText(license.getVendor());
		}
		
		List<CloverProduct> cloverProducts = license.getProducts();
		if (cloverProducts != null && cloverProducts.size() > 0) {
			// Two-column grid: only the first row carries the 'Products:' caption, and later rows
			// get an empty caption label so values stay in the second column; with 3 products the
			// captions are 'Products:', blank, blank.
			for (int i = 0; i < cloverProducts.size(); i++) {
				label = new Label(column1, 1073741824);
				label.setBackground(ColorConstants.white);
				label.setForeground(color);
				if (i == 0) {
					label.setText("Products:");
				}

				value = new Label(column1, 1073741824);
				value.setBackground(ColorConstants.white);
				value.setFont(new Font(Display.getDefault(), fD[0]));
				value.setForeground(color);
				value.setText(cloverProducts.get(i).getProductInfo());
			}
		}
		
		Composite column2 = new Composite(infoPart, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		// Right-aligned and grabbing spare width, so the expiration date sits at the right edge of
		// the entry.
		gd = new GridData(SWT.RIGHT, SWT.TOP, true, true, 1, 1);
		column2.setLayoutData(gd);
		column2.setLayout(gl);
		
		label = new Label(column2, SWT.NONE);
		label.setBackground(ColorConstants.white);
		label.setForeground(color);
		label.setText("Expiration:");
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false, 0, 0));
		value = new Label(column2, 1073741824);
		value.setBackground(ColorConstants.white);
		value.setForeground(color);
		value.setText(license.getFormattedExpirationDate());
		value.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 0, 0));
		column2.setBackground(ColorConstants.white);
		
		Composite buttonsComposite = new Composite(rightSide, 1073741824);
		// Three columns: the status text grabs the spare width and pushes View and, when present,
		// Remove to the right.
		gl = new GridLayout(3, false);
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginLeft = 11;
		buttonsComposite.setLayout(gl);
		buttonsComposite.setBackground(ColorConstants.white);
		
		// Always created to hold its column; it only gets text, in red, for an expired license.
		Label infoLabel = new Label(buttonsComposite, SWT.NONE);
		if (license.isExpired()) {
			infoLabel.setText("License is expired.");
			infoLabel.setForeground(ColorConstants.red);
		}
		infoLabel.setBackground(ColorConstants.white);
		infoLabel.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));
		
		buttonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
		Button viewButton = new Button(buttonsComposite, SWT.NONE);
		viewButton.setText("View License");
		viewButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens a viewer for this entry's license, titled from ProductCustomization names
				// and the GUI plugin version.
				LicenseDialog licenseDialog = new LicenseDialog(getShell(), ProductCustomization.getShortProductName(), ProductCustomization.getDesignerProductName() + " " + GuiPlugin.getVersion(), license);
				licenseDialog.open();
			}
			
		});

		// Only licenses that report themselves removable get a Remove button.
		if (license.isRemovable()) {
			Button removeButton = new Button(buttonsComposite, SWT.NONE);
			removeButton.setText("Remove");
			removeButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A valid license needs a second confirmation because removing it may disable
					// features; an expired one needs only the first. Removal is keyed by license
					// number.
					boolean result = MessageDialog.openConfirm(getShell(), "License Remove", "Do you really want to remove license?");
					if (result) {
						if (!license.isExpired()) {
							result = MessageDialog.openQuestion(getShell(), "License Remove", "Removal of license can cause disabling of some functionality.\nAre you sure you want to remove license?");
						}
						if (result) {
							ExtensionLoader.licenseManager.removeLicense(license.getLicenseNo());
						}
					}
					// The list is rebuilt even when the user cancels, and the shell is laid out
					// again so the replaced content is sized correctly.
					refreshLicenseList();
					getShell().layout();
				}
				
			});
		}
	}
}
