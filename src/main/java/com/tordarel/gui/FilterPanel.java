/*
 * Builds a one-row filter bar (label, text field, clear button) above a tree viewer and keeps the
 * viewer in step with the text. Every edit, whether typed, cleared by the button or cleared by
 * Escape, goes through the text's modify listener, which refreshes and expands the tree and then
 * tints the field to show the outcome. Callers can add their own modify listeners and enable or
 * disable the field and button together.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataFieldsPanel;
import com.tordarel.gui.utils.IconRegistry;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.aldetec.util.string.StringUtils;

public abstract class FilterPanel {

	
	protected Text filterText;
	private ToolItem clearButton;
	private Color defaultBackground;
	

	public FilterPanel(final Composite mainComposite, final TreeViewer treeViewer) {
		
		Composite filterComposite = new Composite(mainComposite, SWT.NONE);
		// Three columns hold the label, the text field and the clear button; only the field grabs
		// extra width.
		filterComposite.setLayout(new GridLayout(3, false));
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label filterLabel = new Label(filterComposite, SWT.NONE);
		filterLabel.setText("Filter: ");
		filterLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));

		filterText = new Text(filterComposite, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 200;
		filterText.setLayoutData(gd);
		
		// Captured before any tinting, so a blank filter can give the field its original colour
		// back.
		defaultBackground = filterText.getBackground();
		
		ToolBar toolbar = new ToolBar(filterComposite, SWT.FLAT | SWT.HORIZONTAL);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		clearButton = new ToolItem(toolbar, SWT.PUSH);
		clearButton.setImage(IconRegistry.getImage("icons/delete_edit.gif")); //$NON-NLS-1$
		clearButton.setToolTipText("Clear filter");
		clearButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Setting the text fires the modify listener below, so clearing also refreshes the
				// tree and resets the colour.
				filterText.setText("");
			}
		});
		
		filterText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				treeViewer.refresh();
				// Expanding after the refresh makes matches deep in the tree visible at once.
				treeViewer.expandAll();
				
				// The empty-tree test comes first, so a tree with no items shows the error colour
				// even when the filter is blank; only a non-empty tree with blank text gets the
				// default background.
				if (treeViewer.getTree().getItemCount() == 0) {
					filterText.setBackground(MetadataFieldsPanel.ERROR_COLOR);
				} else if (StringUtils.isBlank(filterText.getText())) {
					filterText.setBackground(defaultBackground);
				}  else {
					filterText.setBackground(mainComposite.getParent().getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
				}
			}
		});
		
		filterText.addTraverseListener(new TraverseListener() {
			
			@Override
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					// Cancelling the traversal keeps Escape from its default action, such as
					// closing an enclosing dialog; the field is cleared instead.
					e.doit = false;
					e.detail = SWT.TRAVERSE_NONE;
					
					filterText.setText(""); //$NON-NLS-1$
				}
			}
			
		});
	}
	
	
	/**
	 * @see Text#addModifyListener(ModifyListener)
	 */
	public void addModifyListener(ModifyListener listener) {
		filterText.addModifyListener(listener);
	}
	
	public void setEnabled(boolean enabled) {
		filterText.setEnabled(enabled);
		clearButton.setEnabled(enabled);
	}
	
	
}
