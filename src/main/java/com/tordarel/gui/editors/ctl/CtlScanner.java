/*
 * Colours CTL source in the editor by applying scanner rules in a fixed order: quoted strings,
 * whitespace, variable references, and last a word rule that sorts identifiers into keywords,
 * types, constants and function names, with default colouring for anything else. Function names
 * come from the built-in list, from the plugin repository and from declarations found in the
 * current parse tree. setRootNode rebuilds the whole rule set, so highlighting of declared
 * functions follows the most recently supplied tree.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.BuiltinFunction;

import java.util.ArrayList;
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
import org.aldetec.ctl.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.NavigatingVisitor;
import org.aldetec.ctl.extensions.TLFunctionDescriptor;
import org.aldetec.ctl.extensions.TLFunctionPluginRepository;

/**
 * Syntax highlighting scanner for CTL source.
 */
public class CtlScanner extends RuleBasedScanner {
	
	/**
	 * These word lists are read each time createRules runs, so a change to them takes effect at
	 * the next rebuild.
	 */
	public static String[] KEYWORDS = { "if", "else", "switch", "case", "default", "while",
			"do", "for", "foreach", "return", "function", "import", "eval",
			"break", "continue", "and", "or", "try", "catch", "not" };

	public static String[] TYPES = { "integer", "long", "decimal", "number", "double", "string",
			"date", "boolean", "byte", "cbyte", "list", "map", "record", "void" };

	public static String[] CONSTANTS = { "true", "false", "null",
			"year", "month", "week", "day", "hour", "minute", "second", "millisec",
			"trace", "debug", "info", "warn", "error", "fatal", "SKIP", "ALL", "OK", "STOP"}; 

	private static IToken keywordToken = new Token(new TextAttribute(CtlColors.keyword, null, SWT.BOLD));
	private static IToken typeToken = new Token(new TextAttribute(CtlColors.type, null, SWT.BOLD));
	private static IToken constantToken = new Token(new TextAttribute(CtlColors.constant, null, SWT.BOLD));
	private static IToken stringToken = new Token(new TextAttribute(CtlColors.string));
	private static IToken defaultToken = new Token(new TextAttribute(CtlColors.black));
	private static IToken functionToken = new Token(new TextAttribute(CtlColors.function, null, SWT.BOLD));
	/**
	 * Has the same attributes as functionToken but is a separate token object used for functions
	 * declared in the current source.
	 */
	private static IToken declaredFunctionToken = new Token(new TextAttribute(CtlColors.function, null, SWT.BOLD));
	private static IToken variableToken = new Token(new TextAttribute(CtlColors.variable, null, SWT.BOLD));
	
	private SimpleNode rootNode;
	
	public CtlScanner() {
		super();
		setRules(createRules());
	}
	
	private IRule[] createRules() {
		List<IRule> rules = new ArrayList<IRule>();
		// Backslash is the escape character, so an escaped quote does not end the string; both
		// kinds of string must close on the same line.
		rules.add(new SingleLineRule("\"", "\"", stringToken, '\\'));
		rules.add(new SingleLineRule("'", "'", stringToken, '\\'));
		rules.add(new WhitespaceRule(new WhitespaceDetector()));
		// Placed before the word rule because WordDetector accepts '$' as a word start; this rule
		// claims any '$' first.
		rules.add(new VariableRule(variableToken));
		// word rule must be the last, make sure all tags are included
		WordRule wordRule = new WordRule(new WordDetector(), defaultToken);
		for (int i = 0; i < KEYWORDS.length; i++) {
			wordRule.addWord(KEYWORDS[i], keywordToken);
		}
		for (int i = 0; i < TYPES.length; i++) {
			wordRule.addWord(TYPES[i], typeToken);
		}
		for (int i = 0; i < CONSTANTS.length; i++) {
			wordRule.addWord(CONSTANTS[i], constantToken);
		}
		addHardcodedFunctions(wordRule);
		addDeclaredFunctions(wordRule);
		rules.add(wordRule);
		return rules.toArray(new IRule[rules.size()]);
	}
	
	public void setRootNode(SimpleNode rootNode) {
		this.rootNode = rootNode;
		// Rebuilds every rule, not only the declared-function words, so the built-in and plugin
		// function lists are read again as well.
		setRules(createRules());
	}
	
	private void addHardcodedFunctions(WordRule rule) {
		BuiltinFunction[] hardcodedFunctions = BuiltinFunction.getAll();
		for (BuiltinFunction function : hardcodedFunctions) {
			rule.addWord(function.getName(), functionToken);
		}
		Map<String, List<TLFunctionDescriptor>> allFunctions = TLFunctionPluginRepository
				.getAllFunctions();
		for (String name : allFunctions.keySet()) {
			rule.addWord(name, functionToken);
		}
	}

	private void addDeclaredFunctions(WordRule rule) {
		// With no tree, or a root that is neither CLVFStart nor CLVFStartExpression, no
		// declared-function words are added.
		if (rootNode != null) {
			FunctionDeclarationCollector declarationScanner = new FunctionDeclarationCollector();
			if (rootNode instanceof CLVFStart) {
				declarationScanner.visit((CLVFStart) rootNode, null);
			} else if (rootNode instanceof CLVFStartExpression) {
				declarationScanner.visit((CLVFStartExpression) rootNode, null);
			} else {
				return;
			}
			List<CLVFFunctionDeclaration> declarations = declarationScanner.getDeclarations();
			for (CLVFFunctionDeclaration functionDeclaration : declarations) {
				rule.addWord(functionDeclaration.name, declaredFunctionToken);
			}
		}
	}

	private static class WhitespaceDetector implements IWhitespaceDetector {

		@Override
		public boolean isWhitespace(char c) {
			return Character.isWhitespace(c);
		}
	}

	/**
	 * Follows Java identifier rules, so letters, digits, underscore and currency symbols count as
	 * word characters.
	 */
	private static class WordDetector implements	IWordDetector {

		@Override
		public boolean isWordStart(char c) {
			return Character.isJavaIdentifierStart(c);
		}

		@Override
		public boolean isWordPart(char c) {
			return Character.isJavaIdentifierPart(c);
		}
	}
	
	private static class VariableRule implements IRule {

		private IToken token;
		
		public VariableRule(IToken token) {
			this.token = token;
		}
		
		/**
		 * Reads a dollar sign followed by variable characters; unless a dot follows, the characters after the dollar sign are unread.
		 */
		@Override
		public IToken evaluate(ICharacterScanner scanner) {
			// Counts the '$' and each variable character read, but not the character that ends the
			// loop.
			int count = 0;
			char character = (char) scanner.read();
			if (character != '$') {
				scanner.unread();
				return Token.UNDEFINED;
			}
			count++;
			// At end of input read returns EOF, which cast to char is neither a variable character
			// nor '.', so the loop stops.
			character = (char) scanner.read();
			while (isVariableChar(character)) {
				count++;
				character = (char) scanner.read();
			}
			// Trace "$ab;": reads $,a,b,; so count is 3, and three unreads leave only "$" in the
			// token. For "$in." nothing is unread, so the token covers "$in.", dot included.
			if (character != '.') {
				for (int i = 0; i < count; i++) {
					scanner.unread();
				}
			}
			return token;
		}
		
		/**
		 * Only ASCII letters, digits and underscore; unlike WordDetector, non-ASCII letters end
		 * the name.
		 */
		private boolean isVariableChar(char character) {
			return ('a' <= character && character <= 'z') 
					|| ('A' <= character && character <= 'Z') 
					|| ('0' <= character && character <= '9')
					|| character == '_'; 
		}
	}
	
	/**
	 * Gathers function declarations from a parse tree in the order the visitor reaches them.
	 */
	public static class FunctionDeclarationCollector extends NavigatingVisitor {
		
		List<CLVFFunctionDeclaration> declarations = new ArrayList<CLVFFunctionDeclaration>();
		
		@Override
		public Object visit(CLVFFunctionDeclaration node, Object data) {
			declarations.add(node);
			// Defers to the inherited visit so the base navigation continues after recording the
			// node.
			return super.visit(node, data);
		}
		
		public List<CLVFFunctionDeclaration> getDeclarations() {
			return declarations;
		}
	}
}
