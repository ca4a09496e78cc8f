// Metadata provider of the record generating component: its input side is one faked record whose fields are
// the CTL random functions (named as calls, with the names of the CTL version in use), so a generated field
// is mapped from a function like from an input field; the output side is the component's as usual.
package com.tordarel.gui.editors.ctl;

import java.util.Map;

import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

public class RandomFunctionsMetadataProvider extends ComponentMetadataProvider {

	/**
	 * The three arrays are parallel: the function at index i of either name array gets TYPES[i],
	 * so keep their length and order equal.
	 */
	private static final String[] CTL2_FUNCTIONS = { "random()", "randomGaussian()", "randomBoolean()", "randomInteger()", "randomLong()", "randomString(1,10)" };
	private static final String[] CTL1_FUNCTIONS = { "random()", "random_gaussian()", "random_boolean()", "random_int()", "random_long()", "random_string(1,10)" };
	private static final DataFieldType[] TYPES = { DataFieldType.NUMBER, DataFieldType.NUMBER, DataFieldType.BOOLEAN, DataFieldType.INTEGER, DataFieldType.LONG, DataFieldType.STRING };

	/**
	 * Remembers the version last passed to getPortMetadata, so getInMetadata returns the names of
	 * that version; true until then.
	 */
	private boolean newCTL = true;

	public RandomFunctionsMetadataProvider(ETLComponent component, String[] outputPortsNames, Map<String, ExString> actualProperties) {
		super(component, outputPortsNames, actualProperties);
	}

	/**
	 * Switches the function names to the given CTL version and returns the faked record.
	 */
	public DataRecordMetadata getPortMetadata(boolean newCTL) {
		this.newCTL = newCTL;
		String[] functions = newCTL ? CTL2_FUNCTIONS : CTL1_FUNCTIONS;
		// A new record is built on every call; nothing is cached between versions.
		DataRecordMetadata record = new DataRecordMetadata("random_functions", DataRecordMetadata.DELIMITED_RECORD);
		for (int i = 0; i < functions.length; i++) {
			record.addField(new FakedMetadata.RandomFieldMetadata(functions[i], TYPES[i]));
		}
		return record;
	}

	@Override
	public MetadataContainer getInMetadata() {
		MetadataContainer container = new MetadataContainer();
		// Always exactly one faked record, whatever input ports the component really has.
		container.addMetadata(getPortMetadata(newCTL));
		return container;
	}
}
