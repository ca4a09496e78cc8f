package com.tordarel.gui;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.util.AbstractMappingValidator;
import org.aldetec.component.tree.writer.util.MappingError;
import org.aldetec.component.tree.writer.util.MappingTagger;
import org.aldetec.exception.ConfigurationStatus;

/**
 * Base label provider for mapping tree. Takes into account the current validation errors of nodes
 * (based on the current validation state of {@link AbstractMappingValidator}). Nodes with errors are highlighted with red color and
 * tooltip is set to a error message string. Tooltips of nodes mapped to a port also contain an explanation of
 * the node's source.
 */
public abstract class MappingLabelProvider2 extends ColumnLabelProvider 	{

	/**
	 * A color built with no device. It is static, so it is shared by all instances and never
	 * disposed here.
	 */
	public static final Color ERROR_COLOR = new Color(null, 229, 115, 115);

	/**
	 * Display.getCurrent() must be non-null when the class loads, so the class has to be first
	 * used on the UI thread.
	 */
	public static final Color INFO_COLOR = Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW);

	public static final Color NORMAL_COLOR = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);

	protected AbstractMappingValidator validator;

	protected MappingTagger tagger;

	/**
	 * Constructor.
	 *
	 * @param validator mapping validator
	 * @param tagger mapping tagger
	 */
	public MappingLabelProvider2(AbstractMappingValidator validator, MappingTagger tagger) {
		this.validator = validator;
		this.tagger = tagger;
	}

	/**
	 * Determines the color of given node based on its type.
	 */
	protected Color getNodeColor(Object element) {
		if (element instanceof AbstractNode) {
			AbstractNode typedElement = (AbstractNode) element;
			switch (typedElement.getType()) {
				case AbstractNode.WILDCARD_ELEMENT:
				case AbstractNode.WILDCARD_ATTRIBUTE:
				case AbstractNode.COLLECTION:
				case AbstractNode.TEMPLATE_ENTRY:
				case AbstractNode.RELATION:
					return NORMAL_COLOR;
				case AbstractNode.NAMESPACE:
					if ("http://www.tordarel.com/ns/xmlmapping".equals(typedElement.getProperty(MappingProperty.VALUE))) {
						return NORMAL_COLOR;
					}
					break;
				case AbstractNode.COMMENT:
					// A missing or non-boolean WRITE value parses as false, which gives gray.
					boolean sensitive = Boolean.parseBoolean(typedElement.getProperty(MappingProperty.WRITE));
					if (!sensitive) {
						return NORMAL_COLOR;
					}
					break;
			}
		}

		return null;
	}

	/**
	 * Determines the color of given node based on the current state of validation errors of this node (and of the first
	 * child of a simple node).
	 *
	 * @param element the element for which the color is determined
	 * @return red color for element with errors, null otherwise.
	 */
	protected Color getErrorColor(Object element) {
		// Pass only AbstractNode elements that have no severe error of their own, because the cast
		// below is unchecked.
		Map<MappingProperty, SortedSet<MappingError>> errors = validator.getErrorsMap().get(element);
		if (hasSevereError(errors)) {
			return ERROR_COLOR;
		}
		AbstractNode typedElement = (AbstractNode) element;
		// A simple object node shows its first child's errors as its own.
		if (typedElement.getType() == AbstractNode.ELEMENT) {
			ObjectNode modelElement = (ObjectNode) element;
			if (modelElement.isSimple() && !modelElement.getChildren().isEmpty()) {
				errors = validator.getErrorsMap().get(modelElement.getChildren().get(0));
				if (hasSevereError(errors)) {
					return ERROR_COLOR;
				}
			}
		}
		return null;
	}

	/**
	 * Determines if given error map has a error (not warning) severity. Only the first error of each set is checked.
	 *
	 * @param errors errors
	 * @return true if there is a critical error
	 */
	protected boolean hasSevereError(Map<MappingProperty, SortedSet<MappingError>> errors) {
		if (errors == null) {
			return false;
		} else {
			MappingError error = firstError(errors);

			return error != null && error.getSeverity() == ConfigurationStatus.Severity.ERROR;
		}
	}

	protected MappingError firstError(Map<MappingProperty, SortedSet<MappingError>> error) {
		// Every set must be non-empty, or first() throws NoSuchElementException.
		Iterator<SortedSet<MappingError>> it = error.values().iterator();
		MappingError result = null;
		while (it.hasNext()) {
			// Returns the first head with ERROR severity. If there is none, returns the head of
			// the first set, so warnings are used only as a fallback.
			MappingError me = it.next().first();

			if (me.getSeverity() == ConfigurationStatus.Severity.ERROR) {
				return me;
			} else if (result == null) {
				result = me;
			}
		}
		return result;
	}

	/**
	 * Determines the tooltip message appropriate for given node. The tooltip contains the errors of the node and, for nodes
	 * mapped to a port, an explanation of the node's source (from which port the node gets data and whether the data
	 * are cached or streamed).
	 *
	 * @param element node
	 * @return tooltip text or null if no tooltip is appropriate.
	 */
	protected String getTooltipText(Object element) {
		Map<MappingProperty, SortedSet<MappingError>> errors = validator.getErrorsMap().get(element);

		StringBuilder sb = new StringBuilder();
		if (errors != null) {
			for (SortedSet<MappingError> errorSet : errors.values()) {
				for (MappingError mappingError : errorSet) {
					sb.append(mappingError.toString());
					sb.append('\n');
				}
			}
		}
		if (element instanceof AbstractNode) {
			AbstractNode modelElement = (AbstractNode) element;
			if (modelElement.getType() == AbstractNode.ELEMENT) {
				ObjectNode typedElement = (ObjectNode) element;
				if (typedElement.isSimple() && !typedElement.getChildren().isEmpty()) {
					errors = validator.getErrorsMap().get(typedElement.getChildren().get(0));
					if (errors != null) {
						for (SortedSet<MappingError> errorSet : errors.values()) {
							for (MappingError mappingError : errorSet) {
								sb.append(mappingError.toString());
								sb.append('\n');
							}
						}
					}
				}
				if (typedElement.getRelation() != null) {
					// describePortSource can return null, and StringBuilder appends it as "null".
					sb.append(describePortSource(typedElement));
				}
			}
			if (modelElement.getType() == AbstractNode.RELATION) {
				// The description comes from the parent container, which owns the port relation.
				sb.append(describePortSource(modelElement.getParent()));
			}
		}

		if (sb.length() > 0) {
			// Every appended part ends in a newline, so dropping the last character removes only
			// the trailing one.
			return sb.substring(0, sb.length() - 1); // excludes last newline
		} else {
			return null;
		}
	}

	/**
	 * Returns explanation of the source of data for given container element. Explanation contains the input port and whether the data
	 * is cached or streamed.
	 *
	 * @param element element
	 * @return source explanation
	 */
	protected String describePortSource(ContainerNode element) {
		MappingTagger.Tag tag = tagger.getTag(element);
		if (tag != null && tag.getPortIndex() != null) {
			// Assumes the tagger has a port tag for every index it tagged, since portTag is not
			// null-checked.
			MappingTagger.PortTag portTag = tagger.getPortTag(tag.getPortIndex());

			if (portTag.isCached()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Caching data from port ");
				sb.append(portTag.getPortIndex());
				sb.append('\n');
				sb.append("Reason: ");
				sb.append(portTag.getCachedReason());
				sb.append('\n');
				return sb.toString();
			} else {
				return "Streaming data from port " + portTag.getPortIndex() + '\n';
			}
		} else {
			return null;
		}
	}

}
