package com.tordarel.gui;

import java.util.Arrays;
import java.util.List;

import org.aldetec.graph.JobType;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * A graph nature (registered through the graphNature extension point): its id, label and the
 * graph editor settings of its graphEditor element.
 */
public class Nature {

	private final String id;
	private final String label;
	/**
	 * Created once per nature. getConfig, getDescriptor, getAppearance and getPaletteConfiguration
	 * all return this object, so a setting made through one shows through all.
	 */
	private final Config config = new Config();

	public Nature(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	/** The id; component visibility lists natures by it. */
	public String getName() {
		return id;
	}

	public JobType getJobType() {
		return JobType.ETL_GRAPH;
	}

	public Config getConfig() {
		return config;
	}

	public Config getDescriptor() {
		return config;
	}

	public Config getAppearance() {
		return config;
	}

	public Config getPaletteConfiguration() {
		return config;
	}

	/** Graph editor settings of the nature; unset ones keep the editor's defaults. */
	public class Config {
		private String title, background, perspective, paletteCategoriesOnTop;
		private ImageDescriptor icon;
		private Image image;
		private Color backgroundColor;
		private boolean trackableFieldsEditable;

		public void setLabel(String label) {
			this.title = label;
		}

		public String getTitle() {
			// A label set through setLabel wins; without one, the nature's own label is used.
			return title != null ? title : label;
		}

		public void setBackground(String background) {
			this.background = background;
		}

		/** @return the "r,g,b" background colour, or null for the default one */
		public Color getBackgroundColor() {
			// Made on the first call and then kept, so this must run on the UI thread; a later
			// setBackground doesn't replace a colour already made.
			if (backgroundColor == null && background != null) {
				backgroundColor = new Color(Display.getCurrent(), StringConverter.asRGB(background));
			}
			return backgroundColor;
		}

		public void setIcon(ImageDescriptor icon) {
			this.icon = icon;
		}

		public Image getIcon() {
			// The image is created once from the descriptor and then reused.
			if (image == null && icon != null) {
				image = icon.createImage();
			}
			return image;
		}

		public void setPerspective(String perspective) {
			this.perspective = perspective;
		}

		public void setPaletteCategoriesOnTop(String paletteCategoriesOnTop) {
			this.paletteCategoriesOnTop = paletteCategoriesOnTop;
		}

		/** @return palette category ids to show first, from the comma separated setting, or null */
		public List<String> getTopCategories() {
			// Example: " a , b,c " gives [a, b, c]; an empty setting gives one empty id. The list
			// has a fixed size.
			return paletteCategoriesOnTop == null ? null : Arrays.asList(paletteCategoriesOnTop.trim().split("\\s*,\\s*"));
		}

		public void setTrackableFieldsEditable(boolean trackableFieldsEditable) {
			this.trackableFieldsEditable = trackableFieldsEditable;
		}

		/** Key (trackable) field columns are shown in the metadata editor only when editable. */
		public boolean isKeyFieldsShown() {
			return trackableFieldsEditable;
		}
	}
}
