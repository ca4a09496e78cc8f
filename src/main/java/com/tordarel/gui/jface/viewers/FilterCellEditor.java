/*
 * Edits a filter expression in a cell through a FilterEditorDialog. The dialog needs input
 * metadata, which comes from a component (given directly or as the target of a connector), or from
 * an extended metadata provider when the filter is a subexpression inside a transformation. On OK
 * the dialog's text becomes the new value; when a subexpression is being edited its comments are
 * stripped first. doSetValue accepts plain strings or a SubexpressionTE, and it switches the
 * editor between these two modes.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.ComponentMetadataProvider;
import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.editors.transform.model.SubexpressionTE;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.FilterEditorDialog;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExString;

import java.util.List;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.CommentsProcessor;

public class FilterCellEditor extends EditableDialogCellEditor {
	
	private static final TextResource editorTitle = GraphEditor.getResources().createText("FilterCellEditor.EditorTitle", "Filter editor");
	
	private ETLComponent component;
	private TransformLangParser parser;
	/**
	 * Non-null only while a subexpression is being edited; doSetValue sets or clears it, and
	 * openDialogBox uses it to decide on comment stripping.
	 */
	private SubexpressionTE subexpression;
	/**
	 * Used only when component is null; filled from the extended metadata provider by the third
	 * constructor.
	 */
	private List<DataRecordMetadata> inMetadataList;
	private ETLGraph graph;
	/**
	 * Passed through to the dialog without being read here.
	 */
	private Boolean booleanOption;
	private String windowTitle = editorTitle.toString();
	private boolean showPortNumbers = true;
	
	public FilterCellEditor(Composite composite, ILabelProvider lp, ETLComponent component, TransformLangParser parser, Boolean booleanOption) {
		super(composite, ExString.class);
		this.component = component;
		this.parser = parser;
		this.inMetadataList = null;
		this.graph = component.getGraph();
		this.booleanOption = booleanOption;
	}
	
	public FilterCellEditor(Composite composite, ILabelProvider lp, Connector connector, TransformLangParser parser, Boolean booleanOption) {
		super(composite, ExString.class);
		this.component = connector.getTarget();
		this.parser = parser;
		this.inMetadataList = null;
		this.graph = connector.getGraph();
		this.booleanOption = booleanOption;
	}
	
	public FilterCellEditor(Composite composite, ILabelProvider lp, ETLGraph graph, IExtendedMetadataProvider metadataProvider, TransformLangParser parser, SubexpressionTE subexpression, Boolean booleanOption) {
		super(composite, ExString.class);
		this.graph = graph;
		
		try {
			// If conversion throws MetadataException the list stays null and the dialog gets a
			// provider built on null.
			this.inMetadataList = metadataProvider.getInMetadata().toEngineMetadataListStrictly();
		} catch (MetadataException me) {
		}

		this.parser = parser;
		this.subexpression = subexpression;
		this.component = null;
		this.booleanOption = booleanOption;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		String value = getValue() == null ? "" : ((ExString)getValue()).toString();
		
		IMetadataProvider componentProvider = null;
		// A component gives its own metadata provider; otherwise the list captured at construction
		// is wrapped.
		if(component != null) {
			componentProvider = (IMetadataProvider) new ComponentMetadataProvider(component, null);   
		} else {
			componentProvider = new MetadataListProvider(inMetadataList);
		}
		
		FilterEditorDialog dialog = new FilterEditorDialog(getControl().getShell(), windowTitle, value, validator, graph, componentProvider, parser, subexpression, booleanOption, component, showPortNumbers);
		// The shell exists only after create(), so it must be centred between create() and open().
		dialog.create();
		ShellUtils.centerLarge(dialog.getShell());
		// Cancel returns the current value, so the cell keeps its old text.
		if (dialog.open() != Window.OK) return getValue();
		
		String result = dialog.getValue();
		if (subexpression != null) {
			result = CommentsProcessor.stripComments(result);
		}
		return result;
	}
	
   @Override
   protected void doSetValue(Object value) {
       // A plain string means ordinary filter mode, so any earlier subexpression is dropped.
       // Values of any other type are ignored and leave the cell value as it was.
       if (value instanceof String || value instanceof ExString) {
            subexpression = null;
            super.doSetValue(value);
        } else if (value instanceof SubexpressionTE) {
            subexpression = (SubexpressionTE) value;
            // Only the expression text is stored as the cell value; the SubexpressionTE object is
            // kept in the field for the dialog.
            super.doSetValue(subexpression.getExpression());
        }
    }

    /**
     * Applies to dialogs opened afterwards; the default is the localized "Filter editor" title.
     */
    public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}

    /**
     * @param showPortNumbers the showPortNumbers to set
     */
    public void setShowPortNumbers(boolean showPortNumbers) {
        this.showPortNumbers = showPortNumbers;
    }
    
}
