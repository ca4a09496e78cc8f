/*
 * Supplies the input and output record metadata of one ETL component to a CTL editor, and writes
 * edited output metadata back to the graph. collectPortMetadata gathers port metadata keyed by
 * port position. getInMetadata then appends extra lookup-table or DB-query metadata through
 * addInputMetadata, while output reads pass through selectOutputMetadata, which keeps only the
 * listed port numbers and can renumber them. For DBJOIN components without a named metadata, the
 * SQL query's metadata is extracted from the database on first need and kept until resetComponent
 * swaps the component and reloads it. Engine copies of external metadata are cached per
 * GraphMetadata, and each reload empties that cache.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.EditMetadataAction2;
import com.tordarel.gui.CreateMetadataAction;
import com.tordarel.gui.DialogUtils;
import com.tordarel.gui.AddMetadataAction2;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.transform.model.PortTE;
import com.tordarel.gui.GuiException;
import com.tordarel.gui.ElementPersistenceRegistry;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.ui.PlatformUI;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.primitive.TypedProperties;

public class ComponentMetadataProvider implements IExtendedMetadataProvider {

	// titles
	private static final TextResource errorTitle = GraphEditor.getResources().createText("ETLComponentProvider.ErrorTitle", "Error");
	
	// messages
	private static final TextResource metadataErrorMessage = GraphEditor.getResources().createText("ETLComponentProvider.MetadataErrorMessage", "An error occurred while extracting DB metadata:\n");
	
	/**
	 * Attribute key read for the DB join query; the same key names the query in the Properties
	 * handed to MetadataExtractor.
	 */
	private static final String SQL_QUERY_ATTR_ID = "sqlQuery";
	
	/**
	 * Metadata extracted from the DB join's SQL query; null until a load succeeds, and reset to
	 * null when extraction throws.
	 */
	private DataRecordMetadata metadata;
	/**
	 * Set by every loadDbMetadata call whatever its outcome, so addInputMetadata loads lazily only
	 * once, while resetComponent always reloads.
	 */
	private boolean metadataLoaded = false;
	private ETLComponent component;
	private String[] outputPortNames;
	/**
	 * Optional overrides consulted before the component's own property values; may be null.
	 */
	private Map<String, ExString> actualProperties;
	
	/**
	 * When true, selectOutputMetadata renumbers the selected ports consecutively from 0.
	 */
	private boolean shiftPortIndexing = false;	
	
	/**
	 * Engine metadata loaded for external GraphMetadata, reused across collectPortMetadata calls
	 * and emptied by loadDbMetadata.
	 */
	private Map<GraphMetadata, DataRecordMetadata> engineMetadataCache = new HashMap<GraphMetadata, DataRecordMetadata>();
	
	public ComponentMetadataProvider(ETLComponent component, String[] outputPortsNames) {
		this(component, outputPortsNames, null);
	}

	public ComponentMetadataProvider(ETLComponent component, String[] outputPortsNames, Map<String, ExString> actualProperties) {
		this.component = component;
		this.outputPortNames = outputPortsNames;
		this.actualProperties = actualProperties;
	}
	
	/**
	 * Swaps the component and reloads DB join metadata at once, which also clears the engine
	 * metadata cache.
	 */
	public void resetComponent(ETLComponent component) {
		this.component = component;
		loadDbMetadata();
	}
	
	/*
	 * Extracts the metadata of the DB join's SQL query from the database.
	 */
	private void loadDbMetadata() {
		engineMetadataCache.clear();
		// Only DBJOIN components need query metadata; for any other type the method just marks
		// metadata as loaded.
		if(isDbJoin()) {
			String dbConnectionName = getAttribute("dbConnection").getValue();
			if(!StringUtils.isEmpty(dbConnectionName)) {
				// An empty connection name or empty query leaves metadata as it was.
				DBConnection dbConnection = 
					((com.tordarel.gui.model.DBConnection) component.getGraph().getConnection(dbConnectionName)).createEngineConnection(true, true);
				
				String sqlQuery = getAttribute(SQL_QUERY_ATTR_ID).getValue();
				if(!StringUtils.isEmpty(sqlQuery)) {
					Properties props = new Properties();
				    props.put(SQL_QUERY_ATTR_ID, sqlQuery);
				    
					try {
						MetadataExtractor extractor = new MetadataExtractor(dbConnection, props);
						// there may be no GUI => check that there is a shell before showing the progress dialog
						if(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() != null) {
							new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true, extractor);
						}
						metadata = extractor.getMetadata();
						if (metadata.getName().equals("_")) {
							metadata.setName("db_metadata");
						}
					} catch(InvocationTargetException e) {
						// A failed extraction shows a warning with the cause's message and clears
						// metadata; a cancelled run (InterruptedException) keeps whatever metadata
						// held before.
						MessageDialog.openWarning(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								errorTitle.toString(), metadataErrorMessage.toString() +
								e.getTargetException().getMessage());
						metadata = null;
					} catch(InterruptedException e) {
						// do nothing
					}
				}
			}
		}
		// Set even when nothing was loaded, so a non-DB-join component or a missing query is not
		// retried on each read.
		metadataLoaded = true;
	}
	
	/**
	 * Example: if actualProperties maps sqlQuery to a value, that value wins; if the map is null
	 * or lacks the key, the component's property value is returned.
	 */
	protected ExString getAttribute(String attributeName) {
		ExString value = null;
		if(actualProperties != null) {
			value = actualProperties.get(attributeName);
		}
		return value != null ? value : (ExString) component.getPropertyValue(attributeName);
	}
	
	private boolean isDbJoin() {
		if(component != null) {
			return component.getComponentDescriptor().getType().equals("DBJOIN");
		}
		else {
			return false;
		}
	}

	private boolean isLookupJoin() {
		if(component != null) {
			return component.getComponentDescriptor().getType().equals("LOOKUP_JOIN");
		}
		else {
			return false;
		}
	}

	//override to modify behaviour
	protected MetadataContainer addInputMetadata(MetadataContainer inputMetadataContainer) {
		// For LOOKUP_JOIN, an external table supplies its join metadata directly, while other
		// tables name a graph metadata through their metadata property; unknown tables, empty
		// names and broken metadata add nothing.
		if (isLookupJoin()) {
			String lookupName = getAttribute("lookupTable").getValue();
			if(!StringUtils.isEmpty(lookupName)) {
				LookupTable lt = component.getGraph().getLookupTable(lookupName);
				if(lt instanceof ExternalLookupTable) {
					DataRecordMetadata joinMeta = ((ExternalLookupTable) lt).getJoinMetadata(); 
					lt = ((ExternalLookupTable) lt).getInternalizedTable();
					inputMetadataContainer.addMetadata(joinMeta);
				} else if (lt != null) {
					ExString metadataExName = (ExString)lt.getPropertyValue(LookupTableDescriptor.METADATA_PROPERTY.getName());
					if (metadataExName != null) {
						String metadataName = metadataExName.toString();
						if(!StringUtils.isEmpty(metadataName)) {
							try {
								if (component.getGraph() != null && component.getGraph().getMetadata(metadataName) != null) {
									DataRecordMetadata joinMeta = component.getGraph().getMetadata(metadataName).getMetadata(); 
									inputMetadataContainer.addMetadata(joinMeta);
								}
							} catch (MetadataException e) {
								// ignore incorrect metadata
							}
						}
					}
				}
			}
		}
		// For DBJOIN, an explicitly named metadata attribute takes precedence; only without it is
		// the query's extracted metadata used, loaded on first need.
		if(isDbJoin()) {
			String metadataName = getAttribute("metadata").getValue();
			if(!StringUtils.isEmpty(metadataName)) {
				try {
					DataRecordMetadata dbMeta = component.getGraph().getMetadata(metadataName).getMetadata();
					inputMetadataContainer.addMetadata(dbMeta);
				} catch (Exception e) {
					// ignore incorrect metadata
				}
			}
			else {
				if(!metadataLoaded) {
					loadDbMetadata();
				}
				if (metadata != null) {
					inputMetadataContainer.addMetadata(metadata);
				}
			}
		}
		return inputMetadataContainer;
	}
	
	/**
	 * Gets output metadata only for ports whose indexes correspond to port numbers specified in <code>outputPortNames</code>
	 */
	protected MetadataContainer selectOutputMetadata(MetadataContainer outputMetadataContainer) {
		// Null names mean every output port is kept, with its indexes unchanged.
		if (outputPortNames == null) {
			return outputMetadataContainer;
		}
		MetadataContainer result = new MetadataContainer();
		for (String outputPortName : outputPortNames) {
			try {
				// Example: names {"1","3","out"} copy the entries for ports 1 and 3 and skip
				// "out".
				int i = Integer.parseInt(outputPortName);
				result.copyFrom(outputMetadataContainer, i);
			} catch (NumberFormatException e) {
				// ignore port name which is not a number
			}
		}
		
		// With shifting, ports 1 and 3 from that example become indexes 0 and 1, in the order the
		// temporary container iterates them.
		if (shiftPortIndexing) {
			MetadataContainer tempResult = result;
			result = new MetadataContainer();
			int index = 0;
			for (MetadataContainer.MetadataHandler metadataHandler : tempResult) {
				result.addMetadataHandler(metadataHandler.withIndex(index++));
			}
		}
		return result;
	}
	
	public String[] getOutputPortNames() {
		return outputPortNames;
	}
	
	public ETLComponent getComponent() {
		return component;
	}

	/**
	 * For each dirty transformation port it creates new metadata when the port holds none, adds it
	 * to the connector when the port had no GUI metadata, or edits the existing GUI metadata. The
	 * container is read without duplication, so its entries are the connectors' own GraphMetadata
	 * objects.
	 */
	public boolean saveMetadata(PortTE[] tes) {
		MetadataContainer container = getPortMetadata(false);
		for (PortTE te : tes) {
			if (te.isMetadataDirty()) {
				final GraphMetadata graphMetadata = te.getGraphMetadata();
				int originalIndex = te.getMetadataHandler().getOriginalIndex(); // index of the port (0-based)
				int index = te.getMetadataHandler().getIndex(); // index of the transformation
				GraphMetadata guiMetadata;
				try {
					guiMetadata = container.getGuiMetadata(index);
				} catch (MetadataException e) {
					throw new AldetecRuntimeException(e);
				}
				// getIndex addresses the possibly renumbered container, while getOriginalIndex
				// picks the real output port whose connector is used.
				Connector connector = getComponent().getOutputPorts().get(originalIndex).getConnector();
				// Locked external metadata needs the user's confirmation; declining skips this
				// port, and a GuiException while checking the lock is ignored.
				if (guiMetadata != null && guiMetadata.isExternal()) {
					try {
						if (ElementPersistenceRegistry.copy(guiMetadata).isLocked()) {
							if (!DialogUtils.confirmUnlock(null, GraphMetadata.class)) {
								//cancel
								continue;
							}
						}
					} catch (GuiException e) {
						//ignore
					}
				}
				
					
				if (graphMetadata == null) {
					CreateMetadataAction createAction = new CreateMetadataAction(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor(), guiMetadata);
					
					if (createAction.isEnabled()) {
						createAction.run();
					}
				} else {
					if (guiMetadata != null) {
						// The edited copy takes the GUI metadata's parent and is unlocked before
						// the add or edit action uses it.
						graphMetadata.setParent(guiMetadata.getParent());
					}
					if (graphMetadata.isLocked()) { 
						graphMetadata.unlock();
					}
					if (guiMetadata == null) {
						AddMetadataAction2 addAction = new AddMetadataAction2(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
								.getActiveEditor(), false, graphMetadata, getComponent().getGraph(), connector);
						if (addAction.isEnabled()) {
							addAction.run();
						}
					} else {
						EditMetadataAction2 editAction = new EditMetadataAction2(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
								.getActiveEditor(), guiMetadata, graphMetadata);
						if (editAction.isEnabled()) {
							editAction.run();
						}
					}
				}
			}
		}
		// Returns true on every path that completes.
		return true;
	}
	
	/**
	 * The index advances for every port, so unconnected ports leave a gap instead of shifting
	 * later ones. A connector without metadata gets a null entry. With duplicate false the
	 * connector's GraphMetadata is stored, otherwise engine metadata.
	 */
	private MetadataContainer collectPortMetadata(List<Port> ports, boolean duplicate) {
		MetadataContainer result = new MetadataContainer();
		int index = 0;
		for (Port p : ports){
			Connector connector = p.getConnector();
		    if (connector != null){
		    	if (connector.getMetadata() == null) {
		    		result.putNullMetadata(index);
		    	} else if (duplicate) {
	    			try {
		    			GraphMetadata metadata = connector.getMetadata();
		    			DataRecordMetadata engineMetadata = null;
		    			// External metadata is loaded once per GraphMetadata and then served from
		    			// engineMetadataCache; load errors become MetadataException.
		    			if (metadata.isExternal()) {
		    				engineMetadata = engineMetadataCache.get(metadata);
		    				if (engineMetadata == null) {
		    	    			try {
		    	    				engineMetadata = metadata.loadExternalEngineMetadata();
		    	    				engineMetadataCache.put(metadata, engineMetadata);
		    	    			} catch (Exception e) {
		    	    				throw new MetadataException(e);
		    	    			}
		    				}
		    			} else {
		    				engineMetadata = metadata.getMetadata();
		    			}
		    			TypedProperties prop = engineMetadata.getRecordProperties();
		    			// Stamps the GUI metadata id into the engine record's properties; for
		    			// external metadata this writes into the cached instance, so later reads
		    			// see it too.
		    			prop.setProperty("id", connector.getMetadata().getId());
		    			engineMetadata.setRecordProperties(prop);
		    			result.putMetadata(index, engineMetadata);
	    			} catch (MetadataException ex){
	    				// A failure is stored against that port's index instead of aborting the
	    				// whole collection.
	    				result.putException(index, ex);
	    			}
	    		} else {
	    			result.putMetadata(index, connector.getMetadata());
	    		}
		    }
		    index++;
		}
		return result;
	}
	
	/**
	 * Input ports are always converted to engine metadata, then extended with lookup or DB join
	 * metadata; without a component an empty container is returned.
	 */
	public MetadataContainer getInMetadata() {
		if(component != null) {
			return addInputMetadata(collectPortMetadata(getComponent().getInputPorts(), true));
		}
		else {
			return new MetadataContainer();
		}
	}

	public MetadataContainer getOutMetadata() {
		return getPortMetadata(true);
	}
	
	/**
	 * Passing true yields engine metadata for reading; saveMetadata passes false to get the
	 * GraphMetadata objects it edits.
	 */
	private MetadataContainer getPortMetadata(boolean duplicate) {
		if(component != null) {
			return selectOutputMetadata(collectPortMetadata(getComponent().getOutputPorts(), duplicate));
		}
		else {
			return new MetadataContainer();
		}
	}

	public void setShiftPortIndexing(boolean shiftPortIndexing) {
		this.shiftPortIndexing = shiftPortIndexing;
	}
	
}
