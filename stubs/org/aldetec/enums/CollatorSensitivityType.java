// Stand-in for the engine's CollatorSensitivityType: names of the java.text.Collator strengths.
package org.aldetec.enums;

import java.text.Collator;

public enum CollatorSensitivityType {
	BASE_LETTER_ONLY("base_letter_only", Collator.PRIMARY), ACCENT_SENSITIVE("accent_sensitive", Collator.SECONDARY),
	CASE_SENSITIVE("case_sensitive", Collator.TERTIARY), IDENTICAL("identical", Collator.IDENTICAL);

	private final String name;
	private final int value;

	CollatorSensitivityType(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getCollatorSensitivityName() {
		return name;
	}

	public int getCollatorSensitivityValue() {
		return value;
	}
}
