/*
 * Builds a property change command from three required event parameters: the element ID, the
 * property name and the value as text. The element is looked up in the graph, and the text is
 * converted to the property's declared type. The result is wrapped in a PropertyChangeCommand for
 * that single element. A missing parameter or an unknown ID aborts with an ExecutionException
 * before any command is made.
 */
package com.tordarel.gui.handlers;

import com.tordarel.gui.commands.PropertyChangeCommand;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.utils.StringValueConverter;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.gef.commands.Command;

/**
 * Wrapper handler for changing a property.
 * 
 */
public class SetPropertyWrapper extends AbstractWrapperHandler {

	private static final String ID_PARAM = "id";
	private static final String NAME_PARAM = "name";
	private static final String VALUE_PARAM = "value";

	@Override
	protected Command createCommand(ExecutionEvent event, ETLGraph graph) throws ExecutionException {
		// get parameters
		String elementId = event.getParameter(ID_PARAM);
		if (elementId == null) {
			throw new ExecutionException("Graph element ID not specified via the \"" + ID_PARAM + "\" parameter");
		}
		
		String propertyName = event.getParameter(NAME_PARAM);
		if (propertyName == null) {
			throw new ExecutionException("Property name not specified via the \"" + NAME_PARAM + "\" parameter");
		}
		
		String rawValue = event.getParameter(VALUE_PARAM);
		if (rawValue == null) {
			throw new ExecutionException("Property value not specified via the \"" + VALUE_PARAM + "\" parameter");
		}
		
		// find graph element by ID
		ElementBase element = graph.getElement(elementId);
		if (element == null) {
			throw new ExecutionException("Graph element not found, ID: " + elementId);
		}

		// obtain property descriptor
		final PropertyDescriptor property = element.getDescriptor().getProperty(propertyName);
		// A property name that the descriptor does not know is not rejected; its value is kept as
		// a String.
		Class<?> type = (property != null) ?
				property.getType().getType() :
				String.class;
		Object value = StringValueConverter.convert(rawValue, type);
		
		// The element goes into a one-item array, so the command changes only this element.
		return new PropertyChangeCommand(new ElementBase[]{ element }, propertyName, value);
	}
	
}
