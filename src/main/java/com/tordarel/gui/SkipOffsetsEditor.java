/*
 * Builds a small SWT row (label, numeric text field, up/down buttons) that edits the spreadsheet
 * mapping's default skip and pushes it into the skip of each mapped cell, row and column entry of
 * the CellsMapping. Typing a number sets the default and overwrites every mapped entry's skip with
 * it, while the arrow buttons shift the default and each mapped entry's skip by the same delta,
 * clamped at zero. A listener on the mapping redisplays the field when DefaultSkip changes, and
 * updatingEnabled keeps that redisplay from being applied to the cells again. The optional
 * MappingStateMonitor greys and italicizes the field whenever isAllMapped reports false.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.spreadsheet.mapping.model.HeaderRangesGroup;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Editor of the global data offset (default skip) of a spreadsheet mapping,
 * applies offset changes to the mapped cells.
 */
public class SkipOffsetsEditor implements SpreadsheetMapping.SpreadsheetMappingListener {
	
	private Composite container;
	
	private SpreadsheetMapping spreadsheetMapping;

	private CellsMapping cellsMapping;
	
	private CellPropertiesModel propertiesProvider;
	
	/**
	 * May be null; then no italic font is created and the field is never restyled.
	 */
	private MappingStateMonitor offsetsTracker;

	/**
	 * Created only when offsetsTracker is non-null, and disposed together with the container.
	 */
	private Font italicFont;
	
	private Text offsetText;
	
	/**
	 * False only while refreshOffsetText writes into the field, so the modify listener ignores
	 * that programmatic change and does not push the default skip into the cells a second time.
	 */
	private boolean updatingEnabled = true;
	
	public SkipOffsetsEditor(SpreadsheetMapping spreadsheetMapping, CellsMapping cellsMapping, 
			MappingStateMonitor offsetsTracker) {
		this(spreadsheetMapping, cellsMapping, null, offsetsTracker);
	}

	/**
	 * When the three-argument constructor is used, setPropertiesProvider supplies the provider
	 * that the offset changes later call resetProperty on.
	 */
	public SkipOffsetsEditor(SpreadsheetMapping spreadsheetMapping, CellsMapping cellsMapping, 
			CellPropertiesModel cellMappingPropertiesProvider, MappingStateMonitor offsetsTracker) {
		this.spreadsheetMapping = spreadsheetMapping;
		this.cellsMapping = cellsMapping;
		this.propertiesProvider = cellMappingPropertiesProvider;
		this.offsetsTracker = offsetsTracker;
	}
	
    /**
     * Creates the visual components of offsets composite and initializes the listeners.
     */
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		container.setLayout(layout);
		
		Label offsetsLabel = new Label(container, SWT.NONE);
		offsetsLabel.setText("Data offsets (global)  ");
		
		// global offset textbox
		offsetText = new Text(container, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
		GridData gd = new GridData();
		gd.widthHint = 20;
		offsetText.setLayoutData(gd);
		// Shows the current default before any listener is attached, so this initial setText
		// triggers nothing.
		offsetText.setText(String.valueOf(spreadsheetMapping.getDefaultSkip()));
		offsetText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Each keystroke is parsed on its own: typing 3 then 5 first applies 3 to all
				// mapped entries, then 35; an empty field or text beyond the int range throws and
				// leaves the default unchanged.
				if (updatingEnabled) {
					String text = ((Text) e.widget).getText();
					try {
						spreadsheetMapping.setDefaultSkip(Integer.valueOf(text));
						applySkipToCells();
					} catch (NumberFormatException ex) {
						// not a number, the value is ignored
					}
				}
			}
		});
		// ignore Enter and non-digit keypresses
		offsetText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Control characters such as Backspace, Delete and arrow keys pass; Enter and any
				// printable character outside 0-9 are dropped, so a minus sign cannot be typed and
				// the value cannot go negative from the keyboard.
				if (e.keyCode == SWT.CR || (!Character.isISOControl(e.character) && 
						(e.character < '0' || e.character > '9'))) {
					e.doit = false;
				}
			}
		});
		// on Enter or Escape leave the field and show the current default skip
		offsetText.addTraverseListener(new TraverseListener() {
			@Override
			public void keyTraversed(TraverseEvent e) {
				if (e.detail == SWT.TRAVERSE_RETURN || e.detail == SWT.TRAVERSE_ESCAPE) {
					// Cancelling the traversal and moving focus to the parent leaves the field,
					// and the refresh replaces any unparsable or half-typed text with the stored
					// default.
					e.doit = false;
					container.getParent().setFocus();
					refreshOffsetText();
				}
			}
		});
		spreadsheetMapping.addListener(new SpreadsheetMapping.SpreadsheetMappingListener() {
			@Override
			public void propertyChanged(String propertyName, HeaderRangesGroup group, Object newValue, Object oldValue) {
			    // Fires after the arrow buttons or the Step handler change the default, keeping
			    // the field in step with the model.
			    if (propertyName == "DefaultSkip") {
			        refreshOffsetText();
			    }
			}
		});
		
		// inc/dec offsets buttons
		Composite arrowsComposite = new Composite(container, SWT.NONE);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		arrowsComposite.setLayout(layout);
		final Button increaseOffsetsButton = new Button(arrowsComposite, SWT.PUSH);
		increaseOffsetsButton.setImage(IconRegistry.getImage("icons/misc/spinnerUp.png"));
		increaseOffsetsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Shifts the default and every mapped entry by one, unlike typing, which sets them
				// to an absolute value.
				adjustDefaultSkip(1);
			}
		});
		gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.heightHint = 14;
		increaseOffsetsButton.setLayoutData(gd);
		final Button decreaseOffsetsButton = new Button(arrowsComposite, SWT.PUSH);
		decreaseOffsetsButton.setImage(IconRegistry.getImage("icons/misc/spinnerDown.png"));
		decreaseOffsetsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				adjustDefaultSkip(-1);
			}
		});
		gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		// The negative indent pulls the down button up by one pixel so the two arrow buttons sit
		// flush.
		gd.verticalIndent = -1;
		gd.heightHint = 14;
		decreaseOffsetsButton.setLayoutData(gd);
		
		// register listeners on offsets tracker
		if (offsetsTracker != null) {
			// Uses the field's current font height so only the style changes between the normal
			// and italic look.
			italicFont = new Font(null, "My Italic", offsetText.getFont().getFontData()[0].getHeight(), SWT.ITALIC);
			
			offsetsTracker.addListener(new Refreshable() {
				@Override
				public void refresh() {
					// isAllMapped true restores the default colour, font and tooltip by passing
					// null; false switches to the grey italic look with the longer tooltip.
					if (SkipOffsetsEditor.this.offsetsTracker.isAllMapped()) {
						offsetText.setForeground(null);
						offsetText.setFont(null);
						offsetText.setToolTipText("Default data offset");
					} else {
						offsetText.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
						offsetText.setFont(italicFont);
						offsetText.setToolTipText("Default data offset\n - Some mapped cells have different offset");
					}
				}
			});
			
			container.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					// SWT fonts hold system resources and need an explicit dispose, which is tied
					// to the container's lifetime here.
					italicFont.dispose();
				}
			});
		}
	}
	
	/**
	 * Shows the default skip of the spreadsheet mapping in the textbox
	 * without applying it to the cells.
	 */
	private void refreshOffsetText() {
		// The flag is cleared only around setText, so the modify listener skips exactly this
		// programmatic change.
		updatingEnabled = false;
        offsetText.setText(String.valueOf(spreadsheetMapping.getDefaultSkip()));
        updatingEnabled = true;
	}
	
	private void applySkipToCells() {
	    // Sets the skip of every entry whose mapping mode is not UNMAPPED to the absolute default,
	    // across cells, rows and columns; unmapped entries keep their skip, and resetProperty runs
	    // once after all three sets are written.
	    List<Set<? extends Map.Entry<?, MappingProperties>>> maps = new ArrayList<>();
	    maps.add(cellsMapping.getCellEntries());
	    maps.add(cellsMapping.getRowEntries());
	    maps.add(cellsMapping.getColumnEntries());
	    
	    final int offset = spreadsheetMapping.getDefaultSkip();
	    
	    for (Set<? extends Map.Entry<?, MappingProperties>> map: maps) {
	     for (Map.Entry<?, MappingProperties> entry : map) {
	         if (entry.getValue().getMappingMode() != MappingMode.UNMAPPED) {
	             entry.getValue().setSkip(offset);
	         }
	     }
	    }
	    propertiesProvider.resetProperty("Skip");
	}
	
	/**
     * Increase or decrease the default skip value and adjust skip values of all the cell mappings at the same time.
     * @param delta increase skip of each cell mapping by this value and set it to the default skip property
     */
    private void adjustDefaultSkip(int delta) {
        // The default is clamped at zero, but each entry still moves by the full delta: with
        // default 2 and a cell at skip 5, delta -3 gives default 0 and cell skip 2.
        int newDefault = spreadsheetMapping.getDefaultSkip() + delta;
        if (newDefault < 0) 
            newDefault = 0;
        // If the mapping reports DefaultSkip to its listeners, the listener added in createControl
        // redisplays the new value in the field.
        spreadsheetMapping.setDefaultSkip(newDefault);
        
        for (Map.Entry<Point, MappingProperties> entry: cellsMapping.getCellEntries()) {
            adjustCellSkip(entry.getValue(), delta);
        }
        for (Map.Entry<Integer, MappingProperties> entry: cellsMapping.getRowEntries()) {
            adjustCellSkip(entry.getValue(), delta);
        }
        for (Map.Entry<Integer, MappingProperties> entry: cellsMapping.getColumnEntries()) {
            adjustCellSkip(entry.getValue(), delta);
        }
        propertiesProvider.resetProperty("Skip");
    }
    
    /**
     * Adjusts the cell mapping's skip property by the specified amount, not going below zero.
     */
    private void adjustCellSkip(MappingProperties properties, int delta) {
        // Null and unmapped entries are skipped; a negative result is clamped, so skip 1 with
        // delta -2 becomes 0 rather than -1.
        if ((properties != null) && (properties.getMappingMode() != MappingMode.UNMAPPED)) {
            int skip = properties.getSkip() + delta;
            properties.setSkip(skip > 0 ? skip : 0);
        }
    }
	
	/**
	 * Returns the root UI component of the whole offsets section.
	 */
	public Control getControl() {
		return container;
	}
	
	/**
	 * Sets reference to object which provides the cell mapping properties.
	 */
	public void setPropertiesProvider(CellPropertiesModel cellMappingPropertiesProvider) {
		this.propertiesProvider = cellMappingPropertiesProvider;
	}

	@Override
	public void propertyChanged(String propertyName, HeaderRangesGroup group, Object newValue, Object oldValue) {
	    // Only ever raises the default: with default 1 and a new Step of 4, the default and every
	    // mapped entry rise by 3 (a cell at 2 becomes 5), while a Step at or below the default
	    // changes nothing.
	    if ("Step" == propertyName) {
	        if (newValue != null && newValue instanceof Integer) {
	            final Integer newSkip = (Integer) newValue;
	            if (spreadsheetMapping.getDefaultSkip() < newSkip) {
	                adjustDefaultSkip(newSkip - spreadsheetMapping.getDefaultSkip());
	            }
	        }
	    }
	}
}
