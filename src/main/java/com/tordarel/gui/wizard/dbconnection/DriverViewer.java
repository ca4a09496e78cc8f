package com.tordarel.gui.wizard.dbconnection;

import com.tordarel.commons.Assert;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import org.eclipse.jface.viewers.TableLayout;
import com.tordarel.gui.jface.dialogs.AddPropertyDialog;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.plugin.runtime.CloverRuntimeException;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.utils.ProjectUtils;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.MessageSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Driver;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.aldetec.connection.jdbc.driver.JdbcDriverDescription;
import org.aldetec.connection.jdbc.driver.JdbcDriverFactory;
import org.aldetec.connection.jdbc.specific.JdbcSpecificDescription;
import org.aldetec.util.classloader.GreedyURLClassLoader;
import org.aldetec.util.file.FileUtils;

/**
 * Facilitates management of JDBC drivers used for connection to a database. 
 * Main part of whole class is driver definition editor implemented using 
 * JFace TreeViewer.<br>
 * <br>
 * JDBC drivers can be dynamically loaded into running application using
 * jars containing JDBC driver classes and their dependent classes. 
 * 
 * @see org.eclipse.jface.viewers.TreeViewer
 */
public class DriverViewer implements IDoubleClickListener, ISelectionChangedListener {

	/**
	 * Exception thrown by DriverViewer when one or more drivers cannot be loaded.
	 */
	public static class DriverLoadException extends Exception {
		
		private static final long serialVersionUID = -6936133464419029771L;
		
		DriverItem[] driverItems;

		public DriverLoadException(String message, DriverItem[] items) {
			super(message);
			driverItems = items;
		}
		
		public DriverItem[] getDriverItems() {
			return driverItems;
		}
	}

	// empty string constant
	public final static String EMPTY_STRING = ""; //$NON-NLS-1$
	
	/**
	 * Preference key of the list of drivers saved in preference store
	 */
	private final static String JDBC_DRIVERS_KEY = "DriverViewer.JDBCDrivers"; //$NON-NLS-1$
	/**
	 * delimiter used in preferences for driver name separation
	 */
	private final static String DRIVER_SEPARATOR = ":"; //$NON-NLS-1$
	
	private final Shell shell;
	/**
	 * viewer used for driver definition editation
	 */
	private TreeViewer viewer;
	/**
	 * Handler to display status messages to.
	 */
	private MessageSink messageHandler;
	/**
	 * Toolbar used for driver management
	 */
	private ToolBarManager toolBarManager;
	
	private URL projectURL; // URL of the project which is being edited
	private final ETLGraph graph;
	
	/**
	 * Cache for class loading.
	 */
	private final Map<String, Set<Class<Driver>>> driverCache = new HashMap<String, Set<Class<Driver>>>();
	
	
	abstract class DriverAction extends Action {
		
		public abstract void executeAction();	
	}
	
	public DriverViewer(Shell parentShell, Composite parent, MessageSink messageHandler, ISelectionChangedListener[] listeners, DriverTreeFilter filter, ETLGraph graph) {
		this.messageHandler = messageHandler; 
		shell = parentShell;
		this.graph = graph;

		// The drivers must be in place before the tree sets EXTERNAL_ROOT as its input.
		initDrivers(filter);
		createTree(parent, filter.allowsUserDrivers());
		//link external listeners
		for(int i = 0; i < listeners.length; i++){
			viewer.addSelectionChangedListener(listeners[i]);
		}
		//add listener for listen selection changes
		viewer.addSelectionChangedListener(this);
	}
	
	public DriverViewer(Shell parentShell, Composite parent, MessageSink messageHandler, ISelectionChangedListener[] listeners, ETLGraph graph) {
		this(parentShell, parent, messageHandler, listeners, new DriverTreeFilter(), graph);
	}
	
	/**
	 * @return properties of current selected driver in viewer <code>null</code> if no driver is 
	 * selected or driver has no properties  
	 */
	public Properties getSelectedDriverProperties(){
		DriverItem driver = findDriverItem(getSelectedItem());
		
		if (driver == null) return null;
		
		return driver.toProperties();
	}
	
	/**
	 * @return Driver library paths of current selected driver. <code>Null</code> if no driver is 
	 * selected or driver has no library path hint
	 */
	public String[] getSelectedDriverHints() {
		DriverItem driver = findDriverItem(getSelectedItem());
		if (driver == null) return null;
		return driver.getLibraryPaths();
	}
	
	/**
	 * @return a list of all driver library path hints from currently defined drivers.
	 * If there are no hints defined, returns an empty list.
	 */
	public Collection<String> getAllDriverHints() {
		List<String> hints = new ArrayList<String>();
		// This assumes the input is the UserDriversItem set in createTree.
		UserDriversItem root = (UserDriversItem)viewer.getInput();
		
		for (DriverTreeNode item : root.getChildren()) {
			DriverItem driver = findDriverItem(item);
			if (driver != null) {
				String[] driverHints = driver.getLibraryPaths();
				if (driverHints != null) {
					hints.addAll(Arrays.asList(driverHints));
				}
			}
		}

		return Collections.unmodifiableList(hints);
	}
	
	/**
	 * Returns JDBC specific description for currently selected driver.
	 * @return JDBC specific description for currently selected driver. 
	 * If none is available, returns <code>null</code> 
	 */
	public JdbcSpecificDescription getSelectedJdbcDescription() {
		DriverTreeNode selectedItem = getSelectedItem();
		if(selectedItem instanceof DriverDescriptionItem) {
			return ((DriverDescriptionItem)selectedItem).getJdbcSpecificDescription();
		}
		return null;
	}
	
	/**
	 * @return true when is some driver selected
	 */
	public boolean hasSelectedDriver(){
		return findDriverItem(getSelectedItem()) != null;
	}
		
	public boolean addDriver(String driverClassName, String libraryPath) {
		Assert.isFalse(driverClassName == null || driverClassName.length() == 0, DBConnectionMessages.DriverViewer_emptyDriverName);
		DriverItem driverItem = (DriverItem) UserDriversItem.EXTERNAL_ROOT.findDriver(driverClassName);
		
		//if driver was not previously loaded
		if(driverItem == null){
			//when no path specified
			if(libraryPath == null || libraryPath.equals("")){ //$NON-NLS-1$
				DriverItem newItem = new DriverItem(UserDriversItem.EXTERNAL_ROOT,driverClassName);
				UserDriversItem.EXTERNAL_ROOT.addDriver(newItem);
			//when path specified 
			}else{
				DriverItem[] loaded;
				try {
					loaded = createDriverItems(new String[]{driverClassName}, new String[][]{libraryPath.split(DriverItem.PATH_SEPARATOR_REGEX)});
				} catch (DriverLoadException e) {
					loaded = e.getDriverItems();
					MessageDialog.openWarning(
							shell, 
							DBConnectionMessages.DriverViewer_driverLoadError, 
							e.getMessage());
				}
				
				UserDriversItem.EXTERNAL_ROOT.addDrivers(loaded);
			}
	
		//if driver is already loaded to viewer 
		}else if(!(driverItem instanceof DriverDescriptionItem)){
			//check if all library path is same
			int oldLibraryCount = driverItem.getLibraryCount();
			boolean warnUser = false;
			
			// No path specified means no libraries, as for a new driver.
			List<String> jarPaths = libraryPath == null || libraryPath.equals("") ? Collections.<String>emptyList() : Arrays.asList(libraryPath.split(DriverItem.PATH_SEPARATOR_REGEX)); //$NON-NLS-1$

			// The paths count as the same only if the count matches and every old path appears
			// among the new ones. Order is ignored, and duplicates in the new list could hide a
			// missing path.
			if (jarPaths.size() == oldLibraryCount) {
				for (int i = 0; i < oldLibraryCount; i++) {
					if (!jarPaths.contains(driverItem.getLibraryPathAt(i))) {
						warnUser = true;
						break;
					}
				}
			} else
				warnUser = true;
			
			if(warnUser) {
				if(MessageDialog.openQuestion(
						shell, 
						DBConnectionMessages.DriverViewer_driverExists,
						MessageFormat.format(DBConnectionMessages.DriverViewer_driverAlreadyLoaded,
						    driverClassName))){
					DriverItem[] loaded;
					
					try {
						loaded = createDriverItems(new String[] { driverClassName },
								new String[][] { jarPaths.toArray(new String[0]) });
					} catch (DriverLoadException e) {
						loaded = e.getDriverItems();
						MessageDialog.openWarning(
								shell, 
								DBConnectionMessages.DriverViewer_driverLoadError, 
								e.getMessage());
					}
					
					// The old definition is removed only when a new one was built, so a failed
					// reload keeps the existing driver.
					if(loaded.length < 1){
						showStatusMessage(DBConnectionMessages.DriverViewer_driverCouldnotBeLoaded);
						return false;
					}else{
						// The replacement drops the old item with its properties. Unlike
						// loadDriversFromJar, no properties are copied over.
						UserDriversItem.EXTERNAL_ROOT.removeChild((DriverTreeNode) driverItem);
						UserDriversItem.EXTERNAL_ROOT.addDrivers(loaded);
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Creates default drivers ( jdbc specific drivers registered to JdbcDriverFactory class )
	 * and loads them to viewer
	 *
	 */
	private void initDrivers(DriverTreeFilter filter){
		// EXTERNAL_ROOT is shared static state. Every new viewer clears it and rebuilds it, so all
		// viewers show the same tree.
		UserDriversItem.EXTERNAL_ROOT.clearDrivers();
		//load all defined drivers
		loadJdbcDrivers(filter);
		//load drivers from previous session
		restoreSavedDrivers();
	}
	
	/**
	 * Create UI for driver definition editation
	 */
	private void createTree(Composite superParent, boolean allowUserDrivers) {
		Composite parent = new Composite(superParent, SWT.NONE);
		GridLayout parentLayout = new GridLayout(2,false);
		parent.setLayout(parentLayout);
		
		Tree tree = new Tree(parent,
				SWT.SINGLE
	   | SWT.H_SCROLL
	   | SWT.V_SCROLL
	   | SWT.BORDER
	   | SWT.FULL_SELECTION
		  );
		GridData gd = new GridData(1809);
		tree.setLayoutData(gd);
		
		TableLayout layout = new TableLayout();
		layout.addColumnData(new ColumnWeightData(50, 350, true));
		layout.addColumnData(new ColumnWeightData(50, 300, true));
		
		
		tree.setLayout(layout);
		new TreeColumn(tree,SWT.LEFT); //driver name
		new TreeColumn(tree,SWT.LEFT); //driver properties or class librarys


		viewer = new TreeViewer(tree);

		//create toolbar
		ToolBar toolBar = createToolBar(parent);
		toolBar.setVisible(allowUserDrivers);
		toolBar.setLayoutData(new GridData(1041));
		
		viewer.setContentProvider(new DriverContentProvider());
		viewer.setLabelProvider(new DriverLabelProvider());
		viewer.addDoubleClickListener(this);
		//set input
		viewer.setInput(UserDriversItem.EXTERNAL_ROOT);
		
		viewer.refresh(true);
		
		Point p = tree.computeSize(700, SWT.DEFAULT);
		tree.setSize(p);
	}

	/**
	 * Create buttons and set event handling listeners for them
	 */
	private ToolBar createToolBar(Composite parent){
		ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.VERTICAL);
		toolBarManager = new ToolBarManager(toolBar);
		
		// add jar
		{
			DriverAction action = new LoadDriversFromJarAction(this);
			action.setImageDescriptor(IconRegistry.getDescriptor("icons/addField.gif"));
			action.setAccelerator('+');
			action.setToolTipText(DBConnectionMessages.DriverViewer_loadDriverFromJar);
			action.setEnabled(!ExtensionLoader.ProductEdition.isCommunity(GuiPlugin.getCloverProduct()));
			toolBarManager.add(action);
		}
		// add driver manually
		{
			DriverAction action = new AddDriverManuallyAction(this);
			action.setImageDescriptor(IconRegistry.getDescriptor("icons/jdbc-driver-add-16.png"));
			action.setAccelerator('m');
			action.setToolTipText(DBConnectionMessages.DriverViewer_addDriverManually);
			action.setEnabled(!ExtensionLoader.ProductEdition.isCommunity(GuiPlugin.getCloverProduct()));
			toolBarManager.add(action);			
		}

		// add library to driver
		{
			DriverAction action = new AddLibraryToDriverAction(this);
			action.setImageDescriptor(IconRegistry.getDescriptor("icons/add-library-16.png"));
			action.setDisabledImageDescriptor(IconRegistry.getDescriptor("icons/add-library-disabled-16.png"));
			action.setAccelerator('a');
			action.setToolTipText(DBConnectionMessages.DriverViewer_addJarToDriverClassPath);
			action.setEnabled(!ExtensionLoader.ProductEdition.isCommunity(GuiPlugin.getCloverProduct()));
			toolBarManager.add(action);
		}
		// delete selected
		{
			DriverAction action = new RemoveSelectedAction(this);
			action.setImageDescriptor(IconRegistry.getDescriptor("icons/remove-16.png"));
			action.setDisabledImageDescriptor(IconRegistry.getDescriptor("icons/remove-disabled-16.png"));
			action.setAccelerator('d');
			action.setToolTipText(DBConnectionMessages.DriverViewer_removeSelected);
			action.setEnabled(!ExtensionLoader.ProductEdition.isCommunity(GuiPlugin.getCloverProduct()));
			toolBarManager.add(action);			
		}
		
		toolBarManager.update(true);
		
		return toolBar;
	}
	
	/**
	 * Method asks user to specify driver jar and then loads driver 
	 * available in the jar to viewer
	 */
	final Collection<Class<Driver>> loadDriversFromJar() {
		//show dialog for jar specification
		URLDialogConfiguration conf = new URLDialogConfiguration(graph);
		conf.setSingleURL(false);
		String resultString = ResourceUtil.getStringFromURLDialog(shell, conf);
		if(resultString == null) return null;
		
		//cycle through path split by PATH_SEPARATOR
		String[] jarPaths = resultString.split(DriverItem.PATH_SEPARATOR_REGEX);
		UserDriversItem parentItem = UserDriversItem.EXTERNAL_ROOT;
		
		Collection<Class<Driver>> availableDrivers = null;
		
		try {
			availableDrivers = findDriverClasses(resultString);
			
			for (Class<Driver> driver : availableDrivers) {
				// check if driver is already loaded
				DriverItem existingItem = (DriverItem) parentItem.findDriver(driver.getName());
				DriverItem newItem;
				
				if (existingItem != null) { 
					boolean result = MessageDialog.openQuestion(
							shell, 
							DBConnectionMessages.DriverViewer_driverDefinitionCollision, 
							MessageFormat.format(
									DBConnectionMessages.DriverViewer_alreadyLoadedUpdateDriverReference, 
									driver.getName()));
					
					if (!result) continue;
					
					//create and insert new driver definition  
					newItem = new DriverItem(parentItem, driver.getName(), jarPaths);
					
					//copy properties of first driver definition
					Properties existingProps = existingItem.getProperties();
					if (existingProps != null) {
						//cycle through properties of first driver definition
						Iterator<Object> iter = existingProps.keySet().iterator();
						while(iter.hasNext()) {
							String name = (String) iter.next();
							//insert property to new driver definition
							newItem.setProperty(name, existingProps.getProperty(name));
						}
					}
					
					//remove first driver definition
					parentItem.removeChild((DriverTreeNode) existingItem);
				} else {
					newItem = new DriverItem(parentItem, driver.getName(), jarPaths);
				}
				//add
				parentItem.addDriver(newItem);
			}
		} catch(CloverRuntimeException e) {
			showStatusMessage(e.getMessage());
		}
		// This returns null if the scan threw, or the cached set, which may be empty.
		return availableDrivers;
	}
	
	/**
	 * Method opens a dialog where user can manually specify JDBC database driver class name
	 * and add new driver definition to table.
	 */
	final void addDriverManually() {
	    InputDialog dialog = new InputDialog(shell, 
				DBConnectionMessages.DriverViewer_addJdbcDriverManually, 
				DBConnectionMessages.DriverViewer_enterClassName, 
				null, 
				null);
		
		int result = dialog.open();
		
		if (result != Dialog.OK) return;
		
		String driverClassname = dialog.getValue();
		UserDriversItem root = UserDriversItem.EXTERNAL_ROOT;
		//if driver definition does not exist
		DriverTreeNode existingItem = root.findDriver(driverClassname);
		// A name that already exists is ignored without any message, and there is no check for an
		// empty name.
		if (existingItem == null) {
			SimpleDriverItem newItem = new SimpleDriverItem(root, driverClassname); 
			root.addDriver(newItem);
		}
	}
	
	/**
	 * Method asks user to specify path to jar library needed for currently selected driver.
	 * When the driver is a default driver, an error is reported.
	 *
	 */
	final void addLibraryToDriver(){
		DriverItem driverItem = findDriverItem(getSelectedItem());
		
		if  (driverItem == null) return;
		
		// Drivers with no libraries are the built-in ones, so no jar can be added to them.
		if (driverItem.hasNoLibraries()) {
			showStatusMessage(DBConnectionMessages.DriverViewer_cannotAddLibToDefaultDriver);
			return;
		}
		
		URLDialogConfiguration conf = new URLDialogConfiguration(graph);
		conf.setSingleURL(true);
		String resultString = ResourceUtil.getStringFromURLDialog(shell, conf);
		if(resultString == null) return;
		
		driverItem.addLibraryPath(resultString);
	}
	
	/**
	 * Method allows edit of currently selected driver property. 
	 * It is started by a double click in the viewer.
	 */
	private void editDriverProperty() {
		DriverTreeNode selected = getSelectedItem();
		if (selected == null || !(selected instanceof DriverPropertyItem)) return;
		
		//find driver owning editated property
		DriverItem driver = findDriverItem(selected);
		DriverPropertyItem propertyItem = (DriverPropertyItem)selected;
		
		//start dialog for change property 
		AddPropertyDialog dialog 
			= new AddPropertyDialog(shell, propertyItem.getPropertyName(), propertyItem.getPropertyValue());
		dialog.open();
		
		//if not canceled update value
		String name = dialog.getName();
		
		if (name == null) return;
		
		String value = dialog.getValue();
		
		//if name not changed
		if(propertyItem.getPropertyName().equals(name)){
			//if property not changed then return
			if(propertyItem.getPropertyValue().equals(value))return;

			//just set new value
			driver.setProperty(name, value);
		}else{
			//if new property name collides with another property 
			if(driver.hasProperty(name)){
				boolean result =  MessageDialog.openQuestion(shell, 
					DBConnectionMessages.DriverViewer_propertyExists, 
					MessageFormat.format(DBConnectionMessages.DriverViewer_propertyExistsOverwrite, name));
				
				if(!result) return;
			}
			
			//add new property
			driver.setProperty(name, value);
			//remove old
			driver.removeChild(propertyItem);
		}
	}
	
	final void removeSelected(){
		DriverTreeNode selected = getSelectedItem();
		if(selected == null) return;
		
		if(selected.isRemovable()) {
			selected.getParent().removeChild(selected);
		}
	}

	/** Finds the driver item owning the specified element, else returns null */
	private DriverItem findDriverItem(DriverTreeNode child){
		DriverTreeNode hlp;
		//go to root
		for(hlp = child;hlp != null && !(hlp instanceof DriverItem);hlp = hlp.getParent());
		
		if (hlp == null) return null;

		return (DriverItem) hlp;
	}
	
	/** Refresh driver file viewer */
	public void refreshViewer(){
		viewer.refresh();
	}
		
	/** @return Child item which is currently selected in viewer */
	final DriverTreeNode getSelectedItem(){
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		
		if (selection.isEmpty()) return null;
		
		return (DriverTreeNode) selection.getFirstElement();
	}
	
	/**
	 * Saves preferences
	 */
	public void savePreferences() {
		DriverItem item = null;
		
		IPreferenceStore store = GuiPlugin.getDefault().getPreferenceStore();
		DriverTreeNode[] children = UserDriversItem.EXTERNAL_ROOT.getChildren();
		
		String className = null;
		StringBuffer driverNames = new StringBuffer();
		
		// Saves the list of driver class names and the library path of each driver
		for (int i = 0; i < children.length; i++) {
			// The cast assumes every top-level child is a DriverItem, and that includes
			// SimpleDriverItem.
			item = (DriverItem) children[i];

			// Drivers with no libraries, such as the built-in specific drivers, are never saved
			// and so are not restored. Each saved driver's path goes under a key equal to its
			// class name.
			if (item.hasNoLibraries()) continue;

			className = item.getDriverClassName();
			driverNames.append(DRIVER_SEPARATOR + className);
			store.setValue(className, item.getLibraryPath());
		}

		store.setValue(JDBC_DRIVERS_KEY, driverNames.toString());
		GuiPlugin.getDefault().savePluginPreferences();
	}

	/**
	 * Creates driver items for the given class names and their library paths.
	 */
	private DriverItem[] createDriverItems(String[] driverClassNames, String[][] jarPaths) throws DriverLoadException {
		List<DriverTreeNode> driverItems = new ArrayList<DriverTreeNode>();
		
		int total = driverClassNames.length;
		for (int i = 0; i < total; i ++) {
			driverItems.add(new DriverItem(UserDriversItem.EXTERNAL_ROOT, driverClassNames[i], jarPaths[i]));
		}
		
		return driverItems.toArray(new DriverItem[driverItems.size()]);
	}

	 /**
	  * Restore saved definitions from preferences
	  */
	private void restoreSavedDrivers() {
		IPreferenceStore store = GuiPlugin.getDefault().getPreferenceStore();
		String driverName = null;

		if (!store.contains(JDBC_DRIVERS_KEY)) return;

		//read list of all class names
		StringTokenizer driverTokenizer = new StringTokenizer(store.getString(JDBC_DRIVERS_KEY), DRIVER_SEPARATOR);

		List<String> classNamesList = new ArrayList<String>();
		// list of driver library paths
		String[][] driverLibs = new String[driverTokenizer.countTokens()][];
		// for every single driver - it's library paths
		List<String> driverSpecificLibs = new ArrayList<String>();
		String lib = null;
		int driverIndex = 0;
		
		while (driverTokenizer.hasMoreTokens()) {
			driverName = driverTokenizer.nextToken();
			String libraries = store.getString(driverName);
			//cycle all jar libraries
			StringTokenizer libTok = new StringTokenizer(libraries, DriverItem.PATH_SEPARATOR_REGEX);
			// This one list is reused for every driver, which works because toArray copies its
			// contents before the next clear().
			driverSpecificLibs.clear();
			classNamesList.add(driverName);

			while (libTok.hasMoreElements()) {
				lib = libTok.nextToken();
				if (lib.length() > 0) driverSpecificLibs.add(lib);
			}
			//adds library list for driver - library list
			driverLibs[driverIndex++] = driverSpecificLibs.toArray(new String[driverSpecificLibs.size()]);
		}
		String[] driverClassNames = classNamesList.toArray(new String[classNamesList.size()]);

		try {
			UserDriversItem.EXTERNAL_ROOT.addDrivers(createDriverItems(driverClassNames, driverLibs));
		} catch (DriverLoadException e) {
			// If some drivers fail to build, those that did build are still added.
			UserDriversItem.EXTERNAL_ROOT.addDrivers(e.getDriverItems());
		}
	}

	/**
	 * Takes jdbc drivers registered to JdbcDriverFactory and creates driver items with 
	 * these drivers to viewer
	 */
	private void loadJdbcDrivers(DriverTreeFilter filter) {
		JdbcDriverDescription[] drivers = JdbcDriverFactory.getAllJdbcDriverDescriptors();
		
		for(JdbcDriverDescription driver: drivers) {
			if (filter.accept(driver)) {
				UserDriversItem.EXTERNAL_ROOT
						.addDriver(new DriverDescriptionItem(UserDriversItem.EXTERNAL_ROOT, driver));
			}
		}
	}

	/**
	 * Writes a message into status bar if it has been defined
	 * @param message
	 */
	private void showStatusMessage(String message) {
		// The value 3 is passed through to the sink unchanged.
		if (messageHandler != null)	messageHandler.showMessage(message, 3);
	}
	
	/** @param driverName - selects driver of given name if exists else do nothing*/
	public void selectDriver(String driverName){
		if(driverName == null) return;
		
		DriverTreeNode item = UserDriversItem.EXTERNAL_ROOT.findDriver(driverName);
		
		if (item != null) {
			viewer.setSelection(new StructuredSelection(item),true);
		}
	}
	
	public void setDriverProperties(String driverName, Properties properties) {
		//find driver
		DriverItem item = (DriverItem)UserDriversItem.EXTERNAL_ROOT.findDriver(driverName);
		
		//if exists
		if(item != null) {
			//set property
			Iterator<Map.Entry<Object, Object>> iter = properties.entrySet().iterator();
			
			while(iter.hasNext()) {
				Map.Entry<Object, Object> propertyElement = iter.next();
				// Keys and values are cast to String, so Properties holding non-string entries
				// would throw ClassCastException.
				item.setProperty((String)propertyElement.getKey(), (String)propertyElement.getValue());
			}
		}

		//reflect changes in viewer 
		refreshViewer();
	}

	/**
	 * Content provider for driver viewer.
	 */
	private class DriverContentProvider implements ITreeContentProvider{
		public Object[] getChildren(Object parentElement) {
			return ((DriverTreeNode) parentElement).getChildren();
		}

		public Object getParent(Object element) {
			return ((DriverTreeNode) element).getParent();
		}

		public boolean hasChildren(Object element) {
			return ((DriverTreeNode) element).hasChildren();
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
	
	/**
	 * Label provider for driver viewer.
	 * @see org.eclipse.jface.viewers.ILabelProvider
	 */
	private class DriverLabelProvider extends LabelProvider implements ITableLabelProvider {

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(Object, int)
		 */
		public Image getColumnImage(Object element, int columnIndex) {

			if(columnIndex == 0){
				if (element instanceof LibraryPathItem) return IconRegistry.getImage("icons/driver-library-16.png");
				if (element instanceof DriverItem) return IconRegistry.getImage("icons/jdbc-driver-16.png");
				if (element instanceof DriverPropertiesItem) return IconRegistry.getImage("icons/driver-properties-16.png");
				if (element instanceof LibrariesItem) return IconRegistry.getImage("icons/driver-libraries-16.png");
			}	
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(Object, int)
		 */
		public String getColumnText(Object element, int columnIndex) {
			// Only two columns are created in createTree.
			Assert.isTrue(columnIndex < 2, DBConnectionMessages.DriverViewer_unknownColumnViewer);
			return ((DriverTreeNode) element).getText(columnIndex);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IDoubleClickListener#doubleClick(org.eclipse.jface.viewers.DoubleClickEvent)
	 */
	public void doubleClick(DoubleClickEvent event) {
		editDriverProperty();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		updateToolBarActions(event);
	}
	
	/**
	 * Updates actions states regarding to current selection.
	 * 
	 * Calls {@link DriverAction#executeAction()} for every
	 * {@link DriverAction}.
	 * 
	 * @param e
	 */
	private void updateToolBarActions(SelectionChangedEvent e) {
		//get actions
		IContributionItem[] items = toolBarManager.getItems();
		
		//cycle through
		for(int i = 0; i < items.length; i++){
			//if not action
			if(!(items[i] instanceof ActionContributionItem)) continue;
			
			//get driver action
			IAction action = ((ActionContributionItem)items[i]).getAction();
			//refresh availability
			((DriverAction)action).executeAction();
		}
	}

	/**
	 * Current project URL
	 *
	 */
	public void setProjectURL(URL projectURL) {
		this.projectURL = projectURL;
	}
	
	/**
	 * @return Current project URL
	 */
	public URL getProjectURL() {
		return projectURL;
	}
	
	/**
	 * Results are cached per exact path string, so the same jars given in another order or with
	 * other separators are scanned again. The set is put in the cache only once the scan has
	 * finished, so a scan that throws is tried again on the next call.
	 */
	public synchronized Collection<Class<Driver>> findDriverClasses(String driverPaths) throws CloverRuntimeException {
		if (driverCache.containsKey(driverPaths)) {
			return driverCache.get(driverPaths);
		}
		
		Set<Class<Driver>> drivers = new HashSet<Class<Driver>>();

        List list = new ArrayList<String>(Arrays.asList(driverPaths.split(DriverItem.PATH_SEPARATOR_REGEX)));

        
        File[] files = new File[list.size()];
        URL[] urls = new URL[list.size()];
        URLConnection[] connections = new URLConnection[list.size()];
        
        //resolve driver files
        prepareDriverFiles(list, files, urls, connections);
        
        for (int i = 0; i < list.size(); i++) {
	    	 ZipFile file = null;
	    	 try {
	    	     file = new ZipFile(files[i].getAbsolutePath());
	    	
	    	     Enumeration enumeration = file.entries();
	    
	    	     // The loader gets every URL in the list, not just the current jar, so a driver
	    	     // class can resolve dependencies from the other jars. A new loader is made for
	    	     // each jar being scanned.
	    	     GreedyURLClassLoader loader = new GreedyURLClassLoader(urls);

	    	     while (enumeration.hasMoreElements()) {
		             ZipEntry entry = (ZipEntry) enumeration.nextElement();
		
		             if (entry.isDirectory()) continue;

		             String name = entry.getName();
		             int lastIndexOf = name.lastIndexOf('.');
		
		             if (lastIndexOf == -1 || !"class".equals(name.substring(lastIndexOf+1))) continue;
		
		             // The entry path becomes a binary class name: for "org/x/Drv.class",
		             // lastIndexOf points at ".class", so the substring is "org.x.Drv". The index
		             // still holds because replacing '/' with '.' keeps the length.
		             String className = entry.getName().replace( '/', '.');

		             try {
		                 Class driverClass = loader.loadClass(className.substring(0, lastIndexOf));
		                 if (Driver.class.isAssignableFrom(driverClass)) {
		                     // A class is kept only if it implements java.sql.Driver and can be
		                     // created through a no-argument constructor. Any other Throwable
		                     // while loading or creating it skips just that class.
		                     driverClass.newInstance(); // if the driver does not have a constructor with empty parameter list, this throws an exception and the driver is not added to the list
		                     drivers.add(driverClass);
		                 }
		             } catch (UnsupportedClassVersionError e) {
		            	 // UnsupportedClassVersionError is rethrown instead of being swallowed
		            	 // with the other errors. It reaches the outer handler, which turns it
		            	 // into a CloverRuntimeException naming the jar.
		            	 throw e;
		             } catch (Throwable e) {
		             }
	             }
	        } catch (Exception e) {
	            // Clearing the connection stops the finally block from closing its jar file after
	            // a failure. Any failing jar aborts the whole scan.
	            connections[i] = null;
	            GuiPlugin.log(e);
	            throw new CloverRuntimeException(MessageFormat.format(DBConnectionMessages.DriverViewer_failedToLoadDriverFrom, list.get(i)), e);
	        } catch (UnsupportedClassVersionError e) {
	        	connections[i] = null;
	        	GuiPlugin.logErrorMessage(DBConnectionMessages.DriverViewer_failedToLoadClassUnsupportedClassVersion, e);
	        	throw new CloverRuntimeException(MessageFormat.format(DBConnectionMessages.DriverViewer_failedToLoadClassFromJarUnsupportedClassVersion, list.get(i)), e);
	        } finally {
	            if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        GuiPlugin.log(e);
                    }
	            }
                // Only non-local resources open a connection, so this closes the cached jar that
                // the jar: URL connection holds open on the temporary copy.
                if (connections[i] != null) {
                    //close the jar file opened by the connection
                    try {
                        ((JarURLConnection)connections[i]).getJarFile().close();
                    } catch (IOException e) {
                        GuiPlugin.log(e);
                    }
                }
	            
	        }
        }
        
        driverCache.put(driverPaths, drivers);
        return drivers;
    }
	
	/**
	 * Resolves files and URLs of the drivers. For non-local projects the drivers are copied
	 * into temporary files and connections to them are opened.
	 * 
	 * @param list
	 * @param files
	 * @param urls
	 * @param connections
	 */
	private void prepareDriverFiles(List<String> list, File[] files, URL[] urls, URLConnection[] connections) {
        for (int i = 0; i < list.size(); i++) {
        	// Local projects use the resource file in place. Anything else, including a null
        	// graph, is copied into a temporary jar first. If resolving fails, it is only logged,
        	// so files[i] or urls[i] stay null and the scan later fails on that index.
        	if (graph != null && ProjectUtils.isLocal(graph.getContainer().getProject())) {
        		try {
                    files[i] = FileUtils.getJavaFile(null, ResourceUtil.getResource(graph, list.get(i)).toURL().toString());
                	urls[i] = ResourceUtil.getResource(graph, files[i].toURI().toString()).toURL();
				} catch (Exception e) {
					GuiPlugin.log(e);
				}
        	} else {
        		FileOutputStream output = null;
        		InputStream input = null;
        		try {
                    File file = File.createTempFile("driver_viewer", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
                    file.deleteOnExit();
                    files[i] = file;
        			// This builds a URL of the form "jar:file:/tmp/driver_viewer123.jar!/", which
        			// points at the root of the copied archive so the class loader can read its
        			// entries.
        			urls[i] = new URL("jar", "", MessageFormat.format("{0}!/", files[i].toURI().toString()));
                    output = new FileOutputStream(files[i]);  
                    input = ResourceUtil.getResource(graph, list.get(i)).getInputStream();
                    byte[] buffer = new byte[16 * 1024];
                    int read; 
                    while ((read=input.read(buffer)) > -1) {
                        output.write(buffer, 0, read);
                    }
                    // The copy has to be complete before the connection is opened on it.
                    output.flush();
                    connections[i] = urls[i].openConnection();
    	            // Caching is kept on so that getJarFile() in findDriverClasses gives the same
    	            // open JarFile that the loader used, and it can be closed there.
    	            connections[i].setUseCaches(true);
				} catch (Exception e) {
					GuiPlugin.log(e);
				} finally {
					if (input != null) {
    					try {
							input.close();
						} catch (IOException e) {
							GuiPlugin.log(e);
						}
    				}
    				if (output != null) {
    					try {
    						output.close();
						} catch (IOException e) {
							GuiPlugin.log(e);
						}
    				}
				}
        	}
        }
	}

	static DriverItem findDriverItem(DriverViewer viewer, DriverTreeNode node) {
		return viewer.findDriverItem(node);
	}
}
