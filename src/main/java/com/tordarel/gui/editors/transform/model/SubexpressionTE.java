package com.tordarel.gui.editors.transform.model;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.aldetec.ctl.ErrorLocation;
import org.aldetec.ctl.ErrorMessage;

import com.tordarel.gui.editors.ctl.CtlSourceEditor.SubexpressionModel;

/**
 * An instance of this class can be used to access a specific subexpression
 * of text, which is internally part of a larger body of CTL source.
 */
public class SubexpressionTE implements SubexpressionModel {

	/**
	 * CTL code placed before the expression.
	 */
	private String expressionPrefix;

	/**
	 * The expression itself.
	 */
	private String expression;

	/**
	 * CTL code placed after the expression.
	 */
	private String expressionSuffix;

	/**
	 * The line which ends the expression prefix (counted from 1)
	 */
	private int prefixEndLine = 0;
	
	/**
	 * The column which ends the expression prefix (counted from 0)
	 */
	private int prefixEndColumn = 0;
	
	/**
	 * The number of lines which the expression spans beyond its first line.
	 */
	private int expressionLineSpan;
	
	/**
	 * The length of the last line of the expression,
	 * assuming the expression will start at column 0.
	 */
	private int expressionLastLineLength;
	
	public SubexpressionTE() {
		this.expression = "";
		this.expressionPrefix = "";
	}
	
	public SubexpressionTE(String expressionPrefix, String expression) {
		this(expressionPrefix, expression, ";");
	}

	public SubexpressionTE(String expressionPrefix, String expression, String expressionSuffix) {
		setExpressionPrefix(expressionPrefix);
		setExpression(expression);
		this.expressionSuffix = expressionSuffix;
	}
	
	public String getExpressionPrefix() {
		return expressionPrefix;
	}
	
	/**
	 * Sets the source code which should be prepended as expression prefix.
	 * 
	 * @param expressionPrefix
	 */
	public void setExpressionPrefix(String expressionPrefix) {
		// A match runs from the end of one line through its line terminator to the start of the
		// next line or the end of input, so splitting yields one piece per line. For the prefix "a
		// = 1;\nb = " the pieces are "a = 1;" and "b = ", giving end line 2 and end column 4.
		Pattern newlineRegex = Pattern.compile("$.+?(^|\\z)", 
				Pattern.MULTILINE + Pattern.DOTALL);
		this.expressionPrefix = expressionPrefix;
		// The limit of -1 keeps a trailing empty piece, so a prefix ending in a line break ends on
		// a new line at column 0. An empty prefix gives one empty piece, which is line 1, column
		// 0.
		String[] lines = newlineRegex.split(expressionPrefix, -1);
		prefixEndLine = lines.length;
		prefixEndColumn = lines[lines.length - 1].length();
	}

	public void setExpression(String expression) {		
		this.expression = expression;

		// Counts the lines of the expression and keeps the length of the last one. A line break at
		// the very end of the expression does not add a line.
		expressionLineSpan = 0;
		LineNumberReader lineParser = new LineNumberReader(new StringReader(expression));
		String s, previousLine = "";
		// A StringReader that is still open does not throw, so the catch is not expected to run.
		try {
			while ((s = lineParser.readLine()) != null) {
				previousLine = s;
				expressionLineSpan++;
			}
		} catch (IOException e) {
			
		}
		
		// The first line of the expression continues the last line of the prefix,
		// so only the following lines move the end line.
		expressionLineSpan--;
		
		expressionLastLineLength = previousLine.length();
	}

	public String getExpression() {
		return expression;
	}

	public int getExpressionPrefixEndLine() {
		return prefixEndLine;
	}

	public int getExpressionPrefixEndColumn() {
		return prefixEndColumn;
	}

	public int getExpressionEndLine() {
		// A prefix ending on line 3 followed by a three-line expression (span 2) ends on line 5.
		return expressionLineSpan + prefixEndLine;
	}
	
	public int getExpressionEndColumn() {
		// For a one-line expression this is its end column: a prefix ending at column 4 followed
		// by "a+b" gives 7.
		return expressionLastLineLength + prefixEndColumn;
	}

	public String getExpressionSuffix() {
		return expressionSuffix;
	}

	@Override
	public void setModifiableExpression(String expression) {
		setExpression(expression);
	}

	@Override
	public String getFullSource() {
		return getExpressionPrefix() + getExpression() + getExpressionSuffix();
	}

	@Override
	public List<ErrorMessage> filterErrorMessages(List<ErrorMessage> msgList) {
		List<ErrorMessage> filtered = new ArrayList<>();
		
	    // Iterate through msgList and select appropriate error messages,
	    // assigning them to output only if their location corresponds to the
	    // location of current expression model.
		for (ErrorMessage msg : msgList) {
			ErrorLocation errorLocation = msg.getLocation();
			
			// A message is kept only if it begins after the prefix end and ends no later than the
			// expression end. On those boundary lines the columns decide.
			int beginLineDiff = errorLocation.getBeginLine() - getExpressionPrefixEndLine();
			
			if (beginLineDiff < 0) {
				continue;
			} else if (beginLineDiff == 0) {
				// A begin column equal to the prefix end column still counts as inside the prefix.
				if (errorLocation.getBeginColumn() <= getExpressionPrefixEndColumn()) {
					continue;
				}
			}
			
			int endLineDiff = getExpressionEndLine() - errorLocation.getEndLine();
			
			if (endLineDiff  < 0) {
				continue;
			} else if (endLineDiff == 0) {
				// An end column equal to the expression end column is still accepted.
				if (getExpressionEndColumn() < errorLocation.getEndColumn()) {
					continue;
				}
			}
			
			filtered.add(msg);
		}
		return filtered;
	}

	/**
	 * @return the number of lines added to source code currently stored in this model,
	 * in comparison to the original source for this model
	 */
	public int getLineShift() {
		// Lines are counted from 1, so a prefix without a line break gives a shift of 0.
		return getExpressionPrefixEndLine() - 1;
	}
	
	/**
	 * @return the number of columns added to source code currently stored in this model,
	 * in comparison to the original source for this model
	 */
	public int getColumnShift() {
		return getExpressionPrefixEndColumn();
	}
}
