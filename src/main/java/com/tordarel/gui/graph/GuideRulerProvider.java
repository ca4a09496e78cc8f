package com.tordarel.gui.graph;

import com.tordarel.gui.commands.DeleteGuideCommand;
import com.tordarel.gui.commands.MoveGuideCommand;
import com.tordarel.gui.commands.CreateGuideCommand;
import com.tordarel.gui.model.Guide;
import com.tordarel.gui.model.Ruler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.rulers.RulerChangeListener;
import org.eclipse.gef.rulers.RulerProvider;

/**
 * Adapter between the ruler model and the RulerEditParts.
 */
public class GuideRulerProvider extends RulerProvider {

	private final Ruler ruler;

	/**
	 * Listens to the addition or removal of guides and to other ruler changes.
	 * Whenever a guide is added or removed, the part listener is attached or
	 * detached as appropriate.
	 */
	private final PropertyChangeListener guidesListener = new PropertyChangeListener() {
		public void propertyChange(final PropertyChangeEvent evt) {
			if ("guides".equals(evt.getPropertyName())) {
				// For "guides" events the new value is the guide. Whether it is still in the list
				// tells an addition from a removal, and partListener is attached or detached to
				// match.
				Guide guide = (Guide) evt.getNewValue();
				if (getGuides().contains(guide))
					guide.addPropertyChangeListener(partListener);
				else
					guide.removePropertyChangeListener(partListener);
				for (Iterator it = listeners.iterator(); it.hasNext();)
					((RulerChangeListener) it.next()).notifyGuideReparented(guide);
			} else {
				// Every other ruler property change is reported as a units change.
				for (Iterator it = listeners.iterator(); it.hasNext();)
					((RulerChangeListener) it.next()).notifyUnitsChanged(
						ruler.getUnitSize());
			}
		}
	};

	/**
	 * Listens to changes in a guide's attached parts and to other guide changes,
	 * which are reported as guide moves.
	 */
	private final PropertyChangeListener partListener
			= new PropertyChangeListener() {
		public void propertyChange(final PropertyChangeEvent evt) {
			if ("subparts".equals(evt.getPropertyName())) {
				for (Iterator it = listeners.iterator(); it.hasNext();)
					((RulerChangeListener) it.next()).notifyPartAttachmentChanged(evt
						.getNewValue(), evt.getSource());
			} else {
				// Every guide property except "subparts" is reported as a guide move.
				for (Iterator it = listeners.iterator(); it.hasNext();)
					((RulerChangeListener) it.next()).notifyGuideMoved(evt.getSource());
			}
		}
	};

	/**
	 * Creates a new RulerProvider that provides ruler data to the RulerEditParts. This
	 * provider will supply the specified model Ruler and its guides.
	 * @param ruler The ruler model object
	 */
	public GuideRulerProvider(Ruler ruler) {
		this.ruler = ruler;
		this.ruler.addChangeListener(guidesListener);
		// guidesListener only reports guides added later, so guides that already exist get
		// partListener here.
		for (Iterator it = getGuides().iterator(); it.hasNext();)
			((Guide) it.next()).addPropertyChangeListener(partListener);
	}

	public List getAttachedModelObjects(Object guide) {
			// Returns a new list, so changes by the caller do not reach the guide's own parts.
			return new ArrayList<Object>(((Guide) guide).getParts());
	}

	public Command getCreateGuideCommand(int position) {
		return new CreateGuideCommand(ruler, position);
	}

	public Command getDeleteGuideCommand(Object guide) {
		return new DeleteGuideCommand((Guide) guide, ruler);
	}

	public Command getMoveGuideCommand(Object guide, int positionDelta) {
		return new MoveGuideCommand((Guide) guide, positionDelta);
	}

	public int[] getGuidePositions() {
		List guides = getGuides();
		// Positions are in the same order as getGuides().
		int[] result = new int[guides.size()];
		for (int i=0; i<guides.size(); i++) {
			result[i] = ((Guide)guides.get(i)).getPosition();
		}
		return result;
	}

	public Object getRuler() {
		return ruler;
	}

	public int getUnit() {
		return ruler.getUnitSize();
	}

	public void setUnit(int newUnit) {
		ruler.setUnitSize(newUnit);
	}

	public int getGuidePosition(Object guide) {
		return ((Guide)guide).getPosition();
	}

	public List getGuides() {
		return ruler.getGuides();
	}

}
