/*
 * Edits a list of attachment entries held as one semicolon-separated string. The entries appear in
 * a two-column table with add and remove buttons, and dropped text and files are accepted.
 * AttachmentModel parses the string into AttachmentConfig entries, serves them to the TableViewer
 * as its content provider, and turns them back into a string through toString. Each change made
 * through cell editing, the buttons, drops, setAttachments or addAttachment refreshes the viewer
 * and then calls each registered AttachmentListener with the model. Each entry is either a path,
 * or bracketed inline content with an optional file name and MIME type.
 */
package com.tordarel.gui.wizard;

import com.tordarel.gui.jface.viewers.AttachmentCellEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.aldetec.metadata.DataRecordMetadata;

public class AttachmentsEditor {
	
	/**
	 * Called after any change to the entry list. It receives the live model, so calling toString
	 * on it gives the current serialized form.
	 */
	public static interface AttachmentListener {
		void attachmentsChanged(AttachmentModel model);
	}
	
	/**
	 * Owns the mutable list of entries and also serves as the viewer's content provider, so the
	 * viewer reads the same list that the buttons and drops change.
	 */
	public static class AttachmentModel implements IStructuredContentProvider { 

		ArrayList<AttachmentConfig> attachments = new ArrayList<AttachmentConfig>();
		
		/**
		 * A null string gives an empty model.
		 */
		public AttachmentModel(String attachments) {
			loadAttachments(attachments);
		}
		
		/**
		 * Splits on each semicolon and parses each piece; blank pieces are skipped because parse
		 * returns null for them. Entries are appended to those already held, and nothing is
		 * cleared. For example, "a.txt;[hi,b.txt,text/plain]" yields one path entry and one
		 * content entry.
		 */
		public void loadAttachments(String data) {
			if (data != null) {
				String[] parts = data.split(";");
				for (String att : parts) {
					AttachmentConfig tmp = AttachmentConfig.parse(att);
					if (tmp != null) {
						this.addAttachment(tmp);
					}
				}
			}
		}

		/**
		 * Returns the live list, not a copy, so removals through it, as in
		 * removeSelectedAttachments, change the model directly.
		 */
		public ArrayList<AttachmentConfig> getAttachments() {
			return attachments;
		}
		
		/**
		 * The new entry has all fields null, so its toString is null and it serializes to nothing
		 * until it is edited.
		 */
		public AttachmentConfig createAttachment() {
			AttachmentConfig ad = new AttachmentConfig();
			attachments.add(ad);
			return ad;
		}
		
		public AttachmentConfig addAttachment(AttachmentConfig ad) {
			attachments.add(ad);
			return ad;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (AttachmentConfig ad : attachments) {
				String tmp = ad.toString();
				if (tmp == null) {
					continue;
				}
				
				if (!first) {
					sb.append(";");
				}
				first = false;
				sb.append(tmp);
			}
			return sb.toString();
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return attachments.toArray(new AttachmentConfig[attachments.size()]);
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
		}
	}
	
	/**
	 * Column 0 shows the serialized entry, which is blank for an empty entry. Column 1 shows the
	 * source description from getDisplayValue.
	 */
	static class AttachmentLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			return columnIndex == 0 ? ((AttachmentConfig)element).toString() : ((AttachmentConfig)element).getDisplayValue();
		}
	}
	
	/**
	 * Lets the viewer edit an entry in place by typing its serialized form. The property strings
	 * compared here must match the column properties set in the editor constructor.
	 */
	static class AttachmentCellModifier implements ICellModifier {

		TableViewer viewer;
		AttachmentsEditor owner;
		
		AttachmentCellModifier(AttachmentsEditor parent, TableViewer tv) {
			owner = parent;
			viewer = tv;
		}
		
		/**
		 * Only the first column, which holds the serialized text, is editable.
		 */
		public boolean canModify(Object element, String property) {
			return WizardMessages.AttachmentsViewer_attachment_column.equals(property);
		}

		/**
		 * Returns the description text for the second column. Otherwise it returns the serialized
		 * text, with "" in place of null so the cell editor gets a non-null value.
		 */
		public Object getValue(Object element, String property) {
			return WizardMessages.AttachmentsViewer_description_column.equals(property) ? ((AttachmentConfig) element).getDisplayValue() : ((AttachmentConfig) element).toString() == null ? "" : ((AttachmentConfig) element).toString();
		}
		 
		public void modify(Object element, String property, Object value) {
		    // The viewer passes the table item rather than the model element, so the
		    // AttachmentConfig is taken from the item's data.
		    TableItem tableItem = (TableItem) element;
		    AttachmentConfig property2 = (AttachmentConfig) tableItem.getData();
		    String val = value instanceof ExString ? ((ExString) value).toString() : String.valueOf(value);
		    // Reparses the typed text into this same object. Blank text parses to null and leaves
		    // the entry as it was.
		    property2.assignFrom(val);
		    viewer.update(property2, new String[] { property });
		    
		    owner.notifyListeners();
		}

	}
	
	/**
	 * One attachment: either path is set, or content is set with an optional fileName and
	 * mimeType. toString and parse convert between this object and its text form, either "path" or
	 * "[content,name,mime]".
	 */
	public static class AttachmentConfig {
		
		public static final String DEFAULT_FILE_NAME = "attachment.txt";
		public static final String DEFAULT_MIME_TYPE = "application/octet-stream";
		
		/**
		 * Codes returned by getSourceType.
		 */
		public static final int SOURCE_NONE				= 0;
		public static final int SOURCE_STATIC_PATH 		= 1;
		public static final int SOURCE_FIELD_PATH		= 2;
		public static final int SOURCE_RECORD_VALUE		= 3;
		
		public String path;
		public String content;
		public String mimeType;
		public String fileName;
		
		public void reset() {
			
		}
		
		/**
		 * Bracketed text becomes content, file name and MIME type, split on at most the first two
		 * commas not preceded by a backslash; any other text becomes a path. For example,
		 * "[hello,a.txt,text/plain]" gives content "hello", file name "a.txt" and type
		 * "text/plain". "[x\,y,b.txt]" keeps "x\,y" as the content, backslash included.
		 * "[a,b,c,d]" gives the type "c,d". Null or blank input returns null.
		 */
		public static AttachmentConfig parse(String def) {
			if (def == null) {
				return null;
			}
			def = def.trim();
			if (def.length() == 0) {
				return null;
			}
			AttachmentConfig obj = new AttachmentConfig();
			if (def.startsWith("[") && def.endsWith("]")) {
				// split on commas that are not escaped by a backslash
				String[] parts = def.substring(1, def.length() - 1).split("(?<!\\\\),", 3);
				if (parts == null) {
					return null;
				}
				if (parts.length > 0) {
					obj.content = parts[0]; 
				}
				if (parts.length > 1) {
					obj.fileName = parts[1];
				}
				if (parts.length > 2) {
					obj.mimeType = parts[2];
				}
			} else {
				obj.path = def;
			}
			return obj;
		}
		
		/**
		 * Replaces all four fields, so switching between the path and content forms clears the
		 * fields of the other form.
		 */
		public void assignFrom(String def) {
			AttachmentConfig tmp = parse(def);
			if (tmp != null) {
				this.path = tmp.path;
				this.content = tmp.content;
				this.fileName = tmp.fileName;
				this.mimeType = tmp.mimeType;
			}
		}
		
		public String getPath() {
			return path;
		}
		
		public String getContent() {
			return content;
		}
		
		public String getMimeType() {
			return mimeType;
		}
		
		public String getFileName() {
			return fileName;
		}
		
		/**
		 * Matches a dollar sign that is not followed by an opening brace: "$field" matches,
		 * "${VAR}" does not.
		 */
		static Pattern dollarPattern = Pattern.compile("\\$(?!\\{)");
		/**
		 * Called only after path has been checked to be non-null.
		 */
		boolean usesFieldPath() {
			return dollarPattern.matcher(path).find();
		}

		/**
		 * A path entry is labelled by whether its path contains a dollar reference, and a content
		 * entry by whether its content does; with neither set, the label is no source. The path is
		 * checked first when both are set.
		 */
		public String getDisplayValue() {
			if (this.getPath() != null) {
				if (usesFieldPath()) {
					return WizardMessages.AttachmentsViewer_value_file_by_path_in_field;
				}
				return WizardMessages.AttachmentsViewer_value_file_by_static_path;
			}
			if (this.getContent() != null) {
				if (dollarPattern.matcher(content).find()) {
					return WizardMessages.AttachmentsViewer_value_from_record;
				}
				return WizardMessages.AttachmentsViewer_value_static;
			}
			return WizardMessages.AttachmentsViewer_value_no_source_specified;
		}
		
		/**
		 * Unlike getDisplayValue, this returns SOURCE_RECORD_VALUE for any non-null content,
		 * whether or not it contains a dollar reference.
		 */
		public int getSourceType() {
			if (this.getPath() != null) {
				if (usesFieldPath()) {
					return SOURCE_FIELD_PATH;
				}
				return SOURCE_STATIC_PATH;
			}
			if (this.getContent() != null) {
				return SOURCE_RECORD_VALUE;
			}
			return SOURCE_NONE;
		}
		
		@Override
		public String toString() {
			if (path != null) {
				return path;
			}
			if (content != null) {
				String name = fileName == null || fileName.trim().length() == 0 ? DEFAULT_FILE_NAME : fileName;
				String mime = mimeType == null || mimeType.trim().length() == 0 ? DEFAULT_MIME_TYPE : mimeType;
				return "[" + content + "," + name + "," + mime + "]";
			}
			return null;
		}
	};

	private Composite composite;

	Button addButton;
	Button removeButton;
	Button editButton;

	private TableViewer viewer;
	private AttachmentModel model;
	private boolean editable;
	private ETLGraph graph;
	/**
	 * Copy-on-write, so notification iterates over a snapshot and a listener may be added during a
	 * callback.
	 */
	private CopyOnWriteArrayList<AttachmentListener> listeners = new CopyOnWriteArrayList<AttachmentListener>();
	DataRecordMetadata metadata;
	
	public AttachmentsEditor(Composite parent, String attachments, DataRecordMetadata metadata) {
		this(parent, null, attachments, metadata);
	}
	
	/**
	 * graph may be null, which is what the three-argument constructor passes. The outer composite
	 * is a two-column grid, with the table first and the button column second.
	 */
	public AttachmentsEditor(Composite parent, ETLGraph graph, String attachments, DataRecordMetadata metadata) {
		this.metadata = metadata;
		this.graph = graph;
		this.model = new AttachmentModel(attachments);
		composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		composite.setLayout(gl);
		
		viewer = new TableViewer(composite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
				
		Table table = viewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(WizardMessages.AttachmentsViewer_attachment_column_title.toString());
		column.setWidth(250);
		column.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				viewer.refresh();
			}
		});
		
		TableColumn column1 = new TableColumn(table, SWT.LEFT);
		column1.setText(WizardMessages.AttachmentsViewer_description_column_title.toString());
		column1.setWidth(320);
		
		// These property names tie the columns to AttachmentCellModifier, and their order must
		// match the table columns.
		viewer.setColumnProperties(new String[] {
				WizardMessages.AttachmentsViewer_attachment_column,
				WizardMessages.AttachmentsViewer_description_column
				});
		
		// The model is both the content provider and the input, so getElements reads its list
		// directly.
		viewer.setContentProvider(model);
		viewer.setLabelProvider(new AttachmentLabelProvider());
		
		this.viewer.setInput(model);
		
		viewer.setCellModifier(new AttachmentCellModifier(this, viewer));
	    // Only one cell editor is supplied, and it goes to the first column.
	    viewer.setCellEditors(new CellEditor[] {new AttachmentCellEditor(table, null, true, metadata, graph)});

		//Support drag and drop
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		// Both copy and move drops are accepted.
		DropTarget target = new DropTarget(viewer.getControl(), operations);

		final Transfer[] types = new Transfer[] { 
				TextTransfer.getInstance(),
				FileTransfer.getInstance()
		};
		target.setTransfer(types);
		
		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent eventDetail) {
				// Text drops are parsed by addAttachment, which notifies the listeners itself.
				if (TextTransfer.getInstance().isSupportedType(eventDetail.currentDataType) && eventDetail.data instanceof String) {
					if (eventDetail.data != null) {
						addAttachment(eventDetail.data.toString());
						viewer.refresh();
					}
				} else if (FileTransfer.getInstance().isSupportedType(eventDetail.currentDataType)) {
					// FileTransfer delivers the dropped file paths as a String[]. Each path is
					// stored as a path entry on its own.
					String[] fList= (String[]) eventDetail.data;

					if (fList != null) {
						for (String file : fList) {
							AttachmentConfig fileAd = new AttachmentConfig();
							fileAd.path = file;
							model.addAttachment(fileAd);
						}
						viewer.refresh();
						notifyListeners();
					}
				}
			}
		});

		// Fills the second grid column of the outer composite.
		Composite verticalButtonComposite = new Composite(composite, SWT.NONE);
		verticalButtonComposite.setLayout(new GridLayout(1, true));
		addButton = new Button(verticalButtonComposite, SWT.NONE);
		addButton.setImage(IconRegistry.getImage("icons/addField.gif"));
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addEmptyAttachment(e);
			}
		});
		
		removeButton = new Button(verticalButtonComposite, SWT.NONE);
		removeButton.setImage(IconRegistry.getImage("icons/removeField.gif"));
		// just to set alignment to top
		GridData gridData = new GridData();
		gridData.verticalAlignment = SWT.BEGINNING;
		gridData.verticalSpan = 10;
		removeButton.setLayoutData(gridData);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelectedAttachments(e);
			}
		});

	}
	
	public TableViewer getViewer() {
		return viewer;
	}

	/**
	 * Appends the parsed entries to the current ones rather than replacing them.
	 */
	public void setAttachments(String newInput) {
		this.model.loadAttachments(newInput);
		this.viewer.refresh();
		notifyListeners();
	}

	protected void removeSelectedAttachments(SelectionEvent e) {
		// Removal relies on the selection holding the model's own objects. AttachmentConfig does
		// not override equals, so matching is by identity.
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		for (Iterator<AttachmentConfig> it = selection.iterator(); it.hasNext();) {
			AttachmentConfig property = it.next();
			model.getAttachments().remove(property);
		}
		viewer.refresh();
		notifyListeners();
	}
	
	protected void addEmptyAttachment(SelectionEvent e) {
		@SuppressWarnings("unused")
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		AttachmentConfig added = model.createAttachment();
		viewer.refresh();
		// Selects and reveals the new empty row so that it can be edited next.
		viewer.setSelection(new StructuredSelection(added), true);
		notifyListeners();
	}
	
	public Control getControl() {
		return composite;
	}

	public AttachmentModel getModel() {
		return this.model;
	}
	
	/**
	 * Splits on whitespace into at most three parts: one token becomes a path, and two or more
	 * become content, file name and MIME type, with the type defaulting when absent. For example,
	 * "report.pdf" gives a path, and "hello greet.txt" gives content "hello", name "greet.txt" and
	 * DEFAULT_MIME_TYPE. "a b text/plain x" gives the type "text/plain x". Empty text, or text
	 * with leading whitespace, gives an empty first part and adds nothing, yet the listeners are
	 * still notified.
	 */
	public void addAttachment(String transfer) {
		if (transfer == null) {
			return;
		}
		
		AttachmentConfig newAd = null;
		String[] parts = transfer.split("\\s+", 3);
		
		if (parts.length == 1) {
			if (parts[0].length() > 0) {
				newAd = new AttachmentConfig();
				newAd.path = parts[0];
			}
		} else if (parts.length > 1) {
			if (parts[0].length() > 0) {
				newAd = new AttachmentConfig();
				newAd.content = parts[0];
				newAd.fileName = parts[1];
				newAd.mimeType = parts.length > 2 ? parts[2] : AttachmentConfig.DEFAULT_MIME_TYPE;
			}
		}
		
		if (newAd != null) {
			model.addAttachment(newAd);
		}
		
		viewer.refresh();
		notifyListeners();
	}

	public void addListener(AttachmentListener modelChangeListener) {
		listeners.add(modelChangeListener);
	}

	/**
	 * Passes the live model to each listener in the order they were registered.
	 */
	private void notifyListeners() {
		for (Iterator<AttachmentListener> i = listeners.iterator(); i.hasNext();) {
			AttachmentListener list = i.next();
			list.attachmentsChanged(model);
		}
	}

}
