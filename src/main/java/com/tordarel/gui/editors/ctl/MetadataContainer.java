/*
 * Stores record metadata under integer indexes in a sorted map. Each entry is a MetadataHandler
 * holding an engine form, a GUI form derived from the other, or the MetadataException raised while
 * deriving it. The put methods write at an explicit index and replace what was there, while the
 * add methods append one past the highest index, so indexes can have gaps. The conversions walk
 * handlers in ascending index order and either pad gaps with nulls or compact the list. Stored
 * exceptions become nulls, are skipped, or are rethrown at the first one met.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.ExceptionUtils;

/**
 * Data structure for passing DataRecordMetadatas around.
 * Metadatas contained in this container have their own unique index (not to be confused with order).
 */
public class MetadataContainer implements Iterable<MetadataContainer.MetadataHandler> {

	/**
	 * Indexes follow list order from 0; a null element still takes an index, as a handler with no
	 * engine metadata.
	 */
	public static MetadataContainer wrap(List<DataRecordMetadata> metadataList) {
		return new MetadataContainer(metadataList);
	}

	/**
	 * No public method changes a handler; withGuiMetadata and withIndex return modified copies.
	 */
	public static class MetadataHandler {
		private int index;

		private int originalIndex;

		private DataRecordMetadata engineMetadata;
		private GraphMetadata guiMetadata;
		private MetadataException exception;

		/**
		 * Copies field references only, so a copy shares its metadata objects and its exception
		 * with the source.
		 */
		private MetadataHandler(MetadataHandler metadataHandler) {
			this.index = metadataHandler.index;
			this.originalIndex = metadataHandler.originalIndex;
			this.engineMetadata = metadataHandler.engineMetadata;
			this.guiMetadata = metadataHandler.guiMetadata;
			this.exception = metadataHandler.exception;
		}

		public MetadataHandler(int index, DataRecordMetadata metadata) {
			this.index = index;
			this.originalIndex = index;
			setEngineMetadata(metadata);
		}

		public MetadataHandler(int index, GraphMetadata metadata) {
			this.index = index;
			this.originalIndex = index;
			// Derives the engine form from the GUI metadata; if that throws, the handler holds
			// only the exception.
			setGuiMetadata(metadata);
		}

		public MetadataHandler(int index, MetadataException exception) {
			this.index = index;
			this.originalIndex = index;
			this.exception = exception;
		}

		/**
		 * Current index, may differ from the original one (see {@link #withIndex(int)})
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * Index mapped by the constructor
		 */
		public int getOriginalIndex() {
			return originalIndex;
		}

		public boolean isEmpty() {
			return !hasException() && engineMetadata == null && guiMetadata == null;
		}

		public DataRecordMetadata getEngineMetadata() {
			return engineMetadata;
		}

		public MetadataException getException() {
			return exception;
		}

		public boolean hasException() {
			return exception != null;
		}

		public GraphMetadata getGuiMetadata() {
			return guiMetadata;
		}

		/**
		 * The copy keeps both indexes and recomputes the engine form from the new GUI metadata; it
		 * ends up with the exception and no metadata if that derivation fails.
		 */
		public MetadataHandler withGuiMetadata(GraphMetadata guiMetadata) {
			MetadataHandler result = new MetadataHandler(this);
			result.setGuiMetadata(guiMetadata);
			return result;
		}

		/**
		 * Only the current index changes: a handler built at 2 and moved with withIndex(5) prints
		 * as 5(2)|... and still reports originalIndex 2.
		 */
		public MetadataHandler withIndex(int index) {
			MetadataHandler result = new MetadataHandler(this);
			result.index = index;
			return result;
		}

		private void setGuiMetadata(GraphMetadata guiMetadata) {
			this.guiMetadata = guiMetadata;
			try {
				engineMetadata = guiMetadata.getMetadata();
			} catch (MetadataException e) {
				this.guiMetadata = null;
				this.engineMetadata = null;
				this.exception = e;
			}
		}

		private void setEngineMetadata(DataRecordMetadata metadata) {
			this.engineMetadata = metadata;
			this.guiMetadata = MetadataUtils.convertEngineMetadataToDesignerMetadata(metadata);
		}

		@Override
		public String toString() {
			if(hasException()) {
				return "" + index + "(" + originalIndex + ")|ex: " + exception.getMessage();
			} else if(isEmpty()) {
				return "" + index + "(" + originalIndex + ")| (null)";
			} else {
				return "" + index + "(" + originalIndex + ")|" + engineMetadata.getName();
			}
		}
	}

	/**
	 * The ascending key order of the TreeMap is what nextIndex and the list conversions rely on.
	 */
	private NavigableMap<Integer, MetadataHandler> handlers = new TreeMap<Integer, MetadataHandler>();

	/**
	 * Construct empty
	 */
	public MetadataContainer() {
		this(null);
	}

	private MetadataContainer(List<DataRecordMetadata> metadataList) {
		if(metadataList != null) {
			for (DataRecordMetadata metadata : metadataList) {
				addMetadata(metadata);
			}
		}
	}

	/**
	 * Replaces any handler at the index and returns the previous one, or null if there was none.
	 */
	public MetadataHandler putMetadata(int index, DataRecordMetadata metadata) {
		return handlers.put(index, new MetadataHandler(index, metadata));
	}

	public MetadataHandler putMetadata(int index, GraphMetadata metadata) {
		return handlers.put(index, new MetadataHandler(index, metadata));
	}

	public DataRecordMetadata getEngineMetadata(int index) throws MetadataException {
		MetadataHandler metadataHandler = handlers.get(index);
		// A null result means either that no handler exists at this index or that the handler has
		// no engine metadata.
		if(metadataHandler == null) {
			return null;
		} else if(metadataHandler.hasException()) {
			throw metadataHandler.getException();
		} else {
			return metadataHandler.getEngineMetadata();
		}
	}
	
	public GraphMetadata getGuiMetadata(int index) throws MetadataException {
		MetadataHandler metadataHandler = handlers.get(index);
		if(metadataHandler == null) {
			return null;
		} else if(metadataHandler.hasException()) {
			throw metadataHandler.getException();
		} else {
			return metadataHandler.getGuiMetadata();
		}
	}

	public MetadataHandler putNullMetadata(int index) {
		return handlers.put(index, new MetadataHandler(index, (DataRecordMetadata)null));
	}

	public int addMetadata(DataRecordMetadata metadata) {
		final int index = nextIndex();
		handlers.put(index, new MetadataHandler(index, metadata));
		return index;
	}

	/**
	 * Returns one past the highest key, not the first gap: with keys 0 and 4 the next index is 5.
	 */
	private int nextIndex() {
		return handlers.isEmpty() ? 0 : (handlers.lastKey() + 1);
	}

	public void addMetadata(List<DataRecordMetadata> metadataList) {
		for (DataRecordMetadata metadata : metadataList) {
			addMetadata(metadata);
		}
	}

	public int addNullMetadata() {
		return addMetadata((DataRecordMetadata)null);
	}

	public MetadataHandler putException(int index, MetadataException exception) {
		return handlers.put(index, new MetadataHandler(index, exception));
	}

	public MetadataHandler getMetadataHandler(int index) {
		return handlers.get(index);
	}

	public MetadataHandler addMetadataHandler(MetadataHandler metadataHandler) {
		// Keyed by the handler's current index, not its original one.
		return handlers.put(metadataHandler.getIndex(), metadataHandler);
	}

	public void copyFrom(MetadataContainer sourceMetadataContainer, int index) {
		MetadataHandler metadataHandler = sourceMetadataContainer.getMetadataHandler(index);
		if(metadataHandler != null) {
			// The same handler object is then stored in both containers under its own index; a
			// missing source index leaves this container unchanged.
			addMetadataHandler(metadataHandler);
		}
	}

	/**
	 * Includes nulls between metadatas.
	 * Exceptions are included as nulls.
	 */
	public List<DataRecordMetadata> toEngineMetadataList() {
		return toEngineMetadataList(true);
	}

	/**
	 * If {@code preserveIndexes == true}, includes nulls between metadatas and exceptions as nulls.
	 * If {@code preserveIndexes == false}, does not include nulls and skips exceptions.
	 */
	public List<DataRecordMetadata> toEngineMetadataList(boolean preserveIndexes) {
		try {
			// The two-argument call with false never rethrows, so this catch only satisfies the
			// checked signature.
			return toEngineMetadataList(preserveIndexes, false);
		} catch (MetadataException e) {
			// should never happen (false)
			throw new AldetecRuntimeException(e);
		}
	}

	/**
	 * Includes nulls between metadatas, fail-fast on Exceptions.
	 */
	public List<DataRecordMetadata> toEngineMetadataListStrictly() throws MetadataException {
		return toEngineMetadataList(true, true);
	}

	/**
	 * If {@code preserveIndexes == true}, includes nulls between metadatas.
	 * If {@code preserveIndexes == false}, does not include nulls.
	 */
	public List<DataRecordMetadata> toEngineMetadataList(boolean preserveIndexes, boolean failFastOnEx) throws MetadataException {
		List<DataRecordMetadata> result = new ArrayList<DataRecordMetadata>();
		// index is the next list position to fill. Trace with handlers at 0, 2 (exception) and 3,
		// without fail-fast: handler 0 adds m0; handler 2 pads one null and then adds null;
		// handler 3 adds m3. The result is [m0, null, null, m3], whose length here is the highest
		// key plus one.
		int index = 0;
		for (MetadataHandler metadataHandler : handlers.values()) {
			if (preserveIndexes) {
				if(!metadataHandler.hasException()) {
					for (; index < metadataHandler.getIndex(); index++) {
						result.add(null);
					}
					result.add(metadataHandler.getEngineMetadata());
				} else {
					if(failFastOnEx) {
						throw metadataHandler.getException();
					} else {
						// Pads like the normal branch, so the null for an exception-holding
						// handler lands at its index and later positions match their indexes.
						for (; index < metadataHandler.getIndex(); index++) {
							result.add(null);
						}
						result.add(null);
					}
				}
				// Counts the element just added, so index stays equal to result.size().
				index++;
			} else {
				if(!metadataHandler.hasException()) {
					// Compact mode also drops empty handlers, which padded mode keeps as nulls, so
					// the trace above yields [m0, m3].
					if(!metadataHandler.isEmpty()) {
						result.add(metadataHandler.getEngineMetadata());
					}
				} else {
					if(failFastOnEx) {
						throw metadataHandler.getException();
					} else {
						// do not alter the list
						// note, in this branch result.size() != handlers.size() always
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike the engine list, gaps are not padded, so list positions match indexes only when keys
	 * run 0, 1, 2 without holes; keys 0 and 2 give a two-element list.
	 */
	public List<GraphMetadata> toGuiMetadataList() {
		try {
			return toGuiMetadataList(false);
		} catch (MetadataException e) {
			// should never happen (false)
			throw new AldetecRuntimeException(e);
		}
	}
	
	public List<GraphMetadata> toGuiMetadataListStrictly() throws MetadataException {
		return toGuiMetadataList(true);
	}

	/**
	 * Includes nulls on exceptions.
	 */
	public List<GraphMetadata> toGuiMetadataList(boolean failFastOnEx) throws MetadataException {
		List<GraphMetadata> result = new ArrayList<GraphMetadata>();
		for (MetadataHandler metadataHandler : handlers.values()) {
			if(!metadataHandler.hasException()) {
				result.add(metadataHandler.getGuiMetadata());
			} else {
				if(failFastOnEx) {
					throw metadataHandler.getException();
				} else {
					result.add(null);
				}
			}
		}
		return result;
	}

	@Override
	public Iterator<MetadataHandler> iterator() {
		// Iterates in ascending index order over the map's live values view.
		return handlers.values().iterator();
	}

	@Override
	public String toString() {
		try {
			// Each handler prints as index(originalIndex)| followed by its name, (null), or ex:
			// and the message; any failure while printing is returned as a stack trace instead.
			return handlers.toString();
		} catch (Exception e) {
			return ExceptionUtils.stackTraceToString(e);
		}
	}
}
