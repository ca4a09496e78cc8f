/*
 * Checks that ${...} parameter references are resolved before the interval is checked. isValid
 * gives null when the value is valid, so ${TIMEOUT} ('1h 30m') and plain 250 pass. '90 parsecs'
 * and an undefined reference both give an error.
 */
package com.tordarel.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.aldetec.util.property.PropertyRefResolver;
import org.junit.Test;

public class TimeIntervalValidatorTest {

	@Test
	public void parameterReferenceIsResolvedBeforeTheIntervalIsChecked() {
		Properties parameters = new Properties();
		parameters.setProperty("TIMEOUT", "1h 30m");
		parameters.setProperty("WRONG", "90 parsecs");
		TimeIntervalValidator validator = new TimeIntervalValidator();
		validator.setResolver(new PropertyRefResolver(parameters));
		assertNull(validator.isValid("${TIMEOUT}"));
		assertNull(validator.isValid("250"));
		assertNotNull(validator.isValid("${WRONG}"));
		assertNotNull(validator.isValid("${UNDEFINED}"));
	}
}
