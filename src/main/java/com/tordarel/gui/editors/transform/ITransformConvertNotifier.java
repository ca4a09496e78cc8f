package com.tordarel.gui.editors.transform;

/**
 * Receiver of source code produced by the wizard or by converting between editor kinds.
 */
public interface ITransformConvertNotifier {
	/**
	 * Notification for successful conversion from wizard.
	 */
	public void notifyConversion(String sourceCode, int targetEditorID);
	
	/**
	 * Notification for successful conversion from wizard.
	 */
	public void notifyWizardComplete(String sourceCode);
	
	/**
	 * Editor identifiers passed as targetEditorID to notifyConversion.
	 */
	public final static int JAVA_ID = 1025;
	public final static int CTL_ID = 1026;
	public final static int CTL1_ID = 1027;
	public final static int CTL2_ID = 1028;
}
