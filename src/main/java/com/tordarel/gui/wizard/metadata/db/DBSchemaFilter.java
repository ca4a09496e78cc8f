package com.tordarel.gui.wizard.metadata.db;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Viewer filter restricting the visible schema tree elements by a text prefix or a regular expression.
 */
class DBSchemaFilter extends ViewerFilter {
	
	private String filterText = "";
	private DBSchemaViewer.FilterType filterType = DBSchemaViewer.FilterType.ALL;
	private boolean caseSensitive = false;
	private boolean regex = false;
	
	/**
	 * Compiled lazily on the first select() after reset(); setters do not clear it, so changing
	 * the text or case flag alone keeps the old pattern until reset() runs.
	 */
	private Pattern compiledPattern;

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		ConnectionObject node = (ConnectionObject)element;
		
		// If the text does not compile, the error dialog opens once and the text is then matched
		// literally until reset() runs.
		if (regex && compiledPattern == null)
			try {
				compiledPattern = caseSensitive ? Pattern.compile(filterText)
						: Pattern.compile(filterText, Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException e) {
				MessageDialog.openError(viewer.getControl().getShell(), "Error in pattern", "Invalid pattern: " + e.getMessage());
				compiledPattern = caseSensitive ? Pattern.compile(Pattern.quote(filterText))
						: Pattern.compile(Pattern.quote(filterText), Pattern.CASE_INSENSITIVE);
			}
		
		// In FIELD mode a leaf matches by its own label, and an expandable node stays visible if
		// any child stays visible, so a schema is shown when a field of one of its tables matches.
		switch (filterType) {
		case FIELD:
			if (node.isLeaf()) {
				return matches(node);
			} else if (node.hasOperation()) {
				List<ConnectionObject> children = node.getChildren();
				for (int i = 0; i < children.size(); i++)
					if (select(viewer, node, children.get(i)))
						return true;
			}
			return false;
		case TABLE:
			if (node.isLeaf()) {
				// In TABLE mode a leaf is shown when its parent table matches, so all columns of a
				// matching table stay visible.
				return matches((ConnectionObject)parentElement);
			} else if (node.isTableNode()) {
				return matches(node);
			} else if (node.hasOperation()) {
				List<ConnectionObject> children = node.getChildren();
				for (int i = 0; i < children.size(); i++)
					if (matches(children.get(i)))
						return true;
			}
			// falls through to the schema level check
		case SCHEMA:
			// In SCHEMA mode leaves and table nodes defer to their parent's label; this assumes a
			// leaf's parent is a table and a table's parent is the schema.
			if (node.isLeaf()) {
				return matches((ConnectionObject)parentElement);
			} else if (node.isTableNode()) {
				return matches((ConnectionObject)parentElement);
			} else
				return matches(node);
		default:
			// ALL mode shows a node matching itself or having a child that stays visible, so a
			// schema is shown when a field of one of its tables matches.
			if (matches(node))
				return true;
			if (node.hasOperation()) {
				List<ConnectionObject> children = node.getChildren();
				for (int i = 0; i < children.size(); i++)
					if (select(viewer, node, children.get(i)))
						return true;
			}
		}
		return false;
	}
	
	private boolean matches(ConnectionObject node) {
		// The regex may match anywhere in the label (find), while plain text must be a prefix,
		// e.g. "ord" matches "orders" but not "customer_orders".
		return regex ? compiledPattern.matcher(node.getLabel()).find() :
			caseSensitive ? node.getLabel().startsWith(filterText) :
			node.getLabel().toLowerCase().startsWith(filterText.toLowerCase());
	}

	/**
	 * Restore filter to initial state (default values).
	 */
	public void reset() {
		filterText = "";
		filterType = DBSchemaViewer.FilterType.ALL;
		caseSensitive = false;
		regex = false;
		compiledPattern = null;
	}

	public String getFilterText() {
		return filterText;
	}

	public void setFilterText(String filterExpression) {
		this.filterText = filterExpression;
	}

	public DBSchemaViewer.FilterType getFilterType() {
		return filterType;
	}

	public void setFilterType(DBSchemaViewer.FilterType filterType) {
		this.filterType = filterType;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isRegex() {
		return regex;
	}

	public void setRegex(boolean regex) {
		this.regex = regex;
	}
}
