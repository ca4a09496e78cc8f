/*
 * Wizard page for a Hadoop connection's values. Each field is a label and text pair taken from
 * FIELDS. Edits are written straight into a Properties copy and revalidated on every keystroke.
 * getConnection later turns those strings into typed values on the edited external connection or
 * on a new managed one.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.utils.StringValueConverter;

import java.util.Properties;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.aldetec.util.property.PropertyRefResolver;

/**
 * Page with the values of a Hadoop connection. The values are kept as they are typed, so the
 * connection can be built after the page's controls are disposed.
 */
public class HadoopConnectionPage extends WizardPage {

	/**
	 * Each row pairs a connection property key with its label; the rows set the order of the
	 * controls and the properties read back in getConnection.
	 */
	private static final String[][] FIELDS = {
		{ HadoopConnectionModel.NAME_PROPERTY, "Connection name" },
		{ HadoopConnectionModel.HDFS_HOST_PROPERTY, "HDFS NameNode host" },
		{ HadoopConnectionModel.HDFS_PORT_PROPERTY, "HDFS NameNode port" },
		{ HadoopConnectionModel.MAPRED_HOST_PROPERTY, "MapReduce JobTracker host" },
		{ HadoopConnectionModel.MAPRED_PORT_PROPERTY, "MapReduce JobTracker port" },
		{ HadoopConnectionModel.USER_PROPERTY, "User name" },
		{ HadoopConnectionModel.HADOOPJAR_PROPERTY, "Hadoop libraries (separated by " + HadoopConnectionModel.LIB_PATH_SEPARATOR + ")" },
		{ HadoopConnectionModel.HADOOPPARAMS_PROPERTY, "Hadoop parameters (key=value lines)" } };

	/** The edited connection, or null when a new one is defined */
	private final HadoopConnectionModel connection;
	/**
	 * Holds the values as typed strings and outlives the text controls, so getConnection does not
	 * depend on any widget.
	 */
	private final Properties values;
	private ETLGraph graph;
	private PropertyRefResolver refResolver;

	private HadoopConnectionPage(String title, HadoopConnectionModel connection, ETLGraph graph) {
		super("HadoopConnectionPage", title, null);
		setDescription("Define Hadoop connection");
		this.connection = connection;
		this.graph = graph;
		this.values = connection != null ? connection.getPropertiesAsProperties() : new Properties();
		// Before the controls exist the page is complete whenever a name property is present, even
		// a blank one; createControl calls validate and recomputes this.
		setPageComplete(values.getProperty(HadoopConnectionModel.NAME_PROPERTY) != null);
	}

	public static HadoopConnectionPage create(String title, ETLGraph graph) {
		return new HadoopConnectionPage(title, null, graph);
	}

	public static HadoopConnectionPage create(String title, HadoopConnectionModel connection, ETLGraph graph) {
		return new HadoopConnectionPage(title, connection, graph);
	}

	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}

	/** Used to resolve parameters in port values before they are checked */
	public void setRefResolver(PropertyRefResolver refResolver) {
		this.refResolver = refResolver;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		for (final String[] field : FIELDS) {
			// Only the parameters field is multi-line, scrolls vertically, and takes extra
			// vertical space at 80 pixels high.
			boolean multiLine = field[0].equals(HadoopConnectionModel.HADOOPPARAMS_PROPERTY);
			new Label(composite, SWT.NONE).setText(field[1] + ":");
			final Text text = new Text(composite, SWT.BORDER | (multiLine ? SWT.MULTI | SWT.V_SCROLL : SWT.SINGLE));
			GridData gd = new GridData(SWT.FILL, multiLine ? SWT.FILL : SWT.CENTER, true, multiLine);
			gd.heightHint = multiLine ? 80 : SWT.DEFAULT;
			text.setLayoutData(gd);
			text.setText(values.getProperty(field[0], ""));
			// Each keystroke stores the trimmed-later raw text and revalidates, so the Finish
			// button follows the current input.
			text.addModifyListener(e -> {
				values.setProperty(field[0], text.getText());
				validate();
			});
		}
		setControl(composite);
		validate();
	}

	private void validate() {
		String error = null;
		// The name check runs first, so its message wins over a port error.
		if (values.getProperty(HadoopConnectionModel.NAME_PROPERTY, "").trim().isEmpty()) {
			error = "Connection name must be given";
		}
		for (String port : new String[] { HadoopConnectionModel.HDFS_PORT_PROPERTY, HadoopConnectionModel.MAPRED_PORT_PROPERTY }) {
			String value = values.getProperty(port, "").trim();
			value = refResolver != null ? refResolver.resolveRef(value) : value;
			// Empty ports pass. After resolving references, a port must be 1 to 5 digits: "8020"
			// passes, while "123456" and "80a" fail. Only the first bad port is reported.
			if (error == null && !value.isEmpty() && !value.matches("\\d{1,5}")) {
				error = "Port must be a number: " + value;
			}
		}
		setErrorMessage(error);
		setPageComplete(error == null);
	}

	/**
	 * @return the edited connection with the page's values (an external one also saves them to its
	 * file), or a new graph connection with them
	 */
	public HadoopConnectionModel getConnection() {
		// An external connection is updated in place. Any other edited connection is replaced by a
		// new managed one with the old ID, and a new connection gets a unique ID derived from
		// "HADOOP0", or null when there is no graph.
		HadoopConnectionModel result = connection instanceof ExternalHadoopConnection ? connection
				: new ManagedHadoopConnection(connection != null ? connection.getId() : graph != null ? graph.getUniqueId("HADOOP0") : null);
		result.setGraph(graph);
		for (String[] field : FIELDS) {
			// The target type comes from the managed descriptor, so a key FIELDS lists must exist
			// there or this lookup gives no descriptor.
			Class<?> type = HadoopConnectionDescriptor.getDescriptor().getProperty(field[0]).getType().getType();
			result.setPropertyValue(field[0], StringValueConverter.convert(values.getProperty(field[0], "").trim(), type));
		}
		// An external connection writes the new values back to its config file before it is
		// returned.
		if (result instanceof ExternalHadoopConnection) {
			((ExternalHadoopConnection) result).saveToFile();
		}
		return result;
	}
}
