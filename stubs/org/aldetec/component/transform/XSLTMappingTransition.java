// Stand-in for the engine's XSLTMappingTransition: parsing of the XSLT mapping "$0.out:=$0.in;" or "$0.out:=transform($0.in);".
package org.aldetec.component.transform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aldetec.data.Defaults;

public class XSLTMappingTransition {
	public static class Mapping {
		private final String outputFieldName, inputFieldName;
		private final boolean transform;

		public Mapping(String outputFieldName, String inputFieldName, boolean transform) {
			this.outputFieldName = outputFieldName;
			this.inputFieldName = inputFieldName;
			this.transform = transform;
		}
		public String getOutputFieldName() { return outputFieldName; }
		public String getInputFieldName() { return inputFieldName; }
		public boolean isTransform() { return transform; }
	}

	public static class MappingItarator implements Iterable<Mapping> {
		private final String mapping;
		private final List<Mapping> mappings = new ArrayList<Mapping>();

		public MappingItarator(String mapping) { this.mapping = mapping; }
		public void init() {
			mappings.clear();
			if (mapping == null) return;
			for (String item : mapping.split(Defaults.Component.KEY_FIELDS_DELIMITER)) {
				if (item.trim().isEmpty()) continue;
				int assign = item.indexOf(Defaults.ASSIGN_SIGN);
				if (assign < 0) throw new IllegalArgumentException("Missing " + Defaults.ASSIGN_SIGN + " in mapping: " + item);
				String right = item.substring(assign + Defaults.ASSIGN_SIGN.length()).trim();
				boolean transform = right.startsWith("transform(") && right.endsWith(")");
				if (transform) right = right.substring("transform(".length(), right.length() - 1).trim();
				mappings.add(new Mapping(field(item.substring(0, assign)), field(right), transform));
			}
		}
		private static String field(String ref) {
			ref = ref.trim();
			return ref.substring(ref.indexOf('.') + 1);
		}
		public Iterator<Mapping> iterator() { return mappings.iterator(); }
	}
}
