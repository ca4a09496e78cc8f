/*
 * Merges validation messages from several providers into a single provider view. Each public query
 * picks a strategy object that calls the matching provider method. collect runs that strategy on
 * every registered provider, in registration order, and concatenates the results into a new list.
 * Providers must be registered with addValidationMessageProvider before querying; with none
 * registered, every query returns an empty list.
 */
package com.tordarel.gui.editors.spreadsheet.validation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.aldetec.metadata.DataFieldMetadata;

public class CompoundValidationMessages implements ValidationMessagesProvider {
	
	private interface MessagesQuery<T> {
		List<ValidationMessages.Message> query(ValidationMessagesProvider validationMessagesProvider, T param);
	}

	List<ValidationMessagesProvider> providers;

	public CompoundValidationMessages() {
		this.providers = new ArrayList<ValidationMessagesProvider>();
	}
	
	public void addValidationMessageProvider(ValidationMessagesProvider validationMessageProvider) {
		providers.add(validationMessageProvider);
	}

	/**
	 * The strategy objects hold no state, so one static instance of each is shared by all compound
	 * providers.
	 */
	private static final MessagesQuery<Point> cellMessagesQuery = new MessagesQuery<Point>() {
		@Override
		public List<ValidationMessages.Message> query(ValidationMessagesProvider validationMessagesProvider, Point cell) {
			return validationMessagesProvider.getCellMessages(cell);
		}
	};
	
	private static final MessagesQuery<DataFieldMetadata> fieldMessagesQuery = new MessagesQuery<DataFieldMetadata>() {
		@Override
		public List<ValidationMessages.Message> query(ValidationMessagesProvider validationMessagesProvider, DataFieldMetadata field) {
			return validationMessagesProvider.getFieldMessages(field);
		}
	};

	/**
	 * Ignores its parameter; getMessages passes null for it.
	 */
	private static final MessagesQuery<?> messagesQuery = new MessagesQuery<Object>() {
		@Override
		public List<ValidationMessages.Message> query(ValidationMessagesProvider validationMessagesProvider, Object param) {
			return validationMessagesProvider.getMessages();
		}
	};
	
	@Override
	public List<ValidationMessages.Message> getCellMessages(Point cell) {
		return collect(cellMessagesQuery, cell);
	}

	@Override
	public List<ValidationMessages.Message> getFieldMessages(DataFieldMetadata field) {
		return collect(fieldMessagesQuery, field);
	}
	
	@Override
	public List<ValidationMessages.Message> getMessages() {
		return collect(messagesQuery, null);
	}

	/**
	 * Builds a fresh list on each call, so callers can modify the result without touching the
	 * providers' own lists. A provider answering null contributes nothing instead of causing an
	 * exception; ValidationMessages answers null for a cell or field with no messages.
	 */
	private <T> List<ValidationMessages.Message> collect(MessagesQuery<T> method, T parameter) {
		List<ValidationMessages.Message> messages = new ArrayList<ValidationMessages.Message>();
		for (ValidationMessagesProvider messagesProvider : providers) {
			List<ValidationMessages.Message> msgs = method.query(messagesProvider, parameter);
			if (msgs != null) {
				messages.addAll(msgs);
			}
		}
		return messages;
	}

}
