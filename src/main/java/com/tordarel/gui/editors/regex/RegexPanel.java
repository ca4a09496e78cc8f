/*
 * Builds a regular expression tester from a regex field, a sample input text, option checkboxes
 * mapped to java.util.regex.Pattern flags and a mode combo, with a read-only result area below or
 * beside them. Edits to the regex or input re-run evaluate while the on-the-fly box is ticked, and
 * Enter, the Go button, the mode combo and every option box re-run it in any case. evaluate
 * compiles the pattern with the flags from getPatternFlags, highlights matches in the input and
 * writes a report for Match, Find or Split mode. The widgets hold all state, and each evaluation
 * first clears earlier highlighting and output.
 */
package com.tordarel.gui.editors.regex;

import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.text.FindReplaceDocumentAdapterContentProposalProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.fieldassist.ContentAssistCommandAdapter;

/**
 * Regex testing panel.
 *
 */
public class RegexPanel extends Composite {

	/**
	 * These labels are both the combo items and the values the mode tests compare against, so
	 * renaming one changes which branch of evaluate runs.
	 */
	private static final String matchLabel = "Match";
	private static final String findLabel = "Find";
	private static final String splitLabel = "Split";
	private static final String syntaxErrorPrefix = "Error in regex syntax : ";
	
	/**
	 * Sets the combo's item order; the first entry, Match, is the initial mode.
	 */
	private static final String[] modeNames = new String[] { matchLabel, findLabel, splitLabel};
	
	/**
	 * True stacks input over results, false puts them side by side; read once when the sash is
	 * built.
	 */
	private boolean vertical;
	private Text regexText;
	private StyledText inputText;
	private Button caseInsensitiveButton;
	private Button multilineButton;
	private Button commentsButton;
	private Button unixLinesButton;
	private Button literalButton;
	private Button dotallButton;
	private Button unicodeCaseButton;
	private StyledText resultText;
	private ContentAssistCommandAdapter contentAssist;
	private Combo modeCombo;
	private Button evaluateOnFlyButton;
	
	/**
	 * @param parent
	 * @param style
	 * @param vertical flag indicating the mode of the layout (true = vertical panels, false = horizontal panels)
	 */
	public RegexPanel(Composite parent, int style, boolean vertical) {
		super(parent, style);
		this.vertical = vertical;
		createControls();
	}
	
	private void createControls() {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		
		// The input panel is created before the result panel, so the weights 6 and 4 give the
		// input 60 percent of the space.
		SashForm sashFormVertical = new SashForm(this, vertical ? SWT.VERTICAL : SWT.HORIZONTAL);
		sashFormVertical.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createInputPanel(sashFormVertical);
		createResultPanel(sashFormVertical);
		sashFormVertical.setWeights(new int[] { 6,4 }); 
	}
	
	/**
	 * Two columns: regex field, sample input and mode controls on the left, the option group on
	 * the right.
	 */
	private void createInputPanel(SashForm sashFormVertical) {
		Composite topComposite = new Composite(sashFormVertical, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		topComposite.setLayout(layout);

		// Composite left
		Composite inputComposite = new Composite(topComposite, SWT.NONE);
		inputComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout = new GridLayout();
		layout.numColumns = 2;
		inputComposite.setLayout(layout);
		
		// label
		Label regexLabel = new Label(inputComposite, SWT.NONE);
		regexLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		regexLabel.setText("Regular expression:");
		
		evaluateOnFlyButton = new Button(inputComposite, SWT.CHECK);
		evaluateOnFlyButton.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		evaluateOnFlyButton.setText("Evaluate on the fly");
		evaluateOnFlyButton.setSelection(true);
		
		// composite for regex text
		Composite regexComposite = new Composite(inputComposite, SWT.NONE);
		// Spans both columns of the input composite so the regex row sits under the label and
		// checkbox.
		regexComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		layout = new GridLayout();
		layout.numColumns = 4;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		regexComposite.setLayout(layout);
		
		// Regex text field
		regexText = new Text(regexComposite, SWT.SINGLE | SWT.SEARCH | SWT.BORDER);
		regexText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		// Enter in the field triggers evaluation even while on-the-fly evaluation is off.
		regexText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				evaluate();
			}
		});
		// Each edit re-evaluates only while the on-the-fly box is ticked, and it starts ticked.
		regexText.addModifyListener(new ModifyListener() {			
			@Override
			public void modifyText(ModifyEvent e) {
				if (isEvaluateOnFly()) {
					evaluate();
				}
			}
		});
		
		// content assist
		contentAssist = new ContentAssistCommandAdapter(
				regexText,
				new TextContentAdapter(),
				new FindReplaceDocumentAdapterContentProposalProvider(true),
		        null,
		        new char[] { '\\', '[', '(' },
		        true);
		// Content assist on the regex field takes its proposals from the Eclipse find/replace
		// regex provider and opens on its own after a backslash, opening bracket or parenthesis;
		// the null command id selects the default content assist command, and the last argument
		// adds a field decoration.
		contentAssist.setEnabled(true);

		// GO button
		Button goButton = new Button(regexComposite, SWT.PUSH);
		goButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		goButton.setText("Go");
		goButton.setImage(IconRegistry.getImage("icons/validate.gif"));
		goButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				evaluate();
			}
		});
		
		// Mode combo
		modeCombo = new Combo(regexComposite, SWT.READ_ONLY | SWT.BORDER);
		modeCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		modeCombo.setItems(modeNames);
		modeCombo.setText(modeNames[0]);
		// Changing the mode re-runs evaluation regardless of the on-the-fly box, as do the option
		// boxes below, which use the same listener class.
		modeCombo.addSelectionListener(new EvaluateListener());

		// input text
		inputText = new StyledText(inputComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// Spans both columns below the regex row and takes the remaining space.
		inputText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		inputText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (isEvaluateOnFly()) {
					evaluate();
				}
			}
		});
		
		// Composite right
		Group optionGroup = new Group(topComposite, SWT.NONE);
		// Initial option states: multiline, comments, dotall and Unicode case on; case
		// insensitive, UNIX lines and literal off, so the first evaluation uses MULTILINE,
		// COMMENTS, DOTALL and UNICODE_CASE.
		optionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		optionGroup.setText("Options");
		layout = new GridLayout();
		layout.numColumns = 1;
		optionGroup.setLayout(layout);
		
		// case insensitive
		caseInsensitiveButton = new Button(optionGroup, SWT.CHECK);
		caseInsensitiveButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		caseInsensitiveButton.setText("Case insensitive");
		String tip = "Case insensitive matching";
		caseInsensitiveButton.setToolTipText(tip);
		caseInsensitiveButton.addSelectionListener(new EvaluateListener());
		
		// multiline
		multilineButton = new Button(optionGroup, SWT.CHECK);
		multilineButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		multilineButton.setText("Multiline");
		tip = "Multiline text input - ^ and $ are newline sensitive";
		multilineButton.setToolTipText(tip);
		multilineButton.addSelectionListener(new EvaluateListener());
		multilineButton.setSelection(true);
		
		// comments
		commentsButton = new Button(optionGroup, SWT.CHECK);
		commentsButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		commentsButton.setText("Comments");
		tip = "Permit comments and whitespace in regex";
		commentsButton.setToolTipText(tip);
		commentsButton.addSelectionListener(new EvaluateListener());
		// With comments on by default, unescaped whitespace in the regex is ignored, so the regex
		// "a b" matches the input "ab".
		commentsButton.setSelection(true);
		
		// Unix lines
		unixLinesButton = new Button(optionGroup, SWT.CHECK);
		unixLinesButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		unixLinesButton.setText("UNIX lines");
		tip = "Only \\n is recognized as newline";
		unixLinesButton.setToolTipText(tip);
		unixLinesButton.addSelectionListener(new EvaluateListener());
		
		// Literal parsing
		literalButton = new Button(optionGroup, SWT.CHECK);
		literalButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		literalButton.setText("Literal parsing");
		tip = "Ignore escape sequences";
		literalButton.setToolTipText(tip);
		literalButton.addSelectionListener(new EvaluateListener());
		
		// Dotall mode 
		dotallButton = new Button(optionGroup, SWT.CHECK);
		dotallButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		dotallButton.setText("Dotall mode");
		tip = "The . expression matches newline";
		dotallButton.setToolTipText(tip);
		dotallButton.addSelectionListener(new EvaluateListener());
		dotallButton.setSelection(true);
		
		// Unicode case matching
		unicodeCaseButton = new Button(optionGroup, SWT.CHECK);
		unicodeCaseButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		unicodeCaseButton.setText("Unicode case matching");
		tip = "Unicode-aware case matching";
		unicodeCaseButton.setToolTipText(tip);
		unicodeCaseButton.addSelectionListener(new EvaluateListener());
		unicodeCaseButton.setSelection(true);
	}
	
	private void createResultPanel(SashForm sashFormVertical) {
		Composite bottomComposite = new Composite(sashFormVertical, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		bottomComposite.setLayout(layout);
		
		Label resultLabel = new Label(bottomComposite, SWT.NONE);
		resultLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		resultLabel.setText("Result:");
		
		// Output area that evaluate rewrites on every run; syntax errors are coloured red in it.
		resultText = new StyledText(bottomComposite, SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		resultText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Given the panel's own background so it reads as output rather than as an editable field.
		resultText.setBackground(getBackground());
	}

	private String getRegex() {
		String result = regexText.getText();
		// An empty field becomes null, which makes evaluate stop right after clearing the old
		// output.
		return result.equals("") ? null : result;
	}
	
	private String getInput() {
		String result = inputText.getText();
		// Same empty-to-null rule as getRegex, applied to the sample text.
		return result.equals("") ? null : result;
	}
	
	private boolean isEvaluateOnFly() {
		return evaluateOnFlyButton.getSelection();
	}
	
	private boolean isCaseInsensitive() {
		return caseInsensitiveButton.getSelection();
	}
	
	private boolean isMultiline() {
		return multilineButton.getSelection();
	}

	private boolean isComments() {
		return commentsButton.getSelection();
	}

	private boolean isUnixLines() {
		return unixLinesButton.getSelection();
	}
	
	private boolean isLiteral() {
		return literalButton.getSelection();
	}

	private boolean isDotall() {
		return dotallButton.getSelection();
	}
	
	private boolean isUnicodeCase() {
		return unicodeCaseButton.getSelection();
	}

	private boolean isMatchMode() {
		// The combo is read-only and starts on Match, so its text is always one of the three
		// labels and exactly one mode test holds.
		return modeCombo.getText().equals(matchLabel);
	}
	
	private boolean isFindMode() {
		return modeCombo.getText().equals(findLabel);
	}
	
	private boolean isSplitMode() {
		return modeCombo.getText().equals(splitLabel);
	}
	
	private void evaluate() {
		String regex = getRegex();
		// The style reset below covers the whole input, so stale highlights vanish even when
		// evaluation stops early.
		String input = getInput();
		
		// remove formatting from the input
		inputText.setStyleRange(new StyleRange(0, input != null ? input.length() : 0, null, null));
		// and from the result
		resultText.setText("");
		
		// An empty regex or empty input leaves both areas cleared and shows no message.
		if ((regex == null) || (input == null)) {
			return;
		}

		
		// setup the pattern for reg expression
		Pattern pattern = null;
		try {
			// Flags come from the current checkbox states, so toggling an option changes how the
			// next run compiles.
			pattern = Pattern.compile(regex, getPatternFlags());
		} catch (PatternSyntaxException ex) {
			String problem = syntaxErrorPrefix + ex.getMessage();
			// The exception message spans several lines; stripping the newlines puts the whole
			// message on one line of the result area.
			problem = problem.replaceAll("\\n", "");
			
			// error message in red
			resultText.setText(problem);
			resultText.setStyleRange(new StyleRange(0, problem.length(), Display.getCurrent().getSystemColor(SWT.COLOR_RED), null));
			return;
		}
	
		// create matcher to match given input against the pattern
		Matcher matcher = pattern.matcher(input);
		
		// FIND mode
		if (isFindMode()) {
			// Match details are concatenated here while counting and are shown only when at least
			// one match was found.
			String matchDescriptions = "";
			int matchCount = 0;
			
			// loop through all findings
			while (matcher.find()) { // returns true if found subsequence, if no more subsequence, returns false
				// highlight found subsequences in input text
				matchCount++;
				// The matcher's region is never changed, so regionStart is 0 and these are plain
				// input offsets; for the regex (\d+) on "x12 y3" the matches are start = 1, end =
				// 3 and start = 5, end = 6.
				int start = matcher.regionStart() + matcher.start();
				int end = matcher.regionStart() + matcher.end();
				inputText.setStyleRange(new StyleRange(start, end - start, Display.getCurrent().getSystemColor(SWT.COLOR_BLUE), Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND)));
				
				// groups
				matchDescriptions += "\n";
				matchDescriptions += "start = " + start + ", end = " + end + "\n";
				int groupCount = matcher.groupCount();
				// Group 0 is the whole match and groups 1 to groupCount are the capturing groups;
				// a group that took no part prints as null.
				for (int i = 0; i <= groupCount; i++) {
					matchDescriptions += "group " + i + ": " + matcher.group(i) + "\n";
				}
			}
			String resultDescription = null;
			if (matchCount == 0) {
				resultDescription = "No match found";
			} else {
				// For the example above this reads "2 match(es) found:" followed by one block per
				// match.
				resultDescription = matchCount + " match(es) found: \n" + matchDescriptions;
			}
			resultText.setText(resultDescription);
		}
		
		// MATCH mode
		if (isMatchMode()) {
			// matches needs the whole input to match, unlike find; with the regex \d+ the input
			// "12" matches but "x12" does not.
			boolean match = matcher.matches();
			
			// The chosen colour is applied to the whole input, blue on a match and red otherwise,
			// with no background.
			Color color = null;
			if (match) {
				color = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
			} else {
				color = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
			}
			
			// color input
			inputText.setStyleRange(new StyleRange(0, inputText.getText().length(), color, null));

			String resultDescription = null;
			if (match) {
				resultDescription = "Input text matches:\n";
				// groups
				resultDescription += "\n";
				// Groups are listed only on a successful match, since group values are available
				// only then.
				for (int i = 0; i <= matcher.groupCount(); i++) {
					resultDescription += "group #" + i + " = " + matcher.group(i) + "\n";
				}
			} else {
				resultDescription = "Input text does not match";
			}
			resultText.setText(resultDescription);
		}
		
		// SPLIT mode
		if (isSplitMode()) {
			// highlight separators
			while (matcher.find()) {
				// No other mode has advanced this matcher in the same call, so the loop walks the
				// separators from the start of the input.
				int start = matcher.regionStart() + matcher.start();
				int end = matcher.regionStart() + matcher.end();
				inputText.setStyleRange(new StyleRange(start, end - start, Display.getCurrent().getSystemColor(SWT.COLOR_BLUE), Display.getCurrent().getSystemColor(SWT.COLOR_INFO_BACKGROUND)));
			}
			
			// split with the same flags as used for highlighting
			String[] strings = pattern.split(input);
			StringBuilder builder = new StringBuilder();
			builder.append("Split input string (" + strings.length + " parts):\n");
			builder.append("\n");
			for (int i = 0; i < strings.length; i++) {
				String string = strings[i];
				// Parts are numbered from 1 in the report.
				builder.append("part ").append(i+1).append(": ").append(string).append("\n");
			}
			resultText.setText(builder.toString());
		}
	}
	
	/**
	 * Each ticked checkbox ORs in its Pattern flag; with the default ticks the result is MULTILINE
	 * | COMMENTS | DOTALL | UNICODE_CASE.
	 */
	private int getPatternFlags() {
		int result = 0;
		if (isCaseInsensitive()) {
			result |= Pattern.CASE_INSENSITIVE;
		}
		if (isComments()) {
			result |= Pattern.COMMENTS;
		}
		if (isDotall()) {
			result |= Pattern.DOTALL;
		}
		if (isLiteral()) {
			result |= Pattern.LITERAL;
		}
		if (isMultiline()) {
			result |= Pattern.MULTILINE;
		}
		if (isUnicodeCase()) {
			result |= Pattern.UNICODE_CASE;
		}
		if (isUnixLines()) {
			result |= Pattern.UNIX_LINES;
		}
		return result;
	}
	
	/**
	 * Any selection re-runs evaluate at once, ignoring the on-the-fly setting.
	 */
	private final class EvaluateListener extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			evaluate();
		}
	}

	
	/**
	 * Builds escape proposals whose inserted text depends on whether a backslash already sits just
	 * before the caret.
	 */
	private static class BackslashProposalProvider implements IContentProposalProvider {

		@Override
		public IContentProposal[] getProposals(String contents, int position) {
			// determine whether a backslash has been typed just before the current position
			boolean backslashFound = false;
			// At position 0 there is no preceding character, so no backslash is assumed.
			if (position > 0) {
				char lastCh = contents.charAt(position - 1);
				if (lastCh == '\\') {
					backslashFound = true;
				}
			}
			
			List<IContentProposal> result = new ArrayList<IContentProposal>();
			
			// add proposals
			result.add(new EscapeProposal(
					"\\",
					backslashFound,
					"\\\\ - Backslash",
					"The backslash character"));

			result.add(new EscapeProposal(
					"w",
					backslashFound,
					"\\w - Whitespace",
					"A whitespace character"));

			result.add(new EscapeProposal(
					"\\0",
					backslashFound,
					"\\0nnn - Octal character",
					"An octal character code\n\nExample:\n\\011 (tabulator)"));

			result.add(new EscapeProposal(
					"\\x",
					backslashFound,
					"\\xhh - Hex character",
					"A hexadecimal character code\n\nExample:\n\\009 (tabulator)"));
			
			result.add(new EscapeProposal(
					"\\u",
					backslashFound,
					"\\uhhhh - Hex code of a unicode character",
					"A hexadecimal code of a unicode character\n\nExample:\n\\004A (the character J)"));
			
			result.add(new EscapeProposal(
					"t",
					backslashFound,
					"\\t - Tabulator",
					"A whitespace character"));
			
			// Proposals are returned in the order they were added.
			return result.toArray(new IContentProposal[result.size()]);
		}
	}
	
	/**
	 * Prefixes the replacement with a backslash unless one was already typed; for the replacement
	 * t this inserts t after a typed backslash and \t otherwise.
	 */
	private static class EscapeProposal extends SimpleProposal {

		public EscapeProposal(String replacement, boolean backslashFound, String label, String description) {
			super(backslashFound ? replacement : "\\" + replacement, label, description);
		}
	}
	
	/**
	 * Holds the text to insert, the label shown in the list and the description shown beside it.
	 */
	private static class SimpleProposal implements IContentProposal {
		private String content;
		private String label;
		private String description;

		public SimpleProposal(String replacement, String label, String description) {
			this.content = replacement;
			this.label = label;
			this.description = description;
		}

		@Override
		public String getContent() { return content; }

		/**
		 * Places the caret at the end of the inserted text; for the content \t that is position 2.
		 */
		@Override
		public int getCursorPosition() { return getContent().length(); }

		@Override
		public String getDescription() { return description; }

		@Override
		public String getLabel() { return label; }
	}
}
