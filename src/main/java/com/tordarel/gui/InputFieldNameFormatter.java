package com.tordarel.gui;

import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Formatter of fields which are from in or out metadata port
 *
 */
public class InputFieldNameFormatter extends CtlExpressionBuilder {
	
	/**
	 * Prefix for input-port references, for example port 1 field "id" gives "$in.1.id" when
	 * CLOVER_FIELD_INDICATOR is "$".
	 */
	private final String fieldPrefix = Defaults.CLOVER_FIELD_INDICATOR + "in.";
	private DataRecordMetadata[] portMetadata;
	private boolean useInOutPortDiscriminators = false;

	/**
	 * Constructor of the formatter. Does not use in/out port discriminators in current settings.
	 * @param portMetadata metadata of all available ports (both input and output) for concrete
	 * component.
	 */
	public InputFieldNameFormatter(DataRecordMetadata[] portMetadata) {
		super(portMetadata, true);
		this.portMetadata = portMetadata;
	}

	/**
	 * @param portMetadata metadata of all available ports (both input and output) for concrete
	 * component.
	 * @param useInOutPortDiscriminators should an in/out prefix be used to discriminate between in a out ports
	 */
	public InputFieldNameFormatter(DataRecordMetadata[] portMetadata, boolean useInOutPortDiscriminators) {
		this(portMetadata);
		this.useInOutPortDiscriminators = useInOutPortDiscriminators;
	}
	
	/** 
	 * Formats the dfm field to be matched the CTL format
	 * Format: $in.[index].[fieldName]
	 */
	@Override
	public String getFieldLabel(DataFieldMetadata dfm) {
		if (useInOutPortDiscriminators) {
			DataRecordMetadata dataRecordMetadata = dfm.getDataRecordMetadata();
			int portNumber;
			// Matching is by identity, not equals. If no port matches, portNumber ends up as
			// portMetadata.length, one past the last index.
			for (portNumber = 0; portNumber < portMetadata.length; portNumber++) {
				if (portMetadata[portNumber] == dataRecordMetadata) {
					break;
				}
			}
			return fieldPrefix + portNumber + "." + dfm.getName(); 
		} else {
			return super.getFieldLabel(dfm);
		}
	}

}
