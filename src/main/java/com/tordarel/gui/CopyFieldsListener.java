/*
 * Menu handler that copies the fields selected in a tree viewer and adds the copies to one output
 * port of the mapping editor; the target port index is read from the data of the menu item that
 * fired the event.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.transform.TransformMappingViewer;
import com.tordarel.gui.editors.transform.model.FieldTE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;

public class CopyFieldsListener extends SelectionAdapter {

    TransformMappingViewer editor;
    TreeViewer viewer;
    
    public CopyFieldsListener(TreeViewer viewer, TransformMappingViewer editor) {
        this.viewer = viewer;
        this.editor = editor;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void widgetSelected(SelectionEvent e) {
        // get selection
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        List dataFields = new ArrayList();
        // iterate selected elements
        for(Iterator it = selection.iterator(); it.hasNext(); ) {
            // Every selected element is cast to FieldTE, so the selection must hold only fields or
            // the cast throws ClassCastException.
            FieldTE field = (FieldTE) it.next();
            // create a copy of field 
            dataFields.add(field.getModel().createCopy());
        }
        // get destination
        MenuItem source = (MenuItem) e.getSource();
        // The menu item's data must be an Integer port index; only the copies, never the selected
        // models, are handed to the port.
        editor.getOutputPortsViewer().addFieldsToPort(dataFields, ((Integer) source.getData()).intValue());
    }
}
