package com.tordarel.gui.jface.viewers;

import java.text.Format;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Text cell editor with a dots button at the right edge: users can type the value or open a dialog
 * that returns a new one.
 */
public abstract class EditableDialogCellEditor extends CommonCellEditor {
	
	public static final String CELL_EDITOR_IMG_DOTS_BUTTON = "cell_editor_dots_button_image"; //$NON-NLS-1$
	
	private static final int DEFAULT_STYLE = SWT.NONE;
	
	static { 
		// Registered once per class load, so every instance shares the same image-registry entry.
		JFaceResources.getImageRegistry().put(EditableDialogCellEditor.CELL_EDITOR_IMG_DOTS_BUTTON, 
				ImageDescriptor.createFromFile(DialogCellEditor.class,"images/dots_button.gif"));
	}  // registers the image of the dots button

    /**
     * Internal class for laying out the dialog.
     */
	private class ButtonLayout extends Layout {
		public void layout(Composite editor, boolean force) {
			Rectangle bounds = editor.getClientArea();
			Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
			// Contents is null until createContents runs, and layout can be triggered before that.
			if (contents != null) {
				// The text takes the width left after the button; for a 200-pixel cell and a
				// 30-pixel button, the text gets 170 and the button starts at 170.
				contents.setBounds(0, 0, bounds.width - size.x, bounds.height);
			}
			button.setBounds(bounds.width - size.x, 0, size.x, bounds.height);
		}

		public Point computeSize(Composite editor, int wHint, int hHint,
				boolean force) {
			if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
				// When both hints are given they are used unchanged.
				return new Point(wHint, hHint);
			}
			Point contentsSize = contents.computeSize(SWT.DEFAULT,
					SWT.DEFAULT, force);
			Point buttonSize = button.computeSize(SWT.DEFAULT, SWT.DEFAULT,
					force);
			//Just return the button width to ensure the button is not clipped
			// if the label is long.
			//The label will just use whatever extra width there is
			Point result = new Point(buttonSize.x, Math.max(contentsSize.y,
					buttonSize.y));
			return result;
		}
	}
	
	private Composite composite;
	private Control contents;
	private Button button;
	
	protected EditableDialogCellEditor(Composite parent, Class<?> type) {
		this(parent, DEFAULT_STYLE, type);
	}
    
	protected EditableDialogCellEditor(Composite parent, int style,	Class<?> type, Format format) {
		super(parent, style, type, format);
	}
	
	protected EditableDialogCellEditor(Composite parent, int style, Class<?> type) {
		this(parent, style, type, null);
	}

    /**
     * Creates the button which opens the dialog.
     * 
     * @param parent
     *            the parent control
     * @return the new button control
     */
    protected Button createButton(Composite parent) {
		Button result = new Button(parent, SWT.DOWN);
		result.setText("..."); //$NON-NLS-1$
		return result;
	}
	
    /** Keep track of listeners for pressed/released on the button control */
	private Set<KeyListener> keyListeners = new HashSet<KeyListener>(); 
	
	/**
	 * Add a listener for when the keys seen on the button are pressed/released
	 * @param listener
	 */
	public void addKeyListener(KeyListener listener) {
		keyListeners.add(listener);
	}
	
	/**
	 * Remove a listener for when the keys seen on the button are pressed/relased
	 * @param listener
	 */
	public void removeKeyListener(KeyListener listener) {
		keyListeners.remove(listener);
	}
	
	/**
	 * Notifies all listeners for keypress
	 * @param e
	 */
	private void notifyKeyPressed(KeyEvent e) {
		for (KeyListener l : keyListeners)
			l.keyPressed(e);
	}

	/**
	 * Notifies all listeners for keyrelease
	 * @param e
	 */
	private void notifyKeyReleased(KeyEvent e) {
		for (KeyListener l : keyListeners)
			l.keyReleased(e);
	}

	/**
     * Creates the text control in which the cell editor's value is edited.
     * 
     * @param cell
     *            the parent composite
     * @return the control showing the cell editor's value
     */
	protected Control createContents(Composite cell) {
		return super.createControl(cell);
	}
	
    /**
     * Creates the composite holding the text control and the button, its
     * layout, and registers the needed listeners.
     */
    @Override
    protected Control createControl(Composite parent) {
        Font font = parent.getFont();
        Color bg = parent.getBackground();

        composite = new Composite(parent, getStyle());
        composite.setFont(font);
        composite.setBackground(bg);
        composite.setLayout(new ButtonLayout());
		
		// Leaving the composite applies the current value, so clicking elsewhere commits the edit.
		composite.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				fireApplyEditorValue();
			}
		});

		// Contents must exist before the button so the layout finds both; createContents calls the
		// text editor's createControl to build the inner text field.
		contents = createContents(composite);
        button = createButton(composite);
        button.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				notifyKeyPressed(e);
			}

			public void keyReleased(KeyEvent e) {
				notifyKeyReleased(e);
			}
        });
        
        button.setFont(font);
        
        button.addKeyListener(new KeyAdapter() {
        	public void keyReleased(KeyEvent e) {
        		// Escape released on the button cancels the edit, as it would in the text field.
        		if (e.character == '\u001b') {// Escape character
                    fireCancelEditor();
        		}
			}
        });

        button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
            	
            	// Ignores clicks that reach a hidden editor, so no dialog appears for a cell that
            	// is no longer shown.
            	if (!composite.isVisible()) {
                	// composite not visible => do nothing
            		return;
            	}
				
            	// While the text field still has focus, the first click only commits the typed
            	// text; another click opens the dialog.
            	if (text.isFocusControl()) {
            		// cell editor text value is not applied => do it now
            		applyEditorValue();
					return;
				}
                				
                Object newValue = openDialogBox(composite);
                // Null from openDialogBox means no change; nothing is validated or applied.
                if (newValue != null) {
                	boolean newValidState = isCorrect(newValue);
                	if (newValidState) {
                		markDirty();
                        doSetValue(newValue);
                	} else {
                		// An invalid result is not stored; the error message pattern receives the
                		// rejected value as {0}.
                		setErrorMessage(MessageFormat.format(getErrorMessage(), newValue.toString()));
                	}
                    // Applied in both branches, so the viewer also sees a rejected value together
                    // with its error state.
                    fireApplyEditorValue();
                }
			}
        });
        
        // The editor starts out valid, so applying the initial value is not rejected.
        setValueValid(true);
        
        return composite;
    }
    
    protected void doSetFocus() {
        // Focus goes to the button, not the text, so keyboard input first reaches the button
        // listeners.
        button.setFocus();
    }
    
    protected abstract Object openDialogBox(Control cellEditorWindow) ;

	public void applyEditorValue() {
		fireApplyEditorValue();
	}
	
	public Control getContents() {
		return contents;
	}

}
