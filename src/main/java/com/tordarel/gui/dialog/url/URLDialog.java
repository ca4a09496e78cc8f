/*
 * A resizable modal dialog for picking one or more URLs, with a resource browser above a result
 * panel in a vertical splitter. Callers may set a configuration and initial URLs before it opens.
 * createDialogArea builds both panels, stores the configuration's graph in URLDialogDataElement's
 * static state, and queues navigation to the first URL. Listeners keep the two panels in step:
 * browsing updates the result elements, and a URL confirmed in the result panel moves the browser.
 * On OK, close checks directory picks and validators before saving history, and getResult or
 * getResultList then give the chosen URLs.
 */
package com.tordarel.gui.dialog.url;

import com.tordarel.gui.URLSelectionComposite;
import com.tordarel.gui.StringValidator;
import com.tordarel.gui.UrlDialogCallback;
import com.tordarel.gui.ResourcePanelBuilder;
import com.tordarel.gui.dialog.ButtonAlignedTrayDialog;
import com.tordarel.gui.dialog.FileURLReadOptions;
import com.tordarel.gui.dialog.ReadFileURLDialog;
import com.tordarel.gui.dialog.url.URLMessageUtils.URLMessageEnum;
import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.dialog.url.resource.data.ResourceAdapter;
import com.tordarel.gui.dialog.url.resource.data.ResourceAdapterFactory;
import com.tordarel.gui.dialog.url.resource.data.Refreshable;
import com.tordarel.gui.dialog.url.resource.panel.AResourcePanel;
import com.tordarel.gui.dialog.url.resource.panel.ResourceFolder;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.HelpSupport;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.graph.ContextProvider;
import org.aldetec.graph.TransformationGraph;

/**
 * An url dialog.
 * 
 */
public class URLDialog extends ButtonAlignedTrayDialog {

	// size of the dialog
	private static final int MIN_WIDTH = 600;
	/**
	 * Together with MIN_WIDTH this is the smallest shell size; DEFAULT_HEIGHT is the height the
	 * dialog opens with.
	 */
	private static final int MIN_HEIGHT = 300;
	private static final int DEFAULT_HEIGHT = 450;

	/**
	 * Pixel floor for the result panel in multi mode; in single mode the resize listener uses 50
	 * instead.
	 */
	private static final int MIN_RESULT_PANEL_HEIGHT = 25;

	/**
	 * Resource panel weights out of 100: 94/6 at start and in multi mode, 80/20 otherwise.
	 */
	private static final int LARGE_TOP_WEIGHT = 94;
	private static final int SMALL_TOP_WEIGHT = 80;

	/**
	 * Filled by setInputData, which must run before the dialog area is built, since
	 * loadInitialData reads its length.
	 */
	private String[] inputURLs;
	private URLSelectionComposite resultPanel;
	private ResourceFolder resourcePanel;
	private URLDialogConfiguration configuration;
	private SashForm splitter;
	/**
	 * Set only when the browser reports a resource chosen rather than merely selected; close uses
	 * it to turn an OK on a directory into opening that directory.
	 */
	private boolean resourceChosen = false;
	private String title;

	/**
	 * JFace builds the button bar after the dialog area, so the selection listener reaches this
	 * button only once both exist.
	 */
	private Button viewButton;

	/**
	 * Creates an url dialog, specifying parent shell
	 *
	 * @param parentShell
	 */
	public URLDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MIN | SWT.MAX | SWT.PRIMARY_MODAL);
		// The shared default stays in use until setConfiguration replaces it, so changes made to
		// it carry over to later dialogs.
		configuration = URLDialogConfiguration.getInstance();
	}

	public URLDialog(Shell parentShell, String title) {
		this(parentShell);
		this.title = title;
	}

	/**
	 * Sets initial data for this dialog
	 *
	 * @param inputURLs
	 *            URLs separated by the path separator
	 */
	public void setInputData(String inputURLs) {
		// Null or empty input gives an empty array; otherwise the text is split on the separator
		// regex, so two paths joined by one separator become two entries.
		this.inputURLs = (inputURLs == null || inputURLs.equals("")) ? new String[0] : inputURLs.split(URLConstants.URL_SEPARATOR);
	}

	/**
	 * Sets the configuration for this dialog
	 *
	 * @param configuration
	 */
	public void setConfiguration(URLDialogConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Falls back to the localized default title when none was passed.
		shell.setText(title == null ? URLDialogMessages.URLDialog_URLDialog : title);
		shell.setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
		shell.setSize(MIN_WIDTH, DEFAULT_HEIGHT);
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();

		/*
		 * set location of the dialog
		 */
		Shell shell = getShell();

		final Monitor primary = shell.getMonitor();
		final Rectangle bounds = primary.getBounds();
		final Rectangle rect = shell.getBounds();
		// Centers the shell on its monitor: a monitor at x 0 that is 1920 wide and a shell 600
		// wide give x = 0 + (1920 - 600) / 2 = 660.
		final int x = bounds.x + (bounds.width - rect.width) / 2;
		final int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation(x, y);

		/*
		 * deferred registration of the graph's resource adapter
		 */
		DisplayUtils.asyncExec(new Runnable() {
			@Override
			public void run() {
				// Runs later on the UI thread through DisplayUtils, adding a listener built from
				// the configuration's graph.
				resourcePanel.addResourceListener(ResourceAdapterFactory.forGraph(configuration.getGraph()));
			}
		});
		// resultPanel already exists here, because JFace creates the dialog area before it sets
		// the bounds.
		resultPanel.loadHistory();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		splitter = new SashForm(composite, SWT.VERTICAL | SWT.SMOOTH | SWT.SINGLE);
		splitter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		splitter.setLayout(new GridLayout(1, false));
		splitter.setSashWidth(10);
		splitter.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				// Stops the lower result panel from being squeezed; its share of the total weight
				// times the splitter height gives its height in pixels.
				int currentHeight = URLDialog.this.splitter.getBounds().height;
				int currentWeight = URLDialog.this.splitter.getWeights()[1];
				double totalWeight = 0d;
				for (int weight : URLDialog.this.splitter.getWeights()) {
					totalWeight += weight;
				}

				int minResultPanelHeight = URLDialog.this.resultPanel.isMultiMode() ? MIN_RESULT_PANEL_HEIGHT : 50;

				// Example: a height of 400 with weights 94 and 6 gives 6 / 100 * 400 = 24, which
				// is below the multi-mode floor of 25, so the weights become 375 and 25.
				if (currentWeight / totalWeight * currentHeight < minResultPanelHeight) {
					URLDialog.this.splitter.setWeights(new int[] {
							currentHeight - minResultPanelHeight, minResultPanelHeight});
				}

				super.controlResized(e);
			}

		});
		
		// Must come before the panels are created, because data elements resolve and infer URLs
		// against this static graph.
		URLDialogDataElement.setGraph(configuration.getGraph());
		
		createResourcePanel(splitter);
		createResultPanel(splitter);

		splitter.setWeights(new int[] {LARGE_TOP_WEIGHT, 100 - LARGE_TOP_WEIGHT});
		
		loadInitialData();
		
		HelpSupport.setHelp(composite, "URLDialog");
		
		return composite;
	}

	private void loadInitialData() {

		// Runs later on the UI thread and tries the first input URL, then its parent directory,
		// then the panel's default, stopping at the first that opens.
		DisplayUtils.asyncExec(new Runnable() {

			@Override
			public void run() {
				try {
					if (inputURLs.length > 0) {
						URLDialogDataElement dataElement = new URLDialogDataElement(inputURLs[0]);
						dataElement.putPropertyEntry("CREATE_RESOURCE_KEY", Boolean.FALSE);
						resourcePanel.openAddress(dataElement);
						resourcePanel.layout();
						return;
					}
				} catch (Exception any) {
					// A failure on the first URL is shown only when an existing file is required;
					// either way the parent directory is tried next.
					if (configuration.getMandatoryExistingFile()) {
						URLMessageUtils.showMessage(getShell(), any, URLMessageEnum.BROWSER);
					}
				}

				try {
					// With no input URLs this index throws, the exception is swallowed, and
					// control falls through to the default address.
					String sDirURL = URLStringUtils.getParentFile(inputURLs[0]);
					if (sDirURL != null) {
						URLDialogDataElement dataElement = new URLDialogDataElement(sDirURL);
						dataElement.putPropertyEntry("CREATE_RESOURCE_KEY", Boolean.FALSE);
						resourcePanel.openAddress(dataElement);
						resourcePanel.layout();
						return;
					}
				} catch (Exception any) {
				}

				try {
					// Last resort: a failure here is always shown, and the finally block lays out
					// the panel in every case.
					URLDialogDataElement dataElement = resourcePanel.getDefaultValue();
					dataElement.putPropertyEntry("CREATE_RESOURCE_KEY", Boolean.FALSE);
					resourcePanel.openAddress(dataElement);
				} catch (Exception any) {
					URLMessageUtils.showMessage(getShell(), any, URLMessageEnum.BROWSER);
				} finally {
					resourcePanel.layout();
				}
			}

		});
		
		// Runs at once, before the queued navigation: the original strings become the elements,
		// and their inferred forms become the current elements.
		URLDialogDataElement[] lDataElements = new URLDialogDataElement[inputURLs.length];
		URLDialogDataElement[] lDataElementsLazy = new URLDialogDataElement[inputURLs.length];
		for (int i = 0; i < inputURLs.length; i++) {
			lDataElements[i] = new URLDialogDataElement(inputURLs[i]);
			lDataElementsLazy[i] = new URLDialogDataElement(lDataElements[i].getURLDataInfered());
		}
		resultPanel.setCurrentElements(lDataElementsLazy);
		resultPanel.setElements(lDataElements);
	}

	private void createResourcePanel(Composite parent) {
		resourcePanel = ResourcePanelBuilder.createResourceFolder(parent, SWT.BORDER, configuration);

		resourcePanel.addResourceListener(new ResourceAdapter() {

			@Override
			public void selectionChanged(URLDialogDataElement[] results) {
				// A plain selection clears resourceChosen, so a later OK counts as an ordinary
				// confirm.
				URLDialog.this.resourceChosen = false;
				URLDialogDataElement[] resultsInferred = new URLDialogDataElement[results.length];
				for (int i = 0; i < resultsInferred.length; i++) {
					// Each result is rebuilt as a fresh element from its inferred text, so cached
					// values and properties of the source element are not carried over.
					resultsInferred[i] = new URLDialogDataElement(results[i].getURLDataInfered());
				}
				resultPanel.setElements(resultsInferred);

				// Viewing works on exactly one file, so a single result is the only case that
				// enables the button.
				URLDialog.this.viewButton.setEnabled(resultsInferred != null && resultsInferred.length == 1);
			}

			@Override
			public void resourceSelected(URLDialogDataElement[] results) {
				resourceChosen = true;
				URLDialogDataElement[] resultsInferred = new URLDialogDataElement[results.length];
				for (int i = 0; i < resultsInferred.length; i++) {
					resultsInferred[i] = new URLDialogDataElement(results[i].getURLDataInfered());
				}
				resultPanel.setElementsAndNotify(resultsInferred);
				// In multi mode a chosen resource ends the dialog at once; in single mode the user
				// still has to confirm.
				if (resultPanel.isMultiMode()) {
					close();
				}
			}

			@Override
			public void resourceTabChanged(AResourcePanel panel) {
				resourceChosen = false;
				// Takes the current values of the tab now shown, so the result panel matches that
				// tab.
				URLDialogDataElement[] results = panel.getCurrentValues();
				URLDialogDataElement[] resultsInferred = new URLDialogDataElement[results.length];
				for (int i = 0; i < resultsInferred.length; i++) {
					resultsInferred[i] = new URLDialogDataElement(results[i].getURLDataInfered());
				}
				resultPanel.setCurrentElements(resultsInferred);
			}

		});
	}
	
	private void createResultPanel(Composite parent) {
		resultPanel = new URLSelectionComposite(parent, SWT.NONE);

		resultPanel.addFileSelectionListener(new UrlDialogCallback() {

			@Override
			public void onUrlDialogData(URLDialogDataElement file, boolean done) {
				try {
					// A confirmed file that need not exist and is not a directory closes the
					// dialog; anything else moves the browser to it.
					if (done && !configuration.getMandatoryExistingFile()
							&& !resourcePanel.isDirectory(file)) {
						close();
						return;
					}
					resourcePanel.openAddress(file);
				} catch (Exception any) {
					// Navigation errors are reported only when an existing file is required.
					if (configuration.getMandatoryExistingFile()) {
						URLMessageUtils.showMessage(getShell(), any, URLMessageEnum.BROWSER);
					}
				}
			}
		});

		resultPanel.addPanelChangeListener(new Refreshable() {

			@Override
			public void refresh() {
				// Multi mode gives the browser 94 of 100 weight, single mode gives it 80.
				int w = resultPanel.isMultiMode() ? LARGE_TOP_WEIGHT : SMALL_TOP_WEIGHT;
				splitter.setWeights(new int[] {
					w, 100 - w
				});
			}

		});

		resultPanel.setSingleURL(configuration.isSingleURL());

		resultPanel.setGraph(configuration.getGraph());
		
		// This static setting is read by every data element and decides whether inferred URLs fall
		// back to resolved ones.
		URLDialogDataElement.setUseParameters(configuration.getUseParameters());
	}

	/**
	 * Returns selected URLs joined by the URL separator
	 * 
	 * @return selected URLs, or an empty string when nothing is selected
	 */
	public String getResult() {
		// A single URL is returned as it is; two or more are each followed by the separator, so a
		// and b give a, separator, b, separator.
		List<String> urls = getResultList();

		if (urls.size() == 0) {
			return "";
		} else if (urls.size() == 1) {
			return urls.get(0);
		}

		StringBuilder sb = new StringBuilder();
		for (String url : urls) {
			sb.append(url).append(URLConstants.URL_SEPARATOR);
		}

		return sb.toString();
	}

	public List<String> getResultList() {
		URLDialogDataElement[] results = resultPanel.getElements();
		List<String> resultList = new ArrayList<String>(results.length);
		for (URLDialogDataElement res : results) {
			// Elements with empty inferred text are skipped, but the entries kept use the original
			// text, made relative.
			if (res.getURLDataInfered().length() != 0) {
				resultList.add(toRelativePath(res.getURLDataOriginal()));
			}
		}

		return resultList;
	}
	
	private String toRelativePath(String path) {
		// Example: relative path /work/proj/ and path /work/proj/data/in.csv give data/in.csv; a
		// null or empty prefix, or one that does not match, leaves the path unchanged.
		String relativePath = configuration.getRelativePath();
		if (relativePath != null && relativePath.length() > 0 && path.startsWith(relativePath)) {
			return path.substring(relativePath.length());
		} else {
			return path;
		}
	}

    /*
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// 11 is the id of the view button
		viewButton = createButton(parent, 11, URLDialogMessages.URLDialog_view, false);
		// No selection event has fired yet, so the button's first state comes from the elements
		// the result panel already holds.
		Object[] obj = resultPanel.getElements();
		viewButton.setEnabled(obj != null && obj.length == 1);

		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		
		getShell().setMinimumSize(MIN_WIDTH, MIN_HEIGHT);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The base class handles the OK and Cancel ids; id 11 is the view button.
		super.buttonPressed(buttonId);
		if (buttonId == 11) {
			viewSelectedFile();
		}
	}

	@Override
	public boolean close() {
		// Checks run only when the return code is OK; returning false keeps the dialog open.
		if (getReturnCode() == OK) {
			URLDialogDataElement[] aResultData = resultPanel.getElements();
			// In file-only mode, a single directory chosen in the browser is opened instead of
			// accepted, and the dialog stays open.
			if (configuration.getSelectionMode() == SelectionModeEnum.FILE_ONLY && aResultData.length == 1
					&& resourcePanel.isDirectory(aResultData[0]) && resourceChosen) {
				URLDialogDataElement[] currentResources = resourcePanel.getCurrentValues();
				if (currentResources.length > 1) {
					URLMessageUtils.openInformation(getShell(), URLDialogMessages.URLDialog_selectOnlyOneDirectory);
				} else if (currentResources.length == 1) {
					try {
						currentResources[0] = new URLDialogDataElement(currentResources[0].getURLDataInfered());
						resourcePanel.openAddress(currentResources[0]);
						resourcePanel.selectResource(aResultData[0]);
						resultPanel.applyElements(currentResources);
					} catch (Exception any) {
						URLMessageUtils.showMessage(getShell(), any, URLMessageEnum.BROWSER);
					}
				}

				return false;
			}

			// Every validator must accept every resolved URL; the first rejection keeps the dialog
			// open without a message.
			for (StringValidator restriction : configuration.getResourceRestrictions()) {
				for (URLDialogDataElement sURL : aResultData) {
					if (!restriction.isValid(sURL.getURLDataResolved())) {
						return false;
					}
				}
			}

			// History is saved only after all checks pass.
			resultPanel.saveHistory();

			resourcePanel.storeHistory(aResultData);
		}
		
		// The resource panel is disposed after the base close, whatever that close returns.
		boolean state = super.close();
		resourcePanel.dispose();
		return state;
	}

	private void viewSelectedFile() {
		URLDialogDataElement[] results = resultPanel.getElements();
		// Only a single selection is previewed, which matches the rule for enabling the view
		// button.
		if (results.length != 1) {
			return;
		}
		String inputURL = toRelativePath(results[0].getURLDataResolved());
		ExString resolvedURL = new ExString(inputURL, URLDialogDataElement.getGraph());
		// build a TransformationGraph for the compiler and register it in the context
		TransformationGraph graph = URLDialogDataElement.getGraph().createTransformationGraphForCompiler();
		// The compiler graph stays registered in the context during the preview; the finally block
		// unregisters it whichever way the try exits.
		if (graph != null) {
			ContextProvider.registerGraph(graph);
		}
		try {
			ReadFileURLDialog readFileURLDialog = new ReadFileURLDialog(getShell(), inputURL, new FileURLReadOptions(
					URLDialogDataElement.getGraph(),
					toRelativePath(resolvedURL.getValue()), 0, 100, null));
			// If the data cannot be loaded no window is shown, though the finally block still
			// runs.
			if (!readFileURLDialog.loadData()) {
				return;
			}
			readFileURLDialog.create();
			ShellUtils.center(readFileURLDialog.getShell());
			readFileURLDialog.open();
		} finally {
			ContextProvider.unregister();
		}
	}
	
}
