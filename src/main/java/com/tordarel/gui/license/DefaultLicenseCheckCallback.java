package com.tordarel.gui.license;

import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.dialog.LicenseDialog2;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.license.LicenseManager;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Default implementation of admission check feedback for situations where the custom admission callback is not specified.
 * The error is reported to the user with license management dialog. This class provides mapping between product IDs 
 * and product names for more comprehensible error messages. 
 *  
 */
public class DefaultLicenseCheckCallback implements LicenseCheckCallback {


	private Map<String, String> featureNames;
	
	public static Image LICENSE_REQUIRED_IMAGE = IconRegistry.getImage("icons/licenseRequired.png");
	public static Image LICENSE_EXPIRED_IMAGE = IconRegistry.getImage("icons/expiredProduct.png");

	/**
	 * Default constructor
	 * 
	 * 
	 */
	public DefaultLicenseCheckCallback() {
		super();
		this.initFeatureNames();
	}

	/**
	 * Features not in this map fall back to their raw id in messages.
	 */
	private void initFeatureNames() {
		this.featureNames = new HashMap<String, String>();
		
		// register all features available in GUI
		this.featureNames.put("com.tordarel.gui", ProductCustomization.getDesignerProductName());
	}
	
	/**
	 * Report failed license module admission check with the license dialog.
	 * Admission check with this callback always fail. 
	 */
	public boolean checkFailed(LicenseCheckInfo checkInfo, LicenseCheckConfiguration checkConfiguration) {
		Image img = null;
		if (checkConfiguration != null) img = checkConfiguration.getLicenseWizardImage();
		// With no configured image: no licenses, or licenses that are not expired, use the
		// required image; otherwise the expired image.
		if (img == null) {
			List<LicenseDescriptor> licenses = LicenseManager.getInstance().getAllLicenses();
			if ((licenses == null) || (licenses.size() == 0)) 
				img = LICENSE_REQUIRED_IMAGE;
			else
				//TODO check if there is something valid without having to distinguish between different products which is not possible here
				if (LicenseManager.getInstance().isExpired(null)) {
					img = LICENSE_EXPIRED_IMAGE;
				} else {
					img = LICENSE_REQUIRED_IMAGE;
				}
		}
		
		String infoText = null;
		if (checkConfiguration != null) infoText = checkConfiguration.getLicenseWizardInfoText();  
		if (infoText == null) {
			List<LicenseDescriptor> licenses = LicenseManager.getInstance().getAllLicenses();
			// Info text is built only when there is no license or the licenses are not expired;
			// for expired licenses it stays null.
			if ((licenses == null) || (licenses.size() == 0) || !LicenseManager.getInstance().isExpired(null)) {
				String featureDescription;
				// A configured feature description wins over the name looked up from the feature
				// id.
				if (checkConfiguration != null && checkConfiguration.getCheckedFeatureDescription() != null)
					featureDescription = checkConfiguration.getCheckedFeatureDescription();
				else {
					String featureId = checkInfo.getFeatureId();
					featureDescription = getFeatureName(featureId);
				}
				infoText=MessageFormat.format(LicenseMessages.DefaultLicenseCheckCallback_you_do_not_have, featureDescription);
			}
		}
		
		String footerText = null;
		if (checkConfiguration != null) footerText = checkConfiguration.getLicenseWizardFooterText();
		
		LicenseManagerHost customizer = null;
		if (checkConfiguration != null) customizer = checkConfiguration.getWizardCustomizer();
		
		LicenseDialog2.openActivationWizard(Display.getDefault().getActiveShell(), img, infoText, footerText, customizer, checkInfo);
		return false;
	}

	private String getFeatureName(String featureId) {
		if (this.featureNames.containsKey(featureId))
			return this.featureNames.get(featureId);
		else
			return featureId;
	}
}
