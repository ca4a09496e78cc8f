package com.tordarel.gui.editors.transform;

public class CtlHeaderUtils {
	
	/**
	 * (?s) lets .* span newlines so matches() succeeds on multi-line input whose first non-blank
	 * text is the header.
	 */
	private static final String tlHeaderPattern = "(?s)^\\s*//\\s*#TL.*";
	private static final String tlHeaderPrefixPattern = "^\\s*//\\s*#TL";
	
	private static final String ctl1HeaderPattern = "(?s)^\\s*//\\s*#CTL1.*";
	private static final String ctl1HeaderPrefixPattern = "^\\s*//\\s*#CTL1";
	
	private static final String ctl2HeaderPattern = "(?s)^\\s*//\\s*#CTL2.*";
	private static final String ctl2HeaderPrefixPattern = "^\\s*//\\s*#CTL2";
	
	private static final String ctlHeaderPattern = "(?s)^\\s*//\\s*#CTL.*";
	private static final String ctlHeaderPrefixPattern = "^\\s*//\\s*#CTL";
	
	private static final String ctl1Header = "//#CTL1";
	private static final String ctl2Header = "//#CTL2";
	
	/**
	 * Replaces a leading TL or CTL1 header with the CTL2 header, or prepends the CTL2 header if none is present.
	 */
	public static String toCtl2(String input) {
		// TL is checked first; a CTL1 header does not match it because its text after "#" starts
		// with C.
		if (input.matches(tlHeaderPattern)) {
			return input.replaceFirst(tlHeaderPrefixPattern, ctl2Header);
		}
		if (input.matches(ctl1HeaderPattern)) {
			return input.replaceFirst(ctl1HeaderPrefixPattern, ctl2Header);
		}
		// Without a recognised header the CTL2 header is prepended on its own line, e.g. "x"
		// becomes "//#CTL2\nx".
		return ctl2Header + '\n' + input;
	}
	
	/**
	 * Replaces a leading CTL2 or CTL header with the CTL1 header, or prepends the CTL1 header if none is present.
	 */
	public static String toCtl1(String input) {
		if (input.matches(ctl2HeaderPattern)) {
			return input.replaceFirst(ctl2HeaderPrefixPattern, ctl1Header);
		}
		// A CTL1 header is matched on its full prefix so that its trailing digit is not kept.
		if (input.matches(ctl1HeaderPattern)) {
			return input.replaceFirst(ctl1HeaderPrefixPattern, ctl1Header);
		}
		// Any other #CTL header is normalised to CTL1; the prefix replacement keeps the rest of
		// the line.
		if (input.matches(ctlHeaderPattern)) {
			return input.replaceFirst(ctlHeaderPrefixPattern, ctl1Header);
		}
		return ctl1Header + '\n' + input;
	}
	
	
}
