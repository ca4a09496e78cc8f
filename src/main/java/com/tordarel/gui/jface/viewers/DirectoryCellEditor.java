/*
 * Lets a table cell hold a directory path picked with the platform's directory chooser, and keeps
 * graph parameter references such as ${NAME} at the start of the path. Before the chooser opens,
 * substituteParameters resolves the leading references against the graph's parameters and records
 * each resolved prefix with the reference text it came from. After the chooser closes,
 * restoreParameters uses that record to turn the chosen absolute path back into its parameterized
 * form. The record lives in paramCodes and is rebuilt on every opening, so the two steps must run
 * in that order.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.PlatformUI;

public class DirectoryCellEditor extends EditableDialogCellEditor {

	private static final TextResource editorTitle = GraphEditor.getResources().createText("DirectoryCellEditor.EditorTitle", "Edit value");
	private final static TextResource parameterErrorMessage = GraphEditor.getResources().createText("DirectoryCellEditor.ParametersErrorMessage", "Graph parameter does not exist: ");
	
	private ETLGraph graph;
	/**
	 * Maps each resolved prefix to the parameter text that produced it, in insertion order; later
	 * keys include the earlier ones.
	 */
	private Map paramCodes;

	public DirectoryCellEditor(Composite composite, ETLGraph graph) {
		super(composite, ExString.class);
		this.graph = graph;
	}
	
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		String value = getValue() == null ? "" : ((ExString)getValue()).toString();
		// A null result means a referenced parameter is undefined; the warning has already been
		// shown, and returning null leaves the cell unchanged.
		value = substituteParameters(value);
		if(value == null) return null;
		DirectoryDialog dialog = new DirectoryDialog(getControl().getShell());
		dialog.setFilterPath(value);
		String result = dialog.open();
		if(result != null) {
			// Path normalizes the separators returned by the native dialog to forward slashes, so
			// the prefix comparison in restoreParameters can match.
			result = new Path(result).toString();
			result = restoreParameters(result);
			return result;
		}
		// On cancel the resolved start path is turned back into its original parameterized text.
		value = restoreParameters(value);
		return value;
	}

	private String restoreParameters(String result) {
		// Keys are reversed so the longest prefix, the last one recorded, is tried first: with
		// {"/a" -> "${A}", "/a/b" -> "${A}${B}"}, the result "/a/b/y" becomes "${A}${B}/y" rather
		// than "${A}/b/y". A path that starts with no key is returned as chosen.
		List keys = new ArrayList(paramCodes.size());
		Iterator it = paramCodes.keySet().iterator();
		while(it.hasNext()) {
			keys.add(0, it.next());
		}
		it = keys.iterator();
		while(it.hasNext()) {
			String key = (String) it.next();
			String value = (String) paramCodes.get(key); 
			if(result.startsWith(key)) {
				result = value + result.substring(key.length());
				return result;
			}
		}
		return result;
	}

	private String substituteParameters(String value) {
		paramCodes = new LinkedHashMap();
		if(!value.matches("^\\$\\{.*\\}.*"))
			return value;
		StringBuffer ret = new StringBuffer();
		StringBuffer paramCode = new StringBuffer();
		// Each pass consumes one leading ${...}: "${DATA}/in" with DATA=/home/data stores
		// "/home/data" -> "${DATA}", leaves "/in", and returns "/home/data/in".
		while(value.matches("^\\$\\{.*\\}.*")) {
			String paramName = value.substring(value.indexOf('{') + 1, value.indexOf('}'));
			String paramValue = graph.getGraphParametersAsProperties().getProperty(paramName);
			if(paramValue == null) {
				MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), editorTitle.toString(),
						parameterErrorMessage.toString() + "${" + paramName + "}");
				return null;
			}
			ret.append(paramValue);
			paramCode.append(value.substring(0, value.indexOf('}') + 1));
			paramCodes.put(ret.toString(), paramCode.toString());
			value = value.substring(value.indexOf('}') + 1);
		}
		ret.append(value);
		return ret.toString();
	}
}
