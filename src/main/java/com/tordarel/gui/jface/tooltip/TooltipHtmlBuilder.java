package com.tordarel.gui.jface.tooltip;

import com.tordarel.gui.ConfigurationStatus2;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProblemItem;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.EdgeDescriptor;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.propertytoolkit.GraphMetadataEnumToolkit;
import com.tordarel.gui.propertytoolkit.PortLabelProvider;
import com.tordarel.gui.propertytoolkit.ToolkitRegistry;
import com.tordarel.gui.propertytoolkit.UIPropertyToolkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.aldetec.component.TransformLanguageDetector;

/**
 * Utility class for building HTML layout of the tooltip window
 *
 */
public class TooltipHtmlBuilder {

	static final Point DEFAULT_SIZE = new Point(550, 300);

	// severity value used for warnings
	static final int WARNING_SEVERITY = 2;

	// the font size used for both fonts
	private static final int FONT_SIZE = 11;

	private static final String NOT_SET_TEXT = JFaceTooltipMessages.TooltipUtils_notSet;
	private static final String NOT_CONNECTED_TEXT = JFaceTooltipMessages.TooltipUtils_notConnected;

	

	private static final String HEAD_FILE = "tooltip.head.html";
	
	// head of the HTML document, loaded from template file
	private static String headHtml;  
	
	static {
		// Runs once when the class loads; if loading fails, headHtml stays null and
		// componentTooltip appends the text "null" in its place.
		loadHeadTemplate();
	}
	
	
	private static void loadHeadTemplate() {
		URL entry = GuiPlugin.getGuiPlugin().getBundle().getEntry(HEAD_FILE);
		// The file is looked up in the plugin bundle root, and a missing entry is only logged, so
		// tooltips are still built, just without the head.
		if (entry == null) {
			GuiPlugin.getDefault().getLog()
				.log(new Status(Status.ERROR, GuiPlugin.getID(), 
						JFaceTooltipMessages.TooltipUtils_cannotloadHTMLHeadFile + entry));
		} else {
			BufferedReader reader = null;
			try {
				// The bundle entry is resolved to a file URL first so it can be opened as a plain
				// stream even when the plugin is packaged.
				URL url = FileLocator.toFileURL(entry);
				reader = new BufferedReader(new InputStreamReader(url.openStream()));
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				// Lines are appended without their line breaks, so the head template is joined
				// into one line; whitespace-sensitive content in it would not survive.
				headHtml = sb.toString();
			} catch (Exception e) {
				GuiPlugin.getDefault().getLog()
					.log(new Status(Status.ERROR, GuiPlugin.getID(), 
							JFaceTooltipMessages.TooltipUtils_cannotLoadHTMLFile + entry,
							e));
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						GuiPlugin.getDefault().getLog()
						.log(new Status(Status.ERROR, GuiPlugin.getID(), 
								JFaceTooltipMessages.TooltipUtils_failedToCloseFile + entry));
					}
				}
			}
		}
	}
	
	
	/**
	 * Creates HTML layout for tooltip window  
	 * 
	 * @param component
	 *            a component on which the tooltip is shown
	 * @return the HTML layout for tooltip window
	 */
	public static String componentTooltip(ETLComponent component) {
		StringBuilder sb = new StringBuilder();

		appendDoctype(sb);
		// Must follow the doctype and the opening html tag and come before the body, because the
		// head template supplies the styles used by the table classes below.
		sb.append(headHtml);
		appendBodyStart(sb);

		// The order of these calls is the order of sections in the tooltip: problems first, then
		// set properties, input ports, output ports and description.
		appendStatus(sb, component);
		appendProperties(sb, component);

		appendPorts(sb, component, true); // input ports
		appendPorts(sb, component, false); // output ports

		appendDescription(sb, component);

		appendHtmlEnd(sb);

		return sb.toString();
	}

	/**
	 * Wraps given plain text to HTML
	 * @param plainText
	 *            the text to be wrapped
	 * @return an HTML document containing the escaped text in a {@code <pre>} block
	 */
	static String plainTextTooltip(String plainText) {
		StringBuilder sb = new StringBuilder();
		// Unlike componentTooltip this writes no doctype and no head template; the style block is
		// written inside the body, so only the body rule from appendStyle applies.
		sb.append("<html>"); 
		appendBodyStart(sb);
		appendStyle(sb);
		sb.append(formatText(plainText, true));
		appendHtmlEnd(sb);
		return sb.toString();
	}

	/**
	 * Checks whether the given text contains HTML document
	 */
	static boolean isHtml(String text) {
		if (text != null) {
			// This must match what plainTextTooltip and componentTooltip produce, so that text
			// already built by this class is recognised and not wrapped a second time.
			return text.trim().startsWith("<html>") || text.trim().startsWith("<!DOCTYPE html");
		}
		return false;
	}

	/**
	 * Measures the length of the given text string in pixels
	 * 
	 * @param control
	 *            a control used for creation of the GC
	 * @param text
	 *            the text to be measured
	 * @return a point containing text width and height
	 */
	static Point measureText(Control control, String text) {
		// Without a control or text, the fixed default tooltip size is returned instead of a
		// measured one.
		Point result = DEFAULT_SIZE;
		if ((control != null) && (text != null)) {
			GC gc = new GC(control);
			result = gc.textExtent(text);
			// The GC holds a native resource and must be disposed right after measuring.
			gc.dispose();
		}
		return result;
	}

	private static void appendStyle(StringBuilder sb) {
		sb.append("<style type='text/css'>");
		sb.append("body {");
		sb.append("font-family: sans-serif;"
				+ "font-size: " + FONT_SIZE + "px;"
				+ "margin: 2px 2px 2px 2px;"
				+ "overflow:hidden"
				);
		sb.append("}");
		sb.append("</style>");
	}



	private static void appendDoctype(StringBuilder sb) {
		sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
		
		sb.append("<html>"); 
	}
	
	
	private static void appendHtmlEnd(StringBuilder sb) {
		sb.append("</body>"); 
		sb.append("</html>"); 
	}
	
	
	private static void appendBodyStart(StringBuilder sb) {
		sb.append("<body bgcolor=\"#ffffe1\">");
	}

	
	private static void appendProperties(StringBuilder sb, ETLComponent component) {
		List<PropertyDescriptor> propertiesWithCustomValue = getCustomValueProperties(component);
		if (!propertiesWithCustomValue.isEmpty()) {
			sb.append("<table class='basic'><tr><th colspan='2';\">" + JFaceTooltipMessages.TooltipUtils_setProperties + "</th></tr>");

			int i = 0;
			for (PropertyDescriptor pdesc : propertiesWithCustomValue) {
				i++;
				String value = getPropertyDisplayValue(component, pdesc);

				String formattedValue;
				// The escaped value is computed up front because every textarea branch below
				// embeds it, while language detection runs on the raw, unescaped value.
				String escapedValue = formatText(value, false);
				TransformLanguageDetector.TransformLanguage transformLanguage = TransformLanguageDetector.guessLanguage(value);
				if (transformLanguage != null) {
					switch (transformLanguage) {
					case CTL1:
						formattedValue = "<textarea wrap=\"off\" readonly=\"readonly\" data-language=\"ctl1\">" + escapedValue + "</textarea>";
						break;
					case CTL2:
						formattedValue = "<textarea	wrap=\"off\" readonly=\"readonly\" data-language=\"ctl2\">" + escapedValue + "</textarea>";
						break;
					case JAVA:
					case JAVA_PREPROCESS:
						formattedValue = "<textarea wrap=\"off\" readonly=\"readonly\" data-language=\"java\">" + escapedValue + "</textarea>";
						break;
					default:
						formattedValue = formatText(value, false);
						break;
					}
				} else if (value.startsWith("<?xml")) {
					formattedValue = "<textarea wrap=\"off\" readonly=\"readonly\" data-language=\"xml\">" + escapedValue
							+ "</textarea>";
				} else {
					formattedValue = formatText(value, false);
					// long values should be displayed in a textarea so that they don't blow up the tooltip window
					if (isLongValue(formattedValue)) {
						formattedValue = "<textarea wrap=\"off\" readonly=\"readonly\" data-language=\"long_value\">" + escapedValue
							+ "</textarea>";
					}
				}

				// Row numbering starts at 1, so the first row is 'odd' and rows alternate after
				// that.
				sb.append("<tr class='" + (i % 2 != 0 ? "odd" : "even") + "'><td class=\"label\"><b>"
						+ pdesc.getDisplayName() + "</b></td><td>" + formattedValue + "</td></tr>");
			}
			sb.append("</table>");
		}
	}

	private static void appendPorts(StringBuilder sb, ETLComponent component, boolean input) {
		List<Port> ports = input ? component.getInputPorts() : component.getOutputPorts();
		if (ports != null) {
			sb.append("<table  class='basic'>");

			// The table is always opened and closed when the port list exists, even if it is
			// empty; only the header row is skipped.
			if (!ports.isEmpty()) { // add header to the table if it will not
									// be empty
				String directionLabel = input ? JFaceTooltipMessages.TooltipUtils_inputPorts
						: JFaceTooltipMessages.TooltipUtils_outputPorts;
				String componentLabel = input ? JFaceTooltipMessages.TooltipUtils_sourceComponent
						: JFaceTooltipMessages.TooltipUtils_targetComponent;
				sb.append("<tr><th>" + directionLabel + "</th><th>"
						+ JFaceTooltipMessages.TooltipUtils_metadata + "</th><th>" + componentLabel + "</th></tr>");
			}

			int i = 0;
			for (Port port : ports) {
				i++;

				sb.append("<tr class='" + (i % 2 != 0 ? "odd" : "even") + "'><td class=\"label\"><b>"
						+ PortLabelProvider.getLabel(port) + "</b></td><td>");
				Connector connector = port.getConnector();
				if (connector != null && connector.getMetadata() != null) {
					String metadataLabel = getMetadataLabel(component, connector.getMetadata().getId());
					// If the label provider returns null, the literal text "null" is appended.
					sb.append(metadataLabel != null ? formatText(metadataLabel, false) : null);
				} else {
					sb.append("<i>" + NOT_SET_TEXT + "</i>");
				}
				sb.append("</td><td>");
				if (connector != null) {
					// For an input port the other end is the edge source; for an output port it is
					// the target.
					ETLComponent comp = input ? connector.getSource() : connector.getTarget(); // source or target component
					if (comp != null) {
						sb.append(formatText(comp.getName() + " (" + comp.getType() + ")", false));
					} else {
						sb.append("<i>" + NOT_CONNECTED_TEXT + "</i>");
					}
				} else {
					sb.append("<i>" + NOT_CONNECTED_TEXT + "</i>");
				}
				sb.append("</td></tr>");
			}

			sb.append("</table>");
		}
	}

	private static void appendStatus(StringBuilder sb, ETLComponent component) {
		// first try to get gui status
		ConfigurationStatus2 status = null;
		ConfigurationStatus2 guiStatus = component.loadConfigurationStatus();
		// Problems found by the GUI take precedence; the engine status for this component id is
		// used only when the GUI reports none, and the two are never merged.
		if (guiStatus.size() > 0) {
			status = guiStatus;
		} else {
			// then try to get engine status
			ETLGraph graph = component.getGraph();
			ConfigurationStatus2 graphStatus = graph.getConfigurationStatus();
			ConfigurationStatus2 engineStatus = graphStatus.filterById(component.getId());
			if (engineStatus.size() > 0) {
				status = engineStatus;
			}
		}

		if (status != null) {
			sb.append("<table class='checkconfig'>");

			for (ProblemItem problem : status) {
				sb.append("<tr><td class='icon'>");

				// load the icon
				URL entry = GuiPlugin.getGuiPlugin().getBundle().getEntry(ConfigurationStatus2.getIconPath(problem.getSeverity()));
				URL url = null;
				if (entry != null) {
					try {
						url = FileLocator.toFileURL(entry);
						// use img element
						sb.append("<img  src=\"" + url.toString() + "\"/>");
					} catch (Exception e) {
						GuiPlugin.getDefault().getLog()
							.log(new Status(Status.WARNING, GuiPlugin.getID(), 
									JFaceTooltipMessages.TooltipUtils_cannotLoadIcon + entry, e));
					}
				}
				sb.append("</td><td>");

				// The message is appended without escaping, so any markup in it is rendered as
				// markup.
				sb.append(problem.getFullMessage());

				sb.append("</td></tr>");
			}
			sb.append("</table>");
		}
	}

	private static void appendDescription(StringBuilder sb, ETLComponent component) {
		sb.append("<table class='colorless'>");
		ExString desc = component.getSpecification();
		// The table is always written, but its header and cell appear only when the specification
		// holds a non-null value.
		if (desc != null && !desc.isNull()) {
			sb.append("<tr><th>" + JFaceTooltipMessages.TooltipUtils_componentDecsription + "</th></tr><tr><td>");
			sb.append(formatText(desc.toString(), false));
			sb.append("</td></tr>");
		}
		sb.append("</table>");
	}

	
	
	
	
	/**
	 * Formats text for HTML document.
	 * Escapes following unicode chars by HTML escape sequences:
	 * '<' '>' and '&'
	 * 
	 * @param keepFormatting
	 *            specifies whether the whitespace formatting should be kept or not
	 */
	private static String formatText(String text, boolean keepFormatting) {
		// The ampersand must be replaced first; otherwise the '&' inside the '&lt;' and '&gt;'
		// entities added next would be escaped a second time.
		String formattedText = text.replace("&", "&amp;");
		formattedText = formattedText.replace("<", "&lt;");
		formattedText = formattedText.replace(">", "&gt;");
		StringBuilder sb = new StringBuilder();
		if (keepFormatting) {
			// The pre block would otherwise take the browser's monospace default, so it repeats
			// the body font to keep the tooltip text uniform.
			sb.append("<pre style='font-family: sans-serif;font-size: " + FONT_SIZE + "px'>");
		}
		sb.append(formattedText);
		if (keepFormatting) {
			sb.append("</pre>");
		}
		return sb.toString();
	}


	

	/**
	 * 
	 * @return unmodifiable list of properties having non-empty custom value
	 */
	private static List<PropertyDescriptor> getCustomValueProperties(ETLComponent component) {
		List<PropertyDescriptor> propertiesWithCustomValue = new ArrayList<PropertyDescriptor>();

		for (PropertyDescriptor pdesc : component.getComponentDescriptor().getProperties()) {
			Object value = component.getPropertyValue(pdesc.getName());

			Object defaultValue = pdesc.getDefaultValue();
			// A property that has any non-null default is left out of the list, even when its
			// value has been changed.
			boolean hasSomeDefaultValue = defaultValue instanceof ExType && !((ExType) defaultValue).isNull();

			// the description is shown in the bottom part of the tooltip,
			// so it is not listed here
			if (pdesc.isModifiable() && !pdesc.getName().equals("guiDescription") // display only modifiable properties (except for the description)
					&& !hasSomeDefaultValue  // property has no non-null default value
					&& (value instanceof ExType) && !((ExType) value).isNull()) { // display non-null values
				propertiesWithCustomValue.add(pdesc);
			}
		}

		return Collections.unmodifiableList(propertiesWithCustomValue);
	}

	// checks whether the value has more than 3 lines or a line longer than 80 characters
	private static boolean isLongValue(String value) {
		if (value != null) {
			// Handles Windows, old Mac and Unix line endings. Trailing empty lines are dropped by
			// split, so they do not count toward the limit of more than 3 lines.
			String[] split = value.split("\r\n|\r|\n");
			if (split.length > 3) {
				return true;
			}
			for (String line: split) {
				if (line.length() > 80) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Gets display value of a property.
	 * This can be either value with label taken from some label provider (such as metadata for edges) or simply the string representation of the value. 
	 */
	private static String getPropertyDisplayValue(ETLComponent component, PropertyDescriptor pdesc) {
		String value = null;

		// for some properties use label provider to get the name of the property value, if it is available
		UIPropertyToolkit tookit = ToolkitRegistry.getInstance().createToolkit(pdesc);

		String type = pdesc.getType().getName();

		// Only these three property types are shown through a label; for all other types, or when
		// no toolkit exists, the string form of the value is used.
		if ((tookit != null) && 
				(type.equals("metadata") || 
				type.equals("connection") ||
				type.equals("lookupTableID"))) { // for some property types use the label 
			tookit.setEditableValue(component);
			ILabelProvider labelProvider = tookit.getLabelProvider();

			if (labelProvider != null) {
				value = labelProvider.getText(component.getPropertyValue(pdesc.getName()));
			}
		}

		if (value == null) { // otherwise use plain string representation
			// The value is assumed to be non-null here; getCustomValueProperties admits only
			// non-null ExType values.
			value = component.getPropertyValue(pdesc.getName()).toString();
		}
		return value;
	}

	/**
	 * Resolves a metadata label by given metadata ID
	 */
	private static String getMetadataLabel(ETLComponent component, String metadataId) {
		String metadataLabel = null;
		UIPropertyToolkit metadataToolkit = new GraphMetadataEnumToolkit();
		metadataToolkit.setPropertyDescriptor(EdgeDescriptor.metadata);
		metadataToolkit.setEditableValue(component);
		ILabelProvider labelProvider = metadataToolkit.getLabelProvider();
		if (labelProvider != null) {
			// The id is wrapped in ExString because the label provider expects the same value type
			// that an edge metadata property stores.
			metadataLabel = labelProvider.getText(new ExString(metadataId));
		} else {
			metadataLabel = metadataId;
		}
		return metadataLabel;
	}
	
}
