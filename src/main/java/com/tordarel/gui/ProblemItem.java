/*
 * Holds one validation problem: message, severity, category, the element or its id, the property
 * and an optional cause exception. Items are built directly or from a ConfigurationProblem through
 * fromProblem, which has only an element id and no element object. createMarker turns an item into
 * a workspace marker carrying the full message, severity, location id and priority.
 */
package com.tordarel.gui;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.ConfigurationStatus2.Category;
import com.tordarel.gui.ConfigurationStatus2.Severity;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.aldetec.exception.ConfigurationProblem;
import org.aldetec.exception.InsufficientLicenseException;
import org.aldetec.util.ExceptionUtils;

public class ProblemItem {
	private String message;
	private Severity severity;
	private ElementBase element;
	private String elementId;
	private Category priority;
	private PropertyDescriptor property;
	private String propertyName;
	private Exception cause;
	
	public ProblemItem(String message, Severity severity, ElementBase element, Category prio) {
		this.message = message;
		this.severity = severity;
		this.element = element;
		this.priority = prio;
	}
	
	/**
	 * @return the elementId
	 */
	public String getElementId() {
		// An explicitly set id wins over the element's own id; with neither, the result is null.
		if (elementId != null) {
			return elementId;
		}
		
		if (element != null) {
			return element.getId();
		}
		
		return null;
	}
	
	/**
	 * @param elementId the elementId to set
	 */
	public void setElementId(String elementId) {
		this.elementId = elementId;
	}
	
	public ElementBase getElement() {
		return element;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Combines the plain message with the cause via ExceptionUtils; markers use this rather than
	 * getMessage.
	 */
	public String getFullMessage() {
		return ExceptionUtils.getMessage(getMessage(), getCause());
	}
	
	public Category getPriority() {
		return priority;
	}

	public Severity getSeverity() {
		return severity;
	}
	
	/**
	 * @return the property if it is known, null otherwise
	 */
	public PropertyDescriptor getProperty() {
		return property;
	}
	
	/**
	 * @param property the property associated with the problem
	 */
	public void setProperty(PropertyDescriptor property) {
		this.property = property;
	}
	
	/**
	 * @return the name of property - either the set one, or the one from descriptor
	 */
	public String getPropertyName() {
		// An explicitly set name wins; the descriptor's name is only the fallback when none was
		// set.
		if (property != null && propertyName == null) {
			return property.getName();
		}
		return propertyName;
	}

	/**
	 * @param propertyName the propertyName to set
	 */
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	/**
	 * @return the cause
	 */
	public Exception getCause() {
		return cause;
	}

	/**
	 * @param causeException the causeException to set
	 */
	public void setCause(Exception causeException) {
		this.cause = causeException;
	}
	
	/**
	 * Returns null after printing the stack trace if marker creation or any attribute write throws
	 * CoreException.
	 */
	public IMarker createMarker(IResource resource) {
		try {
			IMarker marker = resource.createMarker("com.tordarel.gui.CloverProblemMarker");
			marker.setAttribute(IMarker.MESSAGE, getFullMessage());
			marker.setAttribute(IMarker.SEVERITY, getSeverity().severityLevel);
			marker.setAttribute(IMarker.LOCATION, getElementId());
			marker.setAttribute(IMarker.PRIORITY, getPriority().level);
			return marker;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The element stays null, so getElementId relies on the copied id; an empty attribute name is
	 * skipped, leaving getPropertyName null.
	 */
	public static ProblemItem fromProblem(ConfigurationProblem p) {
		String message = extractMessage(p);
		ProblemItem ret = new ProblemItem(message, Severity.fromSeverity(p.getSeverity()), null, Category.fromPriority(p.getPriority()));
		ret.setElementId(p.getGraphElementID());
		if (!StringUtils.isEmpty(p.getAttributeName())) {
			ret.setPropertyName(p.getAttributeName());
		}
		ret.setCause(p.getCauseException());
		return ret;
	}
	
	private static String extractMessage(ConfigurationProblem p) {
		// Only for licence causes whose trimmed message ends with a period: "Feature not
		// licensed." with cause message "X" becomes "Feature not licensed: X". Any other message
		// is returned untrimmed and unchanged.
		if(p.getCauseException() instanceof InsufficientLicenseException) {
			String originalMessage = p.getMessage().trim();
			if(originalMessage.endsWith(".")) {
				originalMessage = originalMessage.substring(0, originalMessage.length() - 1);
				return originalMessage + ": " + p.getCauseException().getMessage();
			}
		}
		return p.getMessage();
	}
	
	/**
	 * Format is "[id:property] severity: message", dropping ":property" when the name is empty; a
	 * null id prints as "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(getElementId());
		String property = getPropertyName();
		if (!StringUtils.isEmpty(property)) {
			sb.append(":");
			sb.append(property);
		}
		sb.append("] ");
		sb.append(getSeverity());
		sb.append(": ");
		sb.append(getMessage());
		return sb.toString();
	}
}
