/*
 * Dialog that runs a graph-parameter wizard under a lock and turns the wizard's parameters into
 * annotated properties that carry the lock state.
 */
package com.tordarel.gui.wizard.graphParameter;

import com.tordarel.commons.properties.AnnotatedProperties;
import com.tordarel.gui.LockData;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.jface.dialogs.LockableWizardDialog;
import com.tordarel.gui.model.GraphParameter;

import java.util.Properties;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

/**
 * A lockable wizard dialog that provides the graph parameters of its wizard
 * together with their lock annotations.
 * 
 */
public class GraphParameterPropertiesPage extends LockableWizardDialog {

    public GraphParameterPropertiesPage(Shell parentShell, IWizard wizard, Lockable lockable) {
        super(parentShell, wizard, lockable);
        // Registers GraphParameter as the lockable class with the locking helper.
        getLockingHelper().setLockableClass(GraphParameter.class);
    }

    public AnnotatedProperties createAnnotatedProperties() {
        AnnotatedProperties annotatedProperties = new AnnotatedProperties();
        // The wizard must be a GraphParameterWizard or this cast fails; every key and value it
        // holds is copied as is.
        Properties properties = ((GraphParameterWizard) getWizard()).getGraphParameters();
        annotatedProperties.putAll(properties);

        // lock properties
        LockData lockData = getLockingHelper().getLockData();
        // When unlocked, no lock annotations are added, so only the copied parameters remain.
        if (lockData.isLocked()) {
            annotatedProperties.setAnnotation(GraphParameter.LOCK_PROPERTY, Boolean.TRUE.toString());
            annotatedProperties.setAnnotation(GraphParameter.LOCK_MESSAGE_PROPERTY, lockData.getLockMessage());
        }

        return annotatedProperties;
    }

}
