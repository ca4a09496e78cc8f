// Stand-in for the engine's PropertyRefResolver: replaces ${NAME} parameter references by their values.
package org.aldetec.util.property;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.util.string.StringUtils;

public class PropertyRefResolver {

	private static final Pattern REF = Pattern.compile("\\$\\{(\\w+)\\}");
	private final Properties properties;

	public PropertyRefResolver() {
		this(new Properties());
	}

	public PropertyRefResolver(Properties properties) {
		this.properties = properties != null ? properties : new Properties();
	}

	public static boolean containsProperty(String value) {
		return value != null && REF.matcher(value).find();
	}

	public String resolveRef(String value) {
		return resolveRef(value, RefResFlag.REGULAR);
	}

	/** Resolves references (also inside parameter values, parameters first, then system properties and environment); unknown ones stay. */
	public String resolveRef(String value, RefResFlag flag) {
		if (value == null) return null;
		String result = resolve(value, 0);
		return flag == RefResFlag.SPEC_CHARACTERS_OFF ? result : StringUtils.stringToSpecChar(result);
	}

	private String resolve(String value, int depth) {
		Matcher m = REF.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = properties.getProperty(m.group(1), System.getProperty(m.group(1), System.getenv(m.group(1))));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null || depth > 20 ? m.group() : resolve(v, depth + 1)));
		}
		return m.appendTail(sb).toString();
	}

	public void resolveAll(Properties props) {
		resolveAll(props, RefResFlag.REGULAR);
	}

	public void resolveAll(Properties props, RefResFlag flag) {
		for (String name : props.stringPropertyNames()) props.setProperty(name, resolveRef(props.getProperty(name), flag));
	}
}
