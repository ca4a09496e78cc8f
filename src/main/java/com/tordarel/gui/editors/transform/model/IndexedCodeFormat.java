/*
 * Renders mapping-model elements as code that names ports by index, e.g. $0.name for a field and
 * $0.* for a whole port, with an extra in./out. segment ($in.0.name) when useInOut is set.
 * serializeTransform assembles target, operator, expression and terminator. Subclasses can change
 * the operator and terminator through getAssignOperator and getStatementEnd.
 */
package com.tordarel.gui.editors.transform.model;

import org.aldetec.util.string.StringUtils;

/**
 * Implementation of format for generating code using port indices.
 * 
 * 
 */
public class IndexedCodeFormat extends ElementSerializer {

	/**
	 * Fixed at construction; the public constructor passes false, so only subclasses can turn on
	 * the in./out. segment.
	 */
	protected final boolean useInOut;

	public static final java.lang.String IN = "in";
	public static final java.lang.String OUT = "out";
	private static final java.lang.String STATEMENT_END = ";";
	private static final java.lang.String ASSIGN_OP = " := "; //$NON-NLS-1$

	public IndexedCodeFormat() {
		this(false);
	}

	protected IndexedCodeFormat(boolean useInOut) {
		this.useInOut = useInOut;
	}

	@Override
	public java.lang.String serializeField(FieldTE field) {
		StringBuilder sb = new StringBuilder("$"); //$NON-NLS-1$
		if (useInOut) {
			sb.append(field.isInputField() ? IN : OUT).append('.');
		}
		sb.append(field.getParentPort().getIndex());
		sb.append(".").append(field.getName()); //$NON-NLS-1$
		return sb.toString();
	}

	@Override
	public java.lang.String serializePort(PortTE port) {
		StringBuilder result = new StringBuilder("$"); //$NON-NLS-1$
		if (useInOut) {
			result.append(port.isInput() ? IN : OUT).append('.');
		}
		result.append(port.getIndex()).append(".*"); //$NON-NLS-1$
		return result.toString();
	}

	/**
	 * Returns the statement terminator; subclasses can override this.
	 * 
	 * @return ;
	 */
	protected java.lang.String getStatementEnd() {
		return STATEMENT_END;
	}

	protected java.lang.String getAssignOperator() {
		return ASSIGN_OP;
	}

	@Override
	public java.lang.String serializeTransform(TransformTE transform) {
		StringBuilder sb = new StringBuilder();
		CharSequence model = transform.getModel();
		// Wildcard transforms target the whole output port, others a single output field; either
		// lookup may give null.
		java.lang.Object output = transform.isWildcard() ? transform.getOutputPort() : transform.getOutputField();
		if (output != null) {
			sb.append(convert(output));
			sb.append(getAssignOperator());
			sb.append(model);
		} else if (StringUtils.isEmpty(model)) {
			return null;
		} else {
			sb.append(getAssignOperator()).append(model);
		}
		sb.append(getStatementEnd());
		return sb.toString();
	}
}
