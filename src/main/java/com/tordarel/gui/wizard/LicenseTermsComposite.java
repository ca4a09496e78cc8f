/*
 * Shows the license terms that apply to a license. It offers a list of product terms, shows the
 * selected terms either in an embedded browser or through a link that opens them externally, and
 * provides accept and do-not-accept radio buttons. setLicense looks up the terms, and
 * addLicenseTerms and updateTermsList keep the list widget in step with licenseTerms by index.
 * Selecting a list row loads that entry's URL. Callers read the chosen radio through the button
 * getters.
 */
package com.tordarel.gui.wizard;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.license.LicenseProductInfo;
import com.tordarel.gui.license.LicenseTermsRegistry;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class LicenseTermsComposite extends Composite  {
	
	/**
	 * Index i of this list matches row i of termsList, and both selection listeners rely on that.
	 */
	List<LicenseProductInfo> licenseTerms = new ArrayList<LicenseProductInfo>();
	
    org.eclipse.swt.widgets.List termsList = null;
    Button doNotAcceptButton = null;
    Button acceptButton = null;
    Browser browser = null;
    Composite buttonsComposite = null;
    Composite termsListComposite = null;
    private boolean buttonsVisible = true;
    
    public void setButtonsVisible(boolean visible) {
    	if (buttonsComposite != null) {
    		buttonsComposite.setVisible(visible);
    	}
        this.buttonsVisible = visible;
    }
    
    public void clearLicenseTerms() {
        licenseTerms.clear();
        updateTermsList();
    }
    
    public void addLicenseTerms(LicenseProductInfo terms) {
        licenseTerms.add(terms);
        updateTermsList();
    }
    
    /**
     * Rebuilds the list from the registry's matches for the descriptor. The list area is hidden
     * when exactly one set of terms matches, whose page updateTermsList loads anyway, and shown
     * for zero or several matches. A null descriptor only clears the list.
     */
    public void setLicense(LicenseDescriptor licenseDescriptor) {
        clearLicenseTerms();
        if (licenseDescriptor != null) {
            java.util.List<LicenseProductInfo> matchingTerms = LicenseTermsRegistry.getInstance().getTermsFor(licenseDescriptor);
            for (LicenseProductInfo licenseTermsLocation: matchingTerms) {
                addLicenseTerms(licenseTermsLocation);
            }
            boolean showTermsList = licenseTerms.size() != 1;
            showTermsList(showTermsList);
        }
    }

    /**
     * Rebuilds the list rows from the product names and selects the do-not-accept radio. The
     * browser first shows the no-license page; when any terms exist, the first row is selected and
     * its URL replaces that page.
     */
    public void updateTermsList() {
    	String[] items = new String[licenseTerms.size()];
    	for (int i = 0; i < licenseTerms.size(); i++) {
    		items[i] = licenseTerms.get(i).getProductName();
    		if (licenseTerms.get(i).getLicenseType() != null) {
    		}
    	}
    	
    	if (termsList != null && doNotAcceptButton != null) {
    		termsList.setItems(items);
    		doNotAcceptButton.setSelection(true);
    	}
    	
    	if (browser != null) {
    		browser.setText(WizardMessages.LicenseTermsComposite_no_license_available_page);
    	}
    	
    	if (items.length > 0) {
    		termsList.select(0);
    		if (browser != null) {
    			browser.setUrl(licenseTerms.get(0).getLicenseUrl());
    		}
    	}
    }
	
	public LicenseTermsComposite(Composite parent, int style) {
		super(parent, style);
		createControls();
	}
	
	/**
	 * Builds in grid order: the heading label, the terms list area, then either the browser or the
	 * external link, and last the radios. termsListComposite is created before the browser so it
	 * sits above it, but its layout data is set only afterwards.
	 */
	private void createControls() {
        GridData gridData = null;
        
        this.setLayout(new GridLayout(1, false));
        
        Label selectLicenseTerms = new Label(this, SWT.NONE);
        selectLicenseTerms.setText(WizardMessages.LicenseTermsComposite_select_license_terms);       
        
        termsListComposite = new Composite(this, SWT.NONE);
        FillLayout layout = new FillLayout();
        termsListComposite.setLayout(layout);
        
        // Whether an embedded browser is available decides between showing the terms inline and
        // offering a link to an external browser.
        IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
        
    	if (browserSupport.isInternalWebBrowserAvailable()) {
        	browser = new Browser(this, SWT.BORDER);
            gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
            browser.setLayoutData(gridData); 
    	} else {
    		Link licenseTermsLink = new Link(this, SWT.NONE);
    		licenseTermsLink.setText("<a>Click to view license terms ...</a>");
    		licenseTermsLink.addSelectionListener(new SelectionAdapter() {
    			@Override
    			public void widgetSelected(SelectionEvent e) {
    				// The row selected in termsList picks which terms to open.
    				LicenseProductInfo terms = licenseTerms.get(termsList.getSelectionIndex());
    				String licenseUrl =  terms.getLicenseUrl();
    				try {
    					// toFileURL turns a platform URL into a local file URL that the external
    					// browser can open. Any failure is written to the plugin log and shown in
    					// an error dialog.
    					URL fileURL = FileLocator.toFileURL(new URL(licenseUrl));
    					browserSupport.getExternalBrowser().openURL(fileURL);
    				} catch (Exception ex) {
    					IStatus status = new Status(
    							IStatus.ERROR,
    							GuiPlugin.getID(),
    							"Cannot open license terms: " + ex.getMessage(),
    							ex);
    					GuiPlugin.getDefault().getLog().log(status);
    					ErrorDialog.openError(getShell(), "Error", null, status);
    				}
    			}
    		});
    	}
    	
    	GridData termsListCompositeGridData = createTermsGridData();
    	termsListComposite.setLayoutData(termsListCompositeGridData);
    	
        // The list scrolls inside a fixed-height area. The expand flags plus the minimum size make
        // scrollbars appear only once the list is larger than the visible area.
        final ScrolledComposite sc = new ScrolledComposite(termsListComposite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        termsList = new org.eclipse.swt.widgets.List(sc, SWT.SINGLE);
        sc.setContent(termsList);
        
		termsList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				if (browser != null) {
					LicenseProductInfo terms = licenseTerms.get(termsList.getSelectionIndex());
					browser.setUrl(terms.getLicenseUrl());
				}
			}
		});
        
        gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
        termsList.setLayoutData(gridData); 

        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
        termsList.setSize(termsList.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        sc.setMinSize(termsList.computeSize(SWT.DEFAULT, SWT.DEFAULT));
       
        buttonsComposite = new Composite(this, SWT.NONE);
        buttonsComposite.setLayout(new GridLayout(1, true));
        buttonsComposite.setVisible(buttonsVisible);
        
        // Both radios share buttonsComposite, so the user can select only one of them;
        // do-not-accept starts selected.
        acceptButton = new Button(buttonsComposite, SWT.RADIO);
        acceptButton.setText(WizardMessages.LicenseTermsComposite_i_accept_license_terms);
        
        doNotAcceptButton = new Button(buttonsComposite, SWT.RADIO);
        doNotAcceptButton.setSelection(true);
        doNotAcceptButton.setText(WizardMessages.LicenseTermsComposite_i_do_not_accept);
	}
	
	/**
	 * Setting exclude removes the area from the grid so that no blank space is left. A fresh
	 * GridData is built each time, and layout() applies it.
	 */
	private void showTermsList(boolean visible) {
		GridData termsListGridData = createTermsGridData();
		termsListGridData.exclude = !visible;
		termsListComposite.setLayoutData(termsListGridData);
		termsListComposite.setVisible(visible);
		layout();
	}
	
	/**
	 * Fills horizontally with a 70-pixel height hint. createControls and showTermsList both use
	 * it, so the area has the same size in both cases.
	 */
	private GridData createTermsGridData() {
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.heightHint = 70;
		return gridData;
	}

	public Button getDoNotAcceptButton() {
		return doNotAcceptButton;
	}

	/**
	 * Replaces only the reference, so updateTermsList then selects the given button instead of the
	 * one built here.
	 */
	public void setDoNotAcceptButton(Button doNotAcceptButton) {
		this.doNotAcceptButton = doNotAcceptButton;
	}

	public Button getAcceptButton() {
		return acceptButton;
	}

	public void setAcceptButton(Button acceptButton) {
		this.acceptButton = acceptButton;
	}
	
	
}
