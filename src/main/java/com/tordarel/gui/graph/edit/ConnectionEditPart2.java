/*
 * Presents one connection model element as a leaf item in a GEF tree. refreshVisuals picks the
 * item's text and icon by connection kind: database, JMS, or a type served by a connection plugin.
 * performRequest turns an open request into the matching edit action. Between activate and
 * deactivate the part listens to its model, and each change queues refreshVisuals on the default
 * Display. For lockable connections the plain icon is shown first and may later be replaced by a
 * decorated one through a callback.
 */
package com.tordarel.gui.graph.edit;

import com.tordarel.gui.actions.EditConnectionAction;
import com.tordarel.gui.actions.EditDBConnectionAction;
import com.tordarel.gui.actions.EditUnknownConnectionAction;
import com.tordarel.gui.ConnectionLabelFormatter;
import com.tordarel.gui.JmsConnectionTreeLabel;
import com.tordarel.gui.Lockable;
import com.tordarel.gui.jms.JmsConnectionModel;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.plugin.connection.ConnectionPlugin;
import com.tordarel.gui.plugin.connection.ConnectionPluginFacility;
import com.tordarel.gui.propertytoolkit.ElementPropertySource;
import com.tordarel.gui.utils.LockIconDecorator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.IPropertySource;

public class ConnectionEditPart2 extends BaseTreeEditPart implements PropertyChangeListener {
	
	/**
	 * Reused label helpers: refreshVisuals hands them the current connection before reading image
	 * and label, so one instance serves every refresh of this part.
	 */
	private final ConnectionLabelFormatter dbLabels = new ConnectionLabelFormatter();
	private final JmsConnectionTreeLabel jmsLabels = new JmsConnectionTreeLabel();
	
	public ConnectionEditPart2(java.lang.Object model) {
		super(model);
	}
	
	/**
	 * Property sheets get a new ElementPropertySource wrapping the model on every call; any other
	 * adapter key is resolved by the superclass.
	 */
	@Override
	public java.lang.Object getAdapter(Class key) {
		if (key == IPropertySource.class) {
			return new ElementPropertySource((ElementBase) getModel());
		}

		return super.getAdapter(key);
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ConnectionComponentEditPolicy());
	}

	public Connection getConnection() {
		return (Connection)getModel();
	}
	
	/**
	 * Connections are leaves, so no child edit parts are ever created under this item.
	 */
	@Override
	protected List getModelChildren() {
		return Collections.EMPTY_LIST;
	}
	
	@Override
	public void performRequest(Request request) {
		// An open request picks the edit action by kind. Database connections use the fixed
		// database action id. Other types ask the plugin facility for an id by connection type,
		// and fall back to the unknown-connection action when it returns null.
		if (request.getType() == RequestConstants.REQ_OPEN) {
			Connection connection = (Connection)getModel();
			Action editAction = null;
			if (connection instanceof DBConnection) {
				editAction = (EditDBConnectionAction)EditPartUtil.getAction(this, "EditDBConnectionAction");
			} else {
				String editActionId = ConnectionPluginFacility.getEditActionId(connection.getType());
				if (editActionId == null) {
					editAction = (EditUnknownConnectionAction)EditPartUtil.getAction(this, "EditUnknownConnectionAction");
				} else {
					editAction = (EditConnectionAction)EditPartUtil.getAction(this, editActionId);
				}
			}
			
			// The action runs only when enabled, and the shared static clickedTreeEditPart is
			// pointed at this part just before it runs.
			if (editAction.isEnabled()) {
				ContainerEditPart.clickedTreeEditPart = this;
				editAction.run();
			}
		} else
			super.performRequest(request);
	}
	
	@Override
	public boolean understandsRequest(Request req) {
		// Open requests are claimed here so they are accepted in addition to whatever the
		// superclass understands.
		if (req.getType() == RequestConstants.REQ_OPEN)
			return true;
		else
			return super.understandsRequest(req);
	}
	
	@Override
	protected void refreshVisuals() {
		final Connection connection = (Connection) getModel();
		final TreeItem item = (TreeItem) getWidget();
		String widgetText = null;
		Image widgetImage = null;
		boolean external = false;
		// Computed up front; only lockable connections that ended up with an icon get the
		// asynchronous lock decoration below.
		boolean lockable = connection instanceof Lockable;
		
		if (connection instanceof DBConnection) {
			dbLabels.setConnection((DBConnection) connection);
			external = ((DBConnection) connection).isExternal();
			widgetImage = dbLabels.getImage();
			// The icon background is matched to the tree's background, skipped when there is no
			// image or the tree item does not exist yet.
			if ((widgetImage != null) && (item != null))	{
				widgetImage.setBackground(item.getParent().getBackground());
			}
			widgetText = dbLabels.getLabel();
		} else if (connection instanceof JmsConnectionModel) {
			jmsLabels.setConnection((JmsConnectionModel) connection);
			external = ((JmsConnectionModel) connection).isExternal();
			widgetImage = jmsLabels.getImage();
			if ((widgetImage != null) && (item != null)) {
				widgetImage.setBackground(item.getParent().getBackground());
			}
			widgetText = jmsLabels.getLabel();
		} else {
			// Connections that are neither database nor JMS show their toString() and the icon of
			// the plugin registered for their type; with no plugin the item has no image.
			widgetText = connection.toString();
			final ConnectionPlugin connectionPlugin = ConnectionPluginFacility.getConnectionPlugin(connection.getType());
			if (connectionPlugin != null) {
				widgetImage = connectionPlugin.getIcon();
			}
		}

		setWidgetText(widgetText);
		setWidgetImage(widgetImage);
		// The decorated image arrives later, so the callback re-checks that the widget still
		// exists and is not disposed before replacing the plain icon set just above.
		if (widgetImage != null && lockable) {
			LockIconDecorator.decorateIconAsync((Lockable) connection, external, widgetImage, new LockIconDecorator.ImageCallback() {
	
				@Override
				public void onImage(Image image) {
					if (getWidget() != null && ! getWidget().isDisposed()) {
						setWidgetImage(image);
					}
				}
				
			});
		}
	}
	
	@Override
	public void activate() {
		// Listening is tied to activation: added here and removed in deactivate, so an inactive
		// part gets no model events.
		super.activate();
		((Connection)getModel()).addPropertyChangeListener(this);
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		((Connection)getModel()).removePropertyChangeListener(this);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The refresh is posted with asyncExec, so the notifying caller returns at once and widget
		// updates run later on the default Display's UI thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				refreshVisuals();
			}
		});
	}


}
