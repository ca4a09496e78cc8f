/*
 * A dialog that shows items from a content provider and label provider in a scrolling,
 * fixed-height list and reports which ones the user picked. Settings given before opening are kept
 * in fields and applied when createListViewer builds the viewer. The label provider and input are
 * also pushed to a viewer that already exists, and changing multi-select or read-only rebuilds the
 * viewer. The chosen items are tracked from post-selection events, read once more on OK, and stay
 * available from getSelection after the dialog closes.
 */
package com.tordarel.gui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Simple dialog with a {@link ScrolledComposite} containing a
 * {@link ListViewer}.
 */
public class SheetSelectionDialog extends Dialog {

	private String title;
	private String listLabel;
	private Label labelWidget;
	private ScrolledComposite scrollComposite;
	private ListViewer listViewer;
	private IContentProvider contentProvider;
	private ILabelProvider labelProvider;
	private Object input;
	/**
	 * Both start empty, so getSelection returns an empty selection if the user picks nothing.
	 */
	private IStructuredSelection initialSelection = new StructuredSelection();
	private IStructuredSelection selection = new StructuredSelection();
	private boolean allowMultiselect;	// default false (SWT.SINGLE)
	private boolean readOnly;	// default false (not read-only)
	/**
	 * When true, double-clicking a non-empty selection acts like OK.
	 */
	private boolean closeOnDoubleClick;

	public SheetSelectionDialog(Shell parentShell, String title, String listLabel) {
		super(parentShell);
		this.title = title;
		this.listLabel = listLabel;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}
	
	public void setListLabel(String text) {
		listLabel = text;
		// labelWidget is null until the dialog area is built; before that, the text is only stored
		// for createListArea.
		if (labelWidget != null) {
			labelWidget.setText(listLabel);
			labelWidget.redraw();
		}
	}

	public void setCloseOnDoubleClick(boolean closeOnDoubleClick) {
		this.closeOnDoubleClick = closeOnDoubleClick;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		createListArea(composite);
		return composite;
	}
	
	protected void createListArea(Composite composite) {
		labelWidget = new Label(composite, SWT.NONE);
		labelWidget.setText(listLabel);
		GridData labelGd = new GridData();
		labelGd.horizontalAlignment = GridData.FILL;
		labelWidget.setLayoutData(labelGd);
		
		Composite wrappingFillComposite = new Composite(composite, SWT.BORDER);
		wrappingFillComposite.setLayout(new FillLayout());
		GridData listWrappingCompositeGd = new GridData(GridData.FILL_BOTH);
		// A fixed 150 px height hint, so a longer list scrolls inside the ScrolledComposite
		// instead of growing the dialog.
		listWrappingCompositeGd.heightHint = 150;
		wrappingFillComposite.setLayoutData(listWrappingCompositeGd);
		
		scrollComposite = new ScrolledComposite(wrappingFillComposite, SWT.V_SCROLL);
		scrollComposite.setExpandHorizontal(true);
		scrollComposite.setExpandVertical(true);
		
		createListViewer();
		updateScrollMinHeight();
	}

	private void createListViewer() {
		// The style is fixed at creation, which is why changing allowMultiselect needs a new
		// viewer.
		listViewer = new ListViewer(scrollComposite, allowMultiselect ? SWT.MULTI : SWT.SINGLE);
		listViewer.setContentProvider(contentProvider);
		listViewer.setInput(input);
		listViewer.setSelection(initialSelection);
		// Read-only is shown as a disabled list control, so the user cannot change the selection.
		listViewer.getControl().setEnabled(!readOnly);
		if (labelProvider != null) {
			listViewer.setLabelProvider(labelProvider);	// maybe not necessary; adding the same does no harm
		}
		
		final ISelectionChangedListener listener = new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Post-selection events can arrive later than plain selection changes, so
				// okPressed reads the selection once more before closing.
				selection = (IStructuredSelection) listViewer.getSelection();
			}
		};
		listViewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				if (closeOnDoubleClick && !event.getSelection().isEmpty()) {
					okPressed();
				}
			}
		});
		listViewer.addPostSelectionChangedListener(listener);
		
		// The list becomes the scrolled content, and the min height set afterwards decides when
		// the scroll bar appears.
		scrollComposite.setContent(listViewer.getControl());
	}
	
	private void updateScrollMinHeight() {
		if (listViewer != null && scrollComposite != null) {
			Point defaultSize = listViewer.getControl().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			// A min height equal to the list's preferred height makes the ScrolledComposite scroll
			// once the list is taller than the visible area.
			scrollComposite.setMinHeight(defaultSize.y);
			scrollComposite.layout();
		}
	}
	
	public void setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		if (listViewer != null) {
			listViewer.setLabelProvider(labelProvider);
		}
	}

	public void setInput(Object input) {
		this.input = input;
		if (listViewer != null) {
			listViewer.setInput(input);
		}
		// A new input changes the item count and with it the list's preferred height.
		updateScrollMinHeight();
	}
	
	public void setContentProvider(IContentProvider provider) {
		// Only stored: it takes effect when the viewer is next created, not on a viewer that
		// already exists.
		this.contentProvider = provider;
	}
	
	@Override
	protected void okPressed() {
		// use post selection changed listener but ensure it got the latest selection
		selection = (IStructuredSelection) listViewer.getSelection();
		super.okPressed();
	}
	
	/**
	 * The last selection captured; it is still readable after the dialog closes.
	 */
	public IStructuredSelection getSelection() {
		return selection;
	}

	/**
	 * So far, the selection has to be set before list viewer creation.
	 */
	public void setInitialSelection(IStructuredSelection selection) {
		this.initialSelection = selection;
	}

	public boolean isAllowMultiselect() {
		return allowMultiselect;
	}

	public void setAllowMultiselect(boolean allowMultiselect) {
		// The viewer is rebuilt only when the value actually changes.
		if (this.allowMultiselect != allowMultiselect) {
			this.allowMultiselect = allowMultiselect;
			recreateListViewer();
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		if (this.readOnly != readOnly) {
			this.readOnly = readOnly;
			recreateListViewer();
		}
	}
	
	/**
	 * Recreates the list viewer control. The previously set {@link IContentProvider},
	 * {@link ILabelProvider}, input and initial selection are applied again.
	 */
	private void recreateListViewer() {
		// scrollComposite is null until createListArea runs, so before the dialog opens only the
		// field changes. The old control is disposed before the new viewer becomes the scrolled
		// content.
		if (scrollComposite != null) {
			listViewer.getControl().dispose();
			createListViewer();
		}
	}
}
