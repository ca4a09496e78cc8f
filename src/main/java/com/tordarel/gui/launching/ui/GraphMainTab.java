/*
 * Eclipse launch configuration tab that edits how a graph is run: the project, the graph file, and
 * either a local-run option set or a shorter set for other runs, chosen once by the constructor
 * flag. createControl builds only the widgets for that mode, and initializeFrom, performApply and
 * setDefaults branch on the same flag, so they only touch widgets that were created.
 * initializeFrom copies launch attributes into widgets, performApply writes the widget state back
 * under the same attribute keys, and isValid checks the widget text before a launch. Every text
 * change or checkbox click calls updateLaunchConfigurationDialog, which makes the hosting launch
 * dialog refresh and re-check this tab.
 */
package com.tordarel.gui.launching.ui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.wizard.RestrictedFileDialog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.aldetec.util.file.FileUtils;

/**
* Main tab of a graph launch configuration.
*
 */
public class GraphMainTab extends AbstractLaunchConfigurationTab {
    
	/**
	 * Each TextResource here is created from the GraphEditor resources with a key and a default
	 * text; toString() is called while widgets are built, so the text is read when the control is
	 * created. An ampersand marks the next letter as the SWT mnemonic.
	 */
	private static final TextResource TAB_NAME = GraphEditor.getResources().createText("ETLGraphMainTab.TabName", "&Main");

	private static final TextResource PROJECT_LABEL = GraphEditor.getResources().createText("ETLGraphMainTab.ProjectLabel", "&Project:");
	
	private static final TextResource GRAPH_LABEL = GraphEditor.getResources().createText("ETLGraphMainTab.GraphLabel", "Graph");
	
	private static final TextResource GRAPH_NAME_ERROR = GraphEditor.getResources().createText("ETLGraphMainTab.ErrorMessage1", "Graph name is required parameter.");
	
	private static final TextResource TRACKING_ERROR = GraphEditor.getResources().createText("ETLGraphMainTab.ErrorMessage2", "Tracking parameter is not valid number."); 

	private static final TextResource PARAMETER_FILE_LABEL = GraphEditor.getResources().createText("ETLGraphMainTab.ParameterFileLabel", "&Parameter file (-cfg):");

	private static final TextResource BROWSE_BUTTON = GraphEditor.getResources().createText("ETLGraphMainTab.BrowseButton", "&Browse...");

	private static final TextResource SEARCH_BUTTON = GraphEditor.getResources().createText("ETLGraphMainTab.SearchButton", "Searc&h...");

	private static final TextResource PARAMETER_FILE_BUTTON = GraphEditor.getResources().createText("ETLGraphMainTab.ParameterFileButton", "Search...");
	
	private static final TextResource VERBOSE_BUTTON = GraphEditor.getResources().createText("ETLGraphMainTab.VerboseButton", "Verbose (-v)");

	private static final TextResource INFO_BUTTON = GraphEditor.getResources().createText("ETLGraphMainTab.InfoButton", "Info (-info)");
	
	private static final TextResource SKIP_CHECK_CONFIG_BUTTON = GraphEditor.getResources().createText("ETLGraphMainTab.SkipCheckConfigButton", "Skip checkConfig (-skipcheckconfig)");
	
	private static final TextResource TRACKING_LABEL = GraphEditor.getResources().createText("ETLGraphMainTab.TrackingLabel", "Tracking [s] (-tracking):");

	private static final TextResource PASSWORD_LABEL = GraphEditor.getResources().createText("ETLGraphMainTab.Password", "Password (-pass):");
	
	private static final TextResource LOGGING_BUTTON = GraphEditor.getResources().createText("ETLGraphMainTab.LoggingButton", "Logging (-loghost)");

	private static final TextResource NO_JMX_BUTTON = GraphEditor.getResources().createText("ETLGraphMainTab.NoJMXButton", "Turn off JMX (-noJMX)");
	
	private static final TextResource SERVER_MODE_BUTTON = GraphEditor.getResources().createText("ETLGraphMainTab.ServerModeButton", "Server mode (-server)");

	private static final TextResource PROJECT_DIALOG_TITLE = GraphEditor.getResources().createText("ETLGraphMainTab.SelectionProjectDialogTitle", "Select project");

	private static final TextResource ENGINE_PATH_LABEL = GraphEditor.getResources().createText("ETLGraphMainTab.EnginePathLabel", "&Engine path:");
	
	private static final TextResource ENGINE_LOCATION_LABEL = GraphEditor.getResources().createText("ETLGraphMainTab.EngineLocationLabel", "Engine location");
	
	private static final TextResource HEAP_SIZE_LABEL = GraphEditor.getResources().createText("ETLGraphMainTab.HeapSizeLabel", "Java memory size, MB (-Xmx):");
	
	private static final TextResource LOG_LEVEL_LABEL = GraphEditor.getResources().createText("ETLGraphMainTab.LogLevelLabel", "Log level (-loglevel):");

	private static final TextResource CLEAR_TEMP_FILES_LABEL = GraphEditor.getResources().createText("ETLGraphMainTab.ClearTempFilesLabel", "Delete obsolete temp files");
	
	/**
	 * Project and graph widgets always exist after createControl. Parameter, tracking, password,
	 * engine and most checkbox widgets exist only for a local run. clearTempFilesButton exists
	 * only otherwise. skipCheckConfigButton and logLevelCombo exist in both modes.
	 */
	private Label projectNameLabel;
	
	private Text projectText;
	
	private Button projectBrowseButton;
	
	private Label mainTypeLabel;
	
	private Text mainTypeText;
	
	private Button mainTypeSearchButton;

	private Button defaultEngineButton;
	
	private Button verboseButton;

	private Button infoButton;
	
	private Button skipCheckConfigButton;

	private Label parameterFileLabel;
	
	private Text parameterFileText;
	
	private Button parameterFileBrowseButton;
	
	private Label trackingLabelWidget;
	
	private Text trackingText;

	private Label passwordLabelWidget;
	
	private Text passwordText;
	
	private Label enginePathLabelWidget;
	
	private Text enginePathText;
	
	private Button enginePathBrowseButton;

	private CCombo logLevelCombo;
	
	private Button serverModeButtonWidget;

	private Spinner heapSizeSpinner;

	private Button noJmxButton;

	private Button loggingButton;
	
	private Button clearTempFilesButton;
	
	/**
	 * Shared by every text field, the spinner and the log level combo; it asks the launch dialog
	 * to refresh, which leads the framework to call isValid again and update the error message and
	 * buttons.
	 */
	private ModifyListener modifyListener = new ModifyListener() {
        public void modifyText(ModifyEvent e) {
            updateLaunchConfigurationDialog();
        }
    };
	
    /**
     * One listener for all buttons, dispatched by comparing the event source to the widget fields
     * by identity. Checkboxes only trigger a dialog refresh; the project, graph and parameter-file
     * buttons open selection dialogs. enginePathBrowseButton is registered here too but matches no
     * branch; its directory dialog comes from its own listener.
     */
    private SelectionAdapter selectionListener = new SelectionAdapter() {

		@Override
		public void widgetSelected(SelectionEvent e) {
		    Object source = e.getSource();
		    if (source == mainTypeSearchButton) {
		        browseMainType();
		    } else if (source == projectBrowseButton) {
		        fillProjectName();
			} else if (source == defaultEngineButton ||
					source == loggingButton ||
					source == verboseButton ||
					source == infoButton ||
					source == skipCheckConfigButton ||
					source == clearTempFilesButton ||
					source == serverModeButtonWidget ||
					source == noJmxButton) {
				updateLaunchConfigurationDialog();
			} else if (source == parameterFileBrowseButton) {
				browseParameterFile();
			}
		}
    };
	
    /**
     * Whether the tab is created for a local run. Only a local run offers the parameter file (-cfg),
     * tracking (-tracking) and engine options.
     */
	private boolean localRun;
	private Image icon;

	/**
	 * Used for the graph row label and the graph dialog title; setGraphLabelText must run before
	 * createControl for the label to change.
	 */
	private String graphLabelText = GRAPH_LABEL.toString();
	/**
	 * File extension passed as the only filter to the graph selection dialog; it is read each time
	 * that dialog opens, so the setter takes effect at any time.
	 */
	private String graphExtension = "grf";
	
	/**
	 * localRun fixes which widgets createControl builds and which attributes are loaded and saved;
	 * icon is returned unchanged by getImage.
	 */
	public GraphMainTab(boolean localRun, Image icon) {
		this.localRun = localRun;
		this.icon = icon;
	}
	
	/**
	 * The row label is built from this text inside createControl, so a later call only changes the
	 * title of the graph selection dialog.
	 */
	public void setGraphLabelText(String graphLabel) {
		this.graphLabelText = graphLabel;
	}
	
	public void setGraphExtension(String graphFileExtension) {
		this.graphExtension = graphFileExtension;
	}
	
	/**
	 * Builds one composite with a three-column grid: the project and graph rows first, then either
	 * the local-run parameter block or the shorter run-option block.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite projComp = new Composite(parent, SWT.NONE);
		setControl(projComp);
		
		createProjectControls(projComp);
		
		if (localRun) {
			createParameterControls(projComp);
		} else {
			createRunOptionControls(projComp);
		}
	}
	
	/**
	 * Lays out two rows of label, text field and push button in a three-column grid. The project
	 * field uses FILL_HORIZONTAL, which also grabs spare width, so the middle column stretches
	 * with the dialog and the other rows line up with it. The returned composite is the same one
	 * passed in.
	 */
	private Composite createProjectControls(Composite projComp) {
		Font font = projComp.getFont();
		GridLayout projLayout = new GridLayout();
		projLayout.numColumns = 3;
		projComp.setLayout(projLayout);
		projComp.setFont(font);

		projectNameLabel = new Label(projComp, SWT.NONE);
		projectNameLabel.setText(PROJECT_LABEL.toString());
		GridData gd = new GridData();
		projectNameLabel.setLayoutData(gd);
		projectNameLabel.setFont(font);
		
		projectText = new Text(projComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		projectText.setLayoutData(gd);
		projectText.setFont(font);
		projectText.addModifyListener(modifyListener);
		
		projectBrowseButton = createPushButton(projComp, BROWSE_BUTTON.toString(), null);
		projectBrowseButton.addSelectionListener(selectionListener);
		
		mainTypeLabel = new Label(projComp, SWT.NONE);
		mainTypeLabel.setText(graphLabelText + ":");
		mainTypeLabel.setLayoutData(new GridData());
		mainTypeLabel.setFont(font);

		mainTypeText = new Text(projComp, SWT.SINGLE | SWT.BORDER);
		// HORIZONTAL_ALIGN_FILL fills the cell without grabbing space; the width comes from the
		// project field in the same column.
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		mainTypeText.setLayoutData(gd);
		mainTypeText.setFont(font);
		mainTypeText.addModifyListener(modifyListener);
		
		mainTypeSearchButton = createPushButton(projComp, SEARCH_BUTTON.toString(), null);
		mainTypeSearchButton.addSelectionListener(selectionListener);
		
		return projComp;
	}
	
	/**
	 * Adds local-run rows to the three-column grid, then a nested four-column checkbox grid, then
	 * the engine-path row. Widgets in the nested grid fill it left to right: logging, no JMX, heap
	 * label and spinner on the first row; verbose, server mode, log level label and combo on the
	 * second; info and the two-column skip-check box on the third.
	 */
	private void createParameterControls(Composite projComp) {
		Font font = projComp.getFont();

		parameterFileLabel = new Label(projComp, SWT.NONE);
		parameterFileLabel.setText(PARAMETER_FILE_LABEL.toString());
		parameterFileLabel.setLayoutData(new GridData());
		parameterFileLabel.setFont(font);
		
		parameterFileText = new Text(projComp, SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		parameterFileText.setLayoutData(gd);
		parameterFileText.setFont(font);
		parameterFileText.addModifyListener(modifyListener);
		
		parameterFileBrowseButton = createPushButton(projComp, PARAMETER_FILE_BUTTON.toString(), null);
		parameterFileBrowseButton.addSelectionListener(selectionListener);
		
		trackingLabelWidget = new Label(projComp, SWT.NONE);
		trackingLabelWidget.setText(TRACKING_LABEL.toString());
		trackingLabelWidget.setLayoutData(new GridData());
		trackingLabelWidget.setFont(font);

		trackingText = new Text(projComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		trackingText.setLayoutData(gd);
		trackingText.setFont(font);
		trackingText.addModifyListener(modifyListener);
		
		// An empty cell fills the third column, so the password label starts on a new row.
		createSpacer(projComp);
		
		passwordLabelWidget = new Label(projComp, SWT.NONE);
		passwordLabelWidget.setText(PASSWORD_LABEL.toString());
		passwordLabelWidget.setLayoutData(new GridData());
		passwordLabelWidget.setFont(font);
		
		// SWT.PASSWORD masks the typed characters; the plain text is still what performApply
		// stores.
		passwordText = new Text(projComp, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		passwordText.setLayoutData(gd);
		passwordText.setFont(font);
		passwordText.addModifyListener(modifyListener);
		
		createSpacer(projComp);
		
		createVerticalSpacer(projComp, 3);
		
		Composite checkboxComposite = new Composite(projComp, SWT.NONE);
		// Spans two of the three outer columns and grabs horizontal space, so the checkbox grid
		// lines up under the text fields.
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		checkboxComposite.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		checkboxComposite.setLayout(layout);
    	
		loggingButton = createCheckButton(checkboxComposite, LOGGING_BUTTON.toString());
		loggingButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		loggingButton.addSelectionListener(selectionListener);

		noJmxButton = createCheckButton(checkboxComposite, NO_JMX_BUTTON.toString());
		noJmxButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		noJmxButton.addSelectionListener(selectionListener);
		noJmxButton.addSelectionListener(selectionListener);
		
		Label heapSizeLabel = new Label(checkboxComposite, SWT.LEFT);
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalIndent = 50;
		heapSizeLabel.setLayoutData(gd);
		heapSizeLabel.setText(HEAP_SIZE_LABEL.toString());

		heapSizeSpinner = new Spinner(checkboxComposite, SWT.BORDER);
		heapSizeSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		// The SWT Spinner defaults to a range of 0 to 100, which is too small for megabytes; the
		// minimum stays 0, which is also the value loadHeapSize uses when the attribute is
		// missing.
		heapSizeSpinner.setMaximum(1000000);
		heapSizeSpinner.addModifyListener(modifyListener);

		verboseButton = createCheckButton(checkboxComposite, VERBOSE_BUTTON.toString());
		verboseButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		verboseButton.addSelectionListener(selectionListener);
		
		serverModeButtonWidget = createCheckButton(checkboxComposite, SERVER_MODE_BUTTON.toString());
		serverModeButtonWidget.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		serverModeButtonWidget.addSelectionListener(selectionListener);

		createLogLevelControl(checkboxComposite);

		infoButton = createCheckButton(checkboxComposite, INFO_BUTTON.toString());
		infoButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		infoButton.addSelectionListener(selectionListener);
		
		createSkipCheckControl(checkboxComposite);
    	
		createVerticalSpacer(projComp, 2);
		
		// The label text includes the product short name from ProductCustomization. Two listeners
		// are attached: the shared one refreshes the dialog, and the inner one turns the
		// engine-path widgets off while the default engine is chosen.
		defaultEngineButton = createCheckButton(projComp, "Use default " + ProductCustomization.getShortProductName() + " engine");
		gd = new GridData();
		gd.horizontalSpan = 3;
		defaultEngineButton.setLayoutData(gd);
		defaultEngineButton.addSelectionListener(selectionListener);
		defaultEngineButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				setEngineControlsEnabled(!defaultEngineButton.getSelection());
			}
		});
		// The checkbox can't be changed when ExtensionLoader reports the product edition from
		// GuiPlugin as community; it then keeps whatever loadDefaultEngine set.
		defaultEngineButton.setEnabled(!ExtensionLoader.ProductEdition.isCommunity(GuiPlugin.getCloverProduct()));
		
		enginePathLabelWidget = new Label(projComp, SWT.NONE);
		enginePathLabelWidget.setText(ENGINE_PATH_LABEL.toString());
		gd = new GridData();
		enginePathLabelWidget.setLayoutData(gd);
		// The engine-path widgets start disabled; loadEnginePath sets their real state from the
		// saved attributes once a configuration is loaded.
		enginePathLabelWidget.setEnabled(false);
		
		enginePathText = new Text(projComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		enginePathText.setLayoutData(gd);
		enginePathText.addModifyListener(modifyListener);
		enginePathText.setEnabled(false);
		
		enginePathBrowseButton = createPushButton(projComp, BROWSE_BUTTON.toString(), null);
		enginePathBrowseButton.addSelectionListener(selectionListener);
		enginePathBrowseButton.setEnabled(false);
		enginePathBrowseButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// DirectoryDialog.open returns null on cancel, so the current path is kept unless
				// a folder was chosen.
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.NONE);
				dialog.setText(ENGINE_LOCATION_LABEL.toString());
				String path = dialog.open();
				if (path != null) {
					enginePathText.setText(path);
				}
			}
		});
	}
	
	/**
	 * Non-local layout: a vertical spacer, then a four-column grid spanning two outer columns. Its
	 * first row holds the two-column skip-check box, the log level label and the combo; its second
	 * row holds the two-column clear-temp-files box.
	 */
	private void createRunOptionControls(Composite projComp) {
		
		createVerticalSpacer(projComp, 3);
		
		Composite checkboxComposite = new Composite(projComp, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		checkboxComposite.setLayoutData(gd);
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		checkboxComposite.setLayout(layout);
    	
		createSkipCheckControl(checkboxComposite);
		
		createLogLevelControl(checkboxComposite);
		
		createClearTempFilesControl(checkboxComposite);
		
	}
	
	private void createClearTempFilesControl(Composite parent) {
		clearTempFilesButton = createCheckButton(parent, CLEAR_TEMP_FILES_LABEL.toString());

		// fillDefaults starts from zero margins; the checkbox is placed at the start, centred
		// vertically, over two of the four columns.
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).span(2, 1).applyTo(clearTempFilesButton);
		clearTempFilesButton.addSelectionListener(selectionListener);
	}

	private void createSkipCheckControl(Composite checkboxComposite) {
		skipCheckConfigButton = createCheckButton(checkboxComposite, SKIP_CHECK_CONFIG_BUTTON.toString());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.horizontalSpan = 2;
		skipCheckConfigButton.setLayoutData(gd);
		skipCheckConfigButton.addSelectionListener(selectionListener);
	}

	/**
	 * Adds two cells to the given four-column grid: a label indented 50 pixels and the combo.
	 */
	private void createLogLevelControl(Composite checkboxComposite) {
		Label logLevelLabel = new Label(checkboxComposite, SWT.LEFT);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.horizontalIndent = 50;
		logLevelLabel.setLayoutData(gd);
		logLevelLabel.setText(LOG_LEVEL_LABEL.toString());

		logLevelCombo = new CCombo(checkboxComposite, SWT.BORDER);
		logLevelCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		// The combo has no SWT.READ_ONLY style, so text can also be typed. The empty first item
		// lets the user clear the choice, and whatever text is shown is stored unchanged as the
		// log level attribute.
		logLevelCombo.setItems(new String[] {"", "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL" });
		logLevelCombo.addModifyListener(modifyListener);
	}
	
	/**
	 * Fills one grid cell with an empty label so the next widget starts on a new row of the
	 * three-column grid.
	 */
	private void createSpacer(Composite projComp) {
		Label emptyLabel = new Label(projComp, SWT.NONE);
		emptyLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	}

	/**
	 * Tracking -1 stands for no value: loadTracking shows it as an empty field, and
	 * getTrackingValue turns an empty field back into -1.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "");
		configuration.setAttribute("com.tordarel.gui.launching.SKIP_CHECK_CONFIG_ATTR", false);
		if (localRun) {
			configuration.setAttribute("com.tordarel.gui.launching.PARAMETER_FILE_ATTR", "");
			configuration.setAttribute("com.tordarel.gui.launching.TRACKING_ATTR", -1);
			// The cast picks the String overload of setAttribute; in the Eclipse launch API a null
			// value removes the attribute, so loadPassword later falls back to an empty field.
			configuration.setAttribute("com.tordarel.gui.launching.PASSWORD_ATTR", (String)null);
			configuration.setAttribute("com.tordarel.gui.launching.LOGGING", true);
			configuration.setAttribute("com.tordarel.gui.launching.VERBOSE_ATTR", false);
			configuration.setAttribute("com.tordarel.gui.launching.INFO_ATTR", false);
			configuration.setAttribute("com.tordarel.gui.launching.SERVER_ATTR", false);
			configuration.setAttribute("com.tordarel.gui.launching.DEFAULT_ENGINE_ATTR", true);
		}
	}

	/**
	 * Fills widgets from the configuration through the load methods. Project, graph, skip-check
	 * and log level are loaded in both modes, and the rest only for the widgets this mode created.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		loadProjectName(configuration);
		loadMainTypeName(configuration);
		loadSkipCheckConfig(configuration);
		loadLogLevel(configuration);
		if (localRun) {
			loadParameterFile(configuration);
			loadTracking(configuration);
			loadPassword(configuration);
			loadLogging(configuration);
			loadVerbose(configuration);
			loadInfo(configuration);
			loadServerMode(configuration);
			loadNoJmx(configuration);
			loadHeapSize(configuration);
			loadDefaultEngine(configuration);
			loadEnginePath(configuration);
		} else {
			loadClearTempFiles(configuration);
		}
	}
	
	/**
	 * Mirrors initializeFrom key for key; a key renamed here must also change in the matching load
	 * method, or the saved value would no longer be shown.
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, projectText.getText());
		configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, mainTypeText.getText());
		configuration.setAttribute("com.tordarel.gui.launching.SKIP_CHECK_CONFIG_ATTR", skipCheckConfigButton.getSelection());
		configuration.setAttribute("com.tordarel.gui.launching.LOGLEVEL_ATTR", logLevelCombo.getText());
		if (localRun) {
			configuration.setAttribute("com.tordarel.gui.launching.PARAMETER_FILE_ATTR", parameterFileText.getText());
			configuration.setAttribute("com.tordarel.gui.launching.TRACKING_ATTR", getTrackingValue());
			configuration.setAttribute("com.tordarel.gui.launching.PASSWORD_ATTR", passwordText.getText());
			configuration.setAttribute("com.tordarel.gui.launching.LOGGING", loggingButton.getSelection());
			configuration.setAttribute("com.tordarel.gui.launching.VERBOSE_ATTR", verboseButton.getSelection());
			configuration.setAttribute("com.tordarel.gui.launching.INFO_ATTR", infoButton.getSelection());
			configuration.setAttribute("com.tordarel.gui.launching.SERVER_ATTR", serverModeButtonWidget.getSelection());
			configuration.setAttribute("com.tordarel.gui.launching.NOJMX_ATTR", noJmxButton.getSelection());
			configuration.setAttribute("com.tordarel.gui.launching.HEAPSIZE_ATTR", heapSizeSpinner.getSelection());
			configuration.setAttribute("com.tordarel.gui.launching.DEFAULT_ENGINE_ATTR", defaultEngineButton.getSelection());
			configuration.setAttribute("com.tordarel.gui.launching.ENGINE_PATH_ATTR", enginePathText.getText());
		} else {
			configuration.setAttribute("com.tordarel.gui.launching.CLEAR_TEMP_FILES_ATTR", clearTempFilesButton.getSelection());
		}
		
	}

	/**
	 * Integer.valueOf is auto-unboxed to int. For example, "30" gives 30, while "", "abc" or " 30"
	 * throw NumberFormatException and give -1, which is stored as no tracking.
	 */
	private int getTrackingValue() {
		try {
			return Integer.valueOf(trackingText.getText());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String getName() {
		return TAB_NAME.toString();
	}
	
	@Override
	public Image getImage() {
		return icon;
	}
	
	/**
	 * Checks the widget text rather than launchConfig. A missing graph name fails in both modes;
	 * for a local run, a non-empty tracking text must parse as an int, so "12a" or "99999999999"
	 * (beyond int range) sets the tracking error. Passing clears any earlier message.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// validate graph name
		if (StringUtils.isEmpty(mainTypeText.getText())) {
			setErrorMessage(GRAPH_NAME_ERROR.toString());
			return false;
		}
		
		// validate tracking parameter
		if (localRun) {
			try {
				String trackingString = trackingText.getText();
				if (!StringUtils.isEmpty(trackingString)) {
					Integer.parseInt(trackingString);
				}
			} catch (NumberFormatException e) {
				setErrorMessage(TRACKING_ERROR.toString());
				return false;
			}
		}
		
		setErrorMessage(null);
		return true;
	}
	
	/**
     * Show a dialog that lets the user select a parameter file.
     * 
     */
    private void browseParameterFile() {
    	FileDialog dialog = new FileDialog(getShell());
    	
    	String actualFile = null;
    	try {
    		actualFile = new URL("file://" + parameterFileText.getText()).getPath();
			if (!new File(actualFile).exists()) {
				actualFile = null;
    		}
		} catch (MalformedURLException e) {
			actualFile = null;
		}
    	
    	if (actualFile == null) {
	    	try {
				// The base is the workspace root's OS path with a trailing slash and the project
				// field text is the relative part. If the URL is malformed, the empty catch leaves
				// actualFile null.
				actualFile = FileUtils.getFileURL(getWorkspaceRoot().getLocation().toOSString() + "/", projectText.getText()).getPath();
				actualFile = com.tordarel.gui.utils.FileUtils.normalizeFilePath(actualFile);
			} catch (MalformedURLException e) {
			}
	    	dialog.setFileName(actualFile);
    	} else {
    		dialog.setFileName(actualFile);
    	}
    	
    	// open() returns null on cancel; a chosen path is normalized before it is written to the
    	// field, which fires the modify listener.
    	String result = dialog.open();
    	if (result != null) {
    		parameterFileText.setText(com.tordarel.gui.utils.FileUtils.normalizeFilePath(result));
    	}
    }
    
    /**
     * Show a dialog that lets the user select a graph.
     * 
     */
    private void browseMainType() {
    	// The dialog only offers files with graphExtension. It is rooted at the project named in
    	// the project field, or at the whole workspace when that field is blank.
    	RestrictedFileDialog dialog = new RestrictedFileDialog(getShell(), "Select " + graphLabelText, new String[] {graphExtension});
    	IJavaProject project = findJavaProject();
    	if (project != null) {    		
	    	dialog.setRootContainer(findJavaProject().getProject());
    	} else {
    		dialog.setRootContainer(getWorkspaceRoot());
    	}
    	// create() must run before ShellUtils.center, because the dialog shell exists only after
    	// it.
    	dialog.create();
    	ShellUtils.center(dialog.getShell());
    	// Only CANCEL leaves the field unchanged; any other return code reads the selected path.
    	if (dialog.open() == Dialog.CANCEL) {
    		return;
    	}
    	// The path is relative to the root container set above, so the stored graph name depends
    	// on which project was selected when the dialog opened.
    	IPath fileName = dialog.getRelativePath();
    	
    	mainTypeText.setText(fileName.toString());
    }

    /**
     * Puts the chosen project's element name into the project field; cancelling the dialog leaves
     * the field unchanged.
     */
    private void fillProjectName() {
        IJavaProject project = selectProject();
        if (project == null) {
            return;
        }
        String projectName = project.getElementName();
        projectText.setText(projectName);
    }
    
    /**
     * Opens a project selection dialog and returns the selected project.
     * 
     */
    private IJavaProject selectProject() {
        // Lists every Java project in the workspace. If the Java model throws, the error is logged
        // and the dialog opens with an empty list instead of failing.
        IJavaProject[] projects;
		try {
			projects = JavaCore.create(getWorkspaceRoot()).getJavaProjects();
		} catch (JavaModelException jme) {
			GuiPlugin.log(jme);
			projects = new IJavaProject[] {};
		}
		ILabelProvider labelProvider = new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT);
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
		dialog.setTitle(PROJECT_DIALOG_TITLE.toString());
		dialog.setMessage("Select " + ProductCustomization.getShortProductName() + " project");
		dialog.setElements(projects);
		
		// Preselects the project currently named in the project field.
		IJavaProject javaProject = findJavaProject();
		if (javaProject != null) {
		    dialog.setInitialSelections(new Object[] { javaProject });
		}
		if (dialog.open() == Window.OK) {
		    return (IJavaProject) dialog.getFirstResult();
		}
		return null;
    }
    
    /**
     * Leading and trailing blanks are ignored, and a blank name gives null.
     * IJavaModel.getJavaProject returns a handle without checking that the project exists, so any
     * non-blank name gives a non-null result.
     */
    private IJavaProject findJavaProject() {
        String projectName = projectText.getText().trim();
        if (projectName.length() < 1) {
            return null;
        }
        
        return getJavaModel().getJavaProject(projectName);
    }
    
    private IJavaModel getJavaModel() {
        return JavaCore.create(getWorkspaceRoot());
    }
    
    private IWorkspaceRoot getWorkspaceRoot() {
    	return ResourcesPlugin.getWorkspace().getRoot();
    }
    
    /**
     * Every load method follows one pattern: the local starts at the same default passed to
     * getAttribute, so a missing attribute or a logged CoreException both leave the widget at that
     * default.
     */
    private void loadProjectName(ILaunchConfiguration config) {
        String projectName = ""; //$NON-NLS-1$
        try {
            projectName= config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
		projectText.setText(projectName);
    }
    
    private void loadMainTypeName(ILaunchConfiguration config) {
        String mainTypeName = ""; //$NON-NLS-1$
        try {
			mainTypeName= config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ""); //$NON-NLS-1$
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
		mainTypeText.setText(mainTypeName);
    }
    
    private void loadDefaultEngine(ILaunchConfiguration config) {
    	boolean defaultEngine = true;
        try {
        	defaultEngine = config.getAttribute("com.tordarel.gui.launching.DEFAULT_ENGINE_ATTR", true);
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
		defaultEngineButton.setSelection(defaultEngine);
    }
    
    private void loadParameterFile(ILaunchConfiguration config) {
    	String parameterFile = ""; //$NON-NLS-1$
        try {
        	parameterFile = config.getAttribute("com.tordarel.gui.launching.PARAMETER_FILE_ATTR", ""); //$NON-NLS-1$
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
        parameterFileText.setText(parameterFile);
    }
    
    /**
     * Only -1 maps to an empty field; any other stored number, including 0, is shown as digits,
     * for example 5 gives "5".
     */
    private void loadTracking(ILaunchConfiguration config) {
    	String trackingString = ""; //$NON-NLS-1$
        try {
        	int tracking = config.getAttribute("com.tordarel.gui.launching.TRACKING_ATTR", -1);
        	if (tracking != -1) {
        		trackingString = Integer.toString(tracking);
        	}
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
        trackingText.setText(trackingString);
    }
    
    private void loadPassword(ILaunchConfiguration config) {
    	String password = ""; //$NON-NLS-1$
        try {
        	password = config.getAttribute("com.tordarel.gui.launching.PASSWORD_ATTR", ""); //$NON-NLS-1$
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
        passwordText.setText(password);
    }
    
    private void loadLogging(ILaunchConfiguration config) {
    	boolean logging = true;
        try {
        	logging = config.getAttribute("com.tordarel.gui.launching.LOGGING", true);
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
		loggingButton.setSelection(logging);
    }
    
    private void loadVerbose(ILaunchConfiguration config) {
    	boolean verbose = false;
        try {
        	verbose = config.getAttribute("com.tordarel.gui.launching.VERBOSE_ATTR", false);
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
		verboseButton.setSelection(verbose);
    }
    
    private void loadInfo(ILaunchConfiguration config) {
    	boolean info = false;
        try {
        	info = config.getAttribute("com.tordarel.gui.launching.INFO_ATTR", false);
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
		infoButton.setSelection(info);
    }
    
    private void loadSkipCheckConfig(ILaunchConfiguration config) {
    	boolean skipCheckConfig = false;
        try {
        	skipCheckConfig = config.getAttribute("com.tordarel.gui.launching.SKIP_CHECK_CONFIG_ATTR", false);
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
		skipCheckConfigButton.setSelection(skipCheckConfig);
    }
    
    /**
     * When the attribute is absent the checkbox is checked.
     */
    private void loadClearTempFiles(ILaunchConfiguration config) {
    	boolean clear = true;
    	try {
    		clear = config.getAttribute("com.tordarel.gui.launching.CLEAR_TEMP_FILES_ATTR", true);
    	} catch (CoreException ce) {
    		GuiPlugin.log(ce);
    	}
    	clearTempFilesButton.setSelection(clear);
    }
    
    private void loadServerMode(ILaunchConfiguration config) {
    	boolean server = false;
        try {
        	server = config.getAttribute("com.tordarel.gui.launching.SERVER_ATTR", false);
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
        serverModeButtonWidget.setSelection(server);
    }
    
    private void loadNoJmx(ILaunchConfiguration config) {
    	boolean noJMX = false;
        try {
        	noJMX = config.getAttribute("com.tordarel.gui.launching.NOJMX_ATTR", false);
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
        noJmxButton.setSelection(noJMX);
    }
    
    /**
     * A missing heap size shows as 0 in the spinner.
     */
    private void loadHeapSize(ILaunchConfiguration config) {
    	int heapSize = 0;
        try {
        	heapSize = config.getAttribute("com.tordarel.gui.launching.HEAPSIZE_ATTR", 0);
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
        heapSizeSpinner.setSelection(heapSize);
    }
    
    private void loadLogLevel(ILaunchConfiguration config) {
    	String logLevel = ""; //$NON-NLS-1$
        try {
        	logLevel = config.getAttribute("com.tordarel.gui.launching.LOGLEVEL_ATTR", ""); //$NON-NLS-1$
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
        // CCombo.setText accepts any text, so a stored level that isn't among the items is still
        // shown.
        logLevelCombo.setText(logLevel);
    }

    private void loadEnginePath(ILaunchConfiguration config) {
    	String enginePath = ""; //$NON-NLS-1$
        try {
        	enginePath = config.getAttribute("com.tordarel.gui.launching.ENGINE_PATH_ATTR", ""); //$NON-NLS-1$
        } catch (CoreException ce) {
			GuiPlugin.log(ce);
        }
        enginePathText.setText(enginePath);
        
        // The enabled state is set here from the stored default-engine flag, because setSelection
        // on the checkbox in loadDefaultEngine doesn't fire its selection listener. For example, a
        // stored false enables the three engine-path widgets.
        try {
			if (config.getAttribute("com.tordarel.gui.launching.DEFAULT_ENGINE_ATTR", true)) {
				setEngineControlsEnabled(false);
			} else {
				setEngineControlsEnabled(true);
			}
		} catch (CoreException ce) {
			GuiPlugin.log(ce);
		}
    }
    
    /**
     * Enables or disables the engine-path label, text field and browse button together, so the
     * three always share one state.
     */
    private void setEngineControlsEnabled(boolean enabled) {
    	enginePathLabelWidget.setEnabled(enabled);
    	enginePathText.setEnabled(enabled);
    	enginePathBrowseButton.setEnabled(enabled);
    }
    
}
