/*
 * Wraps a JFace TextViewer as an expression editor with completion on a shortcut, rule-based
 * syntax colouring, undo and redo, a context menu, text drop and a find/replace dialog. One
 * proposal list drives both completion (through ProposalTracker and ProposalProcessor) and
 * colouring (through SyntaxScanner), so each of the editor's add, remove and clear methods calls
 * scanner.initRules() afterwards. The text lives in the viewer's document, while an ExString value
 * carries the element base, and getValue rebuilds that value from the document when the two
 * differ. The key handler, the context menu and the text and selection listeners all work through
 * one map of actions, which the constructor fills before building the menu.
 */
package com.tordarel.gui.editors.query;

import com.tordarel.gui.CaseAwareWordRule;
import com.tordarel.gui.dialog.DialogCallback;
import com.tordarel.gui.dialog.FindReplaceDialog;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.EditorPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ContextInformationValidator;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.actions.TextViewerAction;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.IUpdate;
import org.aldetec.data.Defaults;

public class ExpressionEditor {

	/**
	 * Maximum number of undo steps kept by the TextViewerUndoManager created at the end of the
	 * constructor.
	 */
	private static final int UNDO_LIMIT = 100;
	/**
	 * Actions keyed by ITextEditorActionConstants IDs and FindReplaceAction.FIND_ACTION_ID;
	 * installActions fills it, and the key handler, the context menu and updateActions all read
	 * from it.
	 */
	private final Map<String, IAction> actions = new HashMap<String, IAction>();
	/**
	 * Read by SyntaxScanner.initRules to set the word rule's case handling; only the constructor
	 * assigns it.
	 */
	private boolean caseSensitive = true;
    private TextViewer viewer ;        
    private ProposalTracker proposals ; 
    private SyntaxScanner scanner;
    /**
     * Stays null until setValue or insertValue runs; insertText and getValue read its element
     * base, so one of those must come first.
     */
    private ExString value;
    private TextViewerUndoManager undoManager;
    
    
    /**
     * Constructor.
     * 
     * @param parent The parent composite.
     * @param proposalElements List of rules to be recognized.
     */
    public ExpressionEditor(Composite parent, List<Proposal> proposalElements) {
    	// Defaults to case-sensitive highlighting of proposal words.
    	this(parent, proposalElements, true);
    }
    
    public ExpressionEditor(Composite parent, List<Proposal> proposalElements, boolean isCaseSensitive) {
    	// Assigned before the scanner is built, because initRules reads it.
    	caseSensitive = isCaseSensitive;
        // A null list becomes an empty one; a non-null list is kept as given, so later add and
        // remove calls change the caller's list too.
        if (proposalElements == null) {
        	proposalElements = new ArrayList<Proposal>();
        }
        
        // Text viewer
        proposals = new ProposalTracker(proposalElements);
        viewer = new TextViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        viewer.getControl().setFont(EditorPreferences.getMonospaceFont());
        
        // Content assistant
        final ContentAssistant assistant = new ContentAssistant();
        assistant.setContentAssistProcessor(new ProposalProcessor(proposals), IDocument.DEFAULT_CONTENT_TYPE);
        // The popup created here shows the proposal hint, which createProposals passes as the
        // additional proposal info.
        assistant.setInformationControlCreator(new IInformationControlCreator() {
            @Override
            public IInformationControl createInformationControl(Shell parent) {
                return new DefaultInformationControl(parent);
            }
        });
        assistant.install(viewer);
        
        // Add Ctrl-Space, CTRL+Z, CTRL+Y & CTRL+F to the text field
        viewer.getControl().addKeyListener(new KeyAdapter() {
        	public void keyPressed(KeyEvent e) {
        		// Key code 0x20 is the space character, so this branch handles the shortcut
        		// modifier plus space and opens the completion list.
        		if (e.keyCode == 0x20 && (e.stateMask & EditorPreferences.getShortcutModifierMask()) != 0) {
        			assistant.showPossibleCompletions();
        		} else if ( ((e.stateMask & EditorPreferences.getShortcutModifierMask()) > 0) && (e.keyCode == 122 || e.keyCode == 90)) {
					// Reached when the modifier is held with key code 122 or 90, the codes of 'z'
					// and 'Z'; the branches below test 121/89 for y and 102/70 for f in the same
					// way.
					runAction(ITextEditorActionConstants.UNDO);
				} else if ( ((e.stateMask & EditorPreferences.getShortcutModifierMask()) > 0) && (e.keyCode == 121 || e.keyCode == 89)) {
					runAction(ITextEditorActionConstants.REDO);
				} else if ( ((e.stateMask & EditorPreferences.getShortcutModifierMask()) > 0) && (e.keyCode == 102 || e.keyCode == 70)) {
					runAction(FindReplaceAction.FIND_ACTION_ID);
				} 
        		
        	}
        	
        	// Looks the action up by ID, runs it only when enabled, then refreshes every updatable
        	// action so the undo, redo and clipboard entries match the new state; all three IDs it
        	// is called with are registered by installActions in the constructor.
        	private void runAction(String actionID) {
				IAction action = actions.get(actionID);
				if (action.isEnabled())
					action.run();
				updateActions();
			}
			
        });
       
        // Must come after proposals is assigned, because the SyntaxScanner constructor calls
        // initRules, which reads ExpressionEditor.this.proposals.
        this.scanner = new SyntaxScanner();
        
        // perform text syntax highliting and damage repairing
        PresentationReconciler reconciler = new PresentationReconciler();
        // One DefaultDamagerRepairer acts as both damager and repairer and recolours changed
        // regions with tokens from the scanner; because it keeps this scanner object, rules
        // rebuilt by initRules are used on the next repair.
        DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
        reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);        
        reconciler.install(viewer);    
        
        // keep the escape key from traversing out of the editing field
        viewer.getControl().addTraverseListener(new TraverseListener() {
        	public void keyTraversed(TraverseEvent e) {
        		if (e.keyCode == SWT.ESC) {
        			e.doit = false;
        		}
        	}
        });

		// define a drop target
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		// Only plain text is accepted, as either a copy drop or a move drop.
		Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };

		DropTarget dropTarget = new DropTarget(viewer.getControl(), operations);
		dropTarget.setTransfer(transfers);
		dropTarget.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				if (event.data == null) { // no data to copy, indicate failure
					// in event.detail
					event.detail = DND.DROP_NONE;
					return;
				}
				// TextTransfer delivers a String, and the text goes in through insertText, so it
				// replaces the current selection rather than landing at the drop point.
				insertText((String) event.data);
			}
		});

		// insert empty document into text field
        viewer.setDocument(new Document());
        
        // Must run before fillContextMenu, which fetches every menu entry from the actions map by
        // ID.
        installActions();
		MenuManager manager = new MenuManager(null, null);
		// The menu is emptied before each showing and the listener refills it, so items never pile
		// up.
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				fillContextMenu(mgr);
			}
		});
		final StyledText text = getTextWidget();
		Menu menu = manager.createContextMenu(text);
		text.setMenu(menu);
		// Fills the manager once now; with remove-all-when-shown set, the listener rebuilds the
		// same items each time the menu opens.
		fillContextMenu(manager);
		
		//undo & redo manager
		undoManager = new TextViewerUndoManager(UNDO_LIMIT);
		// The undo and redo actions work through the viewer's text operation target, which uses
		// the undo manager set here; connect ties it to the viewer so edits are recorded, up to
		// UNDO_LIMIT steps.
		viewer.setUndoManager(undoManager);
		undoManager.connect(viewer);
    }

    /**
     * Inserts the text at the caret position. If there was a selection, the
     * text replaces the selection. The inserted text is selected afterwards.
     * 
     * @param text
     *            to insert
     */
    public void insertText(String text) {
		// Splices the text into the full document contents and sets them back, then selects the
		// inserted span; for example, contents abcdef with selection x=2, y=2 and text XY become
		// abXYef with selection (2, 2).
		String value = this.viewer.getDocument().get(); 
    	Point p = this.viewer.getSelectedRange();
    	this.viewer.getDocument().set(
    		value.substring(0, p.x) + text + value.substring(p.x + p.y));
    	this.viewer.setSelectedRange(p.x, text.toString().length());
    	// Rebuilds the value from the new text but keeps the previous element base, unlike
    	// insertValue, which takes it from its argument.
    	this.value = new ExString(this.viewer.getDocument().get(), this.value.getElementBase());
    }
    
    public void addProposal(Proposal element) {
		// Each change to the proposal list is followed by initRules so that highlighting matches
		// the new set of words.
		proposals.addProposal(element);
		scanner.initRules();
    }
    
    public void removeProposal(Proposal element) {
		// List.remove drops only the first element equal to the argument.
		proposals.getProposals().remove(element);
		scanner.initRules();
    }
    
    public void removeProposals(List<Proposal> elements) {
		for (Proposal element : elements) {
			proposals.getProposals().remove(element);
		}
		scanner.initRules();
    }
    
    public void clearProposals() {
		proposals.getProposals().clear();
		scanner.initRules();
    }
    
    /**
     * Elements are cast to Proposal one at a time, so a non-Proposal element throws
     * ClassCastException after the earlier ones were added; nulls are skipped, and the rules are
     * rebuilt once after the loop.
     */
    public void addProposals(List<?> elements) {
    	for (Iterator<?> i = elements.iterator(); i.hasNext(); ) {
    		Proposal element = (Proposal) i.next();
    		if (element != null) {
				proposals.addProposal(element);
			}
    	}
		scanner.initRules();
    }
    
    /**
     * Wordlist. Holds all proposal elements that should be suggested
     * when the user presses Ctrl-Space in the text field.
     */
    class ProposalTracker {

        /**
         * The same list object the editor was given; SyntaxScanner.initRules iterates it too.
         */
        private final List<Proposal> proposals;

        public ProposalTracker(List<Proposal> proposalElements) {
            this.proposals = proposalElements;
        }

        public void addProposal(Proposal element) {
        	// Adding and searching both lock on the list itself.
        	synchronized (proposals) {
        		proposals.add(element);
			}
        }

        /**
         * Returns a list with proposal elements starting with
         * the given word.
         * 
         * @param word
         * @return A list
         */
        public List<Proposal> findProposals(String word) {
            List<Proposal> suggestions = new LinkedList<Proposal>(); 
            synchronized (proposals) {
	            Iterator<Proposal> it = proposals.iterator();
	            while (it.hasNext()) {
	                Proposal proposalElement = it.next();
	                // A plain case-sensitive prefix test, so an empty word matches every proposal;
	                // for example, the word su matches sum and substr but not Sum.
	                if (proposalElement.getName().startsWith(word)) {
	                    suggestions.add(proposalElement);
	                }
	            }
			}
            // The result keeps the order of the proposal list; an empty result means no match.
            return suggestions;
        }
        
        public List<Proposal> getProposals() {
            return proposals;
        }

    }

    
    /**
     * Content assist processor. Returns a list of word suggestions
     * when the user presses Ctrl-Space.
     */
    class ProposalProcessor implements IContentAssistProcessor {

        private final ProposalTracker tracker;
        private String errorMessage = null;
        private final IContextInformationValidator validator = new ContextInformationValidator(this);
        
        public ProposalProcessor(ProposalTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public ICompletionProposal[] computeCompletionProposals(ITextViewer textViewer, int documentOffset) {
            IDocument document = textViewer.getDocument();
            int currOffset = documentOffset - 1;
            try {
	            String currWord = "";
	            char currChar;
	            // Stops at the start of the document or at the first non-identifier character,
	            // using the same character test as IdentifierDetector.
	            while ((currOffset >= 0) && Character.isJavaIdentifierPart(currChar = document.getChar(currOffset))) {
	                currWord = currChar + currWord;
	                currOffset--;
	            }
	            List<Proposal> suggestions = tracker.findProposals(currWord);
	            ICompletionProposal[] proposals = null;
	            // With no match the method returns null, meaning no proposals, and errorMessage
	            // keeps its previous value.
	            if (suggestions.size() > 0) {
	                proposals = createProposals(suggestions, currWord, documentOffset - currWord.length());
	                errorMessage = null;
	            }
	            return proposals;
            } catch (BadLocationException ex) {
            	// getChar throws for an offset outside the document; the message is kept so that
            	// getErrorMessage can return it.
            	ex.printStackTrace();
                errorMessage = ex.getMessage();
                return null;
            }
        }

        /**
         * This method creates an array of completion proposals based
         * on the given list of proposal elements.
         * 
         * @param suggestions
         * @param replacedWord
         * @param offset
         * @return The array of CompletionProposal objects
         */
        private ICompletionProposal[] createProposals(List<Proposal> suggestions, String replacedWord, int offset) {
            ICompletionProposal[] proposals = new ICompletionProposal[suggestions.size()];
            int index = 0;
            for (Iterator<Proposal> i = suggestions.iterator(); i.hasNext(); ) {
                Proposal proposalElement = i.next();
                // Arguments are the replacement text, the start of the typed prefix, the prefix
                // length to replace, a caret position just after the replacement, no image, the
                // display name, no context information and the hint as extra info. Typing su and
                // picking a proposal whose replacement is sum( replaces those two characters and
                // leaves the caret after the bracket.
                proposals[index] = new CompletionProposal(
                        proposalElement.getReplacement(), offset, replacedWord.length(), 
                        proposalElement.getReplacement().length(), null, proposalElement.getDisplayName(), null, proposalElement.getHint()
                        );
                index++;
            }
            return proposals;
        }
        
        @Override
        public IContextInformation[] computeContextInformation(ITextViewer textViewer, int documentOffset) {
            // No context information is supported; the message becomes visible through
            // getErrorMessage.
            errorMessage = "No Context Information available";
            return null;
        }

        @Override
        public char[] getCompletionProposalAutoActivationCharacters() {
            // Null means no auto-activation characters, so the list opens only through the key
            // handler's shortcut.
            return null;
        }

        @Override
        public char[] getContextInformationAutoActivationCharacters() {
            return null;
        }

        @Override
        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public IContextInformationValidator getContextInformationValidator() {
            // Created once per processor, with the processor itself as its argument.
            return validator;
        }
        
    }

    
    /**
     * Syntax highlighter class for the query text.
     *
     */
    public class SyntaxScanner extends RuleBasedScanner {
    	
    	/**
    	 * errorColor is a system colour owned by the display, unlike the four colours created here
    	 * with new Color.
    	 */
    	private final Color stringColor  = new Color(Display.getCurrent(), new RGB(42, 0, 255));
    	private final Color parameterColor = new Color(Display.getCurrent (), new RGB(20, 10, 255)); 
    	
    	private final Color commentColor  = new Color(Display.getCurrent(), new RGB(63, 127, 95));
    	private final Color defaultColor  = new Color(Display.getCurrent(), new RGB(0,0,0));
		private final Color errorColor = Display.getDefault().getSystemColor(SWT.COLOR_RED);
    	
        
    	/**
    	 * Constructor.
    	 */
        public SyntaxScanner() {
        	initRules();
            
            
        }
        
        /**
         * This method performs the initialization of all tokens.
         */
        public void initRules() {

            // Builds fresh tokens and a fresh six-rule set on each call; setRules replaces the
            // previous set, so the method can run again whenever the proposal list changes.
            IToken stringToken = new Token(new TextAttribute(stringColor));
            IToken parameterToken = new Token(new TextAttribute(parameterColor));
            IToken commentToken = new Token(new TextAttribute(commentColor));
            IToken errorToken = new Token(new TextAttribute(errorColor));
            
            
            // The scanner tries the rules in array order at each position and the first match
            // wins, so text inside ${...} is coloured as a parameter before the field rule in the
            // last slot is tried.
            IRule[] rules = new IRule[6];

            // define word rule for reserved words and builtin functions
            CaseAwareWordRule wr = new CaseAwareWordRule(new IdentifierDetector());
            wr.setCaseSensitive(caseSensitive);
            
            // define fields
            WordRule cr = new WordRule(new FieldIndicatorDetector());
            
            // Proposals of type FieldProposal go to the field-indicator rule and all others go to
            // the identifier rule, each word with its proposal's own token.
            List<Proposal> proposalElements = ExpressionEditor.this.proposals.getProposals();
            for (Iterator<Proposal> i = proposalElements.iterator(); i.hasNext(); ) {
                Proposal proposalElement = i.next();
                if (proposalElement instanceof FieldProposal) {
                	cr.addWord(proposalElement.getName(), proposalElement.getToken());
                } else {
                	wr.addWord(proposalElement.getName(), proposalElement.getToken());
                }
            }
            rules[0] = wr;
            
            // define string token
            rules[1] = new SingleLineRule("'", "'", stringToken);
            
            // define comment rule with '--' as comment indicator
            rules[2] = new EndOfLineRule("--", commentToken);
            
            // numbers are shown in the comment color
            rules[3] = new NumberRule(commentToken);
            
            // define a rule for parameter params ${foo}
            rules[4] = new SingleLineRule("${", "}", parameterToken);
            
            // The indicator followed by ? is coloured as an error; FieldIndicatorDetector accepts
            // ? as a word part, so the rule can read this word.
            cr.addWord(Defaults.CLOVER_FIELD_INDICATOR + "?", errorToken);
            
            rules[5] = cr;

            // add word rule to the set of rules
            setRules(rules);
            // Characters that no rule matches are returned with the default black token.
            setDefaultReturnToken(new Token(new TextAttribute(defaultColor)));
        }
        
    }
    

    /**
     * Word detection class for the rule-based scanner.
     */
    public class IdentifierDetector implements IWordDetector {

        /**
         * Identifiers follow Java identifier rules, matching the prefix scan in
         * computeCompletionProposals.
         */
        public boolean isWordStart(char c) {
            return Character.isJavaIdentifierStart(c); 
        }

        public boolean isWordPart(char c) {
            return Character.isJavaIdentifierPart(c);
        }
    }

    public class FieldIndicatorDetector implements IWordDetector {

        public boolean isWordStart(char c) {
            // Only the first character of the indicator string can start a field word.
            return c == Defaults.CLOVER_FIELD_INDICATOR.charAt(0); 
        }

        public boolean isWordPart(char c){
            // Besides identifier characters, ? may continue a field word so that the error entry
            // added in initRules can match.
            return Character.isJavaIdentifierPart(c) || "?".contains(String.valueOf(c));
        }
    }


    
    /**
     * Returns the control for this text viewer. Helpful for layout.
     * 
     * @return The control of the embedded text editor.
     */
    public Control getControl() {
        return viewer.getControl(); 
    }
    
    public ExString getValue() {
    	// Rebuilds the value only when the document text differs from it, keeping the element
    	// base; setValue or insertValue must have run first.
    	if (!value.toString().equals(viewer.getDocument().get()))
    		value = new ExString(viewer.getDocument().get(), value.getElementBase());
    	return value;
    }

    /**
     * Replaces the text of the editor with the given value.
     * 
     */
    public void setValue(ExString value) {
    	this.value = value;
    	// Replaces all of the widget text, which is what the viewer document that getValue
    	// compares against then holds.
    	viewer.getTextWidget().setText(value.toString());
    }

    /**
     * Inserts the value at the current caret position.
     * @param value
     */
    public void insertValue(ExString value) {
    	// StyledText.insert replaces the current selection with the text; the stored value then
    	// takes its element base from the argument.
    	viewer.getTextWidget().insert(value.toString());
    	this.value = new ExString(viewer.getDocument().get(), value.getElementBase());
    }
    
	/**
	 * Selects the text between the given 1-based line and column positions,
	 * both ends included.
	 * @param beginLine
	 * @param beginColumn
	 * @param endLine
	 * @param endColumn
	 */
	public void selectRange(int beginLine, int beginColumn, int endLine, int endColumn) {
		IDocument doc = viewer.getDocument();
		try {
			int start = doc.getLineOffset(beginLine-1)+beginColumn-1;
			int length = doc.getLineOffset(endLine-1)+endColumn-1 - start + 1;
			viewer.setSelection(new TextSelection(start, length));
			viewer.getTextWidget().setFocus();
		} catch (BadLocationException e) {
		}
	}

	public void addModifyListener(ModifyListener listener) {
		// Registered on the StyledText, so the listener hears changes to the widget text.
		viewer.getTextWidget().addModifyListener(listener);
	}


	public boolean isCaseSensitive() {
		return caseSensitive;
	}
    
	public StyledText getTextWidget() {
		return viewer.getTextWidget();
	}

	public IDocument getDocument() {
		return viewer.getDocument();
	}

	public Point getSelectedRange() {
		return viewer.getSelectedRange();
	}
	
	
	public IFindReplaceTarget getFindReplaceTarget() {
		return viewer.getFindReplaceTarget();
	}

	private void installActions() {
		//undo 
		TextViewerAction action = new TextViewerAction(viewer, ITextOperationTarget.UNDO);
		// The tab separates the label from the shortcut text, which menus show on the right.
		action.setText("&Undo\t"+EditorPreferences.getShortcutKeyName()+"+Z");
		actions.put(ITextEditorActionConstants.UNDO, action);
		
		//redo 
		action = new TextViewerAction(viewer, ITextOperationTarget.REDO);
		action.setText("&Redo\t"+EditorPreferences.getShortcutKeyName()+"+Y");
		actions.put(ITextEditorActionConstants.REDO, action);

		//copy
		action = new TextViewerAction(viewer, ITextOperationTarget.COPY);
		action.setText("&Copy");
		actions.put(ITextEditorActionConstants.COPY, action);

		//cut
		action = new TextViewerAction(viewer, ITextOperationTarget.CUT);
		action.setText("Cu&t");
		actions.put(ITextEditorActionConstants.CUT, action);

		//paste
		action = new TextViewerAction(viewer, ITextOperationTarget.PASTE);
		action.setText("&Paste");
		actions.put(ITextEditorActionConstants.PASTE, action);

		//select all
		action = new TextViewerAction(viewer, ITextOperationTarget.SELECT_ALL);
		action.setText("Select &All");
		actions.put(ITextEditorActionConstants.SELECT_ALL, action);

		actions.put(FindReplaceAction.FIND_ACTION_ID, new FindReplaceAction());
		viewer.addTextListener(new ITextListener() {
			public void textChanged(TextEvent event) {
				// Only changes that come from a document edit refresh the actions; viewer events
				// without a document event are ignored.
				if (event.getDocumentEvent() != null) {
					updateActions();
				}
			}
		});
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Selection changes alter what cut and copy can do, so the actions are refreshed
				// after each settled selection.
				updateActions();
			}
		});
	}
	
    /**
     * Updates all registered actions. This method should be called after an operation that might change the availability of action 
     */
    private void updateActions(){
		// Iterates over a copy of the map's values; only actions that implement IUpdate are
		// refreshed, which leaves FindReplaceAction, a plain Action, untouched.
		List<IAction> allActions = new ArrayList<IAction>(actions.values());  
		for (IAction action : allActions) { 
			if(action instanceof IUpdate) { 
				((IUpdate)action).update(); 
			} 
		} 
    }
	
	private void fillContextMenu(IMenuManager menu) {
		// Each group marker or separator is added first and then filled by name; a Separator draws
		// a line in the menu while a GroupMarker does not.
		menu.add(new GroupMarker("group.undo"));
		menu.appendToGroup("group.undo", actions.get(ITextEditorActionConstants.UNDO));
		menu.appendToGroup("group.undo", actions.get(ITextEditorActionConstants.REDO));
		menu.add(new Separator("group.edit"));
		menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.CUT));
		menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.COPY));
		menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.PASTE));		
		menu.appendToGroup("group.edit", actions.get(ITextEditorActionConstants.SELECT_ALL));
		menu.add(new GroupMarker("group.find"));
		menu.appendToGroup("group.find", actions.get(FindReplaceAction.FIND_ACTION_ID));
	}

	

    /**
     * Action that opens a <code>FindReplaceDialog</code> for this editor.
     */
    private class FindReplaceAction extends Action {
    	/**
    	 * A static field is allowed in this inner class only because it is a compile-time
    	 * constant; the enclosing editor uses it as the action's key.
    	 */
    	private static final String FIND_ACTION_ID = "FindReplaceAction.ID";

        @Override
        public String getText() {
        	// The label is computed on each call, so it follows the current shortcut key name.
        	return "&Find/Replace..."+"\t"+EditorPreferences.getShortcutKeyName()+"+F";
        }
        
        @Override
        public int getAccelerator() {
            // The modifier mask plus the character code is the SWT accelerator encoding for the
            // shortcut with f.
            return EditorPreferences.getShortcutModifierMask() + 'f';
        }

        /* @see IAction#run() */
        @Override
        public void run() {
            // A new dialog is built on each run, with the editor's shell as its parent and an
            // adapter bound to this viewer.
            FindReplaceDialog dialog = new FindReplaceDialog(getControl().getShell(), new FindReplaceAdapter());
            dialog.create();
            dialog.open();
        }
        
    }

	
    /**
     * Supplies the find/replace dialog with the search target and
     * search offsets of the embedded text viewer.
     */
    private class FindReplaceAdapter implements DialogCallback {

		public int getSearchOffset(boolean forward) {
			if (forward) {
				// A forward search starts just after the selection and a backward search one
				// character before it; with selection x=5, y=3 these give 8 and 4.
				return viewer.getSelectedRange().x + viewer.getSelectedRange().y;
			} else {
				return viewer.getSelectedRange().x - 1;
			}
		}

        /**
         * Nothing to reset, because the offsets are read from the viewer on each call.
         */
        public void reset() {
        }
        
        public IFindReplaceTarget getFindReplaceTarget() {
        	return viewer.getFindReplaceTarget();
        }
    }

}
