/*
 * Supplies schema nodes to a JFace tree viewer, loading children on demand through a TreeLoader
 * shared with the composite. A node that is not fully loaded is expanded when its children are
 * requested. Until then it reports having children, so the viewer shows an expand control. The top
 * level is either all roots or the one subtree set as the root's parent node.
 */
package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.MappingsRootNode;
import com.tordarel.gui.LoadException;
import com.tordarel.gui.TreeLoader;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.XmlTreeNode;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SchemaTreeContentProvider implements ITreeContentProvider {

	private TreeLoader lazyLoader;

    @Override
	public Object[] getChildren(Object element) {
        if(element instanceof XMLNodeModel) {
        	XMLNodeModel node = (XMLNodeModel)element;
        	
        	// A load failure is only printed, and the children the node already has are returned,
        	// so one failing subtree does not stop the viewer.
        	if (!node.isFullyLoaded() && lazyLoader != null) {
        		try {
        			lazyLoader.expandNode(node);
        		} catch (LoadException e) {
        			// do not interrupt
        			e.printStackTrace();
        		}
        	}
        	
            return ((XMLNodeModel)element).getChildNodes().toArray();
        }
        
        return null;
    }

    public void setLazyLoader(TreeLoader lazyLoader) {
		this.lazyLoader = lazyLoader;
	}

	@Override
	public boolean hasChildren(Object element) {
        if(element instanceof XMLNodeModel) {
			XMLNodeModel node = (XMLNodeModel)element;
			
			if (!node.isFullyLoaded() && lazyLoader != null) {
				// Answers true without loading, so loading happens only when the node is expanded.
				return true;
			}
		}
		// XmlTreeNode instances that reach this point count as leaves; anything else is answered
		// by getChildren.
		if(element instanceof XmlTreeNode) {
			return false;
		}

		Object obj[] = getChildren(element);
		
		return obj == null ? false : obj.length > 0;
	}

    @Override
	public Object[] getElements(Object element) {
        if(element instanceof MappingsRootNode) {
            MappingsRootNode node = (MappingsRootNode)element;
            
            if (node.getParentNode() == null)
            	return node.getChildNodes().toArray(); // roots
            
            // otherwise return parent node
            return new XMLNodeModel[] { node.getParentNode() };
        }
        
        return null;
    }

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
	
	@Override
	public Object getParent(Object element) {
		return null;
	}
	

}
