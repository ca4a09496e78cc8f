/*
 * Shows a small tooltip shell with the header text of the table column under the mouse, so a
 * header stays readable when its column is made narrow. addListeners must be called to hook the
 * table. A hover over a row builds the tooltip, and mouse movement, a key press or the table's
 * disposal tear it down. The tooltip shell and label are kept in fields so a later event can
 * dispose them, and columnText keeps the last column text found between hovers. The label's own
 * listener can also dispose the shell when the pointer leaves the label.
 */
package com.tordarel.gui.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Class implementing tooltips for table columns, which should be present also
 * after columns are made narrow. It listens to table events - mouse hover,
 * mouse move, key down and dispose - so it can create and hide the tooltip.
 * The tooltip label itself closes on mouse exit and mouse down.
 */
public class ColumnTooltipListener implements Listener {

    private final Table table;
    private String columnText;
    private Label tooltipLabel;
    private Shell tooltipShell;

    public ColumnTooltipListener(Table table) {
        this.table = table;
    }

    public void addListeners() {
        table.addListener(SWT.Dispose, this);
        table.addListener(SWT.KeyDown, this);
        table.addListener(SWT.MouseMove, this);
        table.addListener(SWT.MouseHover, this);
    }

    public void removeListeners() {
        table.removeListener(SWT.Dispose, this);
        table.removeListener(SWT.KeyDown, this);
        table.removeListener(SWT.MouseMove, this);
        table.removeListener(SWT.MouseHover, this);
    }

    /**
     * Attached to each tooltip label. On MouseExit it disposes the label's shell without clearing
     * the fields of this listener, so tooltipShell may then refer to a disposed shell; the hover
     * branch checks for that with isDisposed.
     */
    private final Listener labelListener = new Listener() {

        public void handleEvent(Event event) {
            Label label = (Label) event.widget;
            Shell shell = label.getShell();
            switch (event.type) {
            case SWT.MouseExit:
                shell.dispose();
                break;
            }
        }
    };

    public void handleEvent(Event event) {
        switch (event.type) {
        case SWT.Dispose:
        case SWT.KeyDown:
        // Each of these three events closes an open tooltip and clears both fields. When no
        // tooltip is open they do nothing.
        case SWT.MouseMove: {
            if (tooltipShell == null) {
                break;
            }
            tooltipShell.dispose();
            tooltipShell = null;
            tooltipLabel = null;
            break;
        }
        case SWT.MouseHover: {
            System.out.print("Computing column: ");
            Point eventPoint = new Point(event.x, event.y);
            TableItem it = table.getItem(eventPoint);
            if (it == null) {
                System.out.println("No item found");
                return;
            }
            // Tests each column's cell bounds in the hovered row, and the last column that matches
            // wins. Both comparisons are strict, so a point exactly on a cell edge lies in no
            // column. Example: a cell at x=100 with width 50 matches pointer x from 101 to 149.
            for (int i = 0; i < table.getColumnCount(); i++) {
                Rectangle itemArea = it.getBounds(i);
                if (eventPoint.x > itemArea.x && eventPoint.x < itemArea.x + itemArea.width) {
                    columnText = table.getColumn(i).getText();
                    System.out.println(columnText);
                }
                
            }
            if (columnText != null) {
                Shell parentShell = table.getShell();
                Display display = parentShell.getDisplay();
                // Disposes any earlier tooltip first, so only one is open at a time.
                if (tooltipShell != null && !tooltipShell.isDisposed())
                    tooltipShell.dispose();
                tooltipShell = new Shell(parentShell, SWT.ON_TOP | SWT.TOOL);
                tooltipShell.setLayout(new FillLayout());
                tooltipLabel = new Label(tooltipShell, SWT.NONE);
                tooltipLabel.setForeground(display
                        .getSystemColor(SWT.COLOR_INFO_FOREGROUND));
                tooltipLabel.setBackground(display 
                        .getSystemColor(SWT.COLOR_INFO_BACKGROUND));
                tooltipLabel.setText(columnText);
                tooltipLabel.addListener(SWT.MouseExit, labelListener);
                tooltipLabel.addListener(SWT.MouseDown, labelListener);
                // The shell takes the label's preferred size. It is placed at the top-left corner
                // of the hovered row's first cell, converted to screen coordinates.
                Point size = tooltipShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                TableItem item = table.getItem(new Point(event.x, event.y));
                Rectangle rect = item.getBounds(0);
                Point pt = table.toDisplay(rect.x, rect.y);
                tooltipShell.setBounds(pt.x, pt.y, size.x, size.y);
                tooltipShell.setVisible(true);
            }
            break;
        }
        }
    }

}
