/*
 * Builds and runs a small engine graph that previews one editor component's output in a grid
 * dialog. open() calls buildGraph(), which copies the editor graph's parameters, metadata,
 * connections, sequences and lookup tables into a new TransformationGraph. It wires the
 * component's port 0 through a counter node, then a filter, then a GridViewDataWriter bound to the
 * inherited dialog, and sends every other output port to a Trash node. run() is meant to follow a
 * successful open(): it initializes the graph if needed and executes it under a WatchDog on
 * another thread. It then frees the graph and posts errors and the finished notice to the dialog
 * through the shell's display.
 */
package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ConnectionException;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.builder.ETLGraphBuilder;
import com.tordarel.gui.utils.ResourceUtil;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.aldetec.component.ComponentFactory;
import org.aldetec.component.CustomizedRecordTransform;
import org.aldetec.component.ExtFilter;
import org.aldetec.component.Reformat;
import org.aldetec.component.Trash;
import org.aldetec.data.Defaults;
import org.aldetec.data.lookup.LookupTableFactory;
import org.aldetec.data.sequence.Sequence;
import org.aldetec.data.sequence.SequenceFactory;
import org.aldetec.database.IConnection;
import org.aldetec.enums.EnabledEnum;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationProblem;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.GraphConfigurationException;
import org.aldetec.graph.Edge;
import org.aldetec.graph.Phase;
import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.runtime.EngineInitializer;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.aldetec.graph.runtime.IThreadManager;
import org.aldetec.graph.runtime.SimpleThreadManager;
import org.aldetec.graph.runtime.WatchDog;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides preview of given graph for GridViewDataDialog
 */
public class GridViewDataGraphRunner extends DataLoaderThread {

	/**
	 * Texts for the error dialogs below. The ones holding {0} are filled by MessageFormat with a
	 * connector index.
	 */
	private static final TextResource errorTitle = GraphEditor.getResources().createText("GridViewDataDialog.ErrorTitle", "Data view error");
	private static final TextResource metadataFileErrorMessage = GraphEditor.getResources().createText("GridViewDataDialog.MeatadataErrorMessage", "Can't open metadata file for connector {0}.");
	private static final TextResource metadataReadErrorMessage = GraphEditor.getResources().createText("GridViewDataDialog.MeatadataReadErrorMessage", "Can't open metadata: ");
	private static final TextResource noOutputMetadataErrorMessage = GraphEditor.getResources().createText("GridViewDataDialog.ConnectorErrorMessage", "At least one output connector with assigned metadata is necessary for grid data view.");
	private static final TextResource connectorMetadataErrorMessage = GraphEditor.getResources().createText("GridViewDataDialog.ConnectorMetadataErrorMessage", "Output connector {0} does not have any metadata assigned.");
	private static final TextResource graphBuildingErrorMessage = GraphEditor.getResources().createText("GridViewDataDialog.GraphBuildingErrorMessage", "Mini graph building error: ");
	private static final TextResource componentInstantErrorMessage = GraphEditor.getResources().createText("GridViewDataDialog.ComponentInstantErrorMessage", "Can't create instance of component: ");
	private static final TextResource lookupInstantErrorMessage = GraphEditor.getResources().createText("GridViewDataDialog.LookupInstantErrorMessage", "Can't create instance of lookup table: ");
	private static final TextResource initErrorMessage = GraphEditor.getResources().createText("GridViewDataDialog.InitErrorMessage", "Initialization of grid data view failed.");
	private static final TextResource dbConnectionErrorMessage = GraphEditor.getResources().createText("GridViewDataDialog.DBConnectionErrorMessage", "Can't open db connection file: ");
	private static final TextResource contextUrlErrorMessage = GraphEditor.getResources().createText("GridViewDataDialog.ContextUrlErrorMessage", "ContextURL is invalid: ");

	/**
	 * Name of the int field appended to the source metadata on the counter-to-filter and
	 * filter-to-writer edges. The sequence rule in the counter node targets "0." plus this name.
	 */
	static final String counterFieldName = "counter";
	/**
	 * Width of the counter field for non-delimited records. It is also added to the duplicated
	 * record size.
	 */
	static final short counterFieldSize = 5;
	
	/**
	 * graph that creates instances on all necessary objects that are required for data view 
	 */
	private TransformationGraph graph;
	
	/**
	 * runtime context for running of the graph from this class
	 */
	private GraphRuntimeContext runtimeContext;
	
	/**
	 * component which is used as data source 
	 */
	private ETLComponent component;
	
	/**
	 * first record number which should be visible in the grid 
	 */
	private int fromRecord;
	
	/**
	 * number of records that should be displayed in grid
	 */
	private int recordCount;
	
	/**
	 * shell from which the data view grid was open
	 * it is used solely for async gui thread calls
	 */
	private Shell shell;

	/**
	 * node from mini graph that provides data source
	 */
	org.aldetec.graph.Node componentNode;

	/**
	 * metadata from data source component 
	 */
	DataRecordMetadata metadata;
	
	/**
	 * filter expression; if <code>null</code>, no filter is applied and pass-through 
	 */
	private String filterExpression;

	private static final String fromXmlMethodName = "fromXML";
    
	/**
	 * Only stores the arguments; nothing is built until open(). from and length go to the
	 * GridViewDataWriter. A null filterExpression makes the filter node pass-through.
	 */
	public GridViewDataGraphRunner(Shell shell, ETLComponent component, int from, int length, String filterExpression) {
        this.shell = shell;
        this.component = component;
        this.fromRecord = from;
        this.recordCount = length;
        this.filterExpression = filterExpression;
    }
	
    /**
     * {@inheritDoc}
     * 
     * {@link WatchDog} is used as for running of the mini graph
     */
    @Override
    public void run() {
		// Stays null if graph initialization fails, because control then returns before the
		// watchdog is started.
		Future<Result> futureResult = null;
        IThreadManager threadManager;
		/*
		 * WatchDog is used as for running of the mini graph
		 */
		WatchDog watchDog;
        Result result;
        try {
            // Initialization is skipped for a graph that is already initialized, so the
            // engine-side setup from buildGraph is done only once here.
            if (!graph.isInitialized()) {
                EngineInitializer.initGraph(graph);
            }
            /*
             * graph should be ready now
             */
            graph.getDictionary().setValue(Defaults.INCREMENTAL_STORE_KEY, Boolean.FALSE);
            // The watchdog is given the runtime context field, which is not assigned anywhere in
            // this class, not the graph's own context used in buildGraph.
            threadManager = new SimpleThreadManager();
            watchDog = new WatchDog(graph, runtimeContext);
            threadManager.initWatchDog(watchDog);
            // executeWatchDog hands back a Future; the mini graph runs on a thread of the manager
            // while this thread later blocks on get().
            futureResult = threadManager.executeWatchDog(watchDog);
            
            result = null;
        } catch (final ComponentNotReadyException e) {
			// run() executes off the UI thread, and SWT widgets may only be touched from the
			// display thread, so the dialog is reached through asyncExec.
			shell.getDisplay().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					GridViewDataGraphRunner.this.dialog.error(e, true);
				}
			});
			// This path returns before the finally below, so the graph is not freed and finished()
			// is not posted.
			return;
        }
        // The finally frees the graph after every outcome of get(), including interruption and
        // execution failure.
        try {
		/*
		 * gets WatchDog result
		 */
			result = futureResult.get();
        } catch (InterruptedException e) {
		/*
		 * WatchDog thread has been interrupted, but we wont handle the situation
		 * no exception for now 
		 */
			return;
        } catch (final ExecutionException e) {
			shell.getDisplay().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					GridViewDataGraphRunner.this.dialog.error(e, true);
				}
			});
			// After an execution failure only the error is shown; the dialog gets no finished()
			// call.
			return;
        } finally {
		/*
		 * graph resources should be freed
		 */
            graph.free();
        }
		/*
		 * if WatchDog was completed with error, exception should be displayed
		 */
        if (result == Result.ERROR){
        	// The cause exception from the watchdog is wrapped in a new Exception and queued
        	// before the finished notice below, so the error runs first on the display thread.
        	shell.getDisplay().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					GridViewDataGraphRunner.this.dialog.error(new Exception(watchDog.getCauseException()), true);
				}
			});
		}
		/*
		 * notifies the dialog in the GUI thread that loading has finished
		 */
        shell.getDisplay().asyncExec(new Runnable() {
			
			@Override
			public void run() {
				// Posted after every get() that returns normally, whether or not the result was
				// ERROR.
				GridViewDataGraphRunner.this.dialog.finished();
			}
		});
    }

	/**
	 * Returns false after an error dialog has already been shown; true means the graph is fully
	 * wired and ready for run().
	 */
	@Override
	public boolean open() {
		return buildGraph();
	}

	
	private static final Class[] graphNodeArgTypes = new Class[] { TransformationGraph.class, Node.class };
    
    /**
     * build the entire graph
     */
    private boolean buildGraph() {
    	/*
    	 * getting of metadata from the component
    	 */
    	if (component.getOutputConnectors().size() >= 1 && component.getOutputConnectors().get(0).getMetadata() != null) {
    		// Port 0 is the data source for the preview, so it must exist and carry metadata
    		// before anything else is built.
    		graph = new TransformationGraph();
		} else {
			// MessageDialog is opened synchronously on the active workbench window's shell, so
			// buildGraph has to be called on the UI thread.
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
					errorTitle.toString(), noOutputMetadataErrorMessage.toString());
			
			return false;
		}
        // Starts from empty properties and fills them from the editor graph's parameters in the
        // loop below.
        graph.loadGraphProperties(new Properties());
        /*
         * filling runtime string parameters
         */
        for (Iterator<GraphParameter> it = component.getGraph().getGraphParameters().iterator(); it.hasNext(); ) {
            GraphParameter gp = it.next();
            // Both name and value are stored as strings. A later parameter with the same name
            // overwrites an earlier one.
            graph.getGraphProperties().setProperty(gp.getName().toString(), gp.getValue().toString());
        }

		ResourceUtil.getResource(this.component.getGraph(), ".");
		try {
			// The context URL comes from resolving "." against the editor graph's resource. A
			// malformed URL aborts the build.
			graph.getRuntimeContext().setContextURL(
					ResourceUtil.getResource(this.component.getGraph(), ".").toURL());
		} catch (MalformedURLException e) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
					errorTitle.toString(), contextUrlErrorMessage.toString() + e.getMessage());
			return false;
		}
        /*
         * disables JMX 
         */
        graph.getRuntimeContext().setUseJMX(false);
        // Collects every metadata of the editor graph, keyed by id, and registers it in the mini
        // graph in one call.
        Map<String, DataRecordMetadata> gm = new HashMap<String, DataRecordMetadata>();
        /*
         * adding graph metadata into mini graph
         */
        for (Iterator<GraphMetadata> it = component.getGraph().getMetadata().iterator(); it.hasNext(); ) {
            GraphMetadata meta = it.next();
            try {
                // A single unreadable metadata entry aborts the whole preview.
                gm.put(meta.getId(), meta.getMetadata());
            } catch (MetadataException e) {
        		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
        				errorTitle.toString(), metadataReadErrorMessage + e.getMessage());
                return false;
            }
        }
        graph.addDataRecordMetadata(gm);
        try {
			/*
			 * prepare metadata for grid content; metadata from the component is
			 * filled to the grid
			 */
			metadata = component.getOutputConnectors().get(0).getMetadata().getMetadata();
			dialog.setMetadata(metadata);
        } catch (Exception e) {
        	MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
    				errorTitle.toString(), MessageFormat.format(metadataFileErrorMessage.toString(), 1) + e.getMessage());
            return false;
        }


		/*
		 * edge metadata contains all fields from metadata of the data source
		 * plus special counter field
		 */
		DataRecordMetadata graphMetada = metadata.duplicate();

		// Delimited records get a ";"-delimited counter field. Fixed records get a 5-wide field
		// and a larger record size, so a 40-byte record becomes 45.
		DataFieldMetadata counter;
		if (metadata.getRecType() == DataRecordMetadata.DELIMITED_RECORD) {
			counter = new DataFieldMetadata(counterFieldName, 'i', ";");
		} else {
			counter = new DataFieldMetadata(counterFieldName, 'i', counterFieldSize);
			graphMetada.setRecordSize(metadata.getRecordSize() + counterFieldSize);
		}
		graphMetada.addField(counter);

		// The reader edge carries the unchanged source metadata. The two later edges carry the
		// duplicate that includes the counter field.
		Edge readerToCounterEdge = new Edge("_edge_reader_counter_", metadata);
		Edge counterToFilterEdge = new Edge("_edge_counter_filter_", graphMetada);
		Edge filterToWriterEdge = new Edge("_edge_filter_writer_", graphMetada);

        org.aldetec.graph.Node readerNode;
		// The DOM builder serializes editor objects into elements that the engine factories read
		// back. It is used here for the component and below for lookup tables.
		DocumentBuilderFactory dbf =
			DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setCoalescing(true);
		ETLGraphBuilder graphBuilder = new ETLGraphBuilder();
		Document doc;
		try {
			doc = dbf.newDocumentBuilder().newDocument();
			// The element is named "Node" and takes the component id; writeComponent fills in the
			// rest. ComponentFactory then builds the engine node for the component's type from it.
			Element element = doc.createElement("Node");
			element.setAttribute("id", this.component.getId());
			graphBuilder.writeComponent(this.component, element);
			readerNode = ComponentFactory.createComponent(
					graph, 
					this.component.getType().toString(), element);
		} catch (Exception ex) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
    				errorTitle.toString(), componentInstantErrorMessage.toString() + this.component.getId() +
    				" exception: " + ex);
			return false;
		}
		componentNode = readerNode;

		/*
		 * creation of the components which are necessary for data view and
		 * building of the mini graph
		 */
            org.aldetec.graph.Node counterNode = new Reformat(
			"_counter_", new CustomizedRecordTransform(graph.getLogger()){

			/*
			 * adds counter field into transformation
			 */
                @Override
                public boolean init(Properties parameters, DataRecordMetadata[] sourceMetadata, DataRecordMetadata[] targetMetadata) throws ComponentNotReadyException {
                    /*
                     * sequence is used for creating of the record numbers
                     */
                    Sequence seq = SequenceFactory.createSequence(
                    		graph, 
                    		"PRIMITIVE_SEQUENCE", 
                    		new Object[] { "_seq_", graph, "_seq_" }, 
                    		new Class[] { String.class, TransformationGraph.class, String.class });
                    // Copies every source field to the same-named target field, then lets a
                    // freshly created sequence fill the counter field of output record 0.
                    addFieldToFieldRule("*.*", "*.*");
                    addSequenceToFieldRule("0." + counterFieldName, seq);
                    return super.init(parameters, sourceMetadata, targetMetadata);
                }
            });
            // A null or empty expression is replaced with "1 == 1", which accepts every record.
            // Only null also sets the node to pass-through, so an empty string still runs the
            // filter.
            org.aldetec.graph.Node filterNode = new ExtFilter("_filter_");

    		((ExtFilter)filterNode).setFilterExpression(
    				StringUtils.isEmpty(filterExpression) ? "1 == 1" : filterExpression);
    		if (filterExpression == null) {
    			filterNode.setEnabled(EnabledEnum.PASS_THROUGH.toString());
    		}
    		

            // The writer receives the dialog together with fromRecord and recordCount. It is the
            // only node that hands records to the grid.
            org.aldetec.graph.Node writerNode = new GridViewDataWriter("_writer_", dialog, fromRecord, recordCount);
            /*
             * nodes which will remove possible unnecessary data from the grid data view
             */
            List<org.aldetec.graph.Node> trashes = new ArrayList<org.aldetec.graph.Node>();
            List<Edge> edgesToTrashes = new ArrayList<Edge>();
            // Every output port after the first is drained into its own Trash. With three
            // connectors, ports 1 and 2 feed _trash_1_ and _trash_2_.
            for (int i = 1; i < component.getOutputConnectors().size(); i++) {
                org.aldetec.graph.Node trash = new Trash("_trash_" + i + "_");
                trashes.add(trash);
                Connector connector = component.getOutputConnectors().get(i);
                GraphMetadata graphMetadata = connector.getMetadata();
                // Each drained port needs metadata for its edge. A missing one aborts with the
                // connector index in the message.
                if (graphMetadata == null){
        			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
        					errorTitle.toString(), MessageFormat.format(connectorMetadataErrorMessage.toString(), i));
            		
        			return false;
                }
                try {
                	DataRecordMetadata metadata = graphMetadata.getMetadata();
					Edge edgeToTrash = new Edge("_edge_trash_" + i + "_", metadata);
					edgesToTrashes.add(edgeToTrash);
					// The output port index equals the connector index, and each trash reads on
					// its port 0.
					componentNode.addOutputPort(i, edgeToTrash);
					trash.addInputPort(0, edgeToTrash);
				} catch (Exception e) {
        			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
        					errorTitle.toString(), metadataFileErrorMessage.toString() + e.getMessage());
					return false;
				}
            }
        	// Main chain: source port 0 to counter, counter to filter, filter to writer, each on
        	// port 0.
        	componentNode.addOutputPort(0, readerToCounterEdge);
            counterNode.addInputPort(0, readerToCounterEdge);
            counterNode.addOutputPort(0, counterToFilterEdge);
            filterNode.addInputPort(0, counterToFilterEdge);
            filterNode.addOutputPort(0, filterToWriterEdge);
            writerNode.addInputPort(0, filterToWriterEdge);
            /*
             * creation of graph phase from the nodes
             */
			try {
				// Every node, trashes included, goes into the single phase 0. Edges are registered
				// with the graph after the nodes.
				Phase phase = new Phase(0);
				graph.addPhase(phase);
				phase.addNode(componentNode);
				phase.addNode(counterNode);
				phase.addNode(filterNode);
				phase.addNode(writerNode);
				phase.addAllNodes(trashes);

				graph.addEdge(readerToCounterEdge);
				graph.addEdge(counterToFilterEdge);
				graph.addEdge(filterToWriterEdge);
				graph.addAllEdges(edgesToTrashes);
            } catch (GraphConfigurationException e) {
    			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
    					errorTitle.toString(), graphBuildingErrorMessage.toString() + e.getMessage());
    			return false;
            }

            /*
             * creation of database connections, sequences and lookup tables for the graph
             */
    		for (Iterator<Connection> it = component.getGraph().getConnections().iterator(); it.hasNext(); ) {
    			// A connection whose engine form can't be obtained is skipped without an error
    			// dialog, and the build continues.
    			Connection conn = it.next();
    			IConnection engineConnection = null;
    			try {
    				engineConnection = conn.getEngineConnection();
    			} catch (ConnectionException e) {
    			}
    			if (engineConnection != null) {
    				graph.addConnection(engineConnection);
    			}
    		}
    		
    		// Sequences are added in their engine form, as the editor model returns them.
    		for (com.tordarel.gui.model.Sequence sequence: component.getGraph().getSequences()) {
    			graph.addSequence(sequence.getSequence());
    		}
    		
    		// Each lookup table is serialized to a "LookupTable" element with its id and rebuilt
    		// by LookupTableFactory from its type. Any failure aborts the build.
    		for (LookupTable lookup: component.getGraph().getLookupTables()) {
    			try {
					doc = dbf.newDocumentBuilder().newDocument();
					Element element = doc.createElement("LookupTable");
					element.setAttribute("id", lookup.getId());
					graphBuilder.writeLookupTable(lookup, element);
					graph.addLookupTable(
							LookupTableFactory.createLookupTable(graph, lookup.getType(), element));
				} catch (Exception ex) {
	    			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
	    					errorTitle.toString(), lookupInstantErrorMessage.toString() + lookup.getId() +
	    					" exception: " + ex);
					return false;
				}
    			
    		}
    		/*
    		 * mini graph initialization
    		 */
            ConfigurationStatus graphStatus = new ConfigurationStatus();
            // Only the source component's configuration is checked; the counter, filter, writer
            // and trash nodes are not.
            componentNode.checkConfig(graphStatus);
            // The first problem of ERROR severity aborts with its message. Problems of other
            // severities are ignored.
            for (ConfigurationProblem o : graphStatus) {
                if (o.getSeverity() == ConfigurationStatus.Severity.ERROR) {
        			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
        					errorTitle.toString(), initErrorMessage.toString() + " " + o.getMessage());
        			return false;
                }
            }
            
    		// The graph is fully wired but not yet initialized; run() initializes it before
    		// execution.
    		return true;
    }
}
