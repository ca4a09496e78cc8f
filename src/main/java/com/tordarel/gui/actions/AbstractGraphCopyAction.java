package com.tordarel.gui.actions;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.dialog.LicenseDialog2;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.graph.edit.ConnectorEditPart2;
import com.tordarel.gui.graph.edit.MetadataTreeEditPart;
import com.tordarel.gui.graph.edit.MetadataTreeGroupEditPart;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.model.descriptors.PortDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.license.LicenseManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.aldetec.util.string.StringUtils;

/**
 * Base action that copies selected graph elements or metadata to the clipboard.
 */
public abstract class AbstractGraphCopyAction extends SelectionAction
{
    // name of the graph parameter holding the path of the original graph
    public static final String PARAMETER_NAME = "GraphParameter0";
    // marks the parameter as holding the original graph name
    public static final String ORIGINAL_GRAPH_NAME_PARAMETER = "OriginalGraphName";

    
    private boolean outlineMetadataOnly = false;

    public AbstractGraphCopyAction(IWorkbenchPart part) {
        super(part);
    }
        
    /* 
     * The action is enabled if graph elements are selected, or exactly one connector that has metadata.
     */
    @Override
    protected boolean calculateEnabled() {
        // Every selected object must be an edit part over a non-graph element; any other object
        // disables the action.
        List<Object> selected = getSelectedObjects();
    
        int num2copy = 0;
        int numconn = 0;
        
        for (Object o : selected) {
            if (!(o instanceof AbstractEditPart)) return false;
            if (! (((AbstractEditPart)o).getModel() instanceof ElementBase)) return false;
            if ((((AbstractEditPart)o).getModel() instanceof ETLGraph)) return false;
            if ((((AbstractEditPart)o).getModel() instanceof Connector)) {
                numconn++;
                // A connector without metadata leaves nothing to copy, so it disables the action
                // even when other elements are selected.
                if (((Connector)(((AbstractEditPart)o).getModel())).getMetadata() == null) return false;
            } else {
                num2copy++;
            }
        }

        // With no components selected, only exactly one connector enables the action; two or more
        // connectors alone do not.
        return num2copy > 0 ? true : numconn == 1;
    }
    
    /**
     * Creates a copy of the selected part of graph.
     * 
     * @param selected edit parts to put to the clipboard
     * @return copied graph
     */
    private ETLGraph copySelectedGraph(List<AbstractEditPart> selected) {
        ETLGraph origGraph = ((GraphEditor)getWorkbenchPart()).getModel();
        // Copies go into a fresh graph with no parent, so the selection is copied apart from the
        // editor's graph.
        ETLGraph graph = new ETLGraph(null, new ResourceLoader(null)); 
        
        // first create unconnected copies of the model elements
        for (AbstractEditPart epart : selected) {
            ElementBase eb = (ElementBase)epart.getModel();
            if (eb instanceof Connector) continue;
            ElementBase ebCopy = eb.createCopy();
            if (eb instanceof com.tordarel.gui.model.MetaElement) {
                // Check if it has a parent that is not in the copied graph.
                // In this case it is detached from its parent and its parent
                // is set to null.
                com.tordarel.gui.model.MetaElement parent = ((com.tordarel.gui.model.MetaElement)eb).getParent();
                // The check runs against the copy graph, so a parent counts as kept only if it was
                // copied earlier in the selection order.
                if (parent != null && !graph.containsElement(parent, "id")) {
                    ((com.tordarel.gui.model.MetaElement)ebCopy).detachFromParent();
                    ((com.tordarel.gui.model.MetaElement)ebCopy).setParent(null);
                }
            }
            graph.addElement(ebCopy);
        }
        
        // with all elements copied, now create connections. They are sorted
        // by source port to connect outputs and then sorted again by target
        // port to connect inputs, so that the order of numeric ports is kept.
        
        // prepare the list
        ArrayList<Connector> connectors = new ArrayList<Connector>();
        for (ETLComponent srcComp : graph.getComponents()) {
            // Output connectors are read from the original graph, matched by id, because the new
            // copies have no connections yet.
            ETLComponent origSrcComp = origGraph.getComponent(srcComp.getId());
            // copy output connectors
            Iterator<Connector> connIt = origSrcComp.outputConnectors();
            while (connIt.hasNext()) connectors.add(connIt.next());
        }
        // sort the list
        Connector[] sortableConns = connectors.toArray(new Connector[0]);
        // Sorting by output port name lets each copy take the free output ports in numeric order,
        // so port 2 stays after port 1.
        Arrays.sort(sortableConns,outputPortComparator);
        
        // copy connectors whose target is also copied and attach their sources
        Connector[] newConns = new Connector[sortableConns.length];
        int connAddCount = 0;
        for (Connector origConn: sortableConns) {
            Port origTgtPort = origConn.getInputPort();
            ETLComponent tgtComp = graph.getComponent(origTgtPort.getComponent().getId());
            if (tgtComp == null) {
                // Connectors whose target lies outside the selection are dropped, so only edges
                // inside the copied set remain.
                continue; // the target component is not in the copied graph
            }
            ETLComponent srcComp = graph.getComponent(origConn.getSource().getId());
            Connector conn = (Connector)origConn.createCopy();
            newConns[connAddCount] = conn;
            connAddCount++;
            // The source is matched by port descriptor to the first copied port that is still
            // free, which is why the sort order matters.
            conn.attachSource(findUnconnectedPort(srcComp.outputPorts(), origConn.getOutputPort()));
        }
        
        // sort by target port to ensure keeping port ordering of inputs
        Arrays.sort(newConns,inputPortComparator);
        
        // connect targets
        for (int i = 0; i < newConns.length; i++) {
            Connector conn = newConns[i];
            if (conn == null) continue;
            // Before attachTarget the copied connector still reports the input port of the
            // original, which is used to find the matching copied port.
            Port origTgtPort = conn.getInputPort();
            ETLComponent tgtComp = graph.getComponent(origTgtPort.getComponent().getId());
            if (tgtComp == null) continue;
            conn.attachTarget(findUnconnectedPort(tgtComp.inputPorts(), origTgtPort));
        }

        return graph;
    }
    
    /** 
     * For given {@link PortDescriptor} finds a {@link Port} from an iterator of the Ports
     * in a component that is not taken by any {@link Connector} (i.e. it is not hooked up).
     * 
     * @return the first {@link Port} from the iterator that has the same descriptor as the given port
     * and is not taken by a {@link Connector}, or null
     */
    private Port findUnconnectedPort(Iterator<Port> ports, Port origPort) {
        final PortDescriptor pd = origPort.getPortDescriptor(); 
        while (ports.hasNext()) {
            Port p = ports.next();
            // Both the descriptor match and a free port are required, so several connectors with
            // the same descriptor spread over separate ports.
            if (pd.equals(p.getPortDescriptor()) && p.getConnector() == null) {
                return p;
            }
        }
        return null;
    }

    /* 
     * Copies graph elements or metadata to the clipboard.
     */
    @Override
    public void run() {
        if(!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            LicenseDialog2.openActivationWizard(shell);
        }
        // The license is checked again after the dialog, so copying goes on only if the user
        // licensed the product there.
        if(!LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "com.tordarel.gui")) {
            return;
        }
        ETLGraph graph = null;
        // Reset before needsGraphCopy, which may set it, so a flag from an earlier run is not
        // reused.
        outlineMetadataOnly = false;
        if (needsGraphCopy(getSelectedObjects()) && !outlineMetadataOnly) {
            graph = copySelectedGraph(getSelectedObjects());
        } else {
            // A single connector or only outline items are selected.
            Clipboard cb = new Clipboard(PlatformUI.getWorkbench().getDisplay());
            try {
                // Clipboard data is the stored graph as plain text; an IOException only prints a
                // trace and leaves the clipboard unchanged.
                cb.setContents(
                        new Object[] {GraphModelProvider.storeModel(buildClipboardGraph(getSelectedObjects(), outlineMetadataOnly))}, 
                        new Transfer[] {TextTransfer.getInstance()});
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // An SWT Clipboard holds native resources, so it is disposed on every path.
                cb.dispose();
            }
            return;
        }
    
        IWorkbenchPart activeEditor = (GraphEditor)getWorkbenchPart(); 
        if (activeEditor instanceof GraphEditor) {
            // The copy gets the source graph's id as its ID property.
            graph.setPropertyValue(ETLGraph.ID_PROPERTY, ((GraphEditor)activeEditor).getModel().getId());
        }
        
        Clipboard cb = new Clipboard(PlatformUI.getWorkbench().getDisplay());
        try {
            cb.setContents(new Object[] {GraphModelProvider.storeModel(graph)}, new Transfer[] {TextTransfer.getInstance()});
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            cb.dispose();
        }
    }
    
    /**
     * Builds the graph put to the clipboard when no full graph copy is needed.
     * For an outline metadata copy it is a copy of the selection, otherwise it holds a copy
     * of the metadata of the first selected {@link Connector}. In both cases a graph parameter
     * with the path of the original graph is added.
     * 
     * @param selected a list of selected edit parts
     * @return the graph, or null if no connector is selected and it is no outline metadata copy
     */
    private ETLGraph buildClipboardGraph(List<AbstractEditPart> selected, boolean isOutlineMetadataCopy) {
        ETLGraph graph = new ETLGraph(null, new ResourceLoader(null)); 
        
        if (isOutlineMetadataCopy) {
            graph = copySelectedGraph(selected); 
            // The editor input must be an IFileEditorInput; the workspace path of the open graph
            // file is stored as a graph parameter.
            graph.addGraphParameter(new GraphParameter(PARAMETER_NAME, new ExString(ORIGINAL_GRAPH_NAME_PARAMETER), new ExString(((IFileEditorInput)((GraphEditor)getWorkbenchPart()).getEditorInput()).getFile().getFullPath().toString())));
            return graph;    
        }
        
        for (AbstractEditPart epart : selected) {
            ElementBase eb = (ElementBase)epart.getModel();
            if (eb instanceof Connector) {
                // Only the metadata of the first connector found is copied; the action is enabled
                // only when that connector has metadata.
                graph.addMetadata(((Connector)eb).getMetadata().createCopy());
                graph.addGraphParameter(new GraphParameter(PARAMETER_NAME, new ExString(ORIGINAL_GRAPH_NAME_PARAMETER), new ExString(((IFileEditorInput)((GraphEditor)getWorkbenchPart()).getEditorInput()).getFile().getFullPath().toString())));
                return graph;    
            }
        }
        
        return null;        
    }
    
    /**
     * Decides if the selection needs a copy of the graph.
     * Returns false if exactly one connector and nothing else is selected, or if only outline
     * items are selected (then the outline metadata flag is set), otherwise returns true.
     *
     * @param selected A list of AbstractEditParts to be checked
     * @return true if a graph containing the selection needs to be copied
     */
    private boolean needsGraphCopy(List<AbstractEditPart> selected) {
        int numconn = 0;
        int numother = 0;
        int numoutline = 0;
        
        for (AbstractEditPart epart : selected) {
            // Outline items are counted by edit part type, before the model is read, so they never
            // fall into the connector count.
            if (epart instanceof MetadataTreeEditPart || epart instanceof ConnectorEditPart2 || epart instanceof MetadataTreeGroupEditPart) numoutline++;
            else {
                ElementBase eb = (ElementBase)epart.getModel();
                if (eb instanceof Connector) numconn++;
                else numother++;
            }
        }
        if (numconn == 1 && numother == 0 && numoutline == 0) return false;
        if (numconn == 0 && numother == 0 && numoutline > 0) {
            // Side effect: run reads this flag to choose the outline metadata copy.
            outlineMetadataOnly = true;
            return false;
        }
        return true;
    }
    
    
    /*
     * The following 2 comparators compare 2 connectors by the names of the ports
     * they are connected to, numerically if both names are integers. Null connectors go last.
     */
    
    private final static Comparator<Connector> outputPortComparator = new Comparator<Connector>() {

        @Override
        public int compare(Connector arg0, Connector arg1) {
            // Nulls sort last, so the empty tail of newConns stays behind the real connectors.
            if (arg0 == null || arg1 == null) {
                if (arg0 == null && arg1 == null) return 0;
                if (arg0 == null) return 1;
                return -1;
            }
            // isInteger returns -1 for a non-integer; numeric order is used only when both names
            // are integers, so "10" sorts after "9".
            if (StringUtils.isInteger(arg0.getOutputPort().getName()) != -1 && StringUtils.isInteger(arg1.getOutputPort().getName()) != -1) {
                return Integer.valueOf(arg0.getOutputPort().getName()).compareTo(Integer.valueOf(arg1.getOutputPort().getName()));
            }
            // Mixed or non-numeric names fall back to string order, where "10" comes before "9".
            return arg0.getOutputPort().getName().compareTo(arg1.getOutputPort().getName());
        }
    };

    private final static Comparator<Connector> inputPortComparator = new Comparator<Connector>() {

        @Override
        public int compare(Connector arg0, Connector arg1) {
            if (arg0 == null || arg1 == null) {
                if (arg0 == null && arg1 == null) return 0;
                if (arg0 == null) return 1;
                return -1;
            }
            if (StringUtils.isInteger(arg0.getInputPort().getName()) != -1 && StringUtils.isInteger(arg1.getInputPort().getName()) != -1) {
                return Integer.valueOf(arg0.getInputPort().getName()).compareTo(Integer.valueOf(arg1.getInputPort().getName()));
            }
            return arg0.getInputPort().getName().compareTo(arg1.getInputPort().getName());
        }
    };

}
