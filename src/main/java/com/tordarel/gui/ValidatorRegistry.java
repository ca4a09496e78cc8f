package com.tordarel.gui;

import com.tordarel.gui.model.ETLGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Registry of graph validators contributed through configuration elements.
 *
 */
public class ValidatorRegistry {
	private static final java.lang.String VALIDATOR_ATTRIBUTE = "validator";

	/**
	 * Static and shared by all callers. getValidators() returns this same mutable list.
	 */
	private static final List<GraphValidator> validators = new ArrayList<>();

	/**
	 * Registers a new validator.
	 */
	public static void register(IConfigurationElement element) {
		GraphValidator validator;

		try {
			// The class named by the "validator" attribute is instantiated. On failure, the trace
			// is printed and nothing is registered.
			validator = (GraphValidator) element.createExecutableExtension(VALIDATOR_ATTRIBUTE);
		} catch (CoreException e) {
			e.printStackTrace();
			return;
		}

		validators.add(validator);
	}

	public static List<GraphValidator> getValidators() {
		return validators;
	}

	public static boolean hasValidators() {
		return validators.size() > 0;
	}

	private static java.lang.String newToken() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Checks if the {@code reply } is valid for the {@code token},
	 * i.e. it is the reversed token.
	 */
	private static boolean isValidReply(java.lang.String token, java.lang.String reply) {
		// Example: token "ab-12" expects the reply "21-ba".
		return reply.equals(new StringBuilder(token).reverse().toString());
	}

	/**
	 * Validates the {@code graph} and returns an error message or null
	 * if there is no problem.
	 */
	public static java.lang.String validate(ETLGraph graph) {
		java.lang.String token = newToken();

		for (GraphValidator validator: validators) {
			// the token is passed to the validator as the last status entry,
			// the validator appends its reply after it
			graph.getConfigurationStatus().addLast(
					new ProblemItem(token, ConfigurationStatus2.Severity.INFO, null, ConfigurationStatus2.Category.NORMAL));
			validator.visitGraph(graph);
			// The reply is taken from the validator's entry, which has to sit right after the
			// token.
			java.lang.String reply = graph.getConfigurationStatus().getLast().getMessage();
			// Two removals drop the reply and then the token. This assumes the validator appended
			// exactly one entry.
			graph.getConfigurationStatus().removeLast();
			graph.getConfigurationStatus().removeLast();

			// Stops at the first validator whose reply does not match and returns that reply as
			// the error.
			if (!isValidReply(token, reply)) {
				return reply;
			}
		}

		return null;
	}

}
