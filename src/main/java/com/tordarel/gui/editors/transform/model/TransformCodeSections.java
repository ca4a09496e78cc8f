package com.tordarel.gui.editors.transform.model;

import com.tordarel.gui.jface.viewers.RecordNormalizeCellEditor;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.component.TransformLanguageDetector;
import org.aldetec.util.string.StringUtils;

/**
 * Module for exploring structure of source code and extracting various declarations and code constructs.
 * 
 */
public class TransformCodeSections {

	/** Source code before the transform function */
	private String headerCode = ""; 

	/** Source code after the transform function */
	private String footerCode = ""; 

	/** Function's name */
	private String functionName = ""; 

	/** Language version line */
	private String versionLine = ""; 
	
	/** Import statements */
	private String importsCode = ""; 
	
	/** TL version pattern */
	public static final Pattern TL_VERSION_PATTERN = Pattern.compile("^//#TL"); // compile regexp for extracting TL version
	
	/** Old TL version pattern */
	public static final Pattern TL1_VERSION_PATTERN = Pattern.compile("^//#TL1"); // compile regexp for extracting TL version

	/** CTL2 version pattern */
	public static final Pattern CTL2_VERSION_PATTERN = Pattern.compile("^//#CTL2"); // compile regexp for extracting CTL2 version

	/**
	 * Constructor.
	 * 
	 * @param parser parser used to classify the lines
	 * @param value full text of the source code
	 * @param conf editor configuration
	 */
	public TransformCodeSections(ExpressionParser parser, String value, TransformEditorConfiguration conf) {

		StringBuffer firstBuf = new StringBuffer();
		StringBuffer lastBuf = new StringBuffer();
		StringBuffer importsBuf = new StringBuffer();
		Pattern functionPattern = null;
		if (conf.isCTL()) {
			if (conf.isNewCTL()) {
				functionPattern = TransformLanguageDetector.PATTERN_CTL_CODE;
			} else {
				functionPattern = TransformLanguageDetector.PATTERN_TL_CODE;
			}
		}
		// make sure we parse the head only if in CTL language
		TransformStage mode = conf.isCTL() ? TransformStage.BEFORE_TRANSFORM
				: TransformStage.IN_TRANSFORM;

		// only CTL code is split into sections
		if (conf.isCTL()) {
			// Empty CTL source leaves every section as "".
			if (StringUtils.isEmpty(value)) return;
			LineNumberReader lineParser = new LineNumberReader(new StringReader(value));
			String prefix = "";
			try {
				for(String line; (line = lineParser.readLine()) != null; ) {
					// Lines are joined without separators, and the result serves only for counting
					// braces in isValidStatement.
					prefix += line;
					switch (mode) {
					case BEFORE_TRANSFORM:
						// The first line matching the function pattern starts the transform. Lines
						// from there up to the end-of-function line belong to no section.
						if (functionPattern.matcher(line).find()) {
							mode = TransformStage.IN_TRANSFORM;
							if (conf.getTransformType() == RecordNormalizeCellEditor.NORMALIZE_ID) {
								Pattern funName = Pattern.compile("\\((.*)\\)"); // find function name
								Matcher matcher = funName.matcher(line);
								if (matcher.find()) {
									// The name is the text between the first "(" and the last ")"
									// on the line.
									functionName = matcher.group(1);
								}
							}
						} else {
							// The last version line before the function wins, and it is stored
							// with a trailing newline.
							if (TL_VERSION_PATTERN.matcher(line).find() || TL1_VERSION_PATTERN.matcher(line).find()) {
								versionLine = line + "\n";
							} else if (CTL2_VERSION_PATTERN.matcher(line).find()) {
								versionLine = line + "\n";
							} else if (parser.isImportStatement(line)) {
								importsBuf.append(line);
								importsBuf.append("\n");
							} else if (!parser.isValidStatement(prefix, line, true)) {
								firstBuf.append(line);
								firstBuf.append("\n");
							}
						}
						break;
					case IN_TRANSFORM:
						if (TransformsTE.PATTERN_END_OF_FUNCTION_LINE.matcher(line).find() &&
								conf.isCTL()) {
							// in CTL '}' means that all transforms here are over
							mode = TransformStage.AFTER_TRANSFORM;
						}
						break;
					case AFTER_TRANSFORM:
						// After the function, global declarations are also dropped. Every other
						// line goes to the footer.
						if (!parser.isValidStatement(prefix, line, true)) {
							lastBuf.append(line);
							lastBuf.append("\n");
						}
						break;
					}
				}
			} catch (IOException e) {
			}
		}

		// Non-CTL source never enters the loop, so header, footer and imports stay "".
		headerCode = firstBuf.toString();
		footerCode = lastBuf.toString();
		importsCode = importsBuf.toString();
	}


	/**
	 * @return CTL version for this transformation
	 */
	public String getVersionLine() {
		return StringUtils.isEmpty(versionLine) ? "" : versionLine;
	}


	/**
	 * @return block of imports in transformation
	 */
	public String getImports() {
		return importsCode;
	}

	/**
	 * @return first part of code that is not the transformation
	 */
	public String getHeader() {
		return headerCode;
	}

	/**
	 * @return second part of code that is not the transformation
	 */
	public String getFooter() {
		return footerCode;
	}

	/**
	 * @return Function's name
	 */
	public String getFunctionName() {
		return functionName;
	}



}
