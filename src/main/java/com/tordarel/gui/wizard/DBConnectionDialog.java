/*
 * Shows a DBConnectionPage in a dialog that carries lock state for the connection. The constructor
 * copies the locked flag and lock message from the page's properties into the locking helper.
 * Pressing Finish captures the page's connection properties, and lockAndGetProperties then writes
 * the lock state into them.
 */
package com.tordarel.gui.wizard;

import com.tordarel.gui.Lockable;
import com.tordarel.gui.LockData;
import com.tordarel.gui.PropertiesLock;
import com.tordarel.gui.jface.dialogs.WizardPageDialog;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.descriptors.DbConnectionDescriptor;
import com.tordarel.gui.wizard.dbconnection.DBConnectionPage;

import java.util.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for Connecting database.
 */
public class DBConnectionDialog extends WizardPageDialog {

    private DBConnectionPage page;

    private Properties connectionProperties;

    public DBConnectionDialog(Shell shell, DBConnectionPage page) {
        super(shell, page, DBConnection.class);
        this.page = page;
        
        String lockedValue = page.getAllProperties().getProperty(
				DbConnectionDescriptor.LOCKED_PROPERTY.getName());
        
        String lockMessage = page.getAllProperties().getProperty(
				DbConnectionDescriptor.LOCK_MESSAGE_PROPERTY.getName());
        
        // parseBoolean accepts only "true", in any letter case. Any other value, or no value,
        // leaves the connection unlocked and drops the message.
        if (lockedValue != null && Boolean.parseBoolean(lockedValue)) {
        	this.getLockingHelper().setLockData(
        			new LockData(true, lockMessage));
        } else {
        	this.getLockingHelper().setLockData(
        			new LockData(false, null));
        }
    }
    @Override
    protected void buttonPressed(int buttonId) {
        // The properties are captured before the password check. On a wrong password, the early
        // return skips super, so the dialog stays open.
        if (buttonId == IDialogConstants.FINISH_ID) {
            connectionProperties = page.getConnectionProperties();
            if (!page.isCorrectPassword()) {
                return;
            }
        }
        super.buttonPressed(buttonId);
    }
    
    /**
     * Returns the properties captured on Finish, with the lock data applied under DBConnection's
     * keys. Before Finish, connectionProperties is null.
     */
    public Properties lockAndGetProperties() {
    	Lockable lockable = new PropertiesLock(connectionProperties,
    			DBConnection.LOCK_PROPERTY,
    			DBConnection.LOCK_MESSAGE_PROPERTY);
    	
    	this.getLockingHelper().getLockData().applyTo(lockable);
    	
    	return connectionProperties;
    }
}
