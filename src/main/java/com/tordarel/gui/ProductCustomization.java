/*
 * Holds product branding and UI feature switches in one static ProductSettings object whose field
 * initializers are the defaults. loadSettings replaces that object with a fresh one and overrides
 * fields from the configuration elements of an extension point, matched by element name. The
 * static getters read through getSettings, which creates a default object if nothing was loaded
 * yet, so callers before loading see the built-in defaults.
 */
package com.tordarel.gui;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.aldetec.util.string.StringUtils;

public class ProductCustomization {

	public static enum PalettePosition {
		LEFT, RIGHT;
		
		/**
		 * Returns an array callers can modify without affecting the enum's constants.
		 */
		public static PalettePosition[] all() {
			return PalettePosition.values().clone();
		}
		
		/**
		 * Enum.valueOf matches the exact, case-sensitive constant name and throws
		 * IllegalArgumentException for an unknown name and NullPointerException for null;
		 * loadSettings matches positions case-insensitively instead.
		 */
		public static PalettePosition fromName(String s) {
			return Enum.valueOf(PalettePosition.class, s);
		}
	};
	
	/**
	 * Element names that loadSettings compares against; each one selects which setting that
	 * element overrides.
	 */
	private final static String SHORT_PRODUCT_NAME_KEY = "shortProductName";
	private final static String DESIGNER_PRODUCT_NAME_KEY = "designerProductName";
	private final static String SERVER_PRODUCT_NAME_KEY = "serverProductName";
	private final static String ABOUT_DIALOG_KEY = "aboutDialog";
	private final static String DEFAULT_PALETTE_POSITION_KEY = "defaultPalettePosition";
	private final static String DEPRECATED_ITEMS_KEY = "deprecatedItems";
	private final static String CLOVER_ETL_MENU_KEY = "tordaRelMenu";
	private final static String CTL_COMPATIBILITY_CHECK_KEY = "ctlCompatibilityCheck";
	private final static String ADVANCED_COMPONENT_FILTERING_KEY = "advancedComponentFiltering";

	/**
	 * Both attribute names hold "enabled"; the compatibility-check element reads one and the
	 * component-filtering element the other.
	 */
	private final static String CLOVER_MENU_ENABLED_ATTRIBUTE = "enabled";
	private final static String CTL_ENABLED_ATTRIBUTE = "enabled";

	public static class ProductSettings {
		/**
		 * The private constructor limits creation to ProductCustomization, which also writes the
		 * private fields directly while loading.
		 */
		private ProductSettings() {
		}

		private boolean aboutDialogVisible = true;
		private String shortProductName = "TordaRel";
		/**
		 * Mnemonic variants keep the ampersand that marks the menu mnemonic character; the plain
		 * variants omit it.
		 */
		private String shortProductNameMnemonic = "&TordaRel";
		private String designerProductName = "TordaRel Designer";
		private String designerProductNameMnemonic = "&TordaRel Designer";
		private String serverProductName = "TordaRel Server";
		private String serverProductNameMnemonic = "&TordaRel Server";
		private PalettePosition defaultPalettePosition = PalettePosition.RIGHT;
		private boolean deprecatedItemsVisible = true;
		private boolean cloverMenuVisible = true;
		private boolean ctlCompatibilityCheckEnabled = true;
		private boolean advancedComponentFilteringEnabled = true;

		/**
		 * These getters expose the names and two visibility flags; palette position, deprecated
		 * items, compatibility check and filtering are readable only through the static methods.
		 */
		public boolean isCloverMenuVisible() {
			return cloverMenuVisible;
		}
		
		public boolean isAboutDialogVisible() {
			return aboutDialogVisible;
		}

		public String getShortProductName() {
			return shortProductName;
		}
		
		public String getShortProductNameMnemonic() {
			return shortProductNameMnemonic;
		}
		
		public String getDesignerProductName() {
			return designerProductName;
		}
		
		public String getDesignerProductNameMnemonic() {
			return designerProductNameMnemonic;
		}
		
		public String getServerProductName() {
			return serverProductName;
		}
		
		public String getServerProductNameMnemonic() {
			return serverProductNameMnemonic;
		}
	}

	/**
	 * Null until getSettings or loadSettings first runs.
	 */
	private static ProductSettings settings = null;

	public static ProductSettings getSettings() {
		if (settings == null) {
			settings = new ProductSettings();
		}
		return settings;
	}
	
	public static void loadSettings(IExtensionPoint extensionPoint) {
		// The new object is published before parsing and earlier settings are discarded, so a
		// value absent from the extensions falls back to its default rather than to a previously
		// loaded one.
		ProductSettings loaded = new ProductSettings();
		settings = loaded;
		IExtension[] extensions = extensionPoint.getExtensions();
		// No extensions leaves every default in place.
		if (extensions != null) {
			for (IExtension extension : extensions) {
				IConfigurationElement[] configurationElements = extension.getConfigurationElements();
				for (IConfigurationElement ce : configurationElements) {
					// The try sits inside the element loop, so a failure skips only the current
					// element and loading continues with the next.
					try {
						if (ce.getName().equals(ABOUT_DIALOG_KEY)) {
							String visible = ce.getAttribute("visible");
							if (!StringUtils.isEmpty(visible)) {
								// A missing or empty attribute keeps the default; otherwise
								// Boolean.parseBoolean gives true only for "true" in any letter
								// case, so "yes" yields false.
								loaded.aboutDialogVisible = Boolean.parseBoolean(visible);
							}
						} else if (ce.getName().equals(SHORT_PRODUCT_NAME_KEY)) {
							String shortProductName = ce.getAttribute("name");
							if (!StringUtils.isEmpty(shortProductName)) {
								// Only the first ampersand is stripped for the plain name: "My
								// &Tool" is kept as the mnemonic form and yields "My Tool", while
								// "A&&B" yields "A&B".
								loaded.shortProductNameMnemonic = shortProductName;
								loaded.shortProductName = shortProductName.replaceFirst("&", "");
							}
						} else if (ce.getName().equals(DESIGNER_PRODUCT_NAME_KEY)) {
							String productName = ce.getAttribute("name");
							if (!StringUtils.isEmpty(productName)) {
								loaded.designerProductNameMnemonic = productName;
								loaded.designerProductName =  productName.replaceFirst("&", "");
							}
						} else if (ce.getName().equals(SERVER_PRODUCT_NAME_KEY)) {
							String productName = ce.getAttribute("name");
							if (!StringUtils.isEmpty(productName)) {
								loaded.serverProductNameMnemonic = productName;
								loaded.serverProductName =  productName.replaceFirst("&", "");
							}
						} else if (ce.getName().equals(DEFAULT_PALETTE_POSITION_KEY)) {
							String position = ce.getAttribute("position");
							if (!StringUtils.isEmpty(position)) {
								for (PalettePosition palettePosition: PalettePosition.all()) {
									// Case-insensitive: "left" selects LEFT; an unmatched value
									// keeps the default RIGHT.
									if (palettePosition.toString().equalsIgnoreCase(position)) {
										loaded.defaultPalettePosition = palettePosition;
										break;
									}
								}
							}
						} else if (ce.getName().equals(DEPRECATED_ITEMS_KEY)) {
							String visible = ce.getAttribute("visible");
							if (!StringUtils.isEmpty(visible)) {
								loaded.deprecatedItemsVisible = Boolean.parseBoolean(visible);
							}
						} else if (ce.getName().equals(CLOVER_ETL_MENU_KEY)) {
							String show = ce.getAttribute("show");
							if (!StringUtils.isEmpty(show)) {
								loaded.cloverMenuVisible = Boolean.parseBoolean(show);
							}
						} else if (ce.getName().equals(CTL_COMPATIBILITY_CHECK_KEY)) {
							String ctlCompatibilityCheckEnabledString = ce.getAttribute(CTL_ENABLED_ATTRIBUTE);
							if (!StringUtils.isEmpty(ctlCompatibilityCheckEnabledString)) {
								loaded.ctlCompatibilityCheckEnabled = Boolean.parseBoolean(ctlCompatibilityCheckEnabledString);
							}
						} else if (ce.getName().equals(ADVANCED_COMPONENT_FILTERING_KEY)) {
							String advancedComponentFilteringString = ce.getAttribute(CLOVER_MENU_ENABLED_ATTRIBUTE);
							if (!StringUtils.isEmpty(advancedComponentFilteringString)) {
								loaded.advancedComponentFilteringEnabled = Boolean.parseBoolean(advancedComponentFilteringString);
							}
						}
					} catch (Exception ex) {
						// The failure is reported on standard error with its stack trace and not
						// rethrown.
						System.err.println("Unable to load OEM customization: ");
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * If <code>true</code> show the About dialog.
	 * 
	 * Defaults to <code>true</code>.
	 */
	public static boolean isAboutDialogVisible() {
		return getSettings().aboutDialogVisible;
	}

	/**
	 * If <code>true</code> show the TordaRel menu.
	 * 
	 * Defaults to <code>true</code>.
	 */
	public static boolean isCloverMenuVisible() {
		return getSettings().cloverMenuVisible;
	}

	/**
	 * Name of the product.
	 */
	public static String getShortProductName() {
		// The name with its first ampersand removed, or the default if none was configured.
		return getSettings().shortProductName;
	}
	
	/**
	 * Name of the product with mnemonic.
	 */
	public static String getShortProductNameMnemonic() {
		return getSettings().shortProductNameMnemonic;
	}
	
	/**
	 * Name of the designer product.
	 */
	public static String getDesignerProductName() {
		return getSettings().designerProductName;
	}
	
	/**
	 * Name of the designer product with mnemonic.
	 */
	public static String getDesignerProductNameMnemonic() {
		return getSettings().designerProductNameMnemonic;
	}
	
	/**
	 * Name of the server product.
	 */
	public static String getServerProductName() {
		return getSettings().serverProductName;
	}
	
	/**
	 * Name of the server product with mnemonic.
	 */
	public static String getServerProductNameMnemonic() {
		return getSettings().serverProductNameMnemonic;
	}

	/**
	 * Default palette position.
	 * 
	 * Defaults to <code>PalettePosition.RIGHT</code>.
	 */
	public static PalettePosition getDefaultPalettePosition() {
		return getSettings().defaultPalettePosition;
	}

	/**
	 * If <code>true</code> show deprecated items in palette.
	 * 
	 * Defaults to <code>true</code>.
	 */
	public static boolean isDeprecatedItemsVisible() {
		return getSettings().deprecatedItemsVisible;
	}

	/**
	 * If <code>true</code> CTL compatibility checking is enabled.
	 * 
	 * Defaults to <code>true</code>.
	 */
	public static boolean isCtlCompatibilityCheckEnabled() {
		return getSettings().ctlCompatibilityCheckEnabled;
	}
	
	/**
	 * Defaults to true; overridden by the enabled attribute of the advancedComponentFiltering
	 * element.
	 */
	public static boolean isAdvancedComponentFilteringEnabled() {
		return getSettings().advancedComponentFilteringEnabled;
	}
}
