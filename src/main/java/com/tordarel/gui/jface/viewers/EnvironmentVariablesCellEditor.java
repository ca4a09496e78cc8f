package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.EnvironmentDialog;
import com.tordarel.gui.jface.dialogs.EnvironmentDialog.EnvironmentVariablesFormatter;
import com.tordarel.gui.jface.dialogs.EnvironmentDialog.EnvironmentVariablesParser;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.data.Defaults;
import org.aldetec.util.exec.EnvironmentVariablesUtils;
import org.aldetec.util.exec.EnvironmentVariablesUtils.AssignmentType;
import org.aldetec.util.exec.EnvironmentVariablesUtils.EnvironmentVariable;
import org.aldetec.util.exec.EnvironmentVariablesUtils.ParsedAssignment;
import org.aldetec.util.joinKey.JoinKeyUtils;
import org.aldetec.util.string.StringUtils;

/**
 * The cell editor for editing environment variables. Uses the {@link EnvironmentDialog}.
 *
 */
public class EnvironmentVariablesCellEditor extends CommonDialogCellEditor {
	
	/**
	 * Picks the assignment syntax (VAR="value", VAR+="value") or the legacy name="value!appending"
	 * syntax.
	 */
	boolean useNewSyntax;
	
	/**
	 * A formatter used for transforming internal representation of the environment variables 
	 * into the string value.
	 */
	private class LegacyFormatter implements EnvironmentVariablesFormatter {
		
		/* (non-Javadoc)
		 * @see com.tordarel.gui.jface.dialogs.EnvironmentDialog.EnvironmentVariablesFormatter#format(org.aldetec.util.exec.EnvironmentVariablesUtils.EnvironmentVariable[])
		 */
		@Override
		public String format(EnvironmentVariable[] environmentVariables) {
			// Example: [A="x" appending true] gives A="x!true" followed by the delimiter; each
			// entry ends with the delimiter, including the last.
			StringBuilder result = new StringBuilder();
			
			for (EnvironmentVariable var : environmentVariables) {
				result.append(var.name);
				result.append("=\"");
				result.append(var.value);
				// A null appending flag writes no '!' suffix, so parsing it back gives null again.
				if (var.appending != null) {
					result.append('!').append(var.appending.toString());
				}
				result.append('"').append(Defaults.Component.KEY_FIELDS_DELIMITER);
			}
			
			return result.toString();
		}
	}
	
	/**
	 * A parser used for transforming string value into internal representation of environment variables.
	 */
	private class LegacyParser implements EnvironmentVariablesParser {
		
		/* (non-Javadoc)
		 * @see com.tordarel.gui.jface.dialogs.EnvironmentDialog.EnvironmentVariablesParser#parse(java.lang.String)
		 */
		@Override
		public EnvironmentVariable[] parse(String environmentVariablesProperty) {
			// use legacy parsing method
			
	    	String env[] = StringUtils.split(environmentVariablesProperty);
	    	EnvironmentVariable result[] = new EnvironmentVariable[env.length];
	    	
	    	int inclIndex;
	    	
	    	for (int i = 0; i < env.length; i++) {
	    		String[] def = JoinKeyUtils.getMappingItemsFromMappingString(env[i]);
	    		// Missing values become "", and the quotes are removed before looking for '!'.
	    		def[1] = (def[1] == null) ? "" : StringUtils.unquote(def[1]);	//NOSONAR
	    		
				// Only the first '!' splits value from flag, so the value can never contain '!'.
				inclIndex = def[1].indexOf('!');
	    		String name = (def[0] == null) ? "" : def[0].trim();
				String value;
				Boolean append;
	    		if (inclIndex > -1) {
	    			value = def[1].substring(0, inclIndex).trim();
	    			String appendString = def[1].substring(inclIndex + 1).trim();
	    			// Text after '!' that is not "true" parses as false; an empty suffix gives
	    			// null.
	    			if (StringUtils.isEmpty(appendString)) {
	    				append = null;
	    			} else {
	    				append = new Boolean(Boolean.parseBoolean(appendString));
	    			}
	    		} else {
	    			value = def[1].trim();
	    			append = null;
	    		}
	    		result[i] = new EnvironmentVariable(name, value, append);
	    	}
	    	return result;
		}
	}

	/**
	 * A formatter used for transforming internal representation of the environment variables 
	 * into the string value.
	 */
	private class AssignmentFormatter implements EnvironmentVariablesFormatter {
		
		/* (non-Javadoc)
		 * @see com.tordarel.gui.jface.dialogs.EnvironmentDialog.EnvironmentVariablesFormatter#format(org.aldetec.util.exec.EnvironmentVariablesUtils.EnvironmentVariable[])
		 */
		@Override
		public String format(EnvironmentVariable[] environmentVariables) {
			// Example: [A="x" appending true] gives A+="x" followed by the delimiter; false and
			// null both give '='.
			StringBuilder result = new StringBuilder();
			
			for (EnvironmentVariable var : environmentVariables) {
				result.append(var.name);
				if (var.appending != null && var.appending) {
					result.append("+=");
				} else {
					result.append("=");
				}
				result.append('"');
				result.append(var.value);
				result.append('"').append(Defaults.Component.KEY_FIELDS_DELIMITER);
			}
			
			return result.toString();
		}
	}
	
	/**
	 * A parser used for transforming string value into internal representation of environment variables.
	 */
	private class AssignmentParser implements EnvironmentVariablesParser {
		
		/* (non-Javadoc)
		 * @see com.tordarel.gui.jface.dialogs.EnvironmentDialog.EnvironmentVariablesParser#parse(java.lang.String)
		 */
		@Override
		public EnvironmentVariable[] parse(String environmentVariablesProperty) {
        	String env[] = StringUtils.split(environmentVariablesProperty);
        	EnvironmentVariable result[] = new EnvironmentVariable[env.length];
        	
        	for (int i = 0; i < env.length; i++) {
        		ParsedAssignment parsedAssignment = EnvironmentVariablesUtils.parseVariableAssignment(env[i]);
        		Boolean appending;
        		// A missing assignment type keeps appending as null, which is different from an
        		// explicit '='.
        		if (parsedAssignment.assignmentType == null) {
        			appending = null;
        		} else {
        			appending = (parsedAssignment.assignmentType == AssignmentType.APPENDING);
        		}
        		result[i] = new EnvironmentVariable(parsedAssignment.variableName, parsedAssignment.variableValue, appending);
        	}
        	
        	return result;
		}
	}

	/**
	 * Creates new cell editor
	 * @param parent composite used as a parent for editor internal components
	 * @param labelProvider the label provider uset to present cell value
	 * @param useNewSyntax if true, environment variable assignment syntax will be used ({@code VARIABLE="value"}),
	 * 	if false, environment variable assignment syntax = name={@code "value!appending"} will be used instead
	 */
	public EnvironmentVariablesCellEditor(Composite parent, ILabelProvider labelProvider, boolean useNewSyntax) {
		super(parent, ExString.class, labelProvider);
		this.useNewSyntax = useNewSyntax;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.jface.viewers.CommonDialogCellEditor#openDialogBox(org.eclipse.swt.widgets.Control)
	 */
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// A null cell value is passed to the dialog as an empty string.
		String value = getValue() == null ? "" : ((ExString) getValue()).toString();
		
		EnvironmentVariablesParser environmentVariablesParser;
		EnvironmentVariablesFormatter environmentVariablesFormatter;
		
		// prepare appropriate classes for the dialog
		if (useNewSyntax) {
			environmentVariablesParser = new AssignmentParser();
			environmentVariablesFormatter = new AssignmentFormatter();
		} else {
			environmentVariablesParser = new LegacyParser();
			environmentVariablesFormatter = new LegacyFormatter();
		}
		
		EnvironmentDialog dialog = new EnvironmentDialog(getControl().getShell(), value, environmentVariablesParser,
				environmentVariablesFormatter);

		dialog.create();
		ShellUtils.centerExtraSmall(dialog.getShell());
		
		if (dialog.open() != Dialog.OK) {
			// On cancel the original value object is returned unchanged.
			return getValue();
		}
		return dialog.getEnvironmentString();
	}
}
