/*
 * Builds a form for picking a source XML file and a target directory, then infers XSD schemas from
 * that XML and writes them out. createControls must run before isValid, getSourceUrl or
 * getTargetUrl, since those read the text fields it creates; browse results and Enter in a field
 * are announced to registered ModifyListeners with a null event. generateSchemas resolves both
 * paths through the component's graph, loads the source, runs XMLBeans' Inst2Xsd on the parsed
 * instance, and saves each schema either to a local directory, asking before overwriting, or
 * through a URL connection. It returns the joined target paths together with the schemas.
 */
package com.tordarel.gui;

import com.tordarel.commons.utils.Pair;
import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.dialog.url.resource.browser.SelectionModeEnum;
import com.tordarel.gui.editors.ctl.CTLUtils;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.EclipseIResource;
import com.tordarel.gui.utils.SandboxResourceProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.inst2xsd.Inst2Xsd;
import org.apache.xmlbeans.impl.inst2xsd.Inst2XsdOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.data.Defaults;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.property.RefResFlag;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SchemaGenerationPanel {
    
    private static final String SOURCE_LABEL = "Source XML file:";
    private static final String TARGET_LABEL = "Generated schemas directory:";
    private static final String BROWSE_LABEL = "...";
    
    /**
     * Notified by fireModified; duplicates are not filtered, so a listener added twice is called
     * twice.
     */
    private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();
    
    private ETLComponent component;
    
    private Text targetText;
    private Text sourceText;

    /**
     * Filled on the UI thread by the parse-error handler in generateSchemas so its message can
     * name the source text.
     */
    private String errorSource;
    
    public SchemaGenerationPanel(ETLComponent component) {
        this.component = component;
    }
    
    public void createControls(Composite parent) {
        final Composite schemaComposite = new Composite(parent, SWT.NONE);

        schemaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        schemaComposite.setBackground(parent.getBackground());
        // Three columns per row: label, text field, browse button, for the source row and then the
        // target row.
        schemaComposite.setLayout(new GridLayout(3, false));

        Label inputXMLLabel = new Label(schemaComposite, SWT.NONE);
        inputXMLLabel.setText(SOURCE_LABEL);

        sourceText = new Text(schemaComposite, SWT.BORDER | SWT.SINGLE);
        sourceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A SelectionListener rather than a ModifyListener, so plain keystrokes do not reach
        // fireModified; on a single-line Text the default selection comes from pressing Enter.
        sourceText.addSelectionListener(new SelectionListener() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                fireModified();
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                fireModified();
            }
        });
        
        // Prefills the source from the component's sourceUri property when it is set.
        if (component.isPropertySet("sourceUri")) {
            sourceText.setText(component.getPropertyValue("sourceUri").toString());
        }

        Button selectInputButton = new Button(schemaComposite, SWT.PUSH);
        selectInputButton.setText(BROWSE_LABEL);
        selectInputButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        selectInputButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                URLDialog openFileDialog = new URLDialog(sourceText.getShell(), "Select source XML file");
                URLDialogConfiguration config = new URLDialogConfiguration(component.getGraph());
                config.setSingleURL(true);
                config.setSelectionModeEnum(SelectionModeEnum.FILE_ONLY);
                openFileDialog.setConfiguration(config);

                String input;
                // The dialog opens at the current source text, or at the graph's project URL when
                // the field is empty.
                if (!StringUtils.isEmpty(sourceText.getText())) {
                    input = sourceText.getText();
                } else {
                    input = FileUtils.convertUrlToString(component.getGraph().getProjectURL());
                }
                openFileDialog.setInputData(input);

                int result = openFileDialog.open();
                
                // Cancel leaves the field as it was and notifies no listener.
                if (result == Dialog.CANCEL) {
                    return;
                }

                sourceText.setText(openFileDialog.getResult());
                fireModified();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

        });

        Label outputXSDLabel = new Label(schemaComposite, SWT.NONE);
        outputXSDLabel.setText(TARGET_LABEL);

        targetText = new Text(schemaComposite, SWT.BORDER | SWT.SINGLE);
        targetText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        targetText.addSelectionListener(new SelectionListener() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                fireModified();
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                fireModified();
            }
        });

        Button selectOutputButton = new Button(schemaComposite, SWT.PUSH);
        selectOutputButton.setText(BROWSE_LABEL);
        selectOutputButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        selectOutputButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                URLDialog saveFileDialog = new URLDialog(targetText.getShell(), "Save generated XSD file");
                URLDialogConfiguration config = new URLDialogConfiguration(component.getGraph());
                config.setSingleURL(true);
                config.setMandatoryExistingFile(false);
                config.setSelectionModeEnum(SelectionModeEnum.DIRECTORY_ONLY);
                saveFileDialog.setConfiguration(config);

                // Start location: the current target; else the source's parent, cut at the last
                // '/' or, only when there is none, at the last '\'; else the project URL. For
                // example a source of ./data/in.xml opens the dialog at ./data.
                String output = null;
                if (!StringUtils.isEmpty(targetText.getText())) {
                    output = targetText.getText();
                } else if (!StringUtils.isEmpty(sourceText.getText())) {
                    output = sourceText.getText();

                    int index = output.lastIndexOf('/');
                    if(index < 0) {
                        index = output.lastIndexOf('\\');
                    }
                    if (index != -1) {
                        output = output.substring(0, index);
                    } else {
                        // A source with no separator at all also falls back to the project URL.
                        output = FileUtils.convertUrlToString(component.getGraph().getProjectURL());
                    }
                } else {
                    output = FileUtils.convertUrlToString(component.getGraph().getProjectURL());
                }
                saveFileDialog.setInputData(output);

                int result = saveFileDialog.open();
                
                if (result == Dialog.CANCEL) {
                    return;
                }

                targetText.setText(saveFileDialog.getResult());
                fireModified();
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                
            }
        });
        
    }

    /**
     * Checks only that both fields are non-empty; neither path is resolved or tested for
     * existence.
     */
    public boolean isValid() {
        return !StringUtils.isEmpty(sourceText.getText()) && !StringUtils.isEmpty(targetText.getText());
    }

    public String getSourceUrl() {
        return sourceText.getText();
    }

    public String getTargetUrl() {
        return targetText.getText();
    }
    
    public void addModifyListener(ModifyListener listener) {
        modifyListeners.add(listener);
    }
    
    public void removeModifyListener(ModifyListener listener) {
        modifyListeners.remove(listener);
    }

    private void fireModified() {
        for (ModifyListener listener : modifyListeners) {
            // Listeners receive null in place of a ModifyEvent, so they must not read the event.
            listener.modifyText(null);
        }
    }

    /**
     * Generates schema.
     * @param shell
     * 
     * @param source
     * @param target
     * @param monitor
     * @return pair [path_to_generated_xsd, generated_schemas]
     * @throws Exception
     */
    public Pair<String, SchemaDocument[]> generateSchemas(Shell shell, String source, String target, IProgressMonitor monitor) throws Exception {
        ETLGraph graph = component.getGraph();
        
        // Graph references in the source string are resolved before it is opened.
        String resolvedUrlString = graph.resolveRef(source, RefResFlag.SPEC_CHARACTERS_OFF);
        TransformationGraph transformationGraph = new TransformationGraph();
        // The runtime graph carries an authority proxy built from the editor graph; runWithGraph
        // is then given that graph together with the loader.
        transformationGraph.getRuntimeContext().setAuthorityProxy(new SandboxResourceProxy(graph));
        
        final SourceStreamLoader streamProvider = new SourceStreamLoader(resolvedUrlString, graph);
        
        // The loader keeps any IOException instead of throwing it; getStream rethrows it here,
        // where it is wrapped with a read-failure message.
        CTLUtils.runWithGraph(transformationGraph, streamProvider);
        InputStream is;
        try {
            is = streamProvider.getStream();
        } catch (IOException ex) {
            throw new Exception("Failed to read source file", ex);
        }
        
        XmlObject xmlInstance;
        try {
            monitor.subTask("Generating XSD schema from source XML");
            // IO errors and XML syntax errors get distinct messages, and any other Throwable from
            // parsing is wrapped as a generation failure.
            xmlInstance = XmlObject.Factory.parse(is);
        } catch (IOException ex) {
            throw new Exception("Failed to read source file", ex);
        } catch (XmlException ex) {
            // The source field is read through syncExec because SWT widgets may be touched only on
            // the UI thread, and syncExec waits until the value is stored.
            Display.getDefault().syncExec(new Runnable() {
                
                @Override
                public void run() {
                    errorSource = sourceText.getText();
                }
            });
            throw new Exception("Failed to parse source XML file\n" + errorSource, ex);
        } catch (Throwable ex) {
            throw new Exception("Failed to generate XSD file", ex);
        }

        Inst2XsdOptions options = new Inst2XsdOptions();
        // Inst2Xsd may return more than one schema document; each is written to its own file
        // below.
        SchemaDocument[] schemas = Inst2Xsd.inst2xsd(new XmlObject[] {xmlInstance}, options);
        
        String resolvedFileURL = graph.resolveRef(target, RefResFlag.SPEC_CHARACTERS_OFF);
        
        // A trailing slash marks the target as a directory, so new URL(dir, name) in
        // writeSchemasToUrl appends the file name instead of replacing the last path segment.
        if (!resolvedFileURL.endsWith("/")) {
            resolvedFileURL += "/";
        }
        
        String files = null;
        try {
            //  file
            File dir = new File(resolvedFileURL);
            // Absolute paths are written directly; relative ones are resolved against the project
            // URL, then written as a local directory when the result is a file: URL and through a
            // URL connection otherwise.
            if (dir.isAbsolute()) {
                files = writeSchemasToDirectory(shell, schemas, dir, target, monitor);
            //  relative file
            } else {
                URL targetURL = FileUtils.getFileURL(graph.getProjectURL(), resolvedFileURL);
                //  file
                if ("file".equals(targetURL.getProtocol())) {
                    files = writeSchemasToDirectory(shell, schemas, FileUtils.convertUrlToFile(targetURL), target, monitor);
                //  url
                } else {
                    files = writeSchemasToUrl(shell, schemas, targetURL, target, monitor);
                }
            }

            // Refreshes the workspace resource for the resolved target when the resource loader
            // finds one.
            EclipseIResource newResource = graph.getResourceLoader().getEclipseResource(null, resolvedFileURL);
            if (newResource != null) {
                newResource.refresh();
            }
        } catch (MalformedURLException e) {
            // A malformed target is reported with the resolved path and the message text only,
            // without the cause attached.
            throw new Exception("Cannot write generated XSD to selected file\n\"" + resolvedFileURL + "\"\n\n" + e.getMessage());
        } catch (IOException e) {
            throw new Exception("Failed to write generated XSD file.", e);
        } catch (Throwable e) {
            // Unexpected errors are also written to the plugin log before being rethrown.
            GuiPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, GuiPlugin.getID(), "Failed to write generated XSD file", e));
            throw new Exception("Failed to write generated XSD file.", e);
        }

        // files is null when the user chose Cancel at an overwrite prompt.
        return new Pair<String, SchemaDocument[]>(files, schemas);
    }
    
    /**
     * Opens the source stream as a Runnable so it can be passed to CTLUtils.runWithGraph; the
     * stream or the IOException is kept for getStream.
     */
    private static class SourceStreamLoader implements Runnable {
        private String sourceUrl;
        private ETLGraph graph;
        private InputStream stream;
        private IOException loadError;

        public SourceStreamLoader(String resolvedUrlString, ETLGraph graph) {
            this.sourceUrl = resolvedUrlString;
            this.graph = graph;
        }
        
        @Override
        public void run() {
            try {
                // Relative paths are resolved against the project URL; an absolute path is opened
                // with no context URL.
                stream = FileUtils.getInputStream(new File(sourceUrl).isAbsolute() ? null: graph.getProjectURL(), sourceUrl);
            } catch (IOException e) {
                loadError = e;
            }
        }

        /**
         * Meant to be called after run; before run it returns null.
         */
        public InputStream getStream() throws IOException {
            if (loadError == null) {
                return stream;
            }
            throw loadError;
        }
        
    }

    /**
     * Writes each schema as name.xsd into dir, creating the directory if absent, and returns the
     * target-relative paths joined by the default path separator, or null if the user cancels.
     */
    private String writeSchemasToDirectory(final Shell shell, SchemaDocument[] schemas, File dir, String target, IProgressMonitor monitor) throws Throwable {
        monitor.subTask("Writing XML schema(s) to file(s)");
        // A directory that does not exist is not rejected here; it is created.
        if (dir.exists() && !dir.isDirectory()) {
            throw new IllegalArgumentException("Target destination already exists and it is not a directory: \n" + dir.getPath());
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }

        StringBuilder targets = new StringBuilder();
        FileNameAllocator fileNameCreator = new FileNameAllocator();

        boolean displayQuestion = true;
        boolean save = true;
        for (SchemaDocument schema : schemas) {
            String fileName = fileNameCreator.nextFileName(schema);
            File file = new File(dir, fileName);
            boolean write = true;

            // The returned list names every schema, including any skipped because the user
            // declined to overwrite.
            if (targets.length() > 0) {
                targets.append(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
            }
            // Built from the unresolved target string, so the result keeps graph references as the
            // user entered them.
            targets.append(target).append(File.separator).append(fileName);
            
            if (file.exists()) {
                // Once Yes to all or No to all is chosen, displayQuestion stays false and the
                // stored save decision applies to every later existing file without asking.
                if (displayQuestion) {
                    OverwriteQuestion question = new OverwriteQuestion(shell, file);
                    
                    // Shown on the UI thread; syncExec blocks this thread until the user answers.
                    Display.getDefault().syncExec(question);
                    
                    // Cancel ends the loop at once; schemas already saved stay on disk.
                    if (question.getAnswer() == OverwriteQuestion.ANSWER_CANCEL) {
                        return null;
                    }
                    
                    if (question.getAnswer() == OverwriteQuestion.ANSWER_NO_TO_ALL || question.getAnswer() == OverwriteQuestion.ANSWER_YES_TO_ALL) {
                        displayQuestion = false;
                        save = question.getAnswer() == OverwriteQuestion.ANSWER_YES_TO_ALL;
                    } else {
                        save = question.getAnswer() == OverwriteQuestion.ANSWER_YES;
                    }
                }
                write = save;
            } else {
                write = true;
            }
                
            if (write) {
                schema.save(file, new XmlOptions().setSavePrettyPrint());
            }
        }
        
        return targets.toString();
    }

    /**
     * Writes each schema through an output connection opened under dir, with no existence check or
     * overwrite prompt; paths in the result always use '/'.
     */
    private String writeSchemasToUrl(Shell shell, SchemaDocument[] schemas, URL dir, String target, IProgressMonitor monitor) throws Throwable {
        monitor.subTask("Writing XML schema(s) to remote file(s)");

        StringBuilder targets = new StringBuilder();
        FileNameAllocator fileNameCreator = new FileNameAllocator();
        
        for (SchemaDocument schema : schemas) {
            String fileName = fileNameCreator.nextFileName(schema);
            URL targetURL = new URL(dir, fileName);

            if (targets.length() > 0) {
                targets.append(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
            }

            targets.append(target).append("/").append(fileName);
            
            OutputStream os = targetURL.openConnection().getOutputStream();
            schema.save(os, new XmlOptions().setSavePrettyPrint());
            os.close();
        }

        return targets.toString();
    }

    /**
     * Helper class to calculate unique schema names.
     *
     */
    private static class FileNameAllocator {
        /**
         * Names handed out so far; each write call makes a new allocator, so names are unique
         * within one batch only.
         */
        private Set<String> usedNames = new HashSet<String>();
        
        /**
         * Calculates unique schema name and remembers the result. 
         * @param schema
         */
        public String nextFileName(SchemaDocument schema) {
            // The name comes from the "name" attribute of the first child node of the schema that
            // carries one.
            NodeList children = schema.getSchema().getDomNode().getChildNodes();
            // If no child has a name attribute, nodeName stays null and the first file becomes
            // null.xsd.
            String nodeName = null;
            for (int i = 0; nodeName == null && i < children.getLength(); i++) {
                NamedNodeMap attributes = children.item(i).getAttributes();
                if (attributes != null && attributes.getNamedItem("name") != null) {
                    nodeName = attributes.getNamedItem("name").getNodeValue();
                }
            }

            int counter = 0;
            String uniqueNodeName = nodeName;

            // Repeats get a numeric suffix: a second order schema becomes order1.xsd and a third
            // order2.xsd.
            while (usedNames.contains(uniqueNodeName)) {
                uniqueNodeName = nodeName + (++counter);
            }
            
            usedNames.add(uniqueNodeName);
            
            return uniqueNodeName + ".xsd";
        }
    }

    /**
     * Overwrite question to be displayed when generated file already exists.
     * 
     */
    private class OverwriteQuestion implements Runnable {
        
        /**
         * These values match the button order passed to MessageDialog, whose open() returns the
         * index of the pressed button.
         */
        public static final int ANSWER_YES = 0;
        public static final int ANSWER_YES_TO_ALL = 1;
        public static final int ANSWER_NO = 2;
        public static final int ANSWER_NO_TO_ALL = 3;
        public static final int ANSWER_CANCEL = 4;

        private Shell shell;
        private File file;
        private int answer;

        public OverwriteQuestion(Shell shell, File file) {
            this.shell = shell;
            this.file = file;
        }

        @Override
        public void run() {
            // Returns 0 (ANSWER_YES) for ok
            MessageDialog dialog = new MessageDialog(shell, "Confirmation", null, "File " + file.getAbsolutePath() + " already exists. Overwrite?",
                    MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL,
                            IDialogConstants.NO_LABEL, IDialogConstants.NO_TO_ALL_LABEL, IDialogConstants.CANCEL_LABEL }, OverwriteQuestion.ANSWER_NO);
            // ANSWER_NO is passed as the default button index.
            answer = dialog.open();
        }
        
        /**
         * @return user answer (ANSWER_*)
         */
        public int getAnswer() {
            return answer;
        }
        
        
    };

    

}
