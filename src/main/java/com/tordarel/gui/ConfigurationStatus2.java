package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import java.util.LinkedList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.graphics.Image;
import org.aldetec.exception.ConfigurationProblem;
import org.aldetec.exception.ConfigurationStatus;

/**
 * Ordered list of ProblemItem. The filter methods return new lists that hold the same item
 * objects, not copies.
 */
@SuppressWarnings("serial")
public class ConfigurationStatus2 extends LinkedList<ProblemItem> {

	/**
	 * Declaration order INFO, WARNING, ERROR is the ranking that getMaxSeverity compares by, so
	 * reordering the constants changes which severity counts as the maximum.
	 */
	public static enum Severity {
		INFO(IMarker.SEVERITY_INFO) {
			@Override
			protected Image createIcon() {
				return IconRegistry.getImage(getIconPath(Severity.INFO));
			}
			@Override
			protected Image createBigIcon() {
				return IconRegistry.getImage(getBigIconPath(Severity.INFO));
			}
		},
		WARNING(IMarker.SEVERITY_WARNING) {
			@Override
			protected Image createIcon() {
				return IconRegistry.getImage(getIconPath(Severity.WARNING));
			}
			@Override
			protected Image createBigIcon() {
				return IconRegistry.getImage(getBigIconPath(Severity.WARNING));
			}
		},
		ERROR(IMarker.SEVERITY_ERROR) {
			@Override
			protected Image createIcon() {
				return IconRegistry.getImage(getIconPath(Severity.ERROR));
			}
			@Override
			protected Image createBigIcon() {
				return IconRegistry.getImage(getBigIconPath(Severity.ERROR));
			}
		};
		
		public final int severityLevel;
		/**
		 * Each constant creates its icons on first request and then reuses them.
		 */
		private Image image = null;
		private Image bigImage = null;
		
		public static Severity[] copyValues() {
			return values().clone();
		}

		public static Severity fromName(String s) {
			return Enum.valueOf(Severity.class, s);
		}

		private Severity(int markerSeverity) {
			severityLevel = markerSeverity;
		}
		
		public static Severity fromSeverity(org.aldetec.exception.ConfigurationStatus.Severity severity) {
			if (severity == org.aldetec.exception.ConfigurationStatus.Severity.ERROR) {
				return Severity.ERROR;
			} else if (severity == org.aldetec.exception.ConfigurationStatus.Severity.INFO) {
				return Severity.INFO;
			} else if (severity == org.aldetec.exception.ConfigurationStatus.Severity.WARNING) {
				return Severity.WARNING;
			}
			
			// Any engine severity not matched above, including null, is treated as ERROR.
			return Severity.ERROR;
		}
		
		public Image getIcon() {
			if (image == null) {
				image = createIcon();
			}
			return image;
		}

		public Image getBigIcon() {
			if (bigImage == null) {
				bigImage = createBigIcon();
			}
			return bigImage;
		}
		
		protected abstract Image createIcon();
		protected abstract Image createBigIcon();
	}
	
	public static enum Category {
		HIGH(IMarker.PRIORITY_HIGH),
		NORMAL(IMarker.PRIORITY_NORMAL),
		LOW(IMarker.PRIORITY_LOW);
		
		public int level;
		
		public static Category[] copyValues() {
			return values().clone();
		}

		public static Category fromName(String s) {
			return Enum.valueOf(Category.class, s);
		}

		private Category(int markerPriority) {
			level = markerPriority;
		}
		
		public static Category fromPriority(org.aldetec.exception.ConfigurationStatus.Priority priority) {
			if (priority == org.aldetec.exception.ConfigurationStatus.Priority.HIGH) {
				return Category.HIGH;
			} else if (priority == org.aldetec.exception.ConfigurationStatus.Priority.LOW) {
				return Category.LOW;
			} else if (priority == org.aldetec.exception.ConfigurationStatus.Priority.NORMAL) {
				return Category.NORMAL;
			}
			// Any engine priority not matched above, including null, is treated as NORMAL.
			return NORMAL;
		}
	}
	
	public ConfigurationStatus2() {
		super();
	}
	
	/**
	 * Create and apply markers to the given resource to represent all problems in the configuration status.
	 * 
	 * @param resource resource to apply markers to
	 */
	public void applyResource(IResource resource) {
		for (ProblemItem problem : this) {
			problem.createMarker(resource);
		}
	}
	
	/**
	 * Filter the problems contained in the configuration status by their element ID, returning a new ConfigurationStatus
	 * containing only items matching the element ID.
	 * 
	 * @param elementId element ID to return
	 * @return new ConfigurationStatus object with the problems that match the element ID
	 */
	public ConfigurationStatus2 filterById(String elementId) {
		ConfigurationStatus2 ret = new ConfigurationStatus2();
		
		for (ProblemItem problem : this) {
			String tempId = problem.getElementId();
			// Items without an element ID never match, even when elementId is null.
			if (tempId != null && tempId.equals(elementId)) {
				ret.add(problem);
			}
		}
		
		return ret;
	}
	
	/**
	 * Filters problems contained in the configuration status by their property name, returning a new ConfigurationStatus
	 * containing only items matching the property name.
	 * 
	 * @param propertyName property name to return
	 * @return new ConfigurationStatus object with the problems that match the property name
	 */
	public ConfigurationStatus2 filterByProperty(String propertyName) {
		ConfigurationStatus2 ret = new ConfigurationStatus2();
		
		for (ProblemItem problem : this) {
			// propertyName must not be null. Items without a property name never match.
			if (problem.getPropertyName() != null && propertyName.equals(problem.getPropertyName())) {
				ret.add(problem);
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns null for an empty list, so callers must handle "no problems" separately.
	 */
	public Severity getMaxSeverity() {
		Severity ret = null;
		
		for (ProblemItem problem : this) {
			if (ret == null || problem.getSeverity().compareTo(ret)>0) {
				ret = problem.getSeverity();
			}
		}
		
		return ret;
	}
	
	/**
	 * Converts engine's ConfigurationStatus to ConfigurationStatus2 object.
	 */
	public static ConfigurationStatus2 fromStatus(ConfigurationStatus status) {
		ConfigurationStatus2 ret = new ConfigurationStatus2();

		for (ConfigurationProblem engineProblem : status) {
			ret.add(ProblemItem.fromProblem(engineProblem));
		}
		
		return ret;
	}
	
	/*
	 * constants and static utility functions
	 */
	
	public static String getIconPath(Severity severity) {
		switch (severity) {
		case INFO:
			return "icons/information.gif";
		case WARNING:
			return "icons/warning.gif";
		case ERROR:
			return "icons/error.gif";
		}
		
		// Reached only for a constant that has no case above. A null severity throws in the switch
		// instead.
		return null;
	}

	public static String getBigIconPath(Severity severity) {
		switch (severity) {
		case INFO:
			return "icons/information_bigger.png";
		case WARNING:
			return "icons/warning_bigger.png";
		case ERROR:
			return "icons/error_bigger.png";
		}
		
		return null;
	}
}
