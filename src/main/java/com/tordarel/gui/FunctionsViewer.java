/*
 * Builds a panel with a one-column tree of script functions grouped by library. The functions come
 * from TLFunctionPluginRepository when isNewCTL is set and from TLFunctionFactory otherwise. Each
 * mode's libraries are gathered once into a static map shared by every instance, and the entries
 * in each library are sorted by id. Rows draw the signature in coloured segments and strike out
 * deprecated entries. Hovering shows the id and hint; dragging a row, or double-clicking it when
 * an expression viewer was set, inserts the entry's drag text.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.extensions.TLFunctionDescriptor;
import org.aldetec.ctl.extensions.TLFunctionPluginRepository;
import org.aldetec.interpreter.data.TLValueType;
import org.aldetec.interpreter.extensions.TLFunctionFactory;
import org.aldetec.interpreter.extensions.TLFunctionPrototype;

public class FunctionsViewer {

    /**
     * Named group of entries. The outer constructor fills the list through direct field access.
     */
    public static class FunctionLibrary {
    	private String name;
    	private List<FunctionEntry> functions;
    	public FunctionLibrary(String name) {
    		this.name = name;
    		this.functions = new ArrayList<FunctionEntry>();
    	}
    	
		public String getName() {
			return name;
		}
		public List<FunctionEntry> getFunctions() {
			return functions;
		}
    	
    }
	
	private static final TextResource functionNameResource = GraphEditor.getResources().createText("FunctionsViewer.FunctionName", "Function name");
	/**
	 * Preferred order of new-CTL library names; names not listed here sort after them.
	 */
	private static List<String> FUNCTION_ORDER;
	static {
		FUNCTION_ORDER = Arrays.asList(
			"String",
			"Date",
			"Math",
			"Convert",
			"Random",
			"Container",
			"Integral",
			"Dynamic field access",
			"Util"
		);	
	}
	
	/**
	 * Ranks libraries by their position in the name list; a library that is not listed gets
	 * Integer.MAX_VALUE, and ties are broken by name. For example, "String" (0) against "Math" (2)
	 * gives -2, so String comes first. Two unlisted libraries give 0 and fall back to name order.
	 * The subtraction cannot overflow because both ranks are non-negative.
	 */
	private static class LibraryComparator implements Comparator<FunctionLibrary> {
		private final List<String> functionNames;
		
		public LibraryComparator(List<String> functionNames) {
			this.functionNames = functionNames;
		}
		
		@Override
		public int compare(FunctionLibrary l1, FunctionLibrary l2) {
			int i1 = functionNames.indexOf(l1.getName());
			int i2 = functionNames.indexOf(l2.getName());
			
			if (i1 < 0) {
				i1 = Integer.MAX_VALUE;
			}
			if (i2 < 0) {
				i2 = Integer.MAX_VALUE;
			}
			
			int diff = i1 - i2;
			
			return diff != 0 ? diff : l1.getName().compareTo(l2.getName()); 
		}
	}

	/**
	 * Shared by every viewer and keyed by library name. The first constructor call for each mode
	 * fills its map.
	 */
	public static Map<String,FunctionLibrary> builtInLibraries = new HashMap<String,FunctionLibrary>();
	public static Map<String,FunctionLibrary> newCtlLibraries = new HashMap<String,FunctionLibrary>();
	
    final static String NAME_COLUMN = "name";
    private static final String EMPTY_TOOLTIP = " ";
    
    private Composite container;
    private TreeViewer treeViewer;
	private TextEditorPane expressionViewer;

    public FunctionsViewer(Composite parent, boolean isNewCTL) {
    	if (isNewCTL) {
    		// Only runs while the map is empty, so later viewers reuse the libraries already
    		// built.
    		if (newCtlLibraries.isEmpty()) {
    			final Map<String, List<TLFunctionDescriptor>> allFunctions = TLFunctionPluginRepository.getAllFunctions();
    			
    			// Flattens every descriptor list and groups descriptors by their own library name,
    			// creating the library the first time that name appears.
    			for (String s : allFunctions.keySet()) {
        			for (TLFunctionDescriptor fd : allFunctions.get(s)) {  
        				String libraryName = fd.getLibrary().getName();
        				
        				if (!newCtlLibraries.containsKey(libraryName)) {
        					newCtlLibraries.put(libraryName, new FunctionLibrary(libraryName));
        				}
        				
        				FunctionLibrary functionLibItem = newCtlLibraries.get(libraryName);
        				FunctionEntry function = new FunctionEntry(
        						fd.getName(),
        						buildSignature(fd), 
        						buildDragText(fd), 
        						fd.getDescription(), 
        						functionLibItem);
        				if (fd.isDeprecated()) {
        					function.setDeprecated(true);
        				}
        				functionLibItem.functions.add(function);
        			}
        		}
        		
        		// Sorts each library's entries by id; the instanceof check guards the cast from
        		// List.
        		for (FunctionLibrary libModel : newCtlLibraries.values()) {
        			if (libModel.getFunctions() instanceof ArrayList<?>) {
        				ArrayList<FunctionEntry> libArray = (ArrayList<FunctionEntry>)libModel.getFunctions();
        				Collections.sort(libArray);
        			}
        		}
        		
        		// The libraries are copied into a LinkedHashMap in comparator order so that the
        		// content provider, which takes the map's values, lists them in that order.
        		Comparator<FunctionLibrary> libraryComparator = new LibraryComparator(FUNCTION_ORDER);
        		List<FunctionLibrary> libraries = new ArrayList<FunctionLibrary>(newCtlLibraries.values());
        		Collections.sort(libraries, libraryComparator);
        		
        		Map<String,FunctionLibrary> orderedMap = new LinkedHashMap<String,FunctionLibrary>();
        		
        		for (FunctionLibrary library : libraries) {
        			orderedMap.put(library.getName(), library);
        		}
        		
        		newCtlLibraries = orderedMap;
    		}
    	} else {
    		if (builtInLibraries.isEmpty()) {
    			// The "built-in" library comes from BuiltInFunction; the prototypes from the
    			// factory are then grouped by library name in the same way as in the new-CTL
    			// branch. This map is a plain HashMap, so library order is not fixed.
    			builtInLibraries.put("built-in", BuiltInFunction.getLibrary());
    			final Map<String, TLFunctionPrototype> funcLib = TLFunctionFactory.registerAndGetAllFunctions();
    			
    			for (String s : funcLib.keySet()) {
    				TLFunctionPrototype functionPrototype = funcLib.get(s);
    				String libraryName = functionPrototype.getLibrary();
    				
    				if (!builtInLibraries.containsKey(libraryName)) {
    					builtInLibraries.put(libraryName, new FunctionLibrary(libraryName));
    				}
    				
    				FunctionLibrary functionLibItem = builtInLibraries.get(libraryName);
    				FunctionEntry function = new FunctionEntry(
    						functionPrototype.getName(), 
    						buildSignature(functionPrototype), 
    						buildDragText(functionPrototype), 
    						functionPrototype.getDescription(), 
    						functionLibItem);
    				functionLibItem.functions.add(function);
    			}
    			
    			for (FunctionLibrary libModel : builtInLibraries.values()) {
    				if (libModel.getFunctions() instanceof ArrayList<?>) {
    					ArrayList<FunctionEntry> libArray = (ArrayList<FunctionEntry>)libModel.getFunctions();
    					Collections.sort(libArray);
    				}
    			}
    		}
    	}

    	container = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        container.setLayout(gridLayout);
    	
    	
    	

        // SWT.SINGLE allows at most one selected row, so drag and double-click only ever read the
        // first selected element.
        Tree tree = new Tree(
                container, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        TreeColumn pnameColumn = new TreeColumn(tree, SWT.LEFT);
        pnameColumn.setText(functionNameResource.toString());
        tree.pack();

        treeViewer = new TreeViewer(tree);
        treeViewer.setColumnProperties(new String[] { NAME_COLUMN });
        treeViewer.setContentProvider(new FunctionTreeContentProvider());
        treeViewer.setLabelProvider(new FunctionLabelProvider());
        if (isNewCTL) {
        	// The input is the whole map; FunctionTreeContentProvider turns it into library rows.
        	treeViewer.setInput(newCtlLibraries);
        } else {
        	treeViewer.setInput(builtInLibraries);
        }
        treeViewer.expandAll();
      	// The column is packed after expandAll so its width fits the function rows as well.
      	tree.getColumn(0).pack();
        
        int operations = DND.DROP_COPY | DND.DROP_MOVE;
    	Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };
        // Drags carry the entry's drag text as plain text for both copy and move.
        treeViewer.addDragSupport(operations, transfers, new FunctionDragListener());
        
    	// On mouse move or hover, finds the row under the pointer. A function with a hint gets the
    	// tooltip "id - hint", for example "substr - Returns part of a string". The tooltip is set
    	// only when it differs from the current one, and every other case resets it to
    	// EMPTY_TOOLTIP.
    	Listener listener = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.MouseMove:
				case SWT.MouseHover:
					Tree tree = treeViewer.getTree();

		            TreeItem item = tree.getItem(
		                new Point(event.x, event.y));
		            if (item != null) {
		                Object data = item.getData();
		                if (data instanceof FunctionEntry) {
		                	if (((FunctionEntry)data).getHint() == null) {
		                		treeViewer.getTree().setToolTipText(EMPTY_TOOLTIP);
	                			// Leaves the switch; a function without a hint shows the blank
	                			// tooltip.
	                			break;
		                	}
		                	
		                    String hint = ((FunctionEntry)data).getId()+ " - " + ((FunctionEntry)data).getHint();
		                	if (hint == null || hint.equals(treeViewer.getTree().getToolTipText()))
		                		break;
		                	treeViewer.getTree().setToolTipText(hint);
		                } else {
		                	treeViewer.getTree().setToolTipText(EMPTY_TOOLTIP);
		                }
		            } else {
		            	treeViewer.getTree().setToolTipText(EMPTY_TOOLTIP);
		            }
					break;
				default:
					break;
				}
			}
		};
		
		treeViewer.getTree().addListener(SWT.MouseHover, listener);
		treeViewer.getTree().addListener(SWT.MouseMove, listener);
        
		// On a default selection (double-click or Enter), the selected function's drag text
		// replaces the selection in the expression viewer. Nothing happens until
		// setExpressionViewer has been called.
		treeViewer.getTree().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if (expressionViewer != null) {
	          		  IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
	                  if (selection.getFirstElement() instanceof FunctionEntry) {
	                	  expressionViewer.replaceSelection(((FunctionEntry)selection.getFirstElement()).getDragValue());
	                  }
				}
			}
		});
		
        new FunctionTreePanel(container,treeViewer);
    }
    
    /**
     * Produces the signature in the form "returntype name(params)", with type names in lower case.
     * A NULL return type drops the prefix. For example, a function named substr that returns
     * STRING and takes two INTEGER parameters gives "string substr(integer, integer)".
     */
    private String buildSignature(TLFunctionPrototype function) {
    	TLValueType tlvalue = function.getReturnType();
    	StringBuffer ret = new StringBuffer((tlvalue.equals(TLValueType.NULL) ? "" : tlvalue.getName().toLowerCase() + " ") +
    			function.getName());
    	ret.append("(");
    	TLValueType[] parameters = function.getParameterTypes();
    	int paramCount = parameters.length;
    	
    	for (int i = 0; i < paramCount; i++) {
    		ret.append(parameters[i].getName().toLowerCase());
    		
    		if (i < paramCount - 1) {
    			ret.append(", ");
    		}
    	}
    	
    	ret.append(")");
    	
    	return ret.toString();
    }
    
    /**
     * Same layout as the prototype variant, but the return type uses its toString and the
     * parameters use name(), with no lower-casing. A NULL return type leaves no leading type, so
     * the label pattern will not match that row.
     */
    private String buildSignature(TLFunctionDescriptor function) {
    	TLType tlvalue = function.getReturnType();
    	StringBuffer ret = new StringBuffer((tlvalue.equals(TLType.NULL) ? "" : tlvalue + " ") +
    			function.getName());
    	ret.append("(");
    	TLType[] parameters = function.getFormalParameters();
    	int paramCount = parameters.length;
    	
    	for (int i = 0; i < paramCount; i++) {
    		ret.append(parameters[i].name());
    		
    		if (i < paramCount - 1) {
    			ret.append(", ");
    		}
    	}
    	
    	ret.append(")");
    	
    	return ret.toString();
    }
    
    
    /**
     * Name plus parentheses with one comma per gap between parameters: three parameters give
     * "f(,,)", while zero or one parameter gives "f()".
     */
    private String buildDragText(TLFunctionPrototype function) {
    	StringBuffer ret = new StringBuffer(function.getName());
    	ret.append("(");
    	int paramCount = function.getParameterTypes().length;

    	for (int i = 0; i < paramCount - 1; i++) {
    		ret.append(",");
    	}
    	
    	ret.append(")");
    	
    	return ret.toString();
    }

    private String buildDragText(TLFunctionDescriptor function) {
    	StringBuffer ret = new StringBuffer(function.getName());
    	ret.append("(");
    	TLType[] parameters = function.getFormalParameters();
    	int paramCount = parameters.length;

    	// Separators here are ", ", so three parameters give "f(, , )".
    	for (int i = 0; i < paramCount - 1; i++) {
    		ret.append(", ");
    	}
    	
    	ret.append(")");
    	
    	return ret.toString();
    }
    
    
	  class FunctionDragListener implements DragSourceListener {
		public void dragStart(DragSourceEvent event) {
			// Only start the drag if a function is selected.
			event.doit = false;
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			if (!selection.isEmpty() && selection.getFirstElement() instanceof FunctionEntry) {
				event.doit = true;

			}
		}

		public void dragSetData(DragSourceEvent event) {
			// Provide the selected function's drag value as text.
			if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
				IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
				if (selection.getFirstElement() instanceof FunctionEntry) {
					event.data = ((FunctionEntry)selection.getFirstElement()).getDragValue();
				}
			}

		}

		public void dragFinished(DragSourceEvent event) {
		}
	}

    /**
     * Roots are the map's values. The cast to HashMap holds for both static maps, since
     * LinkedHashMap extends HashMap. Only libraries have children, and only entries report a
     * parent.
     */
    public class FunctionTreeContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
        	@SuppressWarnings("unchecked")
			Collection<FunctionLibrary> col = ((HashMap<String,FunctionLibrary>) inputElement).values();
        	return col.toArray(new FunctionLibrary[col.size()]);
        }
        public Object[] getChildren(Object parentElement) {
        	if (parentElement instanceof FunctionLibrary) {
        		List<FunctionEntry> list = ((FunctionLibrary)parentElement).getFunctions();
        		return list.toArray(new FunctionEntry[list.size()]);
        	}
            return null;
        }
        public Object getParent(Object element) {
        	if (element instanceof FunctionEntry) {
        		return ((FunctionEntry)element).getLibrary();
        	}
            return null;
        }
        public boolean hasChildren(Object element) {
        	return (element instanceof FunctionLibrary);
        }
        public void dispose() {
        }
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }
    
    public class FunctionLabelProvider extends StyledCellLabelProvider {

		/**
		 * Splits a signature into three groups: return type (non-space), name (word characters)
		 * and the parenthesised arguments. For example, "string substr(integer, integer)" yields
		 * "string", "substr" and "(integer, integer)".
		 */
		private Pattern signaturePattern = Pattern.compile("(\\S+)\\s+(\\w+)(\\(.*\\))");
		private Color strikeoutColor = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		private Color defaultColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		/**
		 * Index i colours group i+1: the type and arguments are dark gray and the name is black.
		 */
		private Color[] segmentColors = new Color[] {defaultColor, strikeoutColor, defaultColor};

		public String getText(Object element) {
			if (element instanceof FunctionLibrary) {
				// Library rows read "<name> library"; entry rows show the signature held as the
				// entry name.
				return ((FunctionLibrary)element).getName() + " library";
			} else if (element instanceof FunctionEntry) {
        		return ((FunctionEntry)element).getName();
        	}
            return null;
        }

		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			String text = getText(element);
			cell.setText(text);
			
			if (element instanceof FunctionEntry) {
				FunctionEntry function = (FunctionEntry) element;
				Matcher matcher = signaturePattern.matcher(text); 
				List<StyleRange> ranges = new ArrayList<StyleRange>();

				// A deprecated entry first gets a strikeout over the whole text. This range is the
				// only styling when the signature does not match the pattern.
				if (function.isDeprecated()) {
					StyleRange r = new StyleRange(0, text.length(), null, null);
					r.strikeout = true;
					ranges.add(r);
				}
				if (matcher.matches()) {
					// groupCount is 3 for this pattern, one range per segment; deprecated segments
					// also get a black strikeout.
					for (int i = 0; i<matcher.groupCount(); i++) {
						int start = matcher.start(i+1);
						int length = matcher.end(i+1) - start;
						StyleRange r = new StyleRange(start, length, segmentColors[i], null);
						if (function.isDeprecated()) {
							r.strikeout = true;
							r.strikeoutColor = strikeoutColor;
						}
						ranges.add(r);
					}
				}				
				cell.setStyleRanges(ranges.toArray(new StyleRange[ranges.size()]));
			}
			
			// The superclass paints the cell using the text and ranges set above, so it must run
			// last.
			super.update(cell);
		}
    }
    
    public void setExpressionViewer(TextEditorPane expressionViewer) {
		this.expressionViewer = expressionViewer;
	}
    
    public Control getControl() {
        return container;
    }

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}
    
}
