/*
 * Lets the user pick one field of a component's first input or first output port, plus a
 * processing type, and turns the choice into a string of the form port:$0.<field>:<type>.
 * setComponent and setPortDirection must be called before createControls. The tree's content
 * provider reads the component's connectors when it is built, and it stores the port metadata and
 * filtered field arrays in this panel's fields. Those fields are then read by
 * updateProcessingTypes, setInitialData and getDefaultValue. Tree selection and combo edits report
 * the current value through fireSelectionChanged, a double click reports it through
 * fireResourceSelected, and setInitialData parses an existing string back into a tree selection
 * and combo text.
 */
package com.tordarel.gui.dialog.url.resource.panel;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.resource.data.BookMark;
import com.tordarel.gui.dialog.url.resource.data.ResourceDirectionType;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.utils.IconRegistry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.aldetec.enums.ProcessingType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * {@link PortResourcePanel} is a panel for selecting a field of the first input or output port
 * of the associated component.
 * 
 * The URL string has format: <code>port:$0.&lt;field name&gt;:&lt;processing type&gt;</code>
 */
public class PortResourcePanel extends AResourcePanel {
	/**
	 * Returned by getResourceImage as the panel's icon.
	 */
	private static final Image fieldDownIcon = IconRegistry.getImage("icons/fieldDown.png");
	/**
	 * Shared by isAddressSupported and buildPortUrl, so both sides of the format agree on the
	 * scheme.
	 */
	private static final String portPrefix = "port:";
	/**
	 * Sentinel tree nodes are plain objects, recognised only by identity in the content and label
	 * providers.
	 */
	private static final Object inputPortNode = new Object();
	private static final Object noInputConnectionNode = new Object();
	private static final Object outputPortNode = new Object();
	private static final Object noOutputConnectionNode = new Object();
	/**
	 * Input fields default to index 1 in updateProcessingTypes, while getDefaultValue uses index
	 * 0.
	 */
	private static final String[] processingTypes = { "discrete", "source", "stream" };
	/**
	 * Offered once an output field is selected; index 0 is the default on that side.
	 */
	private static final String[] outputProcessingTypes = { "discrete" ,"stream" };
	
	/* fields view component */
	private TreeViewer fieldViewer;
	/* processing type drop down */
	private Combo processingCombo;
	/* port direction */
	private ResourceDirectionType portDirection; 

	/* associated component */
	private ETLComponent component;
	
	/**
	 * Assigned in the FieldTreeContentProvider constructor from the first connector on each side.
	 * updateProcessingTypes compares a field's record metadata with these by reference to tell
	 * which port it belongs to.
	 */
	private DataRecordMetadata inputMetadata;
	private DataRecordMetadata outputMetadata;
	
	/**
	 * Stay null when the side has no connector or its metadata cannot be read, and are empty when
	 * no field passes filterFieldsByType.
	 */
	private DataFieldMetadata[] inputFields;
	private DataFieldMetadata[] outputFields;
	
	/**
	 * Records which item list the combo currently holds, so items are replaced only when the
	 * selection moves to the other port.
	 */
	private boolean inputFieldSelected = false;
	

	/**
	 * Sets only the resource name and a two-column layout here; child controls are built later by
	 * createControls.
	 */
	public PortResourcePanel(Composite parent, int style) {
		super(parent, style);

		resourceName = DialogUrlResourcePanelMessages.CPortPanel_port_resource_name;
 
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 10;
		gridLayout.marginBottom = 10;
		gridLayout.marginLeft = 5;
		gridLayout.marginTop = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		setLayout(gridLayout);
		
	}
	
	/**
	 * Example: selecting a first input field loads all three types and shows source. Selecting
	 * another input field leaves the user's choice unchanged. Selecting an output field then loads
	 * the two output types and shows discrete. A port or placeholder node disables the combo.
	 */
	private void updateProcessingTypes() {
		IStructuredSelection selection = (IStructuredSelection) fieldViewer.getSelection();
		if (!selection.isEmpty() && selection.getFirstElement() instanceof DataFieldMetadata) {
			DataFieldMetadata field = (DataFieldMetadata) selection.getFirstElement();
			if(field.getDataRecordMetadata() == inputMetadata) {
				// The empty-text check covers the very first selection, before the combo has any
				// items.
				if(!inputFieldSelected || processingCombo.getText().equals("")) {
					processingCombo.setItems(processingTypes);
					processingCombo.setText(processingTypes[1]);
					processingCombo.select(1);
				}
				inputFieldSelected = true;
			} else if(field.getDataRecordMetadata() == outputMetadata) {
				// A field from neither metadata keeps the current items but still enables the
				// combo.
				if(inputFieldSelected || processingCombo.getText().equals("")) {
					processingCombo.setItems(outputProcessingTypes);
					processingCombo.setText(outputProcessingTypes[0]);
				}
				inputFieldSelected = false;
			}
			processingCombo.setEnabled(true);
		} else {
			processingCombo.setEnabled(false);
		}
	}
	
	/**
	 * The content and label providers copy this value when createControls builds them, so it must
	 * be set first.
	 */
	public void setPortDirection(ResourceDirectionType fieldEnum) {
		this.portDirection = fieldEnum; 
	}

	/**
	 * Sets {@link ETLComponent} to which {@link PortResourcePanel} is linked.
	 * @param component
	 */
	public void setComponent(ETLComponent component) {
		// Must be set before createControls, because the content provider constructor reads this
		// component's connectors immediately.
		this.component = component;
	}
	
	/**
	 * Called to create and layout controls
	 */
	public void createControls() {
		
		/* COMPOSITE FOR SOURCE TREE */
		Composite leftComposite = new Composite(this, SWT.NONE);
		leftComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		leftComposite.setLayout(gridLayout);
		
		/* LABEL FOR FIELD VIEWER */
		Label label = new Label(leftComposite, SWT.NONE);
		label.setText(DialogUrlResourcePanelMessages.CPortPanel_select_field_label);
		
		/* FIELD TREE VIEWER */
		Composite sourrceTreeComposite = new Composite(leftComposite, SWT.NONE); //add composite to remove default margin
		sourrceTreeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gridLayout = new GridLayout(1, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 10;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		sourrceTreeComposite.setLayout(gridLayout);

		// SWT.SINGLE keeps the selection to one element, so getFirstElement always stands for the
		// whole selection.
		int treeStyle = SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER;
		fieldViewer = new TreeViewer(sourrceTreeComposite, treeStyle);
		// Compares by reference, so the sentinel nodes and the field instances in inputFields and
		// outputFields are matched exactly, as setInitialData relies on.
		fieldViewer.setComparer(new IElementComparer() {
			@Override
			public boolean equals(Object a, Object b) {
				return a == b;
			}

			@Override
			public int hashCode(Object element) {
				return element.hashCode();
			}
		});
		// Building this provider also fills inputMetadata, outputMetadata, inputFields and
		// outputFields. It must run before setInput and before updateProcessingTypes reads them.
		fieldViewer.setContentProvider(new FieldTreeContentProvider(portDirection));
		fieldViewer.setLabelProvider(new FieldLabelProvider(portDirection));
		fieldViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Runs before getCurrentValues so the combo text already belongs to the newly
				// selected field's side.
				updateProcessingTypes();
				URLDialogDataElement[] currentValues = getCurrentValues();
				// An invalid selection yields an empty array, and that array is still passed to
				// listeners.
				if(currentValues !=null) {
					fireSelectionChanged(currentValues);
				}
			}
		});
		fieldViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Double-clicking a port or placeholder node gives a null field name, so the
				// handler returns without firing.
				updateProcessingTypes();
				String fieldName = getSelectedFieldName();
				if (!isSelectionValid(fieldName)) {
					return;
				}
				// For example, field amount with stream selected fires port:$0.amount:stream.
				fireResourceSelected(new URLDialogDataElement[] {new URLDialogDataElement(buildPortUrl(fieldName, processingCombo.getText()))});
			}
		});

		final Tree tree = fieldViewer.getTree();
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
 
		TreeColumn pnameColumn = new TreeColumn(tree, SWT.LEFT);
		pnameColumn.setWidth(100);
		pnameColumn.setText(DialogUrlResourcePanelMessages.CPortPanel_field_name.toString());

		TreeColumn ptypeColumn = new TreeColumn(tree, SWT.LEFT);
		ptypeColumn.setWidth(100);
		ptypeColumn.setText(DialogUrlResourcePanelMessages.CPortPanel_field_type.toString());

		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);

		// The provider ignores the input object and reads the component field directly; setting it
		// just triggers the tree to load.
		fieldViewer.setInput(component);

		/* COMPOSITE FOR PROCESSING TYPE COMBO */
		Composite rightComposite = new Composite(this, SWT.NONE);
		rightComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gridLayout = new GridLayout(1, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		rightComposite.setLayout(gridLayout);
		
		/* LABEL FOR PROCESSING TYPE COMBO */
		label = new Label(rightComposite, SWT.NONE);
		label.setText(DialogUrlResourcePanelMessages.CPortPanel_processing_type_label);

		/* PRECESSING TYPE COMBO */
		Composite processingComposite = new Composite(rightComposite, SWT.NONE); //add composite to remove default margin
		processingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gridLayout = new GridLayout(1, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 5;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		processingComposite.setLayout(gridLayout);
		
		// Being read-only, the combo text is either one of the loaded items or empty before any
		// items are loaded.
		processingCombo = new Combo(processingComposite, SWT.READ_ONLY | SWT.BORDER);
		processingCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		processingCombo.setLayout(new GridLayout(1, false));
		processingCombo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				//on change of processing type fire current values if valid
				URLDialogDataElement[] currentValues = getCurrentValues();
				if(currentValues != null) {
					fireSelectionChanged(currentValues);
				}
			}
		});

		// Nothing is selected yet, so this leaves the combo disabled and empty.
		updateProcessingTypes();
		
		// Expanding shows the fields under the port node without an extra click.
		fieldViewer.expandAll();
		
	}

	/**
	 * Returns selected field name or <code>null</code> if nothing is selected
	 * @return
	 */
	private String getSelectedFieldName() {
		// Stays null when nothing is selected or when the selected element is a port or
		// placeholder node.
		String fieldName = null;
		IStructuredSelection selection = (IStructuredSelection) fieldViewer.getSelection();
		if (!selection.isEmpty()) {
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof DataFieldMetadata) {
				DataFieldMetadata field = (DataFieldMetadata) firstElement;
				fieldName = field.getName();
			}
		}

		return fieldName;
	}

	/**
	 * Check if selected field name and processing type allows building
	 * valid port URL.
	 * @param fieldName
	 * @return
	 */
	private boolean isSelectionValid(String fieldName) {
		
		if (fieldName == null) {
			return false;
		}

		// The combo text is empty until a field has been selected for the first time.
		if (processingCombo.getText().equals("")) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns generated port: URL for the given field of port "$0." including processing type
	 * @param fieldName
	 * @param processingType
	 * @return
	 */
	public String buildPortUrl(String fieldName, String processingType) {
		// The component part is always $0.; neither argument is checked. For example, (name,
		// discrete) gives port:$0.name:discrete.
		StringBuilder sb = new StringBuilder(128);
		sb.append(portPrefix);
		sb.append("$0.");
		
		sb.append(fieldName);
		sb.append(":");
		sb.append(processingType);
		
		return sb.toString();
	}
	

	@Override
	public void setInitialData(URLDialogDataElement dataElement) throws Exception {
		// Parses the original URL text, while isAddressSupported checks the resolved text. The
		// parser is given no default processing type.
		inputURL = dataElement.getURLDataOriginal();
		PortUrlParser portHandler = new PortUrlParser(inputURL, null);
		String initialFieldName = portHandler.getFieldName();
		
		DataFieldMetadata initialField = null;
		
		//try to find initial field from input/output metadata
		if(portDirection == ResourceDirectionType.INPUT) {
			// Reaching here with null fields means the port had no connector or no readable
			// metadata.
			if(inputFields == null) {
				throw new IOException(inputURL+DialogUrlResourcePanelMessages.CPortPanel_input_field_not_found);
			}
			// No break, so if names repeat, the last matching field wins.
			for(DataFieldMetadata field : inputFields) {
				if(initialFieldName.equals(field.getName())) {
					initialField = field;
				}
			}
		} else if(portDirection == ResourceDirectionType.OUTPUT) {
			if(outputFields == null) {
				throw new IOException(inputURL+DialogUrlResourcePanelMessages.CPortPanel_output_field_not_found);
			}
			for(DataFieldMetadata field : outputFields) {
				if(initialFieldName.equals(field.getName())) {
					initialField = field;
				}
			}
		}
		
		// Also reached when the direction is unset, because neither branch above runs.
		if(initialField == null) {
			throw new Exception("Cannot set initial value '" + inputURL + "'");
		}
		// Setting the selection notifies the selection listener, which runs updateProcessingTypes.
		// That loads the item list for the field's side before the check below.
		fieldViewer.setSelection(new StructuredSelection(new DataFieldMetadata[] {initialField}));
		
		ProcessingType processingType = portHandler.getProcessingType();
		// Null only when the parser's fromString gives its null default for a third segment it
		// does not accept. A missing segment yields DISCRETE.
		if(processingType == null) {
			throw new Exception("Cannot set initial value '" + inputURL + "'");
		}
		// Lower-cased so it can match the lower-case combo items.
		String sProcessingType = processingType.toString().toLowerCase();
		
		// Rejects a type not offered for the field's side, for example source on an output field.
		if(processingCombo.indexOf(sProcessingType) == -1) {
			throw new Exception("Cannot set initial value '" + inputURL + "'");
		}
		processingCombo.setText(sProcessingType);
	}


	@Override
	public void freeResource() {
		//nothing to free
	}

	
	/************************************************************************************************************/
	
	/**
	 * Content provider for TreeViewer.<br>
	 * Root elements are port nodes, their children are the port's fields ({@link DataFieldMetadata}).
	 */
	private class FieldTreeContentProvider implements ITreeContentProvider {
		/* port direction */
		private ResourceDirectionType direction;

		/**
		 * Always reads both sides, whatever the direction. Only connector 0 on each side is used,
		 * and the results land in the outer panel's fields.
		 */
		public FieldTreeContentProvider(ResourceDirectionType fieldEnum) {
			this.direction = fieldEnum;
			
			List<?> connectors;
			if ((connectors = component.getInputConnectors()).size() > 0) {
				Connector connector = (Connector) connectors.get(0);
				inputMetadata = getConnectorMetadata(connector);
				if (inputMetadata != null) {
					inputFields = filterFieldsByType(inputMetadata.getFields());
				}
			}

			if ((connectors = component.getOutputConnectors()).size() > 0) {
				Connector connector = (Connector) connectors.get(0);
				outputMetadata = getConnectorMetadata(connector);
				if (outputMetadata != null) {
					outputFields = filterFieldsByType(outputMetadata.getFields());
				}
			}
				
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			// Only the port node matching this panel's direction has children; the placeholder
			// nodes and fields have none.
			if (direction == ResourceDirectionType.INPUT && parentElement == inputPortNode) {
				if (inputFields != null) {
					return inputFields;
				} else {
					// Keeps the tree consistent when metadata is missing; the label provider
					// explains that case.
					return new DataFieldMetadata[0];
				}
			} else if (direction == ResourceDirectionType.OUTPUT && parentElement == outputPortNode) {
				if (outputFields != null) {
					return outputFields;
				} else {
					return new DataFieldMetadata[0];
				}
			}
			// Used for fields, the placeholder nodes and the port node of the other direction.
			return new Object[0];
		}
		
		/**
		 * Returns only fields whose type is <code>'S'</code>, <code>'B'</code>
		 * or <code>'Z'</code> from <code>metadata</code>.
		 *
		 * @param metadata
		 * @return
		 */		
		private DataFieldMetadata[] filterFieldsByType(DataFieldMetadata[] metadata) {
			List<DataFieldMetadata> lMetadata = new ArrayList<DataFieldMetadata>();
			for (DataFieldMetadata fmetadata : metadata) {
				// Any field whose type code is not one of these three is left out and so cannot be
				// selected.
				if (fmetadata.getType() == 'S' || fmetadata.getType() == 'B'
						|| fmetadata.getType() == 'Z') {
					lMetadata.add(fmetadata);
				}
			}
			
			DataFieldMetadata[] newMetadata = new DataFieldMetadata[lMetadata.size()];
			lMetadata.toArray(newMetadata);
			return newMetadata;
		}
		
		/**
		 * Returns null when the connector has no metadata or reading it throws a
		 * MetadataException. The caller then leaves the field array null.
		 */
		private DataRecordMetadata getConnectorMetadata(Connector connector) {
			GraphMetadata graphMetadata = connector.getMetadata();
			if (graphMetadata == null) {
				return null;
			}
			DataRecordMetadata metadata = null;
			try {
				metadata = graphMetadata.getMetadata();
				return metadata;
			} catch (MetadataException e) {
				return null;
			}
			
		}
		

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Port nodes report children even when the field array is empty, so they can still be
			// expanded.
			return (element == inputPortNode) || (element == outputPortNode);
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Gives one root node for INPUT or OUTPUT: the port node when a connector exists,
			// otherwise a placeholder node. Any other direction gives no roots.
			List<Object> result = new ArrayList<Object>();

			List<Connector> inputConnectors = component.getInputConnectors();
			if (direction == ResourceDirectionType.INPUT) {
				if (inputConnectors.size() > 0) {
					result.add(inputPortNode);
				} else {
					result.add(noInputConnectionNode);
				}
			}

			List<Connector> outputConnectors = component.getOutputConnectors();
			if (direction == ResourceDirectionType.OUTPUT) {
				if (outputConnectors.size() > 0) {
					result.add(outputPortNode);
				} else {
					result.add(noOutputConnectionNode);
				}
			}

			return result.toArray(new Object[result.size()]);
		}
	}

	/**
	 * Label provider for tree viewer.<br>
	 * Shows port nodes and field names in the first column and field types in the second one.
	 */
	private class FieldLabelProvider implements ITableLabelProvider {
		
		/* port direction */
		private ResourceDirectionType direction;
		
		/**
		 * Holds its own copy of the direction, taken when createControls builds it.
		 */
		public FieldLabelProvider(ResourceDirectionType fieldEnum) {
			this.direction = fieldEnum; 
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			
			if (columnIndex == 0) {
				
				/*
				 * column 0: field name
				 */	
				
				if (direction == ResourceDirectionType.INPUT) {
					if (element == inputPortNode) {
						// get(0) succeeds because inputPortNode is a root only when the component
						// has at least one input connector.
						Connector connector = component.getInputConnectors().get(0);
						GraphMetadata graphMetadata = connector.getMetadata();

						// Null fields mean missing metadata, and an empty array means every field
						// failed the type filter; each case gets its own message.
						if ((graphMetadata) == null || inputFields == null) {
							return DialogUrlResourcePanelMessages.CPortPanel_input_port_no_metadata;
						} else if (inputFields.length == 0) {
							return DialogUrlResourcePanelMessages.CPortPanel_input_port_wrong_types;
						} else {
							return DialogUrlResourcePanelMessages.CPortPanel_input_port;
						}
					} else if (element == noInputConnectionNode) {
						return DialogUrlResourcePanelMessages.CPortPanel_input_port_no_connection;
					}
				}

				if (direction == ResourceDirectionType.OUTPUT) {
					if (element == outputPortNode) {
						Connector connector = component.getOutputConnectors().get(0);
						GraphMetadata graphMetadata = connector.getMetadata();
						if ((graphMetadata) == null || outputFields == null) {
							return DialogUrlResourcePanelMessages.CPortPanel_output_port_no_metadata;
						} else if (outputFields.length == 0) {
							return DialogUrlResourcePanelMessages.CPortPanel_output_port_wrong_types;
						} else {
							return DialogUrlResourcePanelMessages.CPortPanel_output_port;
						}
					} else if (element == noOutputConnectionNode) {
						return DialogUrlResourcePanelMessages.CPortPanel_output_port_no_connection;
					}
				}

				// Field rows are handled after the port checks, so this works for either
				// direction.
				if (element instanceof DataFieldMetadata) {
					DataFieldMetadata field = (DataFieldMetadata) element;
					return field.getName();
				}

				/*
				 * ELSE: Default
				 */
				
			}

			if (columnIndex == 1) {
				
				/*
				 * column 1: field type
				 */
				
				if (element instanceof DataFieldMetadata) {
					DataFieldMetadata field = (DataFieldMetadata) element;
					// The data type's text depends on the field's container type.
					return field.getDataType().toString(field.getContainerType());
				}

				/*
				 * ELSE: Default
				 */
				
			}

			// Reached for port and placeholder nodes in column 1 and for any other column index.
			return null;
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}
	}


	@Override
	public boolean canDispatch(URLDialogDataElement dataElement) {
		// Any port string this panel recognises also counts as dispatchable.
		return isAddressSupported(dataElement);
	}
	
	@Override
	public Image getResourceImage() {
		return fieldDownIcon;
	}


	@Override
	public boolean isAddressSupported(URLDialogDataElement address) {
		// The prefix match is exact and case-sensitive, so only text starting with port: is
		// accepted.
		return address.getURLDataResolved().startsWith(portPrefix);
	}

	/**
	 * Parser for port: URL string protocol.
	 */
	private static class PortUrlParser {
		private static final String colonSeparator = ":";
		private static final String dotSeparatorRegex = "\\.";
		private static final String portScheme = "port";
		
		private String componentName;
		private String fieldName;
		private ProcessingType processingType;
		
		
		/**
		 * Example: port:$0.name:stream splits on colons into port, $0.name and stream. The middle
		 * part splits on the dot into $0 and name, giving component name 0 and field name name.
		 */
		public PortUrlParser(String resource, ProcessingType defaultProcessingType) throws MalformedURLException{
			
			//resource should not be null
			if(resource == null) {
				// A null resource is rejected first so that split is never called on null.
				throw new MalformedURLException(resource);
			}
			
			String[] elements = resource.split(colonSeparator);
			
			//there should be at least two elements: protocol and field
			if(elements.length < 2) {
				throw new MalformedURLException(resource);
			}
			// The scheme must be exactly port; any other first segment is refused.
			if(!elements[0].equals(portScheme)) {
				throw new MalformedURLException(resource);
			}
			
			//second element should consist of component name, dot separator and field name
			String[] fieldNamePort = elements[1].split(dotSeparatorRegex);
			// A middle segment without a dot has no field name and is refused.
			if(fieldNamePort.length < 2) {
				throw new MalformedURLException(resource);
			}
			
			// Removes every $ sign, so $0 becomes 0.
			componentName = fieldNamePort[0].replace("$", "");
			fieldName = fieldNamePort[1];
			
			//processing type is optional, discrete is used as default
			processingType = ProcessingType.DISCRETE;
			// Any segments after the third are ignored.
			if(elements.length > 2) {
				processingType = ProcessingType.fromString(elements[2], defaultProcessingType);
			}
			
		}

		public String getFieldName() {
			return fieldName;
		}
		
		public String getComponentName() {
			return componentName;
		}
		
		public ProcessingType getProcessingType() {
			return processingType;
		}
		
	}


	/**
	 * The panel keeps no user settings, so there is nothing to restore.
	 */
	@Override
	public void restoreDefaultSettings() {
	//do nothing
	}
	
	/**
	 * The panel keeps no history, so stored URLs are dropped.
	 */
	@Override
	public void storeHistory(URLDialogDataElement[] hitoryURLs) {
		//do nothing
	}

	/**
	 * Returns one port string, or an empty array when there is no field or no processing type.
	 */
	@Override
	public URLDialogDataElement[] getCurrentValues() {
		String fieldName = getSelectedFieldName();
		if (!isSelectionValid(fieldName)) {
			return new URLDialogDataElement[0];
		}
		return new URLDialogDataElement[] {new URLDialogDataElement(buildPortUrl(fieldName, processingCombo.getText()))};
	}

	
	@Override
	public boolean isPanelValid() {
		// getCurrentValues already returns an empty array for incomplete choices, so no separate
		// check is made here.
		return true;
	}

	@Override
	public void setBookMarks(BookMark[] bookMarks) {
		//do nothing
	}
	
	@Override
	public URLDialogDataElement getDefaultValue() {
		// Example: with input fields id and name, this returns port:$0.id:discrete. It returns
		// null when the direction's fields are null or empty, or when the direction is unset.
		if(portDirection == ResourceDirectionType.INPUT && inputFields != null && inputFields.length > 0) {
			return new URLDialogDataElement(buildPortUrl(inputFields[0].getName(), processingTypes[0]));
		} else if(portDirection == ResourceDirectionType.OUTPUT && outputFields != null && outputFields.length > 0) {
			return new URLDialogDataElement(buildPortUrl(outputFields[0].getName(), outputProcessingTypes[0]));
		}
		
		return null;
	}

	@Override
	public boolean isDirectory(URLDialogDataElement inputURL) {
		// Port fields have no folder form, so no address is treated as a directory.
		return false;
	}



	/**
	 * Selection is driven by setInitialData instead, so this request is ignored.
	 */
	@Override
	public void selectResource(URLDialogDataElement inputURL) {
		//do nothing
	}



}
