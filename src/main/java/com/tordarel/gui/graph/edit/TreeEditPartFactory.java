/*
 * Edit part factory for the outline tree of a graph. An ETLGraph becomes the root container part,
 * and a TreeGroup is dispatched on its type string to the matching group part. Single elements
 * such as metadata, notes, connections, parameters, sequences, lookup tables and dictionary
 * entries each get their own tree part. Any other model falls through to a plain
 * ComponentEditPart.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.commons.Assert;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementGroup;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.model.GraphSequence;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.Note;
import com.tordarel.gui.model.TreeGroup;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 *	Factory for EditParts in Tree part of Graph EditPart model
 */

public class TreeEditPartFactory implements EditPartFactory {
	public TreeEditPartFactory() {
		super();
	}

	public EditPart createEditPart(EditPart context, Object model) {
		if (model instanceof ETLGraph)
			return new GraphTreeContainerEditPart(model);
		else if (model instanceof TreeGroup) {
			TreeGroup group = (TreeGroup) model;
			// Type strings are compared exactly; the container part creates all of these except
			// "externParameter".
			if (group.getType().equals("component")) {
				return new ComponentGroupEditPart(model);
			} else if (group.getType().equals("metadata")) {
				return new MetadataTreeGroupEditPart(model);
			} else if (group.getType().equals("note")) {
				return new NoteGroupEditPart(model);
			} else if (group.getType().equals("connection")) {
				return new ConnectionGroupEditPart(model);
			} else if (group.getType().equals("parameter")) {
				return new GraphEditPart2(model);
			} else if (group.getType().equals("sequence")) {
				return new SequenceGroupEditPart(model);
			} else if (group.getType().equals("externParameter")) {
				return new GraphParameterExternTreeGroupEditPart(model);
			} else if (group.getType().equals("lookupTable")) {
				return new ETLGraphEditPart(model);
			}else if (group.getType().equals("dictionary")) {
				return new DictionaryGroupEditPart(model);
			} else {
				// An unknown group type fails the assertion; the null return is reached only if
				// Assert.fail returns.
				Assert.fail("Unknown tree EditPart requested");
				return null;
			}
		} else if (model instanceof GraphMetadata) {
			// GraphMetadata is tested before ElementGroup, so a model of both types gets the
			// metadata part.
			return new MetadataTreeEditPart(model);
		} else if (model instanceof ElementGroup) {
			return new ConnectorEditPart2(model);
		} else if (model instanceof Note) {
			return new NoteTreeEditPart(model);
		} else if (model instanceof Connection) {
			return new ConnectionEditPart2(model);
		} else if (model instanceof GraphParameter) {
			return new GraphParameterEditPart(model);
		}else if (model instanceof GraphSequence) {
			return new SequenceTreeEditPart(model);
		}else if (model instanceof LookupTable) {
			return new LookupTableEditPart(model);
		}else if (model instanceof GraphDictEntry) {
			return new DictionaryEntryTreeEditPart(model);
		}
		
		// Fallback: any other model, null included, gets a plain ComponentEditPart.
		return new ComponentEditPart(model);
	}

}
