/*
 * One script function shown in the functions tree. It holds an id, the display name (a signature),
 * the text inserted on drag or double-click, a tooltip hint, a deprecated flag and the owning
 * library.
 */
package com.tordarel.gui;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class FunctionEntry implements Comparable<FunctionEntry> {

    private String id;
    private String name;
    private String dragValue;
    private String hint;
    private boolean deprecated = false;
    
    /**
     * Created with the current thread's display when the class is first loaded and shared by every
     * entry.
     */
    private static Color keywordColor = new Color(Display.getCurrent(), new RGB(127, 0, 85));
    
    public static IToken keywordToken = new Token(new TextAttribute(keywordColor, null, SWT.BOLD));
    
    private FunctionsViewer.FunctionLibrary library;

    public FunctionEntry(String id, String name, String dragValue, String hint, FunctionsViewer.FunctionLibrary parent) {
    	this.id = id;
    	this.name = name;
    	this.dragValue = dragValue;
    	this.hint = hint;
    	this.library = parent;
    }


    public String getDragValue() {
		return dragValue;
	}
    
    public String getId() {
    	return id;
    }

	public String getName() {
		return name;
	}

	public String getHint() {
		return hint;
	}

	public boolean isDeprecated() {
		return deprecated;
	}
	
	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public FunctionsViewer.FunctionLibrary getLibrary() {
		return library;
	}

	/**
	 * Orders by id only, so entries with equal ids compare as equal whatever their names.
	 * Collections.sort in FunctionsViewer uses this order for entries within a library.
	 */
	@Override
	public int compareTo(FunctionEntry other) {
		return getId().compareTo(other.getId());
	}

    
}
