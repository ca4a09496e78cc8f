/*
 * Opens a transformation editing dialog for a component attribute holding an ExString and returns
 * the edited text. The constructor builds a metadata provider once. openDialogBox picks a
 * transform type (EASY, CTL1, CTL2 or JAVA) from the current text, reads input and output
 * metadata, fills a TransformEditorConfiguration and opens a TransformEditorDialog or a plain
 * TextEditorDialog. Conversion result codes from the dialog rebuild the configuration and reopen a
 * dialog with the edited text until another code comes back. Subclasses supply the id, the initial
 * template, the target classes and the checks that decide between visual and text editing.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.ComponentMetadataProvider;
import com.tordarel.gui.editors.ctl.IExtendedMetadataProvider;
import com.tordarel.gui.editors.ctl.RandomFunctionsMetadataProvider;
import com.tordarel.gui.editors.transform.ITransformConvertNotifier;
import com.tordarel.gui.editors.transform.PortTreeContentProviderProvider;
import com.tordarel.gui.editors.transform.PortTreeLabelProviderProvider;
import com.tordarel.gui.editors.transform.model.PortFactory;
import com.tordarel.gui.editors.transform.model.PortTEFactory;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.editors.transform.model.TransformParser;
import com.tordarel.gui.editors.transform.model.TransformsTE;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.TextEditorDialog;
import com.tordarel.gui.jface.dialogs.TransformEditorDialog;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.DelimitedTextLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.component.AbstractDataTransform;
import org.aldetec.component.TransformLanguageDetector;
import org.aldetec.component.TransformLanguageDetector.TransformLanguage;
import org.aldetec.ctl.CTLAbstractTransform;
import org.aldetec.data.Defaults;
import org.aldetec.graph.ContextProvider;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.property.RefResFlag;

/**
 * Cell editor for all the transformations
 * 
 *
 */
public abstract class AbstractTransformCellEditor extends CommonDialogCellEditor {

	/**
	 * Used as the last segment of the window title built by getWindowTitle.
	 */
	private final static TextResource	EDITOR_TITLE = GraphEditor.getResources().createText("TransformCellEditor.EditorTitle", "Transform editor");
	
	public final static TextResource	CTL_LITE_CONVERSION_ERROR_TITLE =
		GraphEditor.getResources().createText("TransformCellEditor.CTLLiteErrorTitle", "Conversion failed");

	public final static TextResource	CTL_LITE_CONVERSION_ERROR_MESSAGE =
		GraphEditor.getResources().createText("TransformCellEditor.CTLLiteErrorMessage",
				"Conversion to CTL language failed.\n\n" + "Only simple mappings in CTL Lite, which don't contain" +
				" any additional Java code, can be converted into CTL. " +
				"You can try converting to Java language.");

	public final static TextResource	CTL_CONVERSION_ERROR_TITLE =
		GraphEditor.getResources().createText("TransformCellEditor.CTLErrorTitle", "Conversion failed");

	public final static TextResource	CTL_CONVERSION_ERROR_MESSAGE =
		GraphEditor.getResources().createText("TransformCellEditor.CTLErrorMessage",
				"Converting to Java failed.\n\n" +
				"Only simple mappings in CTL, which don't contain any library calls and no syntax errors, can be transformed into Java.");

	public final static TextResource	CTL2_CONVERSION_ERROR_MESSAGE =
			GraphEditor.getResources().createText("TransformCellEditor.CTL2ErrorMessage",
					"Converting to Java failed.\n\n" +
					"Only CTL2 code, which does not contain any syntax errors, can be transformed into Java.");

	public final static TextResource	OLD_CTL_TITLE =
			GraphEditor.getResources().createText("TransformCellEditor.OldCTLTitle", "Old CTL");
	
	public final static TextResource	OLD_CTL =
			GraphEditor.getResources().createText("TransformCellEditor.OldCTL", "[sample text, will be changed] " +
					"This transformation does have old CTL, do you want (recommended) to use new one?");
	
	/**
	 * Shown together when converting provider metadata to engine metadata fails, with the
	 * exception message appended after a space.
	 */
	public final static TextResource	IOERROR_MESSAGE_TITLE =
			GraphEditor.getResources().createText("TransformCellEditor.IOErrorMessageTitle", "Metadata Error");

	public final static TextResource	IOERROR_MESSAGE =
			GraphEditor.getResources().createText("TransformCellEditor.IOErrorMessage",
					"Transformation editing limited due to:");



	/**
	 * Built once in the constructor by getMetadataProvider; it supplies the input and output
	 * metadata and is passed to every configuration the dialog loop builds.
	 */
	protected IExtendedMetadataProvider metadataProvider;
	protected  ETLComponent component;
	/**
	 * Set only by the constructors taking an IPropertySource and null otherwise; when null, the
	 * window title leaves out the attribute's display name and the first configuration gets no
	 * property source.
	 */
	protected IPropertySource propertySource;
	protected String xformCellAttr;
    /**
     * Property id matched against the property source's descriptors to find the display name shown
     * in the window title.
     */
    protected String transformAttribute;
    /**
     * Null until setCharset is called; getCharset then falls back to the engine default.
     */
    private String charset;

	/**
	 * shiftPortIndexing is assigned before getMetadataProvider runs because that method reads it;
	 * an override of getMetadataProvider runs before the subclass's own field initializers.
	 */
	protected AbstractTransformCellEditor(Composite parent, ILabelProvider labelProvider,
            ETLComponent component, String attr, String[] outputPortsNames, boolean shiftPortIndexing, Map<String, ExString> actualProperties) {
        super(parent, ExString.class, new DelimitedTextLabelProvider(component, null));
        this.transformAttribute = attr;
        this.component = component;
        this.shiftPortIndexing = shiftPortIndexing;
        metadataProvider = getMetadataProvider(component, outputPortsNames, actualProperties);
    }

    /**
     * Delegates with null actual properties.
     */
    public AbstractTransformCellEditor(Composite parent, ILabelProvider labelProvider,
            ETLComponent component, String attr, String[] outputPortsNames, boolean shiftPortIndexing, IPropertySource ps, String xformCellAttr) {
        this(parent, labelProvider, component, attr, outputPortsNames, shiftPortIndexing, null, ps, xformCellAttr);
    }

    /**
     * The metadata provider is created by the chained constructor before the property source and
     * attribute are stored.
     */
    public AbstractTransformCellEditor(Composite parent, ILabelProvider labelProvider,
            ETLComponent component, String attr, String[] outputPortsNames, boolean shiftPortIndexing, Map<String, ExString> actualProperties, IPropertySource ps, String xformCellAttr) {
        this(parent, labelProvider, component, attr, outputPortsNames, shiftPortIndexing, actualProperties);
    	this.propertySource = ps;
    	this.xformCellAttr = xformCellAttr;
    }

    /**
     * Passed to each configuration through setTransformType.
     */
    public abstract int getId();
    
    /**
     * Returns the new ExString when the last dialog ends with OK, and otherwise the value the cell
     * held before.
     */
    @Override
	protected Object openDialogBox(Control cellEditorWindow) {
    	// The validator is wrapped only when one is set; dialogs then receive null.
    	IInputValidator validator = getValidator() != null ? new ValidatorBridge(getValidator()) : null;
		String old = getValue()==null ? "" : ((ExString)getValue()).toString();
		
		// Template in the new CTL form, used to replace empty text and passed to every transform
		// dialog as its default.
		String defaultValue = getInitialValue(true);
		
		TransformType transformType = null;
		// Blank text is treated as new CTL and replaced by the template; text detected as
		// preprocessed Java means the easy mapping editor, and anything else is left for detection
		// below.
		if (StringUtils.isTrimedEmpty(old)) {
    		transformType = TransformType.CTL2;
    		old = defaultValue;
    	} else if (TransformLanguageDetector.guessLanguage(old) == TransformLanguage.JAVA_PREPROCESS) {
    		transformType = TransformType.EASY;
    	} 
    	
		DataRecordMetadata[] inMeta = null;
		DataRecordMetadata[] outMeta = null;
		// On failure the error is shown and editing goes on: both arrays can stay null, or only
		// the output array if the input conversion succeeded.
		try {
			inMeta = metadataProvider.getInMetadata().toEngineMetadataListStrictly().toArray(new DataRecordMetadata[0]);
		 	outMeta = metadataProvider.getOutMetadata().toEngineMetadataListStrictly().toArray(new DataRecordMetadata[0]);
		} catch (Exception e1) {
			MessageDialog.openError(getControl().getShell(), IOERROR_MESSAGE_TITLE.toString(), IOERROR_MESSAGE.toString()
					+ " " + e1.getMessage());
		}
		
		// The first match wins: text detected as CTL1 opens the old CTL editor, and text none of
		// the three checks match falls through to JAVA, which gets the plain text editor.
		if (transformType == TransformType.EASY || TransformLanguageDetector.guessLanguage(old) == TransformLanguage.JAVA_PREPROCESS) {
			transformType = TransformType.EASY;
		} else if (transformType == TransformType.CTL1 || TransformLanguageDetector.guessLanguage(old) == TransformLanguage.CTL1) {
			transformType = TransformType.CTL1;
		} else if (transformType == TransformType.CTL2 || TransformLanguageDetector.guessLanguage(old) == TransformLanguage.CTL2) {
			transformType = TransformType.CTL2;
		} else {
			transformType = TransformType.JAVA;
		}

		TransformEditorConfiguration conf = new TransformEditorConfiguration();
		conf.setTransformType(getId());
		conf.setComponentProvider(metadataProvider);
    	conf.setGraph(component.getGraph());
    	conf.setComponentId(component.getId());
    	conf.setSourceTabDefault(isSourceTabDefault());
    	conf.setCLTTargetClass(getCTLTargetClass());
    	conf.setJavaTargetClass(getJavaTargetClass());
    	conf.setPortTreeContentProviderProvider(getPortTreeContentProviderProvider());
    	conf.setPortTreeLabelProviderProvider(getPortTreeLabelProviderProvider());
    	conf.setPortTEFactory(getPortTEFactory());
    	conf.setOutputMetadataEditingEnabled(isOutputMetadataEditable());
    	conf.setCharset(getCharset());
    	// Created under a progress dialog; it is null if creation failed, and the same graph is
    	// reused by the CTL migration branch below.
    	final TransformationGraph engineGraph = createEngineGraph(component.getGraph(), cellEditorWindow.getShell());
    	conf.setEngineGraph(engineGraph);
    	// set context attr names, if defined
		if (propertySource != null) {
	    	conf.setXformAttrName(xformCellAttr);
	    	conf.setPropertySource(propertySource);
		}
		Dialog dialog;

		switch(transformType) {
		case EASY:
			conf.setCTL(false);
			conf.setNewCTL(false);
	    	if (metadataProvider instanceof RandomFunctionsMetadataProvider){
	    		((RandomFunctionsMetadataProvider) metadataProvider).getPortMetadata(false);
	    	}
	    	// The easy mapping opens in text mode when the parsed mapping contains code beyond
	    	// simple assignments.
	    	conf.setCTLTextEditor(!isSimpleEasyMapping(inMeta, outMeta, old));
			dialog = (Dialog) new TransformEditorDialog(getControl().getShell(), getWindowTitle(), old, defaultValue, validator, conf);
			break;
		case CTL1:
		case CTL2:
			boolean newCTL = (transformType == TransformType.CTL2);
			// The text is resolved through ExString with special characters off only for the
			// simplicity check; the dialog still receives the unresolved text.
			String resolvedValue = new ExString(old, component).getValue(RefResFlag.SPEC_CHARACTERS_OFF);
	    	conf.setCTL(true);
	    	conf.setNewCTL(newCTL);
	    	if (metadataProvider instanceof RandomFunctionsMetadataProvider){
	    		((RandomFunctionsMetadataProvider) metadataProvider).getPortMetadata(newCTL);
	    	}

	    	// The CTL2 check runs with the engine graph registered as the current context, and the
	    	// finally block unregisters it even if the check throws.
	    	if (newCTL) {
	    		TransformationGraph graph = conf.getEngineGraph();
	    		try {
	    			ContextProvider.registerGraph(graph);
	        		conf.setCTLTextEditor(!isSimpleTransform(graph, inMeta, outMeta, resolvedValue, getCharset()));
	    		} finally {
	    			ContextProvider.unregister();	    			
	    		}
	    	} else {
	    		conf.setCTLTextEditor(!isTLSimpleTransform(inMeta, outMeta, resolvedValue));
	    	}
			dialog = (Dialog) new TransformEditorDialog(getControl().getShell(), getWindowTitle(), old, defaultValue, validator, conf);
			break;
		default:
			// JAVA gets only the plain text editor, without configuration or metadata.
			dialog = (Dialog) new TextEditorDialog(getControl().getShell(), getWindowTitle(), old, validator);
			break;
		}

		// Custom result codes drive the loop: JAVA_ID means plain text, CTL_ID means old CTL, CTL1_ID
		// means migrate to CTL1 and CTL2_ID means migrate to CTL2. Any other code ends editing.
		int dialogResult = -1;

		// Each pass creates and opens the current dialog; the branches below may replace the
		// dialog and configuration for the next pass.
		do {
			dialog.create();
    		ShellUtils.centerLarge(dialog.getShell());
    		dialogResult = dialog.open();

    		// The text is read from whichever dialog type is current, so the branches below can
    		// hand it to a dialog of another type.
    		String value = new ExString(dialog instanceof TransformEditorDialog ? 
    					((TransformEditorDialog)dialog).getValue() : 
    					((TextEditorDialog)dialog).getInputText()).toString(); 
    		
    		// When the transform dialog has no value, the subclass template is used instead, in
    		// the new CTL form only when migration to CTL2 was requested.
    		if (value.equals("") && dialog instanceof TransformEditorDialog && ((TransformEditorDialog)dialog).getValue() == null) {
    			value = getInitialValue(dialogResult == ITransformConvertNotifier.CTL2_ID);
    		}
    		
    		
			// switch to the plain text editor
			if (dialogResult == ITransformConvertNotifier.JAVA_ID && (transformType == TransformType.EASY || transformType == TransformType.CTL1 || transformType == TransformType.CTL2)) {
				transformType = TransformType.JAVA;
				dialog = (Dialog) new TextEditorDialog(getControl().getShell(), getWindowTitle(), value, validator);
        	}
			// switch to the old CTL editor
			if (dialogResult == ITransformConvertNotifier.CTL_ID){
				if (transformType != TransformType.EASY){
				
				}
				transformType = TransformType.CTL1;
					conf = new TransformEditorConfiguration();
					conf.setTransformType(getId());
					conf.setComponentProvider(metadataProvider);
			    	conf.setCTL(true);
			    	conf.setNewCTL(false);
			    	if (metadataProvider instanceof RandomFunctionsMetadataProvider){
			    		((RandomFunctionsMetadataProvider) metadataProvider).getPortMetadata(false);
			    	}
			    	conf.setCTLTextEditor(!isTLSimpleTransform(inMeta, outMeta, value));
			    	conf.setGraph(component.getGraph());
			    	conf.setComponentId(component.getId());
			    	conf.setCLTTargetClass(getCTLTargetClass());
			    	conf.setJavaTargetClass(getJavaTargetClass());
				dialog = (Dialog) new TransformEditorDialog(getControl().getShell(), getWindowTitle(), value, defaultValue, validator, conf);		
			}
			// migrate between CTL versions
			if (dialogResult == ITransformConvertNotifier.CTL1_ID || dialogResult == ITransformConvertNotifier.CTL2_ID) {

				if (dialogResult == ITransformConvertNotifier.CTL1_ID) {
					transformType = TransformType.CTL1;
				} else {
					transformType = TransformType.CTL2;
				}
				
				conf = new TransformEditorConfiguration();
				conf.setEngineGraph(engineGraph);
				boolean newCTL = transformType == TransformType.CTL2;
				conf.setTransformType(getId());
				conf.setComponentProvider(metadataProvider);
		    	conf.setCTL(true);
		    	conf.setNewCTL(newCTL);
		    	if (metadataProvider instanceof RandomFunctionsMetadataProvider){
		    		((RandomFunctionsMetadataProvider) metadataProvider).getPortMetadata(newCTL);
		    	}
		    	// For CTL2 the earlier engine graph is registered around the check and
		    	// unregistered in the finally block.
		    	if (newCTL) {
		    		// conf is freshly built here, so it is given the engine graph created earlier,
		    		// which is registered as the current context for the check.
		    		try {
		    			ContextProvider.registerGraph(engineGraph);
		    			conf.setCTLTextEditor(!isSimpleTransform(engineGraph, inMeta, outMeta, value, getCharset()));
		    		} finally {
		    			ContextProvider.unregister();
		    		}
		    	} else {
		    		conf.setCTLTextEditor(!isTLSimpleTransform(inMeta, outMeta, value));
		    	}
		    	conf.setGraph(component.getGraph());
		    	conf.setComponentId(component.getId());
		    	conf.setCLTTargetClass(getCTLTargetClass());
		    	conf.setJavaTargetClass(getJavaTargetClass());
				dialog = (Dialog) new TransformEditorDialog(getControl().getShell(), getWindowTitle(), value, defaultValue, validator, conf);				
			}

		} while(dialogResult == ITransformConvertNotifier.CTL_ID || dialogResult == ITransformConvertNotifier.JAVA_ID || dialogResult == ITransformConvertNotifier.CTL1_ID || dialogResult == ITransformConvertNotifier.CTL2_ID);
		
		// Cancel or any other non-OK code leaves the cell value unchanged.
		if (dialogResult != Window.OK) return getValue();
		
		return new ExString(dialog instanceof TransformEditorDialog ? 
				((TransformEditorDialog)dialog).getValue() : 
				((TextEditorDialog)dialog).getInputText());
	}

	/**
	 * Builds the engine graph in a forked, non-cancelable progress dialog; the one-element array
	 * carries the result out of the anonymous runnable, and any exception is logged and yields
	 * null.
	 */
	private TransformationGraph createEngineGraph(final ETLGraph graph, Shell shell) {
		final TransformationGraph[] result = new TransformationGraph[1];
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		try {
			dialog.run(true, false, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						monitor.beginTask("Initialising Editor...", IProgressMonitor.UNKNOWN);
						result[0] = graph.createTransformationGraphForCompiler();
					} finally {
						monitor.done();
					}
				}
			});
		} catch (Exception e) {
			GuiPlugin.logErrorMessage("Error while creating engine graph.", e);
		}
		return result[0];
	}

	/**
	 * Parses the text as a non-CTL transform and counts the mapping as simple when the parse found
	 * no code besides plain mappings.
	 */
	private boolean isSimpleEasyMapping(DataRecordMetadata[] inMeta,
			DataRecordMetadata[] outMeta, String old) {
		TransformEditorConfiguration conf = new TransformEditorConfiguration();
		conf.setCTL(false);
		conf.setCTLTextEditor(false);
		TransformsTE transformSourceTE = new TransformsTE(new TransformParser(null), old, conf , true);
		return !transformSourceTE.isContainsCode();
	}
    
	/**
	 * Decides for CTL1 text whether the visual editor can show it; false opens the text editor.
	 */
	@Deprecated
	protected abstract boolean isTLSimpleTransform(DataRecordMetadata[] sourceMeta, DataRecordMetadata[] targetMeta,
			String old);

	/**
	 * Decides for CTL2 text whether the visual editor can show it; it is called while the given
	 * graph is registered with ContextProvider.
	 */
	protected abstract boolean isSimpleTransform(TransformationGraph graph, DataRecordMetadata[] sourceMeta, DataRecordMetadata[] targetMeta,
			String old, String charset);

	protected abstract Class<? extends CTLAbstractTransform> getCTLTargetClass();

	protected abstract Class<? extends AbstractDataTransform> getJavaTargetClass();

	protected boolean isSourceTabDefault() {
		return false;
	}
	
	/**
	 * Template for empty text; true asks for the new CTL form.
	 */
	protected abstract String getInitialValue(boolean useNewCTLEditor);


	/**
	 * Default provider reads ports from the component, with port indexing shifted when the flag is
	 * set.
	 */
	protected IExtendedMetadataProvider getMetadataProvider(ETLComponent component, String[] outputPortsNames, Map<String, ExString> actualProperties) {
		ComponentMetadataProvider metadataProvider = new ComponentMetadataProvider(component, outputPortsNames, actualProperties);
		metadataProvider.setShiftPortIndexing(shiftPortIndexing);
		return metadataProvider;
	}
	
	/**
	 * openDialogBox selects only EASY, CTL1, CTL2 and JAVA.
	 */
	enum TransformType {
		EASY,CTL1,CTL2,JAVA,JAVA_TEMPLATE;
		
		public static TransformType[] allValues() {
			return values().clone();
		}
		
	    /**
	     * Uses Enum.valueOf, so a name that matches no constant throws IllegalArgumentException.
	     */
	    public static TransformType fromName(String s) { return valueOf(TransformType.class, s); }		
	}
	
	/*
	 * Shifting port indexing in dialog's menus
	 */
	private boolean shiftPortIndexing = false;
	
	/*
	 * Provides possibility to use custom port tree.
	 */
	protected PortTreeContentProviderProvider getPortTreeContentProviderProvider() {
		// Returns null by default; subclasses override to supply a custom port tree.
		return null;
	}

	/*
	 * Provides possibility to use custom port tree labels.
	 */
	protected PortTreeLabelProviderProvider getPortTreeLabelProviderProvider() {
		return null;
	}
	
	protected PortTEFactory getPortTEFactory() {
		// Default port factory for the transform editor; subclasses may override.
		return new PortFactory();
	}
	
	protected boolean isOutputMetadataEditable() {
		return true;
	}
	
	/**
	 * Joins the non-empty parts with " - ": for a component named Reformat1 whose attribute
	 * displays as Transform, the result with the default resource text is "Reformat1 - Transform -
	 * Transform editor".
	 */
	protected String getWindowTitle() {
		String separator = " - ";
 		StringBuilder sb = new StringBuilder();
 		if (component != null) {
 			sb.append(component.getName().getValue());
 		}
 		if (transformAttribute != null && propertySource != null) {
 			// The attribute name is looked up in propertySource, which only the constructors
 			// taking an IPropertySource set.
 			IPropertyDescriptor[] descriptors = propertySource.getPropertyDescriptors();
 			for (IPropertyDescriptor d : descriptors) {
 				// Only the first descriptor with a matching id contributes its display name.
 				if (d.getId().equals(transformAttribute)) {
 					if (sb.length() > 0)
 						sb.append(separator);
 						sb.append(d.getDisplayName());
 						break;
 				}
 			}
 		}
 		if (sb.length() > 0) 
 			sb.append(separator);
 		sb.append(EDITOR_TITLE.toString());
 		return sb.toString();
	}

	/**
	 * Unset charset falls back to Defaults.DEFAULT_SOURCE_CODE_CHARSET.
	 */
	protected String getCharset() {
		if (charset == null) {
			return Defaults.DEFAULT_SOURCE_CODE_CHARSET;
		} else {
			return charset;
		}
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
	
}
