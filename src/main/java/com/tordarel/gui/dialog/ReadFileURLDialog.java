/*
 * Shows text that a data provider reads in line-based chunks, in a resizable, non-blocking dialog
 * that switches between a plain text view and a hex dump and offers unprintable-character display,
 * find/replace and go-to-line. All chunks are appended to the shared `content` string, and every
 * document the viewer shows is rebuilt from it. `loadData` performs the first fetch. Later chunks
 * arrive through `PagedDataFetcher.save`, either from the "Load more..." link or when the viewport
 * reaches the bottom; `save` rereads, truncates, refreshes the paging label and rebuilds the
 * document in that order. `PlainDataProvider` subclasses supply `readChunk`, with helpers that
 * skip to a start line, cap line length and can continue across numbered files.
 */
package com.tordarel.gui.dialog;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.jface.LineNumberValidator;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.utils.EditorPreferences;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.IViewportListener;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.WhitespaceCharacterPainter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.texteditor.TextEditorPlugin;

public class ReadFileURLDialog extends Dialog implements FindReplaceTargetProvider {

	/**
	 * Marker appended wherever text is cut: at the end of over-long content in `truncateContent`
	 * and inside over-long lines in `readLines`, which reserves its length within
	 * `MAX_LINE_LENGTH`.
	 */
	public static final String TRUNCATED_INFO = DialogMessages.ReadFileURLDialog_infoTruncated;
	
	private static final int MAX_LINE_LENGTH = 4096;
	/**
	 * `truncateContent` tests `content.length() * 2 + 1` against this, so truncation starts once
	 * content reaches 3,145,728 characters.
	 */
	private static final int MAX_CONTENT_LENGTH = 6 * 1024 * 1024; //in characters (~ in bytes)
	
	private FindReplaceDialog findDialog;

    private final String title;
    
    private Button okButton;
    private TextViewer textViewer;
    /**
     * One painter instance, added in text view while unprintable chars are shown and removed in
     * hex view.
     */
    WhitespaceCharacterPainter whitespacePainter;
    /**
     * Accumulates every chunk read so far; each document builder works from this text.
     */
    private String content = "";	//$NON-NLS-1$
    private MenuItem showUnprintableItem;
    Button showUnprintableButton;
    private MenuItem textOnlyItem;
    /**
     * True while the Hex radio item is selected; go-to-line uses it to decide whether line numbers
     * must be mapped through `lineNumbers`.
     */
    private boolean hexMode;
    /**
     * Rebuilt by each `toHexDump` call. Entry 0 is row 0, each newline byte adds the index of the
     * hex row closed when it was counted, and a final entry holds the last row index.
     */
    private Integer[] lineNumbers;

    /**
     * Keeps the paging state, namely the next start line and whether the first fetch ran, across
     * every load.
     */
    private PagedDataFetcher dataFetcher;
    private Label infoLabel;
    private Link loadMoreLink;
	private String modifierKeyName;

	/**
	 * Shortcut modifier from `EditorPreferences`, combined with letters for the menu accelerators;
	 * `modifierKeyName` is its label text.
	 */
	private int modifierKeyMask;
	
	// flags whether content has already been truncated;
	// if true, "Load more" link is removed
	private boolean contentTruncated = false;
    
    /**
     * Construct new dialog for preview data from the given data provider.
     * @param parentShell
     * @param dialogTitle dialog title, or <code>null</code> if default title can be used
     * @param plainDataProvider
     */
    public ReadFileURLDialog(Shell parentShell, String dialogTitle, final PlainDataProvider plainDataProvider) {
        super(parentShell);
        setShellStyle(SWT.MAX | SWT.RESIZE | SWT.TITLE);
        // Non-blocking, so `open` returns at once and the caller keeps running while the dialog is
        // shown.
        setBlockOnOpen(false);
        this.title = dialogTitle;
        
        // The fetcher takes its first start line and chunk size from the provider's fields.
        this.dataFetcher = new PagedDataFetcher(plainDataProvider);
    }
    
    /**
     * Runs the single initial fetch, then caps the content size. Returns false after logging if
     * the fetch fails; the error dialog was already shown in `readNextChunk`.
     */
    public boolean loadData() {
    	try {
			dataFetcher.load();
		} catch (SettingsStore.SettingsException e) {
			GuiPlugin.log(e);
			return false;
		}
    	truncateContent();
    	return true;
    }
    
	/**
	 * Keeps roughly the first 3 MiB of characters, cut back to the last full line. Example: with
	 * 3,200,000 characters, 6,400,001 exceeds the limit, so the text is cut to 3,145,727
	 * characters, then to just before its last '\n', and a '\n' plus `TRUNCATED_INFO` is appended.
	 * Without any newline in that prefix, all 3,145,727 characters stay.
	 */
	private void truncateContent() {
    	if ((content.length() * 2 + 1) > MAX_CONTENT_LENGTH) {
    		content = content.substring(0, 3 * 1024 * 1024 - 1);
    		int lastLineBreakIndex = content.lastIndexOf('\n');
    		if (lastLineBreakIndex != -1) {
    			content = content.substring(0, lastLineBreakIndex);
    		}
    		StringBuilder sb = new StringBuilder(content);
    		sb.append('\n');
    		sb.append(TRUNCATED_INFO);
    		
			content = sb.toString();
    		contentTruncated = true;
    	}
    }
    
    private Document createUnprintableTextDocument() {
    	return new Document(StringUtils.showUnprintableChars(content, false));
    }
    
    /**
     * Like the other builders, returns a fresh `Document` from the current content. The hex
     * builders also rebuild `lineNumbers` as a side effect of `toHexDump`.
     */
    private Document createHexDocument() {
		return new Document(toHexDump(content, true));
    }
    
    private Document createHexPlainDocument() {
		return new Document(toHexDump(content, false));
    }
    
	private Document createPlainTextDocument() {
		return new Document(content);
	}

	@Override
    protected void buttonPressed(int buttonId) {
        super.buttonPressed(buttonId);
    }
    
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (title != null) {
            shell.setText(title);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // JFace builds the dialog area before the button bar, so `textViewer` already exists here
        // and receives the initial plain-text document.
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		textViewer.setDocument(createPlainTextDocument());
    }
    
    /**
     * Keeps the menu item and the checkbox in step. In text view it attaches or detaches the
     * whitespace painter over plain text. In hex view it drops the painter and picks the hex
     * variant from the menu item state that was just set.
     */
    protected void setUnprintableChars(boolean checked) {
    	showUnprintableItem.setSelection(checked);
    	showUnprintableButton.setSelection(checked);
    	
    	if (textOnlyItem.getSelection()) {
        	if (checked) {
        		textViewer.addPainter(whitespacePainter);
        	} else {
    			textViewer.removePainter(whitespacePainter);
        	}
			textViewer.setDocument(createPlainTextDocument());
    	} else {
			textViewer.removePainter(whitespacePainter);
    		textViewer.setDocument(showUnprintableItem.getSelection() ? createHexDocument() : createHexPlainDocument());
    	}
    }

	protected boolean isShowUnprintable() {
		return showUnprintableButton.getSelection();
	}

	/**
	 * Negates the checkbox state because the check menu item has already flipped its own mark by
	 * the time its listener runs.
	 */
	protected void toggleUnprintable() {
		setUnprintableChars(!isShowUnprintable());
	}

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout(1, true));

        modifierKeyName = EditorPreferences.getShortcutKeyName();
        modifierKeyMask = EditorPreferences.getShortcutModifierMask();
        
        final Menu menu = new Menu(getShell(), SWT.BAR);
        MenuItem optionsItem = new MenuItem(menu, SWT.CASCADE);
        optionsItem.setText("&Options");
        Menu optionsMenu = new Menu(getShell(), SWT.DROP_DOWN);
        optionsItem.setMenu(optionsMenu);
        
        textOnlyItem = new MenuItem(optionsMenu, SWT.RADIO);
        textOnlyItem.setText("&Text only" + "\tALT+1");
        textOnlyItem.setAccelerator(SWT.ALT + '1');
        textOnlyItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Radio items also notify on deselection, so only the item that became selected
				// acts.
				if (textOnlyItem.getSelection()) {
					textViewer.setDocument(createPlainTextDocument());
					hexMode = false;
					if (isShowUnprintable()) {
						textViewer.addPainter(whitespacePainter);
					}
				}
			}
        });
        // Text view is the initial mode, matching the plain document installed in
        // `createButtonsForButtonBar`.
        textOnlyItem.setSelection(true);
        hexMode = false;
        
        final MenuItem hexItem = new MenuItem(optionsMenu, SWT.RADIO);
        hexItem.setText("&Hex" + "\tALT+2");
        hexItem.setAccelerator(SWT.ALT + '2');
        hexItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (hexItem.getSelection()) {
					// The hex dump substitutes its own characters for control bytes, so the
					// painter is removed rather than drawn over the dump.
					textViewer.setDocument(isShowUnprintable() ? createHexDocument() : createHexPlainDocument());
					textViewer.removePainter(whitespacePainter);
					hexMode = true;
				}
			}
        });
        
        MenuItem viewItem = new MenuItem(menu, SWT.CASCADE);
        viewItem.setText("&View");
        Menu viewMenu = new Menu(getShell(), SWT.DROP_DOWN);
        viewItem.setMenu(viewMenu);
        
        showUnprintableItem = new MenuItem(viewMenu, SWT.CHECK);
        showUnprintableItem.setText("Show &unprintable chars\t" + modifierKeyName + "+U");
        showUnprintableItem.setSelection(true);
        showUnprintableItem.setAccelerator(modifierKeyMask + 'u');
        showUnprintableItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleUnprintable();
			}
        });
        
        MenuItem editItem = new MenuItem(menu, SWT.CASCADE);
        editItem.setText("&Edit");
        Menu editMenu = new Menu(getShell(), SWT.DROP_DOWN);
        editItem.setMenu(editMenu);
        
        MenuItem findItem = new MenuItem(editMenu, SWT.PUSH);
        findItem.setText("&Find/Replace..." + "\t" + modifierKeyName + "+F");
        findItem.setAccelerator(modifierKeyMask + 'f');
    	findItem.addSelectionListener(new SelectionAdapter() {
    		@Override
    		public void widgetSelected(SelectionEvent e) {
				// Only one find dialog exists at a time; later invocations just refocus it until
				// `clearFindDialog` resets the field.
				if (findDialog == null) {
					findDialog = new FindReplaceDialog(getShell(), ReadFileURLDialog.this);
					findDialog.create();
					findDialog.open();
				} else {
					findDialog.getShell().setFocus();
				}
    		}
    	});

        MenuItem gotoItem = new MenuItem(editMenu, SWT.PUSH);
        gotoItem.setText("Go to &line..." + "\t" + modifierKeyName + "+L");
        gotoItem.setAccelerator(modifierKeyMask + 'l');
        gotoItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IDocument document = textViewer.getDocument();
				// The highest line offered is the last index of `lineNumbers` in hex view, or the
				// line holding the document end in text view. A `BadLocationException` leaves it
				// at 0.
				int lastLine = 0;
				try {
					if (hexMode) {
						lastLine = lineNumbers.length - 1;
					} else {
						lastLine = document.getLineOfOffset(textViewer.getDocument().getLength());
					}
				} catch (BadLocationException e1) {
					//SHALL NOT HAPPEN (probably)
				}
				GoToLineDialog gotoLineDialog = new GoToLineDialog(getShell(), lastLine);
				int rc = gotoLineDialog.open();
				if (rc == Window.OK) {
					try {
						// The validator limits input to 0..lastLine. In hex view the text line is
						// mapped to a row. Example: if `lineNumbers[3]` is 2, entering 3 puts the
						// caret at the start of hex row 2.
						final int line = Integer.parseInt(gotoLineDialog.getValue());
						int start;
						if (hexMode) {
							start = document.getLineOffset(lineNumbers[line]);
						} else {
							start = document.getLineOffset(line);
						}
						textViewer.getTextWidget().setSelection(start);
						// Moving the caret programmatically bypasses the mouse and key listeners,
						// so the position label is refreshed here.
						updateCaretPosition();
					} catch (NumberFormatException x) {
						//nop
					} catch (BadLocationException x) {
						//nop
					}
				}
			}
        });
        
        getShell().setMenuBar(menu);
        
        textViewer = new TextViewer(composite, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        textViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL));
        // A monospace font keeps the hex columns aligned.
        textViewer.getControl().setFont(EditorPreferences.getMonospaceFont());
        textViewer.setEditable(false);
        
        // Any mouse or key event may move the caret, so each one refreshes the line/column label.
        textViewer.getControl().addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				updateCaretPosition();
			}

			@Override
			public void mouseDown(MouseEvent e) {
				updateCaretPosition();
			}

			@Override
			public void mouseUp(MouseEvent e) {
				updateCaretPosition();
			}
        });
        
        textViewer.getControl().addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				updateCaretPosition();
			}

			@Override
			public void keyReleased(KeyEvent e) {
				updateCaretPosition();
			}
        });
        
        ScrollBar verticalBar = textViewer.getTextWidget().getVerticalBar();
		// Records thumb dragging so the chunk loader can move the mouse pointer after the content
		// grows.
		final ScrollDetector scrollingDetector = new ScrollDetector();
		verticalBar.addSelectionListener(scrollingDetector);
        ViewportChunkLoader nextChunkLoader = new ViewportChunkLoader(verticalBar, scrollingDetector, dataFetcher);
        
        // The painter is attached immediately because unprintable chars start out shown.
        final WhitespaceCharacterPainter whitespacePainter = new WhitespaceCharacterPainter(textViewer);
        this.whitespacePainter = whitespacePainter;
        
        textViewer.addViewportListener(nextChunkLoader);
        textViewer.addPainter(whitespacePainter);
        
        infoLabel = new Label(composite, SWT.NONE);
        infoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        loadMoreLink = new Link(composite, SWT.NONE);
        loadMoreLink.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        updatePagingInfo();
        loadMoreLink.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				//nop
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the "Load more..." anchor triggers a fetch; read failures are ignored here
				// because `readNextChunk` already reported them.
				if ("Load more...".equals(e.text)) { //$NON-NLS-1$
					try {
						dataFetcher.save();
					} catch (SettingsStore.SettingsException ex) {
						//nop
					}
				}
			}
        });

        showUnprintableButton = new Button(composite, SWT.CHECK);
        // Starts checked to match the menu item's initial state.
        showUnprintableButton.setSelection(true);
		showUnprintableButton.setText(DialogMessages.ReadFileURLDialog_showUnprintableChars);
		showUnprintableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setUnprintableChars(showUnprintableButton.getSelection());
			}
		});
        
        updateCaretPosition();
        applyDialogFont(composite);
        return composite;
	}

	/**
	 * Sets the link text to the records label, the provider's lines-read count and a status: the
	 * truncated message, the no-more-data text once the fetcher reports the end, or the load-more
	 * text.
	 */
	private void updatePagingInfo() {
		if (loadMoreLink != null && !loadMoreLink.isDisposed()) {
			String pagingInfo;
			if (contentTruncated) {
				pagingInfo = DialogMessages.ReadFileURLDialog_listingTruncated;
				// to remove already added "load more" link
			} else {
				if (dataFetcher != null) {
					if (dataFetcher.isChanged()) {
						pagingInfo = DataRecordsTableViewer.noMoreDataText.toString();
					} else {
						pagingInfo = DataRecordsTableViewer.loadMoreText.toString();
					}
				} else {
					pagingInfo = "";
				}
			}

			loadMoreLink.setText(
					DataRecordsTableViewer.recordsNumberLabel.toString() + 
					dataFetcher.getLinesRead() + 
					pagingInfo);
		}
	}

    public void updateCaretPosition() {
		int lineNum = textViewer.getTextWidget().getLineAtOffset(textViewer.getTextWidget().getCaretOffset());
		infoLabel.setText(String.valueOf(lineNum) + " : " +  //$NON-NLS-1$
				String.valueOf((textViewer.getTextWidget().getCaretOffset() - textViewer.getTextWidget().getOffsetAtLine(lineNum))));
	}

	protected Button getOkButton() {
        return this.okButton;
    }
    
    /**
     * Encodes with the platform default charset, so offsets count bytes, not characters. Each row
     * has an 8-digit zero-padded hex offset and a colon, then 16 bytes as two hex digits each,
     * separated by spaces with '|' before byte 8, then " | " and the row's characters. For example
     * "00000010: 48 65 ... 6f|0a ...". A row is written out only when the next row begins.
     */
    private String toHexDump(String input, boolean showUnprintable) {
    	byte byteInput[] = input.getBytes();
    	StringBuffer ret = new StringBuffer();
    	StringBuffer line = new StringBuffer();
    	List<Integer> lineNumbersList = new ArrayList<Integer>();
    	lineNumbersList.add(0);
    	
    	int i = 0;
    	int lineIndex = 0;
    	int lineEnd = 0;
    	
    	for (; i < byteInput.length; i++) {
    		if (byteInput[i] == '\n') {
    			lineEnd++;
    		}
    		if (i % 16 == 0) {
    			if (line.length() > 0) {
    				ret.append(" | " + formatLine(line, showUnprintable) + System.getProperty("line.separator")); //$NON-NLS-1$ //$NON-NLS-2$
    				lineIndex++;
    				for (int q = 0; q < lineEnd; q++) {
    					lineNumbersList.add(Integer.valueOf(lineIndex - 1));
    				}
    				lineEnd = 0;
    			}
    			String s = Integer.toHexString(i);
    			for (int j = 0; j < 8 - s.length(); j++) {
    				ret.append('0');
    			}
    			ret.append(Integer.toHexString(i) + ":"); //$NON-NLS-1$
    			line.setLength(0);
    		}
    		if (i % 16 != 0 && i % 8 == 0) {
    			ret.append('|');
    		} else {
    			ret.append(' ');
    		}
    		
    		line.append(toDisplayChar((char) byteInput[i], showUnprintable));
    		
    		// Maps signed bytes to 0..255; byte -1 becomes 255 and prints as "ff", and single
    		// digits get a leading '0'.
    		String s = Integer.toHexString(byteInput[i] < 0 ? 256 + byteInput[i] : byteInput[i]);
    		if (s.length() == 1) {
    			ret.append('0');
    		}
    		ret.append(s);
    	}
    	
    	//if end of file does NOT end at break, fill the unused spaces with space
    	for (int j = 0; j < 16 - i % 16; j++) {
    		ret.append("   "); //$NON-NLS-1$
    	}
		
		// The loop above pads the missing byte columns with three spaces each so the character
		// column lines up. Example: 20 bytes leave 4 in the last row, so 12 blanks are added
		// before that row is flushed.
		if (line.length() > 0) {
			ret.append(" | " + formatLine(line, showUnprintable) + System.getProperty("line.separator")); //$NON-NLS-1$ //$NON-NLS-2$
		}
    	// Closing entry so the last text line still maps to a row.
    	lineNumbersList.add(Integer.valueOf(lineIndex));
    	lineNumbers = lineNumbersList.toArray(new Integer[lineNumbersList.size()]);
    	
		return ret.toString();
	}

	/**
	 * In unprintable mode the row text goes through `StringUtils.showUnprintableChars`; otherwise
	 * it is returned as built.
	 */
	private static String formatLine(StringBuffer line, boolean showUnprintable) {
		if (showUnprintable) {
			return StringUtils.showUnprintableChars(line.toString(), true);
		} else {
			return line.toString();
		}
	}

	/**
	 * Plain mode turns every ISO control char, including CR, LF and tab, into '#'. Unprintable
	 * mode keeps those three for `showUnprintableChars` to handle.
	 */
	private static char toDisplayChar(char ch, boolean showUnprintable) {
		if (showUnprintable) {
			return Character.isISOControl(ch) && ch != '\r' && ch != '\n' && ch != '\t' ? '#' : ch;
		} else {
			return Character.isISOControl(ch) ? '#' : ch;
		}
	}
	
	/**
	 * Tracks whether the vertical thumb is being dragged, from the detail of each scrollbar
	 * selection event.
	 */
	private final class ScrollDetector implements SelectionListener {
		private boolean dragging;

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			//nop
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Detail SWT.DRAG is sent while the thumb is dragged; SWT.NONE arrives when the drag ends.
			if (e.detail == SWT.NONE) {
				dragging = false;
			} else if (e.detail == SWT.DRAG) {
				dragging = true;
			}
		}
		
		public boolean isDragging() {
			return dragging;
		}
	}

	/**
	 * Maps the `SettingsStore` operations onto paging: `load` performs the one initial fetch,
	 * `save` appends the next chunk and refreshes the view, and `isChanged` reports that no more
	 * data remains.
	 */
	private final class PagedDataFetcher implements SettingsStore {
		private final PlainDataProvider provider;
		private boolean initialFetchDone = false;
		private final int chunkLines;
		private int nextStartLine = 1;

		PagedDataFetcher(PlainDataProvider plainDataProvider) {
			this.provider = plainDataProvider;
			chunkLines = plainDataProvider.lineCount;
			nextStartLine = plainDataProvider.startLine;
		}
		
		int getLinesRead() {
			return provider.getLinesRead();
		}
		
		@Override
		public void load() throws SettingsStore.SettingsException {
			// A second `load` throws `IllegalStateException` instead of fetching again.
			if (initialFetchDone) {
				throw new IllegalStateException("method can be called only once for each instance"); //$NON-NLS-1$
			}
			readNextChunk();
			initialFetchDone = true;
		}

		@Override
		public void save() throws SettingsStore.SettingsException {
			if (!initialFetchDone) {
				throw new IllegalStateException("method can be called only after doInitialFetch() call"); //$NON-NLS-1$
			}
			if (isChanged()) {
				throw new IllegalStateException("end of data already reached");
			}
			// `setDocument` resets scrolling and the caret, so both are captured first and
			// restored afterwards.
			int topIndex = textViewer.getTopIndex();
			int caretPostition = textViewer.getSelectedRange().x;
			
			provider.startLine = nextStartLine;
			provider.lineCount = chunkLines;
			
			readNextChunk();
			
			// Appending may push the content past the limit, so it is truncated before the paging
			// label and the document are rebuilt.
			truncateContent();
			
			if (loadMoreLink != null) {
				updatePagingInfo();
			}

			updateDocument();
			
			if (topIndex > 0) {
				textViewer.setTopIndex(topIndex);
			}
			textViewer.setSelectedRange(caretPostition, 0);
		}
		
		@Override
		public boolean isChanged() {
			// True when the provider hit end of input, or when the first fetch has run and
			// produced no content.
			return this.provider.isEndOfFile() || initialFetchDone && StringUtils.isEmpty(content);
		}

		private void readNextChunk() throws SettingsStore.SettingsException {
			try {
				// `nextStartLine` advances only when the read succeeds, so a failed chunk is
				// requested again next time.
				content = content + provider.readChunk();
				nextStartLine += chunkLines;
			} catch (IOException e) {
				// Each failure shows an error dialog on the active workbench window and is
				// rethrown as `SettingsException`; a `DataLoadException` supplies its own dialog
				// title.
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
    					.getShell(), DialogMessages.ReadFileURLDialog_dataViewError, DialogMessages.ReadFileURLDialog_failedToLoadData);
				throw new SettingsStore.SettingsException("File opening/reading problem.", e);
			} catch (CoreException e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
    					.getShell(), DialogMessages.ReadFileURLDialog_dataViewError, DialogMessages.ReadFileURLDialog_failedToLoadData);
				throw new SettingsStore.SettingsException("File opening/reading problem.", e);
			} catch (DataLoadException e) {
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
    					.getShell(), e.getTitle(), DialogMessages.ReadFileURLDialog_failedToLoadData);
				throw new SettingsStore.SettingsException("File opening/reading problem.", e);
			}
		}
		
		/**
		 * Picks one of four builders from `hexMode` and the unprintable menu item. In text view
		 * with unprintable on, the text itself goes through `showUnprintableChars`.
		 */
		private void updateDocument() {
			if (hexMode) {
				if (showUnprintableItem.getSelection()) {
					textViewer.setDocument(createHexDocument());
				} else {
					textViewer.setDocument(createHexPlainDocument());
				}
			} else {
				if (showUnprintableItem.getSelection()) {
	        		textViewer.setDocument(createUnprintableTextDocument());
				} else {
					textViewer.setDocument(createPlainTextDocument());
				}
			}
		}
	}

	/**
	 * Fetches the next chunk when the viewport nears the bottom of the scrollable range.
	 */
	private final class ViewportChunkLoader implements IViewportListener {
		private final ScrollBar scrollBar;
		private final ScrollDetector scrollDetector;

		ViewportChunkLoader(ScrollBar verticalBar, ScrollDetector scrollingDetector, SettingsStore chunkDataFetcher) {
			this.scrollBar = verticalBar;
			this.scrollDetector = scrollingDetector;
		}
		
		@Override
		public void viewportChanged(int verticalOffset) {
			int verticalSize = scrollBar.getMaximum();
			// Fires when offset plus the bar's own height reaches the maximum. Example: maximum
			// 5000 and a bar 800 pixels tall trigger at offset 4200.
			if ( (!contentTruncated) // we haven't maxed content length while fetching data
					&& !dataFetcher.isChanged() 
					&& verticalOffset >= verticalSize - scrollBar.getSize().y) {
				// The pointer location is taken before loading so it can be corrected once the
				// range grows.
				Point cursorPosition = Display.getCurrent().getCursorLocation();
				try {
					dataFetcher.save();
				} catch (SettingsStore.SettingsException e) {
					// The failure was already reported in `readNextChunk`; no cursor correction is
					// made.
					return;
				}
				
				adjustCursorForDrift(verticalOffset, verticalSize, cursorPosition);
			}
		}

		/**
		 * While dragging, the thumb jumps up as the maximum grows, so the pointer is moved by the
		 * same fraction of the visible height. Example: height 600, offset 4200, maximum 5000
		 * growing to 10000 gives 600 × (0.84 − 0.42) = 252, and the pointer moves up 252 pixels.
		 */
		private void adjustCursorForDrift(int verticalOffset, int verticalSize, Point cursorPosition) {
			if (scrollDetector.isDragging()) {
				// update cursor position if dragging, assume that textViewer has not been scrolled
				int newVerticalSize = scrollBar.getMaximum();
				int visibleHeight = scrollBar.getParent().getBounds().height;
				int drift = (int) Math.round(visibleHeight * ((verticalOffset * 1.0 / verticalSize) - (verticalOffset * 1.0 / newVerticalSize)));
				cursorPosition.y -= drift;
				Display.getCurrent().setCursorLocation(cursorPosition);
			}
		}
	}
	
	class GoToLineDialog extends InputDialog {

		public GoToLineDialog(Shell parent, int lastLine) {
			// The prompt shows the highest line, and `LineNumberValidator` accepts only
			// 0..lastLine.
			super(parent, DialogMessages.ReadFileURLDialog_goToLine,
					MessageFormat.format(DialogMessages.ReadFileURLDialog_enterLineNumber, Integer.valueOf(lastLine)), null,
							new LineNumberValidator(0, lastLine));
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Control result = super.createDialogArea(parent);
			getText().setFocus();
			applyDialogFont(result);
			return result;
		}
		
		/**
		 * Stores the bounds in a section of the text editor plugin's dialog settings, named after
		 * this class and created on first use.
		 */
		protected IDialogSettings getDialogBoundsSettings() {
			String sectionName = this.getClass().getName() + "_dialogBounds"; //$NON-NLS-1$
			IDialogSettings settings = TextEditorPlugin.getDefault().getDialogSettings();
			IDialogSettings section = settings.getSection(sectionName);
			if (section == null) {
				section = settings.addNewSection(sectionName);
			}
			return section;
		}

		@Override
		protected int getDialogBoundsStrategy() {
			// Only the location is persisted, not the size.
			return DIALOG_PERSISTLOCATION;
		}
	}

	/**
	 * With a selection, a forward search starts just after it and a backward search one character
	 * before it; otherwise it starts at the caret. Example: selection at 10 of length 5 gives 15
	 * forward and 9 backward.
	 */
	@Override
	public int getFindStartOffset(boolean forward) {
		if (textViewer.getSelectedRange().y > 0) {
			if (forward) {
				return textViewer.getSelectedRange().x + textViewer.getSelectedRange().y;
			} else {
				return textViewer.getSelectedRange().x - 1;
			}
		} else {
			return textViewer.getTextWidget().getCaretOffset();
		}
	}
	
	@Override
	public void clearFindDialog() {
		findDialog = null;
	}

	@Override
	public IFindReplaceTarget getFindReplaceTarget() {
		return textViewer.getFindReplaceTarget();
	}
	
	/**
	 * Carries a title and a message. `readNextChunk` uses the title for its error dialog;
	 * `getMessage` returns the stored message because none is passed to the superclass.
	 */
	public static class DataLoadException extends Exception {
		
		private static final long serialVersionUID = 1L;
		
		private String title;
		private String message;

		public DataLoadException(String title, String message) {
			this.title = title;
			this.message = message;
		}

		public String getTitle() {
			return title;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}
	
	/**
	 * Base class for chunk sources; subclasses implement `readChunk` and can use `readFile` and
	 * `readLines`. The fetcher rewrites `startLine` and `lineCount` before each chunk, and
	 * `linesRead` stays -1 until set.
	 */
	public static abstract class PlainDataProvider {
		private boolean endOfFile = false;
		private int linesRead = -1;
		
		protected ElementBase element;
		protected int startLine;
		protected int lineCount;
		protected String charset;
		
		public PlainDataProvider(ElementBase elementBase, int from, int length, String charset) {
			this.element = elementBase;
			
			startLine = from;
			lineCount = length;
			this.charset = charset;
		}
		
		public abstract String readChunk() throws IOException, CoreException, DataLoadException;
		
		/**
		 * Builds a zero-padded format as wide as the span from the first to the last '$'. Example:
		 * "log_$$$.txt" gives "000", which formats 7 as "007". Returns null when there is no '$'.
		 */
		protected DecimalFormat createNumberFormat(String sFName){
			int first = sFName.indexOf('$');
			if (first == -1) {
				return null;
			}
			int last = sFName.lastIndexOf('$');
			StringBuilder sb = new StringBuilder();
			for(int i = first; i <= last; i++) {
				sb.append('0');
			}
			return new DecimalFormat(sb.toString());
		}
		
		/**
		 * Replaces that same span with the formatted number, so "log_$$$.txt" with 7 becomes
		 * "log_007.txt". The name must contain a '$'.
		 */
		protected String formatFileName(String sFName,DecimalFormat decimalFormat, int numTag){
			int first = sFName.indexOf('$');
			int last = sFName.lastIndexOf('$');
			return sFName.substring(0, first) 
				+ decimalFormat.format(numTag) 
				+ sFName.substring(last + 1, sFName.length());
		}
		
		/**
		 * Skips `from - 1` lines, counting those actually skipped, then reads until `length`
		 * newlines or end of input. Returns the newlines read plus the lines skipped. Example:
		 * from 3 and length 2 skip 2 lines, read 2, and return 4.
		 */
		protected int readLines(int from, int length, BufferedReader br, StringBuilder sb) throws IOException{
			int numLines = 0;
			int i, numBlank = 0;

			for (i = 1; i < from; i++) {
				if (br.readLine() != null) {
					numBlank++;
				} else {
					break;
				}
			}
			
			int ch = -2;
			int lineLength = 0;
			boolean truncatedInfoAppended = false;
			final int TRUNCATED_INFO_TEXT_LENGTH = TRUNCATED_INFO.length();
			while (numLines < length && (ch = br.read()) != -1) {
				// The postfix increment keeps `MAX_LINE_LENGTH` minus the marker length
				// characters, then appends the marker once and drops the rest up to the newline. A
				// long line therefore ends at exactly `MAX_LINE_LENGTH` characters, and newlines
				// are always kept.
				if ((lineLength++ < MAX_LINE_LENGTH - TRUNCATED_INFO_TEXT_LENGTH) || ch == '\n') {
					sb.append((char) ch);
				} else if (!truncatedInfoAppended) {
					sb.append(TRUNCATED_INFO);
					truncatedInfoAppended = true;
				}
				if (ch == '\n') {
					numLines = numLines + 1;
					lineLength = 0;
					truncatedInfoAppended = false;
				}
			}
			
			// End of file is recorded only when the last read returned -1. Stopping exactly after
			// the last requested newline does not set it.
			endOfFile = ch == -1;

			return numLines + numBlank;
		}
		
		protected boolean isEndOfFile() {
			return endOfFile;
		}
		
		protected void setEndOfFile(boolean endOfFile) {
			this.endOfFile = endOfFile;
		}
		
		protected void setLinesRead(int countOfReadLines) {
			linesRead = countOfReadLines;
		}
		
		protected int getLinesRead() {
			return linesRead;
		}

		/**
		 * Reads one resource when it is readable. Otherwise it treats the URL as a pattern with
		 * '$' placeholders and reads numbered files from 0 until one is unreadable or no lines
		 * remain.
		 */
		protected String readFile(String fileURL) throws IOException, CoreException, DataLoadException {
			StringBuilder sb = new StringBuilder();
			
			ICommonResource resource = ResourceUtil.getResource(element.getGraph(), fileURL);
			
			if (resource.canRead()) {
				InputStream fileStream;
				try {
					fileStream = resource.getInputStream();
				} catch (Exception e) {
					// Any failure to open the stream is rethrown as an `IOException` carrying only
					// the message.
					throw new IOException(e.getMessage());
				}
				// A null charset means the platform default encoding.
				InputStreamReader streamReader = charset == null ? 
						new InputStreamReader(fileStream) : 
							new InputStreamReader(fileStream, charset);
				BufferedReader reader = new BufferedReader(streamReader);

				int i;
				try {
					i = readLines(startLine, lineCount, reader, sb);
				} finally {
					reader.close();
				}
				
				linesRead = i;
				
				return sb.toString();
			} else {
				DecimalFormat decimalFormat = createNumberFormat(fileURL);
				if(decimalFormat == null){
					// Neither a readable resource nor a numbered pattern is available.
					throw new IOException(DialogMessages.ReadFileURLDialog_fileNotFound);
				}
				int numLines, numTag = 0;
				while (lineCount > 0) {
					resource = ResourceUtil.getResource(element.getGraph(), formatFileName(fileURL, decimalFormat, numTag));
					if(resource.canRead()){
						InputStream fileStream;
						try {
							fileStream = resource.getInputStream();
						} catch (Exception e) {
							throw new IOException(e.getMessage());
						}

						BufferedReader reader = new BufferedReader(charset == null ?
								new InputStreamReader(fileStream) :
									new InputStreamReader(fileStream, charset));
						try {
							numLines = readLines(startLine, lineCount, reader, sb);
						} finally {
							reader.close();
						}

						if (startLine <= numLines) {
							// Lines consumed in this file are subtracted only when the file
							// reached the start line.
							lineCount -= (numLines - startLine + 1);
						}

						startLine = (startLine - numLines) < 0 ? 0 : startLine - numLines;

						numTag++;
					} else {
						break;
					}
				}
				
			}
			
			return sb.toString();
		}
	}
}
