/*
 * Runs under a JFace progress monitor to turn a license number and password into license text
 * through the LicenseLocator service, then parses that text with the extension loader's license
 * manager. Failures are not thrown: each path that fails sets a user message in errorMessage and
 * logs an error status to the plugin log. On success the parsed descriptor is stored through
 * setLicense. Callers read getLicense and getErrorMessage after run returns.
 */
package com.tordarel.gui.dialog;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.LicenseLocator;
import com.tordarel.gui.StringResolver;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;

class LicenseActivationTask implements IRunnableWithProgress {
    /**
     * Reset at the start of each run; null afterwards means no failure was recorded.
     */
    private String errorMessage = null;
    private String licenseNo = null;
    private String password = null;
    private LicenseDescriptor license = null;

    public LicenseActivationTask(String licenseNo, String password) {
        this.licenseNo = licenseNo;
        this.password = password;
    }

    @Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // The total is UNKNOWN, so progress shows as indeterminate.
        monitor.beginTask(DialogMessages.LicenseActivateWizard_Online_activation_in_progress, IProgressMonitor.UNKNOWN);
        errorMessage = null;

		try {
			String licenseKey = null;
			StringResolver service = LicenseLocator.getService();

			// Without a service no resolve call is made.
			if (service == null) {
                errorMessage = DialogMessages.LicenseActivateWizard_Error_while_getting;
				IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), DialogMessages.LicenseActivateWizard_Error_while_getting);
                GuiPlugin.getDefault().getLog().log(status);
                return;
            }

			licenseKey = service.resolve(licenseNo, password);

            // A null key from resolve is reported as a wrong number or password.
            if (licenseKey == null) {
                errorMessage = DialogMessages.LicenseActivateWizard_The_license_number_password;
				IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), DialogMessages.LicenseActivateWizard_The_license_number_password);
                GuiPlugin.getDefault().getLog().log(status);
                return;
            }

			// A blank or whitespace-only key is reported as a failed download.
			if (licenseKey.trim().length() == 0 || licenseKey.getBytes() == null) {
                 IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), DialogMessages.LicenseActivateWizard_Error_downloading_license);
                 errorMessage = DialogMessages.LicenseActivateWizard_Error_downloading_license;//Error downloading licence
                 GuiPlugin.getDefault().getLog().log(status);
                 return;
             }

            try {
				// getBytes uses the platform default charset to turn the key into bytes.
				ByteArrayInputStream byteStream = new ByteArrayInputStream(licenseKey.getBytes());
				LicenseDescriptor licenseDescriptor = ExtensionLoader.licenseManager.parseLicense(byteStream);
                    if (licenseDescriptor == null) {
					IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
							DialogMessages.LicenseActivateWizard_Error_parsing_license);
					errorMessage = DialogMessages.LicenseActivateWizard_Error_parsing_license_This;
					GuiPlugin.getDefault().getLog().log(status);
					return;
				}
				// Expired licenses are still accepted and stored.
				if (licenseDescriptor.isExpired()) {
					 // the date on the license has passed but it does not matter
                 }
                setLicense(licenseDescriptor);
            } catch (Exception e1) {
                e1.printStackTrace();
				// Parsing failures are logged with the exception; the user message gets the
				// exception text, or an empty string when it has none.
				IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(),
						MessageFormat.format(DialogMessages.LicenseActivateWizard_Online_actiovation_failed_colon_param, e1.getMessage()), e1);
				errorMessage = MessageFormat.format(DialogMessages.LicenseActivateWizard_Online_actiovation_failed_dot_param, e1.getMessage() != null ? e1.getMessage() : ""); //$NON-NLS-1$
				GuiPlugin.getDefault().getLog().log(status);
				return;
			}
        } catch (Exception e1) {
            // Failures from the service lookup or resolve land here; a non-null exception message
            // m is appended directly as "(m)" after the base text.
            errorMessage = DialogMessages.LicenseActivateWizard_Online_activation_failed;
            if(e1.getMessage() != null) {
                errorMessage += '(' + e1.getMessage() + ')';
            }
        IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), DialogMessages.LicenseActivateWizard_Communication_error,
                e1);
            GuiPlugin.getDefault().getLog().log(status);
        }
    }

    public LicenseDescriptor getLicense() {
        return license;
    }

    public void setLicense(LicenseDescriptor licenseDescriptor) {
        this.license = licenseDescriptor;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
