// Stand-in for the engine's TransformLanguageDetector: tells the language of transformation code by its header, else by its text:
// ${in./${out. field references (templated Java), a Java class, or CTL2/CTL1 function heads.
package org.aldetec.component;

import java.util.regex.Pattern;

public class TransformLanguageDetector {
	public enum TransformLanguage { JAVA, JAVA_PREPROCESS, CTL1, CTL2 }

	/** First line of a CTL2 function: function type name( */
	public static final Pattern PATTERN_CTL_CODE = Pattern.compile("^\\s*function\\s+[\\w\\[\\],]+\\s+\\w+\\s*\\(");
	/** First line of a CTL1 function: function name( */
	public static final Pattern PATTERN_TL_CODE = Pattern.compile("^\\s*function\\s+\\w+\\s*\\(");
	private static final Pattern CTL2 = Pattern.compile("^\\s*//\\s*#CTL2"), CTL1 = Pattern.compile("^\\s*//\\s*#(CTL1|TL)"),
			JAVA = Pattern.compile("\\bclass\\s+\\w+"), JAVA_PREPROCESS = Pattern.compile("\\$\\{(in|out)\\.\\w+\\.");

	/** null when the text is none of the languages. */
	public static TransformLanguage guessLanguage(String code) {
		if (code == null) return null;
		if (CTL2.matcher(code).find()) return TransformLanguage.CTL2;
		if (CTL1.matcher(code).find()) return TransformLanguage.CTL1;
		if (JAVA_PREPROCESS.matcher(code).find()) return TransformLanguage.JAVA_PREPROCESS;
		if (JAVA.matcher(code).find()) return TransformLanguage.JAVA;
		if (Pattern.compile(PATTERN_CTL_CODE.pattern(), Pattern.MULTILINE).matcher(code).find()) return TransformLanguage.CTL2;
		return Pattern.compile(PATTERN_TL_CODE.pattern(), Pattern.MULTILINE).matcher(code).find() ? TransformLanguage.CTL1 : null;
	}
}
