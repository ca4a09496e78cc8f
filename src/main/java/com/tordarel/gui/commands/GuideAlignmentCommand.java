/*
 * Command that attaches a component to a horizontal or vertical guide with a given alignment.
 * Execute records the current guide and, if there is one, the component's alignment on it.
 * switchGuide then moves the component, and undo runs the same move in reverse.
 */
package com.tordarel.gui.commands;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.Guide;

import org.eclipse.gef.commands.Command;

public class GuideAlignmentCommand extends Command {
    private ETLComponent component;
    private Guide currentGuide;
    private int previousAlignment;
    private Guide newGuide;
    private int alignment;
    private boolean horizontal;

    public GuideAlignmentCommand(ETLComponent component, boolean hGuide) {
        this.component = component;
        horizontal = hGuide;
    }

    public void setGuide(Guide guide, int alignment) {
        this.newGuide = guide;
        this.alignment = alignment;
    }

    @Override
    public void execute() {
        currentGuide = horizontal ? component.getHorizontalGuide(): component.getVerticalGuide();
        if (currentGuide != null) {
            previousAlignment = currentGuide.getAlignment(component);
        }
        // If setGuide was never called, newGuide is null and the component is only removed from
        // its current guide.
        switchGuide(currentGuide, newGuide, alignment);
    }

    private void switchGuide(Guide oldGuide, Guide newGuide, int newAlignment) {
        if (oldGuide != null && oldGuide != newGuide) {
            oldGuide.removePart(component);
        }
        if (newGuide != null) {
            newGuide.addPart(component, newAlignment);
        }
    }

    public void redo() {
        switchGuide(currentGuide, newGuide, alignment);
    }

    @Override
    public void undo() {
        // Example: with no guide before execute, currentGuide is null and previousAlignment is 0,
        // so undo only removes the component from the new guide.
        switchGuide(newGuide, currentGuide, previousAlignment);
    }
}
