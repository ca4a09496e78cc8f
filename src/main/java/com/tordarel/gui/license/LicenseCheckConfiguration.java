package com.tordarel.gui.license;

import org.eclipse.swt.graphics.Image;

/**
 * Container for information about features ad names available at GUI to form better error output for license check failures.
 */
public class LicenseCheckConfiguration {
	/**
	 * Every field is optional; null means the default callback supplies its own image, text or
	 * behaviour.
	 */
	private LicenseCheckCallback customCheckCallback = null;
	private String checkedFeatureDescription = null;
	private String licenseWizardInfoText = null;
	private Image licenseWizardImage = null; 
	private String licenseWizardFooterText = null;
	private LicenseManagerHost wizardCustomizer = null;
	
    /**
     * @param checkedFeatureDescription
     */
    public LicenseCheckConfiguration(String checkedFeatureDescription) {
	    super();
	    this.checkedFeatureDescription = checkedFeatureDescription;
    }

    /**
     * @param licenseWizardInfoText
     * @param licenseWizardImage
     */
    public LicenseCheckConfiguration(String licenseWizardInfoText, Image licenseWizardImage) {
	    super();
	    this.licenseWizardInfoText = licenseWizardInfoText;
	    this.licenseWizardImage = licenseWizardImage;
    }

    public LicenseCheckConfiguration() {
    	super();
    }

	/**
     * @return the customCheckCallback
     */
    public LicenseCheckCallback getCustomCheckCallback() {
    	return this.customCheckCallback;
    }

	/**
     * @param customCheckCallback the customCheckCallback to set
     */
    public void setCustomCheckCallback(LicenseCheckCallback customCheckCallback) {
    	this.customCheckCallback = customCheckCallback;
    }

	/**
     * @return the checkedFeatureDescription
     */
    public String getCheckedFeatureDescription() {
    	return this.checkedFeatureDescription;
    }

	/**
     * @param checkedFeatureDescription the checkedFeatureDescription to set
     */
    public void setCheckedFeatureDescription(String checkedFeatureDescription) {
    	this.checkedFeatureDescription = checkedFeatureDescription;
    }

	/**
     * @return the licenseWizardInfoText
     */
    public String getLicenseWizardInfoText() {
    	return this.licenseWizardInfoText;
    }

	/**
     * @param licenseWizardInfoText the licenseWizardInfoText to set
     */
    public void setLicenseWizardInfoText(String licenseWizardInfoText) {
    	this.licenseWizardInfoText = licenseWizardInfoText;
    }

	/**
     * @return the licenseWizardImage
     */
    public Image getLicenseWizardImage() {
    	return this.licenseWizardImage;
    }

	/**
     * @param licenseWizardImage the licenseWizardImage to set
     */
    public void setLicenseWizardImage(Image licenseWizardImage) {
    	this.licenseWizardImage = licenseWizardImage;
    }

	/**
     * @return the licenseWizardFooterText
     */
    public String getLicenseWizardFooterText() {
    	return this.licenseWizardFooterText;
    }

	/**
     * @param licenseWizardFooterText the licenseWizardFooterText to set
     */
    public void setLicenseWizardFooterText(String licenseWizardFooterText) {
    	this.licenseWizardFooterText = licenseWizardFooterText;
    }

	/**
     * @return the wizardCustomizer
     */
    public LicenseManagerHost getWizardCustomizer() {
    	return wizardCustomizer;
    }

	/**
	 * @param wizardCustomizer the wizardCustomizer to set
	 */
    public void setWizardCustomizer(LicenseManagerHost wizardCustomizer) {
    	this.wizardCustomizer = wizardCustomizer;
    }

}
