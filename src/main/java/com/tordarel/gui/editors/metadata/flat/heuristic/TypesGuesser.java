package com.tordarel.gui.editors.metadata.flat.heuristic;

import java.io.IOException;

/**
 * Interface allowing to use an alternative method for guessing field types, 
 * especially when detecting header row. 
 */
public interface TypesGuesser {

	/**
	 * forceImpliedSettings may be ignored by an implementation, as the fixed-length guesser does.
	 */
	public void guessTypes(FlatFileMetadataModel importedMetadata, boolean forceImpliedSettings) throws IOException;
	
}
