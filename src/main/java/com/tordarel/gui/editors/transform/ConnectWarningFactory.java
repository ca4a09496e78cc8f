/*
 * Builds a hidden, centered, wrapping label that asks for an input or output edge to be connected.
 * When required it uses red text and the warning message; otherwise it uses dark gray text and the
 * info message.
 */
package com.tordarel.gui.editors.transform;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Factory class for creating warnings that some edges need to be connected
 * to component.
 */
public class ConnectWarningFactory {

	public static Label createConnectWarning(Composite parent, boolean input, boolean required) {
		final int textColor = required ? SWT.COLOR_RED : SWT.COLOR_DARK_GRAY;
		final String message = required
				? "InputOutputPortsViewerUtils.connectEdgeWarning"
				: "InputOutputPortsViewerUtils.connectEdgeInfo";

		Label warningLabel = new Label(parent, SWT.WRAP | SWT.CENTER);
		warningLabel.setForeground(Display.getDefault().getSystemColor(textColor));
		GridData gd= new GridData(SWT.CENTER, SWT.TOP, true, false);
		// A zero height hint keeps the layout from reserving height for the hidden label.
		gd.heightHint = 0;
		warningLabel.setLayoutData(gd);
		
		// The localized input or output word is the only argument given to the message pattern.
		warningLabel.setText(MessageFormat.format(
				TransformMessages.getString(message), input
					? TransformMessages.getString("InputOutputPortsViewerUtils.input")
					: TransformMessages.getString("InputOutputPortsViewerUtils.output")));
		warningLabel.setVisible(false);
		
		return warningLabel;
	}
}
