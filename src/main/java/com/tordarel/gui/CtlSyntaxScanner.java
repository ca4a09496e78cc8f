/*
 * Colours CTL source text in a JFace editor by splitting it into quoted strings, whitespace, '$'
 * field references and words, each mapped to a text attribute. The constructor and setParser both
 * build the rule list through createRules. The scanner tries the rules in list order, so quoted
 * text is claimed before any word inside it is looked at. Word colours come from the static
 * keyword, type and constant arrays, the built-in and plugin function names and, once a parser is
 * set, the functions that parser has declared.
 */
package com.tordarel.gui;

import com.tordarel.gui.editors.ctl.CtlColors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;
import org.aldetec.interpreter.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.interpreter.extensions.TLFunctionPluginRepository;
import org.aldetec.interpreter.extensions.TLFunctionPrototype;

@SuppressWarnings("restriction")
public class CtlSyntaxScanner extends RuleBasedScanner {
	/**
	 * These public arrays are read only when createRules runs, so a change to them shows only
	 * after the rules are rebuilt.
	 */
	public static String[] keywords = { "if", "else", "switch", "case", "default", "while", "do", "for", "foreach", "try", "catch", "return", "function",
			"import", "eval", "break", "continue" };

	public static String[] types = { "int", "long", "decimal", "number", "double", "string", "date", "boolean", "bytearray", "list", "map", "record" };

	public static String[] constants = { "true", "false", "null", "year", "month", "week", "day", "hour", "minute", "second", "millisec", "trace", "debug",
			"info", "warn", "error", "fatal", "SKIP", "ALL", "OK", "ERROR" };

	/**
	 * The tokens are static, so every scanner instance shares them; their colours are read from
	 * CtlColors when the class is initialised.
	 */
	private static IToken keywordToken = new Token(new TextAttribute(CtlColors.keywordColor, null, SWT.BOLD));
	private static IToken typeToken = new Token(new TextAttribute(CtlColors.typeColor, null, SWT.BOLD));
	private static IToken constantToken = new Token(new TextAttribute(CtlColors.constantColor, null, SWT.BOLD));
	private static IToken stringToken = new Token(new TextAttribute(CtlColors.stringColor));
	private static IToken commentToken = new Token(new TextAttribute(CtlColors.commentColor));
	private static IToken operatorToken = new Token(new TextAttribute(CtlColors.defaultColor));
	private static IToken functionToken = new Token(new TextAttribute(CtlColors.functionColor, null, SWT.BOLD));
	/**
	 * Same colour and style as functionToken, but a separate token object.
	 */
	private static IToken userFunctionToken = new Token(new TextAttribute(CtlColors.functionColor, null, SWT.BOLD));
	private static IToken fieldToken = new Token(new TextAttribute(CtlColors.fieldColor, null, SWT.BOLD));

	private TransformLangParser parser;

	public CtlSyntaxScanner() {
		setRules(createRules());
	}

	private IRule[] createRules() {
		List<IRule> rules = new ArrayList<IRule>();

		// strings
		rules.add(new SingleLineRule("\"", "\"", stringToken, '\\'));
		// Backslash is the escape character, so an escaped quote does not end the literal; as a
		// single-line rule it does not match across a line break.
		rules.add(new SingleLineRule("'", "'", stringToken, '\\'));

		// whitespaces
		rules.add(new WhitespaceRule(new CtlWhitespaceDetector()));

		// field references: $xxx
		FieldReferenceRule fieldRule = new FieldReferenceRule(fieldToken);
		// Must come before the word rule: the word detector accepts '$' as a word start, so
		// running the word rule first would take "$abc" as one plain word.
		rules.add(fieldRule);

		// other rules: keyword, type etc.
		WordRule wordRule = new WordRule(new CtlWordDetector(), operatorToken);
		// keywords
		for (int i = 0; i < keywords.length; i++) {
			// Any detected word that was not added to the rule gets operatorToken, the rule's
			// default colour.
			wordRule.addWord(keywords[i], keywordToken);
		}
		// types
		for (int i = 0; i < types.length; i++) {
			wordRule.addWord(types[i], typeToken);
		}
		// constants
		for (int i = 0; i < constants.length; i++) {
			wordRule.addWord(constants[i], constantToken);
		}

		// WordRule keeps one token per word, so a later addWord for the same word replaces the
		// earlier one; user functions, added last, win over built-in names, constants, types and
		// keywords.
		addHardcodedFunctions(wordRule);

		// user functions
		addUserFunctions(wordRule);

		// Added last, so text already claimed by the string or field rules never reaches word
		// matching.
		rules.add(wordRule);

		return rules.toArray(new IRule[rules.size()]);
	}

	/**
	 * Stores the parser and rebuilds the whole rule list so that its declared functions are
	 * coloured; passing null drops them again.
	 */
	public void setParser(TransformLangParser parser) {
		this.parser = parser;
		setRules(createRules());
	}

	/**
	 * Built-in BuiltinFunction names and every prototype in TLFunctionPluginRepository get the
	 * same function token.
	 */
	private void addHardcodedFunctions(WordRule rule) {
		BuiltinFunction[] hardcodedFunctions = BuiltinFunction.getAll();
		for (BuiltinFunction function : hardcodedFunctions) {
			rule.addWord(function.getName(), functionToken);
		}

		List<TLFunctionPrototype> allFunctions = TLFunctionPluginRepository.getAllFunctions();
		for (TLFunctionPrototype functionPrototype : allFunctions) {
			rule.addWord(functionPrototype.getName(), functionToken);
		}
	}
	
	/**
	 * Does nothing until setParser has supplied a parser, so rules built by the constructor
	 * contain no user functions.
	 */
	private void addUserFunctions(WordRule rule) {
		if (parser != null) {
			Map<String, CLVFFunctionDeclaration> functions = parser.getFunctions();
			Collection<CLVFFunctionDeclaration> values = functions.values();
			for (CLVFFunctionDeclaration functionDeclaration:values) {
				rule.addWord(functionDeclaration.name, userFunctionToken);
			}
		}
	}

	/**
	 * Detector that identifies whitespaces
	 */
	private static class CtlWhitespaceDetector implements IWhitespaceDetector {
		public boolean isWhitespace(char c) {
			return Character.isWhitespace(c);
		}
	}

	/**
	 * Detector that identifies words
	 */
	private static class CtlWordDetector implements IWordDetector {
		public boolean isWordStart(char c) {
			return Character.isJavaIdentifierStart(c);
		}

		public boolean isWordPart(char character) {
			return Character.isJavaIdentifierPart(character);
		}
	}

	/**
	 * Rule that identifies field references
	 */
	private static class FieldReferenceRule implements IRule {
		private IToken token;

		public FieldReferenceRule(IToken token) {
			this.token = token;
		}

		/**
		 * Claims text only when it starts with '$', then reads ASCII field characters. If the next
		 * character is '.', everything read stays consumed: "$0.name" gives a field token for
		 * "$0." and "name" is scanned next. Otherwise all but the '$' is unread: "$abc " gives a
		 * field token for "$" alone, and "abc" goes to the later rules.
		 */
		public IToken evaluate(ICharacterScanner scanner) {
			char character = (char) scanner.read();
			if (character != '$') {
				scanner.unread();
				return Token.UNDEFINED;
			}

			int count = 1;
			character = (char) scanner.read();
			while (isFieldChar(character)) {
				count++;
				character = (char) scanner.read();
			}

			if (character != '.') {
				for (int i = 0; i < count; i++) {
					scanner.unread();
				}
			}

			return token;
		}
		
		private boolean isFieldChar(char character) {
			// Accepts only ASCII letters, digits and underscore, which is narrower than the Java
			// identifier test used for words.
			return 'a' <= character && character <= 'z' || 'A' <= character && character <= 'Z' || '0' <= character && character <= '9' || character == '_';
		}
	}

}
