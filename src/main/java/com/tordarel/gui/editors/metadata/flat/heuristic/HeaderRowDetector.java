package com.tordarel.gui.editors.metadata.flat.heuristic;

import java.io.IOException;

/**
 * Utility class for checking, if a flat file has a header row or not.
 */
public class HeaderRowDetector {
	
	/**
	 * Checks, if given flat file has header row or not.
	 * 
	 * If all the values in the first row are recognized as strings while some
	 * values of the following row are recognized as other types, the first row
	 * is assumed to be the header row and one source row is set to be skipped.
	 * 
	 * @param model				metadata gained from the guessing procedures
	 * 							to be updated with new number of rows to skip 
	 * @param typesGuesser		a method (in the form of an implementation of TypesGuesser)
	 * 							to use when guessing field types
	 */
	public static void detectHeaderRow(FlatFileMetadataModel model, TypesGuesser typesGuesser) {
		// Each probe works on its own clone so guessing never changes the caller's model; only the
		// skip count is written back at the end.
		FlatFileMetadataModel firstLine = model.clone();
		FlatFileMetadataModel nextLine = model.clone();
		try {
			firstLine.setSkipSourceRows(0);
			typesGuesser.guessTypes(firstLine, false);
			nextLine.setSkipSourceRows(1);
			typesGuesser.guessTypes(nextLine, false);
		} catch (IOException ioe) {
			// no header row recognized
			return;
		}
		// One non-string value in the first row means it cannot be a header, so the model is left
		// as it was.
		for (String type : firstLine.getProposedTypes()) {
			if (! type.equals("string")) {
				return;
			}
		}
		boolean allAreStrings = true;
		for (String type : nextLine.getProposedTypes()) {
			if (! type.equals("string")) {
				allAreStrings = false;
			}
		}
		// If both rows are all strings nothing tells a header from data, so no row is skipped.
		if (! allAreStrings) {
			model.setSkipSourceRows(1);
		}
	}

}
