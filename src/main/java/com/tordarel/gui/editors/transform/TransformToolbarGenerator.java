/*
 * Fills the transform editor's SWT toolbar with actions, each showing its text label. A Java
 * transform wizard action is always added. A CTL configuration also gets open-in-tab and
 * convert-to-Java; any other configuration gets convert-to-Java and convert-to-CTL. Every
 * conversion reads its input from getSourceCode, which returns null here; subclasses supply the
 * code. Results go to the ITransformConvertNotifier tagged JAVA_ID or CTL_ID, while failures show
 * an error dialog and send nothing. The wizard reports the created class name through
 * notifyWizardComplete.
 */
package com.tordarel.gui.editors.transform;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.TransformTabOpener;
import com.tordarel.gui.editors.transform.model.TransformEditorConfiguration;
import com.tordarel.gui.jface.viewers.AbstractTransformCellEditor;
import com.tordarel.gui.jface.viewers.DenormalizeTransformCellEditor;
import com.tordarel.gui.jface.viewers.PartitionCellEditor;
import com.tordarel.gui.jface.viewers.RecordGenerateCellEditor;
import com.tordarel.gui.jface.viewers.RecordNormalizeCellEditor;
import com.tordarel.gui.utils.IconRegistry;
import com.tordarel.gui.wizard.transform.TransformSuccessWizard;

import java.io.File;
import java.net.URL;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.aldetec.component.Denormalizer;
import org.aldetec.component.ExtDataGenerator;
import org.aldetec.component.Normalizer;
import org.aldetec.component.Partition;
import org.aldetec.component.Reformat;
import org.aldetec.ctl.ErrorMessageException;
import org.aldetec.interpreter.ParseException;

public class TransformToolbarGenerator {

	/**
	 * The SWT toolbar is supplied by the caller; the ToolBarManager created later only fills it.
	 */
	private ToolBar toolBar;
	private TransformEditorConfiguration configuration;	
	
	private ITransformConvertNotifier convertNotifier;

	private static final TextResource convertToJavaLabel = GraphEditor.getResources().createText(
			"TransformConvertToolbarGenerator.ConvertToJavaLabel", "Convert to Java");
	private static final TextResource convertToJavaTooltip = GraphEditor.getResources().createText(
			"TransformConvertToolbarGenerator.ConvertToJavaTooltip", "Try converting to Java");
	private static final TextResource openWizardLabel = GraphEditor.getResources().createText(
			"TransformConvertToolbarGenerator.OpenWizardLabel","Java Transform Wizard");
	private static final TextResource openWizardTooltip = GraphEditor.getResources().createText(
			"TransformConvertToolbarGenerator.OpenWizardTooltip","Launch the Transform Wizard");

	private static final TextResource convertToCtlLabel = GraphEditor.getResources().createText(
			"TransformConvertToolbarGenerator.ConvertToCTLLabel", "Convert to CTL");
	private static final TextResource convertToCtlTooltip = GraphEditor.getResources().createText(
			"TransformConvertToolbarGenerator.ConvertToCTLTooltip", "Try converting to CTL");

	private static final TextResource openTabLabel = GraphEditor.getResources().createText(
			"TransformConvertToolbarGenerator.OpenInTabLabel", "Open tab");
	private static final TextResource openTabTooltip = GraphEditor.getResources().createText(
			"TransformConvertToolbarGenerator.OpenInTabTooltip", "Open in graph editor tab");
	private static final TextResource openedTabTitle = GraphEditor.getResources().createText(
			"TransformConvertToolbarGenerator.OpenedInTabTitle", "Editor opened in tab");
	private static final TextResource openedTabMessage = GraphEditor.getResources().createText(
			"TransformConvertToolbarGenerator.OpenenInTabMessage", "New tab was opened in graph editor with this transformation. " +
			"Please, close the dialog windows to acces it.");
	
	private static final String convertToJavaIcon = "icons/exp_to_java.gif";
	private static final String convertToCtlIcon = "icons/exp_to_ctl.gif";
	private static final String openTabIcon = "icons/open_in_tab.gif";
	
	/**
	 * These stay null until createToolBarManager runs, and only the actions of the chosen branch
	 * are created. That is why setActionsEnabled checks each one for null.
	 */
	private Action openWizardAction;
	private Action convertToCtlAction; 
	private Action convertToJavaAction; 
	private Action openTabAction;
	
	public TransformToolbarGenerator(ToolBar toolbar, TransformEditorConfiguration conf,
			ITransformConvertNotifier convertNotifier) {
		this.toolBar = toolbar;
		this.configuration = conf;
		this.convertNotifier = convertNotifier;
	}
	
	/**
	 * Each call builds a new manager on the same toolbar and replaces the action fields, so it is
	 * meant to run once per toolbar.
	 */
	public ToolBarManager createToolBarManager() {
		ToolBarManager toolBarManager = new ToolBarManager(toolBar);

		openWizardAction = new Action(openWizardLabel.toString(),
				IconRegistry.getDescriptor(openTabIcon)) {
			@Override
			public void run() {
				Shell parent = JavaPlugin.getActiveWorkbenchShell();
				TransformSuccessWizard wizard = new TransformSuccessWizard();
				
				wizard.init(PlatformUI.getWorkbench(), null);
				URL projectURL = configuration.getGraph().getProjectURL();
				// The project name is the last path segment of the URL's string form. For example,
				// "file:/work/myproj" gives "myproj".
				String projectName = new File(projectURL.toString()).getName();
				wizard.setSourceFolder(projectName);
				
				wizard.setSuperClass(configuration.getJavaTargetClass().getName());
				
				WizardDialog dialog = new WizardDialog(parent, wizard);
				dialog.open();
				// Only an OK return notifies the editor. Cancelling the wizard changes nothing.
				if (dialog.getReturnCode() == Window.OK) {
					//notify 
					String fullClassName = null;
					IJavaElement generatedClass = wizard.getCreatedElement();
					IJavaElement packageElement = generatedClass.getAncestor(IJavaElement.PACKAGE_FRAGMENT);
					// A non-empty package name qualifies the class: package pkg with class
					// MyTransform gives "pkg.MyTransform". In the default package the result is
					// just "MyTransform".
					if (packageElement != null && packageElement.getElementName() != null && packageElement.getElementName().length() > 0) {
						fullClassName = packageElement.getElementName() + "." + generatedClass.getElementName(); 
					} else {
						fullClassName = generatedClass.getElementName();
					}
					convertNotifier.notifyWizardComplete(fullClassName);
				}
			}
		};
		openWizardAction.setToolTipText(openWizardTooltip.toString());
		openWizardAction.setEnabled(true);
		ActionContributionItem aciWiz = new ActionContributionItem(openWizardAction);
		// MODE_FORCE_TEXT shows the label next to the icon instead of the icon alone.
		aciWiz.setMode(aciWiz.getMode() | ActionContributionItem.MODE_FORCE_TEXT);
		toolBarManager.add(aciWiz);

		if (configuration.isCTL()) {
			
			openTabAction = new Action(openTabLabel.toString(),
					IconRegistry.getDescriptor(openTabIcon)) {
				@Override
				public void run() {
					// The independent checks compare type codes with ==. A type matching none of
					// the listed IDs keeps the Reformat attribute name.
					String transformAttribute = Reformat.getTransformAttributeName();
					// Any other type code keeps the Reformat attribute name.
					if(configuration.getTransformType() == RecordNormalizeCellEditor.NORMALIZE_ID)
						transformAttribute = Normalizer.getTransformAttributeName();
					if(configuration.getTransformType() == DenormalizeTransformCellEditor.TYPE_ID)
						transformAttribute = Denormalizer.getTransformAttributeName();
					if(configuration.getTransformType() == PartitionCellEditor.PARTITION_TYPE_ID)
						transformAttribute = Partition.getTransformAttributeName();
					if(configuration.getTransformType() == RecordGenerateCellEditor.ID)
						transformAttribute = ExtDataGenerator.getTransformAttributeName();					
					TransformTabOpener.openInGraphEditorTab(
							configuration.getGraph(),
							configuration.getComponentId(),
							transformAttribute,
							configuration.isNewCTL(),
							configuration.getComponentProvider().getOutputPortNames()
					);
					// The tab opens behind the modal dialogs, so the message tells the user to
					// close them to reach it.
					MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							openedTabTitle.toString(),
							openedTabMessage.toString());
				}
			};
			openTabAction.setToolTipText(openTabTooltip.toString());
			openTabAction.setEnabled(true);
			ActionContributionItem aci = new ActionContributionItem(openTabAction);
			aci.setMode(aci.getMode() | ActionContributionItem.MODE_FORCE_TEXT);
			toolBarManager.add(aci);
			
			convertToJavaAction = new Action(convertToJavaLabel.toString(),
					IconRegistry.getDescriptor(convertToJavaIcon)) {
				@Override
				public void run() {
					// New CTL goes straight to Java through CtlConverter and the engine graph. Old
					// CTL first becomes mapping code through MappingConverter, then Java through
					// TransformCodeConverter.
					if (configuration.isNewCTL()) {

						String result = null;
						
						CtlConverter translator = new CtlConverter(
								configuration.getEngineGraph(), configuration.getComponentProvider(), 
								configuration.getCTLTargetClass());
						
						// ErrorMessageException is caught first because it carries a structured
						// message, which is appended after a blank line. Any other exception shows
						// only its own message. Both handlers return without notifying.
						try {
							result = translator.convert(getSourceCode(), configuration.getComponentId());
						} catch (ErrorMessageException e) {
							MessageDialog.openError(
									PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									AbstractTransformCellEditor.CTL_CONVERSION_ERROR_TITLE.toString(), 
									AbstractTransformCellEditor.CTL2_CONVERSION_ERROR_MESSAGE.toString()
									+ "\n\n"
									+ e.getErrorMessage().toString());
							return;
						} catch (Exception e) {
							MessageDialog.openError(
									PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
									AbstractTransformCellEditor.CTL_CONVERSION_ERROR_TITLE.toString(),
									e.getMessage());
							return;
						}
						
						// JAVA_ID is passed for every Java result and CTL_ID for the CTL result below.
						convertNotifier.notifyConversion(result, ITransformConvertNotifier.JAVA_ID);
						
					} else {
						//converting from old CTL to Java
						
						MappingConverter translator = new MappingConverter(
								configuration.getGraph().getRefResolver(), configuration.getComponentProvider());
						
						// A ParseException clears this flag, which stops the template dialog from
						// opening on a null result.
						boolean translateable = true;
						
						String result = null;
						
						try {
							result = translator.toMappingCode(getSourceCode());
						} catch (ParseException e) {
							translateable = false;
							MessageDialog.openError(
									PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									AbstractTransformCellEditor.CTL_CONVERSION_ERROR_TITLE.toString(),
									AbstractTransformCellEditor.CTL_CONVERSION_ERROR_MESSAGE.toString());
						}
						
						if (translateable) {
							// The dialog's macros choice becomes the templated flag of
							// convertToJava. Cancelling it discards the mapping result.
							JavaTemplateAskDialog askDialog = new JavaTemplateAskDialog(
									PlatformUI.getWorkbench().getActiveWorkbenchWindow()
											.getShell());
	
							TransformCodeConverter translator2 = new TransformCodeConverter(
									configuration.getGraph().getRefResolver(), 
									configuration.getComponentProvider());
							
							if (askDialog.open() == Window.OK) {
								result = translator2.convertToJava(
										result, askDialog.isWithMacros());
								convertNotifier.notifyConversion(result, ITransformConvertNotifier.JAVA_ID);
								
							}
						}
					}
				}
			};
			convertToJavaAction.setToolTipText(convertToJavaTooltip.toString());
			convertToJavaAction.setEnabled(true);
			ActionContributionItem aci2 = new ActionContributionItem(convertToJavaAction);
			aci2.setMode(aci.getMode() | ActionContributionItem.MODE_FORCE_TEXT);
			toolBarManager.add(aci2);
		} else {
			convertToJavaAction = new Action(convertToJavaLabel.toString(),
					IconRegistry.getDescriptor(convertToJavaIcon)) {
				@Override
				public void run() {
					// Outside CTL, the editor text is converted directly to Java, with the same
					// template question as the old CTL path.
					TransformCodeConverter translator = new TransformCodeConverter(
							configuration.getGraph().getRefResolver(), 
							configuration.getComponentProvider());
					JavaTemplateAskDialog askDialog = new JavaTemplateAskDialog(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow()
									.getShell());

					askDialog.create();					
					if (askDialog.open() == Window.OK) {
						String result = translator.convertToJava(
								getSourceCode(), askDialog.isWithMacros());
						convertNotifier.notifyConversion(result, ITransformConvertNotifier.JAVA_ID);
					}
				}
			};
			convertToJavaAction.setToolTipText(convertToJavaTooltip.toString());
			convertToJavaAction.setEnabled(true);
			ActionContributionItem aci = new ActionContributionItem(convertToJavaAction);
			aci.setMode(aci.getMode() | ActionContributionItem.MODE_FORCE_TEXT);
			toolBarManager.add(aci);

			convertToCtlAction = new Action(convertToCtlLabel.toString(),
					IconRegistry.getDescriptor(convertToCtlIcon)) {
				@Override
				public void run() {
					TransformCodeConverter translator = new TransformCodeConverter(
							configuration.getGraph().getRefResolver(),
							configuration.getComponentProvider());

					boolean translateable = true;
					
					String result = null;
					
					try {
						// A ParseException from the parse check shows the CTL lite error texts and
						// leaves the editor unchanged.
						result = translator.convertLiteToCtl(getSourceCode());
					} catch (ParseException e) {
						translateable = false;
						MessageDialog.openError(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								AbstractTransformCellEditor.CTL_LITE_CONVERSION_ERROR_TITLE.toString(),
								AbstractTransformCellEditor.CTL_LITE_CONVERSION_ERROR_MESSAGE.toString());
					}
					
					if (translateable) {
						convertNotifier.notifyConversion(result, ITransformConvertNotifier.CTL_ID);
					}
				}
			};
			convertToCtlAction.setToolTipText(convertToCtlTooltip.toString());
			convertToCtlAction.setEnabled(true);
			ActionContributionItem aci2 = new ActionContributionItem(convertToCtlAction);
			aci2.setMode(aci.getMode() | ActionContributionItem.MODE_FORCE_TEXT);
			toolBarManager.add(aci2);
		}
		// update(true) forces the toolbar widgets to be created for the items added above.
		toolBarManager.update(true);
		
		return toolBarManager;
	}
	
	/**
	 * Only the conversion actions are toggled; the wizard and open-tab actions stay enabled.
	 */
	public void setActionsEnabled(boolean enabled) {
		if (convertToCtlAction != null) {
			convertToCtlAction.setEnabled(enabled);
		}
		if (convertToJavaAction != null) {
			convertToJavaAction.setEnabled(enabled);
		}
	}
	
	/**
	 * Every conversion action passes this value to its converter.
	 */
	public String getSourceCode() {
		// no source code here; subclasses supply the code to convert
		return null;
	}
}
