package com.tordarel.gui.jms;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.wizard.RestrictedFileDialog;
import com.tordarel.gui.wizard.RestrictedPage;

import org.eclipse.swt.widgets.Shell;

/**
 * Dialog used for picking JMS connection .cfg file.
 */
public class JmsFileDialog extends RestrictedFileDialog {

    private ETLGraph graph;
    
    public JmsFileDialog(Shell parentShell, String descriptionMessage, String [] filterExtensions) {
        // Requires an active workbench window; its current selection seeds the page when it is an
        // IStructuredSelection, an empty selection otherwise.
        super(parentShell, new RestrictedPage(currentSelection(), descriptionMessage, filterExtensions, false));
    }

    /**
     * Creates a new connection.
     * 
     * @return the newly created connection.
     */
    public Connection createConnection() {
    	String sPathAbs = getAbsolutePath().toString();
        // Substitutes graph parameters back into the absolute path where they match.
        String sPathAbsInh = new ExString(sPathAbs, graph).inferAllParameters(true).toString();
        // When no parameter matched, the project-relative path is kept instead of the absolute
        // one, so stored paths do not hold machine-specific locations.
        String sPathNew = sPathAbsInh.equals(sPathAbs) ? getRelativePath().toString() : sPathAbsInh;
        
        JmsConnectionModel connToPass = new JmsConnectionModel(null, sPathNew);
        try {
        	// The graph must be set before loading so the config file path can be resolved against
        	// it.
        	connToPass.setFallbackGraph(getGraph());
        	connToPass.loadFromConfigFile();
        	return connToPass;
        } catch(Exception e) {
        	// Any loading failure is rethrown unchecked, so callers get no partial connection.
        	throw new RuntimeException(e);
        }
    }

	public void setGraph(ETLGraph graph) {
		this.graph = graph;
	}

	public ETLGraph getGraph() {
		return graph;
	}

}
