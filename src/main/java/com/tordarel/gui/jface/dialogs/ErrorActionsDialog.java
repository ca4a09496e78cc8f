/*
 * Shows error actions as an editable two-column table of code and action, and turns the edited
 * rows back into text. The initial text is parsed by ErrorAction.createMap into a map from integer
 * code to action, and each entry becomes a row. getErrorActions reads the editor's current rows,
 * so it needs createDialogArea to have built the editor first.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.MappingTableEditor;
import com.tordarel.gui.editors.mapping.modular.MappingProperty;
import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.component.ErrorAction;
import org.aldetec.data.Defaults;

/**
 * Dialog for displaying and editing error actions.
 * 
 */
@Deprecated
public class ErrorActionsDialog extends Dialog {

	private final static TextResource TITLE = GraphEditor.getResources().createText("ErrorActionsDialog.Title", "Define error actions");

	private final static TextResource ERROR_CODE_TEXT = GraphEditor.getResources().createText("ErrorActionsDialog.ErrorCode", "Error code");
	
	private final static TextResource ERROR_ACTION_TEXT = GraphEditor.getResources().createText("ErrorActionsDialog.ErrorAction", "Error action");

	/**
	 * Keys naming the two columns passed to each MappingProperty; the title texts above come from
	 * resources with English defaults.
	 */
	private final static String ERROR_CODE_KEY = "errCode";

	private final static String ERROR_ACTION_KEY = "errAction";

	private String title;

	private MappingTableEditor actionsEditor;

	/**
	 * Built from the initial text in createDialogArea and handed to the table editor as its rows.
	 */
	private List<Object[]> actionRows;

	private String errorActionsText;

	/**
	 * Initializes the dialog.
	 * 
	 * @param parentShell
	 *            - parent shell
	 * @param initialValue
	 *            - current error actions
	 */
	public ErrorActionsDialog(Shell parentShell, String initialValue) {
		super(parentShell);

		// Adds SWT.RESIZE to the inherited shell style so the table can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);

		this.title = TITLE.toString();
		errorActionsText = initialValue;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite composite) {
		Composite composite1 = (Composite) super.createDialogArea(composite);
		// FillLayout lets the single table editor take the whole dialog area.
		composite1.setLayout(new FillLayout());

		Map map = ErrorAction.createMap(errorActionsText);
		actionRows = new ArrayList<Object[]>(map.size());
		for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
			// Integer.MIN_VALUE is shown as the symbolic ExInteger "MIN_INT"; any other key, such
			// as -5, is wrapped as a number.
			ExInteger code = (((Integer) entry.getKey()) == Integer.MIN_VALUE) ? new ExInteger("MIN_INT") : new ExInteger((Integer) entry.getKey());
			actionRows.add(new Object[] {code, entry.getValue()});
		}

		MappingProperty[] propertys = new MappingProperty[2];
		// New rows default to code "MIN_INT" and ErrorAction.DEFAULT_ERROR_ACTION, and actions are
		// picked from a combo over ErrorAction.values().
		propertys[0] = new MappingProperty(ERROR_CODE_TEXT.toString(), ERROR_CODE_KEY, new ExInteger("MIN_INT"), new CommonCellEditor(ExInteger.class));
		propertys[1] = new MappingProperty(ERROR_ACTION_TEXT.toString(), ERROR_ACTION_KEY, ErrorAction.DEFAULT_ERROR_ACTION, new ObjectComboCellEditor(new LabelProvider(), ErrorAction.values(), ExString.class));
		actionsEditor = new MappingTableEditor(composite1, SWT.NONE, propertys);

		// Rows are set before createControls builds the table.
		actionsEditor.setRows(actionRows);
		
		actionsEditor.createControls();
		
		return composite1;
	}
	
	public String getErrorActions() {
		StringBuilder result = new StringBuilder();
		// Rows {MIN_INT, A} and {5, B} give "MIN_INT=A", the delimiter, "5=B" and the delimiter
		// again; each row ends with the delimiter, and no rows give an empty string.
		for (Object[] action : actionsEditor.getRows()) {
			result.append(action[0]);
			result.append('=');
			result.append(action[1]);
			result.append(Defaults.Component.KEY_FIELDS_DELIMITER);
		}
		return result.toString();
	}
	
}
