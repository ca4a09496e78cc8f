/*
 * Draws a splash screen with progress and message areas, plus two optional text labels (a version
 * and a build ID) painted over its content. init first reads the progress and message rectangles
 * and the default foreground colour from the running product's properties. It then loads
 * about.mappings from the GUI plugin and builds each label from one mapping value and its own
 * group of product properties. A paint listener draws both labels on every repaint, changing the
 * GC font and colour for each label and restoring them afterwards.
 */
package com.tordarel.gui.splash;

import com.tordarel.gui.GuiPlugin;

import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.BasicSplashHandler;

/**
 * Splash handler that draws configurable version and build ID labels.
 */
public class TordaRelSplashHandler extends BasicSplashHandler {
	
	/**
	 * Product property names read by applyLabelProperties. The VERSION_ group configures the label
	 * whose text comes from mapping "0", and the BUILDID_ group configures the one whose text
	 * comes from mapping "1".
	 */
	public static final String VERSION_ENABLE = "cloverVersionEnable";
	public static final String VERSION_POSITION = "cloverVersionPosition";
	public static final String VERSION_WIDTH = "cloverVersionWidth";
	public static final String VERSION_ALIGN_RIGHT = "cloverVersionAllignRight";
	public static final String VERSION_FONT_SIZE = "cloverVersionFontSize";
	public static final String VERSION_FOREGROUND = "cloverVersionForeground";
	public static final String BUILDID_ENABLE = "cloverBuildIDEnable";
	public static final String BUILDID_POSITION = "cloverBuildIDPosition";
	public static final String BUILDID_WIDTH = "cloverBuildIDWidth";
	public static final String BUILDID_ALIGN_RIGHT = "cloverBuildIDAllignRight";
	public static final String BUILDID_FONT_SIZE = "cloverBuildIDFontSize";
	public static final String BUILDID_FOREGROUND = "cloverBuildIDForeground";
	
	/**
	 * Prepended only to the build ID label, so a mapping value of 42 is painted as "Build 42".
	 */
	private static final String BUILD_PREFIX = "Build ";
	
	/**
	 * Both stay null if about.mappings fails to load, and drawLabel then skips them.
	 */
	private LabelProperties versionLabel;
	private LabelProperties buildIdLabel;
	
	public void init(Shell splash) {
		super.init(splash);
		
		// Runs before the labels are read so the default foreground is set; drawLabel restores the
		// GC colour to getForeground() after each label.
		initSplashRects();
		
		try {
			Properties properties = new Properties();
			// An IOException here leaves both labels unset and is only logged, so the splash still
			// opens without labels.
			properties.load(GuiPlugin.getGuiPlugin().getLocalURLForPath("about.mappings").openStream());
			
			initVersionLabel(properties);
			initBuildIdLabel(properties);
		} catch (IOException e) {
			IStatus status = new Status(IStatus.ERROR, GuiPlugin.getID(), "Failed to load about.mappings", e);
			GuiPlugin.getDefault().getLog().log(status);
		}
		
		getContent().addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				drawLabel(e, versionLabel, null);
				drawLabel(e, buildIdLabel, BUILD_PREFIX);
			}
			
			private void drawLabel(PaintEvent e, LabelProperties labelProperties, String prefix) {
				//check if it has content
				if (labelProperties == null || labelProperties.text == null) {
					return;
				}
				
				// The GC font is saved so that one label's font size does not carry over to the
				// other label or to later painting.
				Font oldFont = e.gc.getFont();
				Font newFont = null;
				
				//check if we should set a new font
				if (labelProperties.fontSize.intValue() != -1) {
					FontData[] fontData = oldFont.getFontData();
					fontData[0].setHeight(labelProperties.fontSize);
					newFont = new Font(oldFont.getDevice(), fontData[0]);
					e.gc.setFont(newFont);
				}
				
				//check if we should set a new color
				if (labelProperties.foreground != null) {
					e.gc.setForeground(labelProperties.foreground);
				}
				
				//build label text
				String text = "";
				if (prefix != null) {
					text += prefix;
				}
				text += labelProperties.text;
				
				//compute text position
				int x = labelProperties.position.x;
				// Right alignment treats position.x as the left edge of a box of the given width.
				// With x 20, width 200 and text 50 pixels wide, the text starts at 170 and ends at
				// 220. Width defaults to 0, in which case the text ends at position.x.
				if (labelProperties.alignRight) {
					x += labelProperties.width - e.gc.textExtent(text).x;
				}
				
				//draw the label text
				e.gc.drawText(text, x, labelProperties.position.y, true);

				//revert the font
				if (newFont != null) {
					// The old font is put back before the new one is disposed, so the GC never
					// holds a disposed font.
					e.gc.setFont(oldFont);
					newFont.dispose();
				}
				
				//revert the color
				if (labelProperties.foreground != null) {
					// getForeground() is the colour taken from startupForegroundColor in
					// initSplashRects.
					e.gc.setForeground(getForeground());
				}
			}
		});
	}
	
	private void initSplashRects() {
		//get the product
		String progressString = null;
		String messageString = null;
		String foregroundString = null;
		IProduct product = Platform.getProduct();
		
		if (product != null) {
			progressString = product.getProperty("startupProgressRect");
			messageString = product.getProperty("startupMessageRect");
			foregroundString = product.getProperty("startupForegroundColor");
		}
		
		//check if progress was defined
		Rectangle progressRect = StringConverter.asRectangle(progressString, new Rectangle(10, 10, 300, 15));
		setProgressRect(progressRect);
		
		//check if message was defined
		Rectangle messageRect = StringConverter.asRectangle(messageString, new Rectangle(10, 35, 300, 15));
		setMessageRect(messageRect);

		// A missing or non-hex startupForegroundColor gets parseColor's default colour.
		setForeground(parseColor(foregroundString));
	}
	
	private void initVersionLabel(Properties properties) {
		versionLabel = new LabelProperties();
		// These are defaults that the product properties may override. The version label sits at
		// (20,350) in white with the current font size; the build ID sits at (240,350) in dark
		// gray at size 7.
		versionLabel.position = new Point(20, 350);
		versionLabel.fontSize = -1;
		versionLabel.foreground = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		applyLabelProperties(properties.getProperty("0"),
				versionLabel, VERSION_ENABLE, VERSION_POSITION, VERSION_WIDTH, VERSION_ALIGN_RIGHT, VERSION_FONT_SIZE, VERSION_FOREGROUND);
	}
	
	private void initBuildIdLabel(Properties properties) {
		buildIdLabel = new LabelProperties();
		buildIdLabel.position = new Point(240, 350);
		buildIdLabel.fontSize = 7;
		buildIdLabel.foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
		applyLabelProperties(properties.getProperty("1"),
				buildIdLabel, BUILDID_ENABLE, BUILDID_POSITION, BUILDID_WIDTH, BUILDID_ALIGN_RIGHT, BUILDID_FONT_SIZE, BUILDID_FOREGROUND);
	}
	
	/**
	 * Defaults are overridden only when the label's enable property parses as true. Otherwise text
	 * stays null and the label is never drawn, whatever its other properties say. Each remaining
	 * property replaces its default only when it is present.
	 */
	private void applyLabelProperties(String text, LabelProperties labelProperties, String enableProperty, String positionProperty,
			String widthProperty, String align_rightProperty, String fontSizeProperty, String foregroundProperty) {
		IProduct product = Platform.getProduct();
		
		if (product != null) {
			String enable = product.getProperty(enableProperty);
			
			if (enable != null && StringConverter.asBoolean(enable)) {
				// Text can still be null here if about.mappings lacks the key, and that also stops
				// the label from being drawn.
				labelProperties.text = text;

				String position = product.getProperty(positionProperty);
				if (position != null) {
					labelProperties.position = StringConverter.asPoint(position);
				}
				
				String size = product.getProperty(fontSizeProperty);
				if (size != null) {
					labelProperties.fontSize = StringConverter.asInt(size);
				}
				
				String width = product.getProperty(widthProperty);
				if (width != null) {
					labelProperties.width = StringConverter.asInt(width);
				}

				String allignRight = product.getProperty(align_rightProperty);
				if (allignRight != null) {
					labelProperties.alignRight = StringConverter.asBoolean(allignRight);
				}
				
				String color = product.getProperty(foregroundProperty);
				if (color != null) {
					// A configured colour becomes a new Color built from its hex value, while the
					// defaults are system colours of the display.
					labelProperties.foreground = new Color(null, parseColor(color));
				}
			}
		}
	}
	

	/**
	 * Reads a hex RRGGBB string: "ff8000" gives 0xff8000, then RGB(255,128,0). Null or unparsable
	 * input falls back to 0xd2d7ff, which is RGB(210,215,255).
	 */
	private RGB parseColor(String foregroundString) {
		int intColor;
		
		try {
			intColor = Integer.parseInt(foregroundString, 16);
		} catch (Exception ex) {
			intColor = 0xd2d7ff; // default foreground color
		}
		
		return new RGB((intColor & 0xff0000) >> 16, (intColor & 0xff00) >> 8, intColor & 0x0000ff);
	}
	
	/**
	 * Per-label settings filled in by initVersionLabel or initBuildIdLabel and
	 * applyLabelProperties, then read by drawLabel on each paint.
	 */
	private static class LabelProperties {
		protected String text;
		protected Point position;
		protected int width;
		protected boolean alignRight;
		protected Integer fontSize;
		protected Color foreground;
	}
}
