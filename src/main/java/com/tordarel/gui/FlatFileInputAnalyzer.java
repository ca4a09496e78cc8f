// The flat-file metadata wizard's analyser: guesses the sample file's columns with the heuristic guessers
// (delimited or fixed length, as the model's record type says) and rebuilds the record's fields from them,
// named from the header row when one source row is skipped.
package com.tordarel.gui;

import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.editors.metadata.flat.heuristic.DelimitedFormatGuesser;
import com.tordarel.gui.editors.metadata.flat.heuristic.FixedLengthFormatGuesser;
import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.aldetec.util.string.StringUtils;

public class FlatFileInputAnalyzer implements FlatFileMetadataCallback {

	@Override
	public void process(FlatFileMetadataModel model) throws Exception {
		// Only type 'D' is delimited; any other value is handled as fixed length.
		boolean delimited = model.getMetadataType() == 'D';
		if (delimited) {
			DelimitedFormatGuesser.guess(model, false);
		} else if (model.getFieldCounts() == null) {
			FixedLengthFormatGuesser.guessFieldSizes(model);
		} else {
			FixedLengthFormatGuesser.guessTypes(model);
		}
		// The model keeps the delimiter in escaped form, which is turned into the real characters
		// here; specCharToString turns it back before it is stored on the record.
		String delimiter = StringUtils.stringToSpecChar(model.getDelimiter());
		Integer[] sizes = model.getFieldCounts();
		String[] types = model.getProposedTypes();
		List<String> labels = new ArrayList<String>();
		// The header is used for names only when exactly one source row is skipped; zero or
		// several skipped rows give generic names field1, field2 and so on.
		if (model.getSkipSourceRows() == 1) {
			try (BufferedReader reader = new BufferedReader(model.getReader())) {
				String header = reader.readLine();
				// Pattern.quote makes a delimiter such as "|" match literally, and the limit -1
				// keeps trailing empty values, so "a|b|" gives three values.
				String[] values = delimited ? header.split(Pattern.quote(delimiter), -1) : null;
				// For fixed length, start sums the preceding sizes: sizes 3 and 5 cut the header
				// at 0..3 and 3..8. Math.min clamps both ends to the header length, so a short
				// header yields empty labels instead of an exception.
				for (int i = 0, start = 0; i < types.length; start += sizes[i++]) {
					String value = delimited ? (i < values.length ? values[i] : "")
							: header.substring(Math.min(start, header.length()), Math.min(start + sizes[i], header.length()));
					// Surrounding whitespace and one leading and one trailing quote are removed,
					// so "\"Name\"" becomes Name; an empty result falls back to a 1-based field
					// name.
					value = value.trim().replaceAll("^[\"']|[\"']$", "");
					labels.add(value.isEmpty() ? "field" + (i + 1) : value);
				}
			}
		} else {
			for (int i = 0; i < types.length; i++) {
				labels.add("field" + (i + 1));
			}
		}
		// Normalized names must differ from the empty reserved list, and labels keep the header
		// text for later use as field labels.
		String[] names = model.isNormalizeNames() ? StringUtils.normalizeNames(labels, Collections.<String>emptyList()) : labels.toArray(new String[0]);

		// The first field of the metadata model acts as the record, and the new fields are
		// appended to its existing children.
		FieldMetadata record = model.getMetadataModel().getFields().get(0);
		record.setType(new ExString(delimited ? "delimited" : "fixed"));
		if (delimited) {
			record.setPropertyValue("fieldDelimiter", new ExString(StringUtils.specCharToString(delimiter)));
		}
		ExString recordDelimiter = (ExString) record.getPropertyValue("recordDelimiter");
		// A default record delimiter is set only when none is present, so one that was already set
		// is kept.
		if (recordDelimiter == null || StringUtils.isEmpty(recordDelimiter.getValue())) {
			record.setPropertyValue("recordDelimiter", new ExString(MetadataUtils.getDefaultRecordDelimiter()));
		}
		for (int i = 0; i < types.length; i++) {
			FieldMetadata field = new FieldMetadata(model.getMetadataModel(), record);
			field.setName(new ExString(names[i]));
			// A label is stored only when normalization changed the header text, for example when
			// the text is not a valid name.
			if (!names[i].equals(labels.get(i))) {
				field.setLabel(new ExString(labels.get(i)));
			}
			field.setType(new ExString(types[i]));
			if (model.getProposedFormats()[i] != null) {
				field.setPropertyValue("format", new ExString(model.getProposedFormats()[i]));
			}
			if (!delimited) {
				// Sizes are written only for fixed-length fields; delimited fields get no size.
				field.setSize(new ExString(String.valueOf(sizes[i])));
			}
			record.getChildFields().add(field);
		}
	}
}
