package com.tordarel.gui.editors.transform.model;

/**
 * The phase of execution.
 */
public enum TransformStage {
	BEFORE_TRANSFORM,
	IN_TRANSFORM,
	AFTER_TRANSFORM;
	
	/**
	 * Returns a copy of all stages.
	 */
	public static TransformStage[] allValues() {
		// values() already returns a fresh array, so changes to the result never affect the enum.
		return values().clone();
	}
	
	/**
	 * @see Enum#valueOf(Class, String)
	 */
	public static TransformStage fromString(String str) {
		// Throws IllegalArgumentException for names that match no constant.
		return Enum.valueOf(TransformStage.class, str);
	}
}
