/*
 * Pairs a component with a warning type and turns the type into a fixed message about how $in and
 * $out fields are accessed.
 */
package com.tordarel.gui;

import com.tordarel.gui.model.ETLComponent;

/**
 * Class for warning about deprecated use of record wrapper in reformat components.
 * 
 */
public class ComponentWarning {
	
	/**
	 * Type of warning
	 */
	public static enum WarningType {
		IN,
		OUT,
		IN_OUT,
		NONE;
	}
	
	private final ETLComponent component;
	private final WarningType warningType;
	
	public ComponentWarning(ETLComponent component, WarningType warningType) {
		this.component = component;
		this.warningType = warningType;
	}
	
	public ETLComponent getComponent() {
		return component;
	}
	
	public String getMessage() {
		String message = "";
		
		// NONE matches no case, so the message stays empty; a null warningType makes the switch
		// throw NullPointerException.
		switch (warningType) {
		
		case IN:
			message = "use of $in.<field> instead of $in.in.<field>";
			break;
			
		case OUT:
			message = "use of $out.<field> instead of $out.out.<field>";
			break;
			
		case IN_OUT:
			message = "use of $in.<field> instead of $in.in.<field> and $out.<field> instead of $out.out.<field>";
			break;
		}
		
		return message;
	}
	
}
