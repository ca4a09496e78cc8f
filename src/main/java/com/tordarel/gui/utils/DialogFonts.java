/*
 * Builds italic and bold variants of the JFace dialog font once, when the class is first loaded,
 * so the workbench display must already exist at that point.
 */
package com.tordarel.gui.utils;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

public class DialogFonts {

    public static final Font ITALIC_FONT;
    
    public static final Font BOLD_FONT;
    
    static {
        Font dialogFont = JFaceResources.getDialogFont();
        FontData[] dialogFontData = dialogFont.getFontData();
        for(FontData fd : dialogFontData)
            fd.setStyle(SWT.ITALIC);
        ITALIC_FONT = new Font(PlatformUI.getWorkbench().getDisplay(), dialogFontData);

        // setStyle replaces the style rather than adding to it, so this loop turns the italic data
        // into plain bold, not bold italic.
        for(FontData fd : dialogFontData)
            fd.setStyle(SWT.BOLD);
        BOLD_FONT = new Font(PlatformUI.getWorkbench().getDisplay(), dialogFontData);
        // Both fonts live until the display is disposed.
        PlatformUI.getWorkbench().getDisplay().addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event event) {
                BOLD_FONT.dispose();
                ITALIC_FONT.dispose();
            }
        });
    }
    
    
}
