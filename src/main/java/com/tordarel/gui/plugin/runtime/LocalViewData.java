/*
 * Samples records from one component of an editor graph by building a small standalone engine
 * graph around a copy of that component and running it on a background thread. The constructor
 * builds the graph: the viewed component's first output feeds a numbering node, then a filter,
 * then ViewWriter, and each further output port drains into its own Trash node. run() initializes
 * and executes that graph through a watchdog after adding the project's Java libraries to its
 * classpath, waits for the result, and reports finished, a warning or an error to the receiver.
 * ViewWriter forwards the requested window of records and aborts the run once enough are delivered
 * or the receiver stops accepting.
 */
package com.tordarel.gui.plugin.runtime;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ConnectionException;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.builder.ETLGraphBuilder;
import com.tordarel.gui.model.descriptors.ComponentCategories2;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaProject;
import org.aldetec.component.ComponentFactory;
import org.aldetec.component.CustomizedRecordTransform;
import org.aldetec.component.ExtFilter;
import org.aldetec.component.Reformat;
import org.aldetec.component.Trash;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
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
import org.aldetec.graph.InputPort;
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
import org.aldetec.util.SynchronizeUtils;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The simulation that handles sampling data from a component using locally running engine.
 * RecordReceiver is used to deliver read records.
 * 
 *
 */
public class LocalViewData extends NewSimulation {
	
	private static final String COUNTER_FIELD = "counter";
	private static final short COUNTER_FIELD_SIZE = 5; // so there can be up to 99999 counted records
	
	/**
	 * Read by the constructor to build the graph, and later by run and classpath resolution to
	 * reach the component.
	 */
	private final ViewDataOptions options;
	
	/**
	 * Built once by initializeMiniGraph and freed in the finally block of run.
	 */
	protected TransformationGraph graph;
	
	/**
	 * Shared by the graph, the WatchDog and appendProjectClasspath, which extends its classpath
	 * before execution starts.
	 */
	private GraphRuntimeContext runtimeContext;
	
	/**
	 * Creates instance of Local View Data.
	 * 
	 * @param options containing parameters for View data
	 * @param receiver record receiver
	 */
	public LocalViewData(ViewDataOptions options, RecordReceiver receiver) {
		super(receiver);
		this.options = options;
		// Failures while building are reported to the receiver through error() rather than thrown,
		// so construction still completes.
		initializeMiniGraph();
	}

	/**
	 * Runs the graph and turns its outcome into exactly one receiver callback, except when the
	 * wait is interrupted, which returns without any callback.
	 */
	@Override
	public void run() {
		Future<Result> futureResult = null;
		WatchDog watchDog;
		Result result;
		
		IThreadManager threadManager;
		try {
			if (!graph.isInitialized())
				EngineInitializer.initGraph(graph);
			graph.getDictionary().setValue(Defaults.INCREMENTAL_STORE_KEY, Boolean.FALSE);
			threadManager = new SimpleThreadManager();
			watchDog = new WatchDog(graph, runtimeContext);

			/*
			 * Project specific libraries are added into the classpath of the View Data job.
			 * NB: This is a limited approach only - it is unable to properly handle all possible
			 * cases, but the most typical cases should be covered.
			 */
			appendProjectClasspath();

			// The classpath is extended before the watchdog is initialized and executed, so the
			// running components see the project libraries.
			threadManager.initWatchDog(watchDog);
			futureResult = threadManager.executeWatchDog(watchDog);
		} catch (ComponentNotReadyException e2) {
			receiver.error(e2, true);
			return;
		}

		try {
			// Blocks until the graph ends; the finally frees the graph on the normal path and on
			// both exception paths.
			result = futureResult.get();
		} catch (InterruptedException e1) {
			return;
		} catch (ExecutionException e1) {
			receiver.error(e1, true);
			return;
		} finally {
			graph.free();
		}
		
		// Only ERROR becomes a warning; any other result, including an abort requested by
		// ViewWriter after enough records, ends in finished(). Reader components get the
		// watchdog's error text appended to the message.
		if (result == Result.ERROR) {
			
			String message = "Cannot read the source.";
			
			ETLComponent c = options.getComponent();
			if (c.getComponentDescriptor().getCategory().equals(ComponentCategories2.READERS)) {
				message = 
					"Cannot read input of the component" + "\n" + 
					watchDog.getErrorMessage();
			} else if (c.getComponentDescriptor().getCategory().equals(ComponentCategories2.WRITERS)) {
				message = "Cannot read output of the component";
			}
			
			receiver.warning(message, true);
			return;
		}
		
		receiver.finished();
	}
	
	/**
	 * Keeps the existing classpath entries first and appends the project entries after them. If
	 * resolution returns null the list is rewritten unchanged. Example: context [a.jar] and
	 * project entries [x.jar, bin/] give [a.jar, x.jar, bin/] as file URLs.
	 */
	private void appendProjectClasspath() {
		List<URL> oldClassPath = Arrays.asList(runtimeContext.getRuntimeClassPath());
		List<URL> additionalClassPath = new ArrayList<URL>();
		
		try {
			String[] resolvedClasspath = resolveProjectClasspath();
			if (resolvedClasspath != null) {
				additionalClassPath = Arrays.asList(FileUtils.getFileUrls(null, resolvedClasspath));
			}
		} catch (MalformedURLException e) {
			// This unchecked exception is not caught by run, which only catches
			// ComponentNotReadyException, so it ends the thread.
			throw new IllegalStateException("Unexpected error. Clover project classpath is not reachable via URL.", e);
		}
		
		List<URL> result = new ArrayList<URL>(oldClassPath.size() + additionalClassPath.size());
		result.addAll(oldClassPath);
		result.addAll(additionalClassPath);
		runtimeContext.setRuntimeClassPath(result.toArray(new URL[result.size()]));
	}

	/**
	 * Returns null when the graph's container is not a project, the project has no Java nature, or
	 * anything throws, in which case the error is logged at INFO level. Each resolved classpath
	 * entry is mapped to a file-system path, falling back to the entry path in OS form when no
	 * workspace resource matches.
	 */
	private String[] resolveProjectClasspath() {
		try {
			IContainer iContainer = options.getComponent().getGraph().getResourceLoader().getProjectContainer();
		
			if (!(iContainer instanceof IProject)) return null;
			IProject iProject = (IProject) iContainer;
			IProjectNature iProjectNature = iProject.getNature(JavaCore.NATURE_ID);
			
			if (! (iProjectNature instanceof JavaProject)) return null;
			JavaProject javaProject = (JavaProject) iProjectNature;
			
			IClasspathEntry[] iClasspathEntries = javaProject.getResolvedClasspath();
			String[] libs = new String[iClasspathEntries.length];
			
			for (int i = 0; i < libs.length; i++)
			{
				String path = resolveLibraryPath(iProject, iClasspathEntries[i].getPath());
				libs[i] = path != null ? path : iClasspathEntries[i].getPath().toOSString();
			}
			
			return libs;
		} catch (Exception e) {
			IStatus status = new Status(IStatus.INFO, GuiPlugin.getID(), "Error occured when resolving classpath for View Data", e);
			GuiPlugin.getDefault().getLog().log(status);
		}

		return null;
	}
	
	/**
	 * Looks the path up in the container and, if absent, retries in each parent container until
	 * one finds it or the parent is null, which returns null. Entries outside the workspace
	 * therefore fall through every level and return null.
	 */
	private String resolveLibraryPath(IContainer iProject, IPath iPath)
	{
		if (iProject == null) return null;
		
		IResource iResource = iProject.findMember(iPath);
		
		if (iResource == null) return resolveLibraryPath(iProject.getParent(), iPath);
		
		IPath resPath = iResource.getLocation();
		File filePath = resPath.toFile();
		
		String sFilePath = filePath.getAbsolutePath();
		
		// URLClassLoader treats a URL as a directory only when it ends with a separator, so
		// directories get one appended.
		if (filePath.isDirectory() && !resPath.hasTrailingSeparator())
			sFilePath += File.separator;
		
		return sFilePath;
	}


	/**
	 * Returns false after reporting the first failure to the receiver; true when the graph is
	 * complete and the viewed component's configuration has no ERROR problem.
	 */
	protected boolean initializeMiniGraph() {

		ETLComponent component = options.getComponent();
		
		// create the temporary graph that will compute the sample data
		graph = new TransformationGraph();
		
		// Graph parameters are copied as string properties so the copied component sees the same
		// parameter values as in the editor graph.
		graph.loadGraphProperties(new Properties());
		for (GraphParameter gp : component.getGraph().getGraphParameters())
			graph.getGraphProperties().setProperty(gp.getName().toString(), gp.getValue().toString());
		
		runtimeContext = new GraphRuntimeContext();
		runtimeContext.setUseJMX(false);
		try {
			runtimeContext.setContextURL(ResourceUtil.getResource(component.getGraph(), ".").toURL());
		} catch (MalformedURLException e) {
			receiver.error(e, true);
			return false;
		}
		graph.setInitialRuntimeContext(runtimeContext);
		
		// Every metadata of the original graph is registered by id, so the copied component can
		// reference any of them; one MetadataException aborts the build.
		Map<String, DataRecordMetadata> gm = new HashMap<String, DataRecordMetadata>();
		for (GraphMetadata meta : component.getGraph().getMetadata()) {
			try {
				gm.put(meta.getId(), meta.getMetadata());
			} catch (MetadataException e) {
				receiver.error(e, true);
				return false;
			}
		}
		
		graph.addDataRecordMetadata(gm);
		
		// ****************************************************************************************
		// Nodes are always added into the mini graph in the same order as follows:
		//
		// 0) <component to view> (original one)
		// 1) Counter
		// 2) Filter
		// 3) Writer
		// 4) Trash
		// 5) ... 
		// 
		
		DataRecordMetadata metadata = options.getMetadata();
		
		/**
		 * An additional counter field following the original record's fields is created.
		 */
		DataRecordMetadata graphMetada = metadata.duplicate();
		
		// The counter field follows the viewed record's fields. Delimited records give it a ';'
		// delimiter; fixed-length records grow by the field width, e.g. a 40-character record
		// becomes 45.
		DataFieldMetadata counter;
		if (metadata.getRecType() == DataRecordMetadata.DELIMITED_RECORD) {
			counter = new DataFieldMetadata(COUNTER_FIELD, DataFieldMetadata.INTEGER_FIELD, ";"); 
		} else {
			counter = new DataFieldMetadata(COUNTER_FIELD, DataFieldMetadata.INTEGER_FIELD, COUNTER_FIELD_SIZE); 
			graphMetada.setRecordSize(metadata.getRecordSize() + COUNTER_FIELD_SIZE);
		}

		graphMetada.addField(counter);
		
		// The component's own output edge keeps the original metadata; only the edges after the
		// numbering node carry the extended metadata.
		Edge readerToCounterEdge = new Edge("_edge_reader_counter_", metadata);
		Edge counterToFilterEdge = new Edge("_edge_counter_filter_", graphMetada);
		Edge filterToWriterEdge = new Edge("_edge_filter_writer_", graphMetada);

		org.aldetec.graph.Node readerNode = null;
		String className = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setCoalescing(true);
		ETLGraphBuilder graphBuilder = new ETLGraphBuilder();
		
		// The component is serialized into a Node XML element by the graph builder and recreated
		// by type from it, so the copy gets the same attributes as the editor component.
		Document doc;
		try {
			doc = dbf.newDocumentBuilder().newDocument();
			Element element = doc.createElement("Node");
			element.setAttribute("id", component.getId());
			graphBuilder.writeComponent(component, element);
			readerNode = ComponentFactory.createComponent(graph, component.getType().toString(), element);
		} catch (Exception e) {
			receiver.error(new CloverRuntimeException("Can't create instance of component: " + e.getMessage(), e), true);
			return false;
		}
		
		/**
		 * custom Reformat that numbers all records. Numbers are intended to locate source record in input port.
		 */
		org.aldetec.graph.Node counterNode = new Reformat("_counter_", 
				new CustomizedRecordTransform(graph.getLogger()) {
				// Each init creates a new sequence, so numbering restarts on every initialization;
				// all fields are copied by name and the counter field of output 0 is filled from
				// the sequence. These numbers reach the receiver as source record counters.
				@Override
				public boolean init(Properties parameters, DataRecordMetadata[] sourceMetadata, DataRecordMetadata[] targetMetadata) throws ComponentNotReadyException {
					Sequence sequence = SequenceFactory.createSequence(graph, "PRIMITIVE_SEQUENCE", new Object[] {"_seq_", graph, "_seq_"}, new Class[] {String.class, TransformationGraph.class, String.class});
					addFieldToFieldRule("*.*", "*.*");
					addSequenceToFieldRule("0." + COUNTER_FIELD, sequence);
					sequence.nextValueInt(); // first index is 1
					return super.init(parameters, sourceMetadata, targetMetadata);
				}
		}
				);
		
		/**
		 * Filter used for user defined filter expression
		 */
		String filterExpression = options.getFilterExpression();
		// Null and empty expressions both get the always-true "1 == 1"; only a null expression
		// also puts the filter into pass-through, so an empty string still runs the filter.
		org.aldetec.graph.Node filterNode = new ExtFilter("_filter_");
		((ExtFilter)filterNode).setFilterExpression(!StringUtils.isEmpty(filterExpression) ? filterExpression : "1 == 1"); // if no filter expression specified, set the "1 == 1" as default
		
		if (filterExpression == null)
			filterNode.setEnabled(EnabledEnum.PASS_THROUGH.toString());
		
		// The writer sees records after filtering, so startRecord and recordCount count only
		// records that passed the filter.
		org.aldetec.graph.Node writerNode = new ViewWriter("_writer_", receiver, options.getStartRecord(), options.getRecordCount());

		// Output port 0 goes to the numbering node; every further output connector gets its own
		// Trash so the component can write all its ports. With three connectors, trashes 1 and 2
		// are attached to ports 1 and 2; a connector without metadata aborts the build.
		List<org.aldetec.graph.Node> trashes = new ArrayList<org.aldetec.graph.Node>();
		List<Edge> edgesToTrashes = new ArrayList<Edge>();
		
		/*
		 * Adding trash nodes for the remaining output ports of the viewed component.
		 */
		for (int i = 1; i < component.getOutputConnectors().size(); i++) {
			
			org.aldetec.graph.Node trash = new Trash("_trash_" + i + "_");
			trashes.add(trash);
			
			//we connect each trash to corresponding port of the viewed component
			GraphMetadata graphMetadata = component.getOutputConnectors().get(i).getMetadata();
			if (graphMetadata == null) {
				receiver.error(new CloverRuntimeException("Output connector {" + i + "} does not have any metadata assigned."), true);
				return false;
			}
			
			try {
				DataRecordMetadata tmpMetadata = graphMetadata.getMetadata();
				Edge edgeToTrash = new Edge("_edge_trash_" + i + "_", tmpMetadata);
				edgesToTrashes.add(edgeToTrash);
				
				readerNode.addOutputPort(i, edgeToTrash);
				trash.addInputPort(0, edgeToTrash);
			}catch (Exception e) {
				receiver.error(e, true);
				return false;
			}
		}
		
		readerNode.addOutputPort(0, readerToCounterEdge);
		counterNode.addInputPort(0, readerToCounterEdge);
		
		counterNode.addOutputPort(0, counterToFilterEdge);
		filterNode.addInputPort(0, counterToFilterEdge);
		
		filterNode.addOutputPort(0, filterToWriterEdge);
		writerNode.addInputPort(0, filterToWriterEdge);
		
		try {
			// All nodes go into the single phase 0, so the whole pipeline runs in one step.
			Phase phase = new Phase(0);
			graph.addPhase(phase);
			phase.addNode(readerNode);
			phase.addNode(counterNode);
			phase.addNode(filterNode);
			phase.addNode(writerNode);
			phase.addAllNodes(trashes);
			
			graph.addEdge(readerToCounterEdge);
			graph.addEdge(counterToFilterEdge);
			graph.addEdge(filterToWriterEdge);
			graph.addAllEdges(edgesToTrashes);

		} catch (GraphConfigurationException e) {
			receiver.error(new CloverRuntimeException("Data view mini graph building error: " + e.getMessage(), e), true);
			return false;
		}
		
		// DB connections, sequences and lookup tables of the original graph are added to the mini graph
		for (Connection conn : component.getGraph().getConnections()) {
			IConnection engineConnection = null;
			try {
				engineConnection = conn.getEngineConnection();
			} catch (ConnectionException e) {
				// connections that cannot be created are skipped
			}
			if (engineConnection != null) {
				graph.addConnection(engineConnection);
			}
		}
		
		// Sequences of the original graph are added as they are, without being recreated.
		for (com.tordarel.gui.model.Sequence seq : component.getGraph().getSequences()) {
			graph.addSequence(seq.getSequence());
		}
		
		// Lookup tables are recreated through XML like the component; unlike connections, any
		// failure here aborts the build.
		for (LookupTable lookup : component.getGraph().getLookupTables()) {
			try {
				doc = dbf.newDocumentBuilder().newDocument();
				Element element = doc.createElement("LookupTable");
				element.setAttribute("id", lookup.getId());
				graphBuilder.writeLookupTable(lookup, element);
				graph.addLookupTable(LookupTableFactory.createLookupTable(graph, lookup.getType(), element));
			} catch (Exception e) {
				receiver.error(new CloverRuntimeException("Can't create instance of lookup table: " + e.getMessage(), e), true);
				return false;
			}
		}
		
		
		// Only the viewed component is checked; warnings are ignored and the first ERROR stops the
		// build.
		ConfigurationStatus graphStatus = new ConfigurationStatus();
		readerNode.checkConfig(graphStatus);
		for (ConfigurationProblem configurationProblem : graphStatus) {
			if (configurationProblem.getSeverity() == ConfigurationStatus.Severity.ERROR) {
				receiver.error(new CloverRuntimeException("Initialization of grid data view failed: " + configurationProblem.getMessage()), true);
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Terminal node that delivers records to the receiver, dropping the counter field from each
	 * but passing its value alongside.
	 */
	private static class ViewWriter extends org.aldetec.graph.Node {
		public final static String WRITER_TYPE = "WRITER";

		private static final int INPUT_PORT_INDEX = 0;
		
		private final RecordReceiver receiver;
		private int startRecord;
		private int recordCount;
		
		/**
		 * Reset at the start of execute and set when the input port returns no more records.
		 */
		boolean inputExhausted = false;

		public ViewWriter(String id, RecordReceiver receiver, int from, int length) {
			super(id);
			this.receiver = receiver;
			startRecord = from;
			recordCount = length;
		}


		public Result execute() throws Exception {
			// Counts records arriving after the filter, starting at 1; this differs from the
			// counter field, which numbers records before filtering.
			int recCounter = 1;
			this.inputExhausted = false;
			InputPort inPort = getInputPort(INPUT_PORT_INDEX);
			DataRecordMetadata metadata = getInputPort(INPUT_PORT_INDEX).getMetadata();
			DataRecord dataRecord = null;
			
			dataRecord = DataRecordFactory.newRecord(metadata);
			dataRecord.init();
			
			// The view record holds the record without the counter field; the counter value is
			// passed to the receiver separately.
			DataRecordMetadata viewMetadata = metadata.duplicate();
			viewMetadata.delField(COUNTER_FIELD);
			
			DataRecord viewRecord = DataRecordFactory.newRecord(viewMetadata);
			viewRecord.init();
			
			// The loop ends when input runs out or runIt is cleared, which happens after the
			// watchdog aborts.
			while (!this.inputExhausted && runIt) {
				
				if (inPort.readRecord(dataRecord) == null) {
					this.inputExhausted = true;
				} else {
				
					if (recCounter >= startRecord) {
						viewRecord.copyFrom(dataRecord);
						// A receiver that no longer accepts ends the run at once with ABORTED.
						if (!receiver.accepting()) {
							broadcastEOF();
							getGraph().getWatchDog().abort();
						    return Result.ABORTED;
						}
						try {
							// Per the RecordReceiver contract, IllegalStateException means the
							// receiver was closed between accepting() and addRecord().
							receiver.addRecord(viewRecord, (Integer) dataRecord.getField(COUNTER_FIELD).getValue());
						} catch (IllegalStateException e) {
							// view data window was closed
							broadcastEOF();
							getGraph().getWatchDog().abort();
						    return Result.ABORTED;
						}
						
						// Example: startRecord 3 and recordCount 2 deliver records 3 and 4; at
						// recCounter 4, 4 - 3 + 1 = 2 reaches the count and the watchdog is
						// aborted. The loop does not return here; it stops once runIt is cleared.
						if (recCounter - startRecord + 1 >= recordCount) {
							getGraph().getWatchDog().abort();
						}
					}
					
					recCounter++;
				}
				
				// exit the cycle as soon as reasonably possible (between processing of two records)
				// if execution is stopped by the user 
				SynchronizeUtils.cloverYield();
			}

			// endOfDataReached is sent only when input ran out, not when the run was stopped after
			// enough records.
			broadcastEOF();
			
			if (this.inputExhausted) {
				receiver.endOfDataReached();
			}
			
			return runIt ? Result.FINISHED_OK : Result.ABORTED;
		}
		
		@Override
		public void init() throws ComponentNotReadyException {
			// Safe to call repeatedly; it requires at least one input port.
			if(isInitialized()) return;
			super.init();
			if (inPorts.size() < 1) throw new ComponentNotReadyException("At least one input port has to be defined!");
		}
		
		public void toXML(Element xmlElement) {
			// node is not used in XML export
		}

		public static org.aldetec.graph.Node fromXML(org.w3c.dom.Node nodeXML) {
			// node is not used in XML import
			return null;
		}

		/**
		 * Performs no checks and returns the given status unchanged.
		 */
		@Override
		public ConfigurationStatus checkConfig(ConfigurationStatus status) {
			return status;
		}

		public String getType() {
			return WRITER_TYPE;
		}
		
	
		public boolean isInputExhausted() {
			return this.inputExhausted;
		}

		
	}
}
