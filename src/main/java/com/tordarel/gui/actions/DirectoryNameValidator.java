/*
 * Checks a proposed directory name for a JFace input dialog. The name must match a naming pattern
 * and must not clash with directories already at the insertion point, or at the graph root when
 * there is none.
 */
package com.tordarel.gui.actions;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.MetaElement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * This class is used to validate new group name during creation.
 *
 */
public class DirectoryNameValidator implements IInputValidator {

	private static final Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z][a-zA-Z_0-9 ]*");

	/**
	 * Names of directory entries only; other elements at the same level do not block a name.
	 */
	private Set<String> existingNames;
	private String currentName;
	
	public DirectoryNameValidator(ETLGraph graph, ElementGroup insertLocation, String thisName) {
		List<MetaElement> elements = insertLocation != null ? insertLocation.getChangeSupport() : graph.getRootMetaElements();
		this.currentName = thisName;
		
		this.existingNames = new HashSet<String>(elements.size());
		
		for (MetaElement o : elements) {
			if (o instanceof ElementGroup) {
				existingNames.add(o.getName());
			}
		}
	}

	@Override
	public String isValid(String newText) {
		// An empty string keeps the dialog's OK button disabled without showing a message.
		if (newText.isEmpty()) {
			return newText;
		}
		// Names must start with a letter, then letters, digits, underscores or spaces: Data 1
		// passes, 1data fails.
		Matcher matcher = NAME_PATTERN.matcher(newText);
		if (!matcher.matches()) {
			return "Name contains invalid characters!";
		}
		
		// Keeping the current name is not an error, but the empty result still disables OK.
		if (newText.equals(currentName)) {
			return "";
		}
		
		if (existingNames.contains(newText)) {
			return "Directory with the given name already exists!";
		}
		
		return null;
	}

}
