// Stand-in for the engine's DataRecordMetadataXMLReaderWriter: reads and writes record metadata as the
// <Record name=".." type="delimited|fixed|mixed" ...><Field name=".." type=".." .../></Record> XML of .fmt files and graphs.
package org.aldetec.metadata;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DataRecordMetadataXMLReaderWriter {

	private static final String RECORD = "Record", FIELD = "Field", ATTR = "attr", DESCRIPTION = "description";
	private static final String[] REC_TYPES = { "delimited", "fixed", "mixed" };
	private static final char[] REC_CODES = { DataRecordMetadata.DELIMITED_RECORD, DataRecordMetadata.FIXEDLEN_RECORD, DataRecordMetadata.MIXED_RECORD };
	private static final Pattern REF = Pattern.compile("\\$\\{(\\w+)\\}");

	private final Properties properties;

	public DataRecordMetadataXMLReaderWriter(Properties properties) {
		this.properties = properties == null ? new Properties() : properties;
	}

	public DataRecordMetadata read(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setCoalescing(true);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return parseRecordMetadata(dbf.newDocumentBuilder().parse(in));
	}

	/** The metadata of the document's (first) Record element; null when it has none. */
	public DataRecordMetadata parseRecordMetadata(Document doc) {
		Element root = doc.getDocumentElement();
		if (root == null) return null;
		Element rec = RECORD.equals(root.getNodeName()) ? root : (Element) root.getElementsByTagName(RECORD).item(0);
		if (rec == null) return null;
		Map<String, String> a = attributes(rec);
		String type = a.remove("type");
		char recType = DataRecordMetadata.DELIMITED_RECORD;
		for (int i = 0; i < REC_TYPES.length; i++) {
			if (REC_TYPES[i].equalsIgnoreCase(type)) recType = REC_CODES[i];
		}
		DataRecordMetadata md = new DataRecordMetadata(a.remove("name"), recType);
		md.setLabel(a.remove("label"));
		md.setDescription(a.remove(DESCRIPTION));
		md.setFieldDelimiter(a.remove("fieldDelimiter"));
		md.setRecordDelimiter(a.remove("recordDelimiter"));
		md.setRecordSize(toInt(a.remove("recordSize"), -1));
		md.setSkipSourceRows(toInt(a.remove("skipSourceRows"), -1));
		md.setQuotedStrings(Boolean.parseBoolean(a.remove("quotedStrings")));
		String quote = a.remove("quoteChar");
		md.setQuoteChar(quote == null || quote.isEmpty() || "both".equals(quote) ? null : quote.charAt(0));
		md.setEofAsDelimiter(Boolean.parseBoolean(a.remove("eofAsDelimiter")));
		md.setLocaleStr(a.remove("locale"));
		md.setNullValue(a.remove("nullValue"));
		md.setCollatorSensitivity(a.remove("collator_sensitivity"));
		md.setKeyFieldNames(a.remove("keyFieldNames"));
		md.getRecordProperties().putAll(a);
		for (Node n = rec.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (FIELD.equals(n.getNodeName())) md.addField(parseField((Element) n));
		}
		return md;
	}

	private DataFieldMetadata parseField(Element el) {
		Map<String, String> a = attributes(el);
		String type = a.remove("type");
		DataFieldMetadata f = new DataFieldMetadata(a.remove("name"), type == null ? DataFieldType.STRING : DataFieldType.fromName(type), a.remove("delimiter"));
		f.setContainerType(DataFieldContainerType.fromString(a.remove("containerType")));
		f.setSize(toInt(a.remove("size"), 0));
		f.setShift(toInt(a.remove("shift"), 0));
		f.setLabel(a.remove("label"));
		f.setDescription(a.remove(DESCRIPTION));
		f.setFormatStr(a.remove("format"));
		f.setLocaleStr(a.remove("locale"));
		f.setNullable(!"false".equalsIgnoreCase(a.remove("nullable")));
		f.setDefaultValueStr(a.remove("default"));
		f.setAutoFilling(a.remove("auto_filling"));
		f.setEofAsDelimiter(Boolean.parseBoolean(a.remove("eofAsDelimiter")));
		f.setTrim(Boolean.parseBoolean(a.remove("trim")));
		f.setNullValue(a.remove("nullValue"));
		f.setCollatorSensitivity(a.remove("collator_sensitivity"));
		f.getFieldProperties().putAll(a);
		return f;
	}

	/** The element's attributes and <attr name=".."> children, with ${PARAM} references resolved. */
	private Map<String, String> attributes(Element el) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) result.put(attrs.item(i).getNodeName(), resolve(attrs.item(i).getNodeValue()));
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (ATTR.equals(n.getNodeName())) result.put(((Element) n).getAttribute("name"), resolve(n.getTextContent()));
		}
		return result;
	}

	private String resolve(String value) {
		Matcher m = REF.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = properties.getProperty(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
		}
		return m.appendTail(sb).toString();
	}

	private static int toInt(String s, int defaultValue) {
		return s == null || s.trim().isEmpty() ? defaultValue : Integer.parseInt(s.trim());
	}

	/** Writes the metadata into the given Record element: record attributes, then one Field element per field. */
	public static void write(DataRecordMetadata md, Element rec) {
		set(rec, "name", md.getName());
		for (int i = 0; i < REC_CODES.length; i++) {
			if (REC_CODES[i] == md.getRecType()) set(rec, "type", REC_TYPES[i]);
		}
		set(rec, "label", md.getLabel());
		set(rec, "fieldDelimiter", md.getFieldDelimiter());
		set(rec, "recordDelimiter", md.getRecordDelimiter());
		set(rec, "recordSize", md.getRecordSize() < 0 ? null : String.valueOf(md.getRecordSize()));
		set(rec, "skipSourceRows", md.getSkipSourceRows() < 0 ? null : String.valueOf(md.getSkipSourceRows()));
		set(rec, "quotedStrings", md.isQuotedStrings() ? "true" : null);
		set(rec, "quoteChar", md.getQuoteChar() == null ? null : md.getQuoteChar().toString());
		set(rec, "eofAsDelimiter", md.isEofAsDelimiter() ? "true" : null);
		set(rec, "locale", md.getLocaleStr());
		set(rec, "nullValue", md.getNullValue());
		set(rec, "collator_sensitivity", md.getCollatorSensitivity());
		set(rec, "keyFieldNames", md.getKeyFieldNames());
		for (String key : md.getRecordProperties().stringPropertyNames()) set(rec, key, md.getRecordProperties().getProperty(key));
		setDescription(rec, md.getDescription());
		for (DataFieldMetadata f : md) {
			Element el = rec.getOwnerDocument().createElement(FIELD);
			rec.appendChild(el);
			set(el, "name", f.getName());
			set(el, "type", f.getTypeAsString());
			set(el, "containerType", f.getContainerType() == DataFieldContainerType.SINGLE ? null : f.getContainerType().toString());
			set(el, "delimiter", f.getDelimiterStr());
			set(el, "size", f.getSize() == 0 ? null : String.valueOf(f.getSize()));
			set(el, "shift", f.getShift() == 0 ? null : String.valueOf(f.getShift()));
			set(el, "label", f.getLabel());
			set(el, "format", f.getFormatStr());
			set(el, "locale", f.localeStr);
			set(el, "nullable", f.isNullable() ? null : "false");
			set(el, "default", f.getDefaultValueStr());
			set(el, "auto_filling", f.getAutoFilling());
			set(el, "eofAsDelimiter", f.isEofAsDelimiter() ? "true" : null);
			set(el, "trim", f.isTrim() ? "true" : null);
			set(el, "nullValue", f.getNullValue());
			set(el, "collator_sensitivity", f.getCollatorSensitivity());
			for (String key : f.getFieldProperties().stringPropertyNames()) set(el, key, f.getFieldProperties().getProperty(key));
			setDescription(el, f.getDescription());
		}
	}

	private static void set(Element el, String name, String value) {
		if (value != null && !value.isEmpty()) el.setAttribute(name, value);
	}

	private static void setDescription(Element el, String description) {
		if (description == null || description.isEmpty()) return;
		Element attr = el.getOwnerDocument().createElement(ATTR);
		attr.setAttribute("name", DESCRIPTION);
		attr.appendChild(el.getOwnerDocument().createCDATASection(description));
		el.appendChild(attr);
	}
}
