/*
 * Builds and updates the GEF palette of the graph editor. createPalette puts a fixed control group
 * first, holding selection, marquee, a separator, the edge tool and a note tool. After it comes
 * one closed drawer per component category, filled from the graph's component descriptors. Later
 * calls find entries by position: the edge tool is looked for only in the first child, and
 * sortCategories assumes that child is the control group and that every later child is a drawer.
 * updateVisibility and sortCategories read the graph's nature to hide entries and reorder drawers,
 * and setConnectionFactory changes what the edge tool creates.
 */
package com.tordarel.gui.graph;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.descriptors.CategoryInfo;
import com.tordarel.gui.model.ComponentCreationFactory;
import com.tordarel.gui.model.NoteCreationFactory;
import com.tordarel.gui.tools.ConnectionCreationTool;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteGroup;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteSeparator;
import org.eclipse.gef.palette.PanningSelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.jface.resource.ImageDescriptor;

public class GraphPaletteUtils {

	private static final java.lang.String separatorId = "com.tordarel.gui.palette.separator";

	private static final TextResource controlsCategory = GraphEditor.getResources().createText("Palette.controlsCategory", "Controls");
	private static final TextResource connectionToolName = GraphEditor.getResources().createText("Palette.connectionToolName", "Edge");
	private static final TextResource connectionToolDescr = GraphEditor.getResources().createText("Palette.connectionToolDescr", "Creates an edge connecting two components. [e]");
	private static final TextResource connectionToolSmallIcon = GraphEditor.getResources().createText("Palette.connectionToolSmallIcon", "icons/connect16.gif");
	private static final TextResource connectionToolLargeIcon = GraphEditor.getResources().createText("Palette.connectionToolLargeIcon", "icons/connect32.gif");

	
	/**
	 * The control group is added before the drawers so that it sits at index 0, where
	 * findConnectionTool and sortCategories expect it.
	 */
	public static PaletteRoot createPalette(ETLGraph graphModel) {
		PaletteRoot palette = new PaletteRoot();		
		
        palette.add(createToolGroup(palette));
		palette.addAll(createDrawers(graphModel));
		
		return palette;
	}


	/**
	 * Returns null when the first group holds no connection entry, and throws ClassCastException
	 * if the first child is not a PaletteGroup.
	 */
	private static ConnectionCreationToolEntry findConnectionTool(PaletteRoot root) {
        List<?> paletteChildren = ((PaletteGroup) root.getChildren().get(0)).getChildren();
        for (Object o : paletteChildren) {
        	if (o instanceof ConnectionCreationToolEntry) {
        		return (ConnectionCreationToolEntry) o;
        	}
        }
        
        return null;
	}
	
	/**
	 * Replaces the edge tool's creation factory and relabels the entry: with the default text,
	 * suffix "data" gives "Edge: data" and an empty suffix gives plain "Edge". A null suffix, or a
	 * palette without the edge entry, ends in a NullPointerException.
	 */
	public static void setConnectionFactory(PaletteRoot root, CreationFactory factory, java.lang.String nameSuffix) {
		ConnectionCreationToolEntry connectionCreationToolEntry = findConnectionTool(root);
		connectionCreationToolEntry.setToolProperty(CreationTool.PROPERTY_CREATION_FACTORY, factory);
		connectionCreationToolEntry.setLabel(connectionToolName.toString() + (nameSuffix.isEmpty() ? "" : ": " + nameSuffix));
	}
	
	
	/**
	 * The tool is built from the entry's current properties, so it uses whatever factory
	 * setConnectionFactory last installed.
	 */
	public static Tool createConnectionTool(PaletteRoot root) {
		return findConnectionTool(root).createTool();
	}
	
	/**
	 * Descriptors are grouped by category name. The first descriptor of a category creates its
	 * drawer, so drawers follow the order in which categories first appear, and entries within a
	 * drawer follow the iterator's order.
	 */
	private static List<PaletteDrawer> createDrawers(ETLGraph graphModel) {
		ArrayList<PaletteDrawer> drawers = new ArrayList<PaletteDrawer>();
		HashMap<java.lang.String, PaletteDrawer> drawersMap = new LinkedHashMap<java.lang.String, PaletteDrawer>();  
		
		Iterator<ETLComponentDescriptor> it = graphModel.componentDescriptors();
		while (it.hasNext()) {
			ETLComponentDescriptor meta = it.next();
			CategoryInfo cat = meta.getCategory();
			PaletteDrawer drawer = drawersMap.get(cat.getName());
			if (drawer == null) {
				drawer = createDrawer(cat);
				drawersMap.put(cat.getName(), drawer);
				drawers.add(drawer);
			}
			
			// The descriptor's type becomes the creation template, and the descriptor itself is
			// kept so that updateVisibility can ask it about the graph's nature.
			PaletteEntry componentEntry = new ComponentEntry(
					meta.getName(), 
					meta.getShortDescription(), 
					meta.getType(), 
					ComponentCreationFactory.create(meta), 
					meta.getSmallIconDescriptor(), 
					meta.getIconDescriptor(),
					meta);
			drawer.add(componentEntry);
		}
		
		return drawers;
	}
	
	private static PaletteDrawer createDrawer(CategoryInfo cat) {
		PaletteDrawer ret = new PaletteDrawer(cat.getDisplayName(), IconRegistry.getDescriptor(cat.getIcon()));
		ret.setDescription(cat.getDescription());
		// The id is the category name, which is the key sortCategories matches against the
		// nature's top categories.
		ret.setInitialState(PaletteDrawer.INITIAL_STATE_CLOSED);
		ret.setId(cat.getName());
		return ret;
	}
	
	/**
	 * Updates visibility of palette entries according to the current graph nature.
	 * Containers without any visible entry are hidden.
	 */
	public static void updateVisibility(PaletteRoot palette, ETLGraph graphModel) {
		// Only ComponentEntry children change in this pass, so the control group's tools keep
		// their own visibility.
		for (Object child : palette.getChildren()) {
			if (child instanceof PaletteContainer) {
				PaletteContainer container = (PaletteContainer) child;
				for (Object containerChild : container.getChildren()) {
					if (containerChild instanceof ComponentEntry) {
						ComponentEntry component = (ComponentEntry) containerChild;
						boolean visible = component.getDescriptor().isVisible(graphModel.getNature());
						component.setVisible(visible);
					}
				}
			}
		}
		
		// This pass must run after the first one, because it reads the flags just set: a container
		// with no visible child, or with no children at all, is hidden.
		for (Object child : palette.getChildren()) {
			if (child instanceof PaletteContainer) {
				PaletteContainer container = (PaletteContainer) child;
				boolean visible = false;
				for (Object containerChild : container.getChildren()) {
					// Each child of a container is cast to PaletteEntry.
					if (((PaletteEntry) containerChild).isVisible()) {
						visible = true;
						break;
					}
				}
				container.setVisible(visible);
			}
		}
	}
	
	/**
	 * Sorts palette categories according to the top categories list of the current graph nature
	 */
	public static void sortCategories(PaletteRoot palette, ETLGraph graphModel) {
		//remember current palette categories
		List<?> oldPaletteChildren = palette.getChildren();
		
		//new list of palette entries is created and initialized with the first palette entry (Controls) which always comes first
		ArrayList<PaletteEntry> newPaletteChildren = new ArrayList<PaletteEntry>();
		newPaletteChildren.add((PaletteEntry) oldPaletteChildren.get(0));
		
		Map<java.lang.String, PaletteDrawer> drawersMap = new LinkedHashMap<java.lang.String, PaletteDrawer>();
		// Starts at 1 to skip the control group, and casts each later child to PaletteDrawer,
		// keyed by the id set in createDrawer.
		for (int i = 1; i < oldPaletteChildren.size(); i++) {
			PaletteDrawer paletteDrawer = (PaletteDrawer) oldPaletteChildren.get(i);
			drawersMap.put(paletteDrawer.getId(), paletteDrawer);
		}
		
		//add categories from top to bottom (according to the top categories list)
		List<java.lang.String> topCategories = graphModel.getNature().getPaletteConfiguration().getTopCategories();
		// Example: with drawers A, B and C and top categories [C, X, A], the result is Controls,
		// C, A, B. X has no drawer and is skipped, and a repeated name is added only once because
		// it is removed from the map after its first use.
		if (topCategories != null) {
			for (java.lang.String category : topCategories) {
				if (drawersMap.containsKey(category)) {
					newPaletteChildren.add(drawersMap.get(category));
					drawersMap.remove(category);
				}
			}
		}
		
		//add remaining categories to the end
		for (PaletteDrawer drawer : drawersMap.values()) {
			newPaletteChildren.add(drawer);
		}
		
		palette.setChildren(newPaletteChildren);
	}
	
	private static PaletteContainer createToolGroup(PaletteRoot root) {
        PaletteGroup group = new PaletteGroup(controlsCategory.toString());
        PanningSelectionToolEntry entry = new PanningSelectionToolEntry();
        group.add(entry);
        // The panning selection entry becomes the palette's default tool.
        root.setDefaultEntry(entry);
        group.add(new MarqueeToolEntry());
        PaletteSeparator separator = new PaletteSeparator(separatorId);
        // Users are not allowed to modify or remove the separator.
        separator.setUserModificationPermission(PaletteEntry.PERMISSION_NO_MODIFICATION);
        group.add(separator);

        // The factory given here returns null for both the object type and the new object until
        // setConnectionFactory installs a real one.
        ToolEntry entry1 = new ConnectionCreationToolEntry(connectionToolName.toString(), connectionToolDescr.toString(), new CreationFactory() {
				public Object getObjectType() {
					return null;
				}
				public Object getNewObject() {
					return null;
				}
			}, 
				IconRegistry.getDescriptor(connectionToolSmallIcon.toString()), 
				IconRegistry.getDescriptor(connectionToolLargeIcon.toString()));
		// The entry creates instances of the project's ConnectionCreationTool class when it is
		// activated.
		entry1.setToolClass(ConnectionCreationTool.class);
        group.add(entry1);

		group.add(new CombinedTemplateCreationEntry("Note", "Creates a text note", NoteCreationFactory.create(), IconRegistry.getDescriptor("icons/note16.png"), IconRegistry.getDescriptor("icons/note32.png")));
		
        return group;
	}

	/**
	 * A creation entry that also holds its component descriptor, which updateVisibility uses to
	 * decide, per graph nature, whether the entry is shown.
	 */
	private static class ComponentEntry extends CombinedTemplateCreationEntry {
		private ETLComponentDescriptor descriptor;
		
		private ComponentEntry(java.lang.String label, java.lang.String shortDesc, Object template, CreationFactory factory, ImageDescriptor iconSmall,
				ImageDescriptor iconLarge, ETLComponentDescriptor componentDescriptor) {
			super(label, shortDesc, template, factory, iconSmall, iconLarge);
			this.descriptor = componentDescriptor;
		}
		
		public ETLComponentDescriptor getDescriptor() {
			return descriptor;
		}
	}
}
