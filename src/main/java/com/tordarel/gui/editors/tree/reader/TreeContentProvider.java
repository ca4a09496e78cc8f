/*
 * Supplies the rows of a mapping tree as categories, each opened by an ElementTarget header and
 * followed by its items. For an XML node model input, getElements lists the node's leaf models and
 * its nearest mapped ancestor that has children. It then adds, when available, input record
 * metadata, graph sequences and parent metadata. getChildren expands XML nodes into ancestor
 * fields, record and graph metadata into field models, and the sequences node into the viewer's
 * sequences. hasChildren and getChildren call each other through addParentsWithChildren, and
 * getParent returns null for every element.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.SequencesNode;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.XmlNamedElement;
import com.tordarel.gui.XmlTreeNode;
import com.tordarel.gui.FieldModel;
import com.tordarel.gui.TextNodeMapping;
import com.tordarel.gui.TextStep;
import com.tordarel.gui.jface.ElementTarget;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.plugin.ExtensionLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * contentProvider for the mapping tree of the XmlMappingViewer
 */
class TreeContentProvider implements ITreeContentProvider {
    
	/**
	 * The owning viewer supplies the component config, the sequences, the parent metadata and the
	 * control that the category headers target.
	 */
	private final XmlMappingViewer viewer;
	/**
	 * Holds the latest viewer input, set by inputChanged.
	 */
	private Object input = null;

	// nillable elements are sorted first
	private static final Comparator<Object> NODE_COMPARATOR = new Comparator<Object>() {
        
        // Sorts nillable items first: an XmlNamedElement that is nillable, or an AncestorField
        // whose wrapped field is nillable. All other pairs compare equal, and Collections.sort is
        // stable, so [a, nillable b, c] becomes [b, a, c].
        @Override
        public int compare(Object o1, Object o2) {
        	boolean v1 = false;
        	boolean v2 = false;
        	if (o1 instanceof XmlNamedElement) {
        		v1 = ((XmlNamedElement)o1).isNillable();
        	} else if (o1 instanceof XMLNodeModel.AncestorField) {
        		v1 = ((XMLNodeModel.AncestorField)o1).ancestorField.isNillable();
        	}
        	if (o2 instanceof XmlNamedElement) {
        		v2 = ((XmlNamedElement)o2).isNillable();
        	} else if (o2 instanceof XMLNodeModel.AncestorField) {
        		v2 = ((XMLNodeModel.AncestorField)o2).ancestorField.isNillable();
        	}
        	if (v1 && !v2)
        		return -1;
        	else if (v2 && !v1)
        		return 1;
        	else 
        		return 0;
        }
    };

    TreeContentProvider(XmlMappingViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof XMLNodeModel) {
            
        	// May be null or empty; in either case the "Input fields" category is left out.
        	List<DataRecordMetadata> inputMetadata = viewer.getConfig().getComponent().getInMetadata();
        	
            XMLNodeModel node = (XMLNodeModel) inputElement;
            
            List<Object> content = new ArrayList<Object>(); // first category
                                                             // is XML fields
            List<Object> xmlContent = new ArrayList<Object>(); 
            
            // The XML fields category is always present, even when the node has no leaves.
            content.add(new ElementTarget("XML fields", viewer.getMappingTreeViewer().getControl()));
            xmlContent.addAll(node.getLeafModels());
            // The ancestor is appended after the leaves, and then the sort moves nillable items to
            // the front.
            addParentsWithChildren(node, xmlContent);
            // sort content
            Collections.sort(xmlContent, NODE_COMPARATOR);
            content.addAll(xmlContent);

            // second category is optional
            if (inputMetadata != null && !inputMetadata.isEmpty()) {
                content.add(new ElementTarget("Input fields", viewer.getMappingTreeViewer().getControl()));
                content.addAll(inputMetadata);
            }
                
            // Sequences appear only when the viewer has at least one and the license manager does
            // not report a community product.
            if (viewer.getSequences() != null && !viewer.getSequences().isEmpty()
            		&& !ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct())) {
                // third category is optional
                content.add(new ElementTarget("Sequences", viewer.getMappingTreeViewer().getControl()));
                content.add(new SequencesNode("Graph Sequences"));
            }
                
            // Parent fields appear only when parent metadata exists and new metadata is not
            // selected.
            if (viewer.getParentMetadata() != null && !viewer.isNewMetadataSelected()) {
                content.add(new ElementTarget("Parent fields", viewer.getMappingTreeViewer().getControl()));
                content.add(viewer.getParentMetadata());
            }
                
            return content.toArray();
        } else
            return null;
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof XMLNodeModel) {

            XMLNodeModel node = (XMLNodeModel) parentElement;
            List<Object> content = new ArrayList<Object>();

            // Each remaining leaf is wrapped as an AncestorField tied to this node;
            // TextNodeMapping and TextStep leaves get no row.
            for (XmlTreeNode leaf : node.getLeafModels()) {
            	// skip simple text fields
            	if ((leaf instanceof TextNodeMapping) || (leaf instanceof TextStep)) 
            		continue;
                content.add(new XMLNodeModel.AncestorField(node, leaf)); // transform
                                                                  // leafs to
                                                                  // ancestor
                                                                  // fields
            }
            
            addParentsWithChildren(node, content);
            
            // sort content
            Collections.sort(content, NODE_COMPARATOR);

            return content.toArray();

        } else if (parentElement instanceof DataRecordMetadata) {

            DataRecordMetadata metadata = (DataRecordMetadata) parentElement;
            List<FieldModel> inputFieldModels = new LinkedList<FieldModel>();

            // Input record fields become field models with flag false, while the graph metadata
            // branch below uses true.
            for (DataFieldMetadata field : metadata.getFields()) {
                inputFieldModels.add(new FieldModel(field.getName(), false));
            }
            return inputFieldModels.toArray();

           
        } else if (parentElement instanceof GraphMetadata) {
            // returns graph childrens (field models)
            DataRecordMetadata parentMetadata = null;
            // A MetadataException is swallowed here, leaving parentMetadata null, so the method
            // falls through to return null.
            try {
                parentMetadata = ((GraphMetadata) parentElement).getMetadata();
            } catch (MetadataException e) {
            }
            if (parentMetadata != null) {
                List<FieldModel> inputFieldModels = new LinkedList<FieldModel>();

                for (DataFieldMetadata field : parentMetadata.getFields()) {
                    inputFieldModels.add(new FieldModel(field.getName(), true));
                }
                return inputFieldModels.toArray();
            }
        } else if (parentElement instanceof SequencesNode) {
            // The sequences node lists the viewer's sequences directly.
            return viewer.getSequences().toArray();
        }
        return null;
    }

    /**
     * 
     * Adds the nearest mapped ancestor that has children to the content.
     * 
     * @param node
     * @param content
     */
	private void addParentsWithChildren(XMLNodeModel node, List<Object> content) {
		// Walks upward from the parent and adds only the first ancestor that is mapping-checked
		// and has children. If none qualifies before the root, nothing is added. The hasChildren
		// call can recurse back into getChildren.
		while (node.getParent() != null) {
		    node = node.getParent();
		    if(node.isMappingChecked() && hasChildren(node)) {
		    	content.add(node);
		    	break;
		    }
		}
	}

    @Override
    public Object getParent(Object element) {
        // Returns null for every element, so no parent links are provided.
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // An XML node has children when it has a leaf that is neither a TextNodeMapping nor a
        // TextStep, when its parent has children, or, failing both, when getChildren returns a
        // non-empty array.
        if (element instanceof XMLNodeModel) {
            XMLNodeModel node = (XMLNodeModel) element;
            if(!node.getLeafModels().isEmpty()) {
            	List<XmlTreeNode> leafNodes = node.getLeafModels();
            	boolean leafExists = false;
            	for (XmlTreeNode xmlLeafModel : leafNodes) {
            		if ((!(xmlLeafModel instanceof TextNodeMapping) && (!(xmlLeafModel instanceof TextStep)))) {
            			leafExists = true;
            		}
            	}
            	
            	if(leafExists) {
            		return true;
            	}
            };

            // At the root the parent is null; null matches no branch, so this call returns false.
            if(hasChildren(node.getParent())) {
            	return true;
            };
            
            // Builds the full child list, which for an XML node can also pick up a qualifying
            // ancestor through addParentsWithChildren.
            Object[] children = getChildren(node);
            if(children != null && children.length != 0) {
            	return true;
            } else {
            	return false;
            }
            
        } else if (element instanceof DataRecordMetadata) {
            DataRecordMetadata metadata = (DataRecordMetadata) element;
            // True only when the field array is non-null and non-empty.
            return metadata.getFields() != null && metadata.getFields().length > 0;
        } else if (element instanceof GraphMetadata) {
            DataRecordMetadata metadata = null;
            try {
                metadata = ((GraphMetadata) element).getMetadata();
            } catch (MetadataException e) {
                // When reading the metadata fails, the stack trace is printed and the element is
                // reported as having no children.
                e.printStackTrace();
            }
            return metadata != null && metadata.getFields() != null && metadata.getFields().length > 0;
        } else if (element instanceof SequencesNode) {
            // Expandable exactly when the viewer has at least one sequence.
            return !viewer.getSequences().isEmpty();
        }

        return false;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        input = newInput;
    }

}
