/*
 * Describes the properties a graph carries, as static PropertyDescriptors shared by every
 * GraphDescriptor and passed to DescriptorBase by the constructor. Several defaults come from the
 * environment: the GUI version, license details from the extension loader's license manager, the
 * current time and the user.name system property. These defaults are computed once, when the class
 * is initialized, and not each time a descriptor is created.
 */
package com.tordarel.gui.model.descriptors;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader;

import java.util.Date;

public class GraphDescriptor extends DescriptorBase {

	public static final PropertyDescriptor id = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true,
			ComponentCategories.CLOVER);

	public static final PropertyDescriptor name = new PropertyDescriptor("name", "Name", TypeDescriptors.STRING_TYPE,
			false, true, new ExString("Default graph name"), ComponentCategories.BASIC);
	
	public static final PropertyDescriptor nature = new PropertyDescriptor("nature",
			"Nature", TypeDescriptors.STRING_TYPE, true, false, ComponentCategories.BASIC);

	public static final PropertyDescriptor description = new PropertyDescriptor("description", "Description",
			TypeDescriptors.MULTILINE_TEXT_TYPE, true, true, ComponentCategories.BASIC);

	public static final PropertyDescriptor debugMode = new PropertyDescriptor("debugMode", "Debug mode",
			TypeDescriptors.BOOL_TYPE, true, true, ComponentCategories.ADVANCED);

	public static final PropertyDescriptor debugMaxRecords = new PropertyDescriptor("debugMaxRecords",
			"Debug max. records", TypeDescriptors.INT_TYPE, true, true, ComponentCategories.ADVANCED);

	/**
	 * Passes null as the label and overrides getDisplayName instead, so the shown name is the
	 * current designer product name followed by " version", built anew on every call.
	 */
	public static final PropertyDescriptor guiVersion = new PropertyDescriptor("guiVersion", null,
			TypeDescriptors.STRING_TYPE, false, false, new ExString(GuiPlugin.getVersion()), ComponentCategories.ADVANCED) {
		@Override
		public String getDisplayName() {
			return ProductCustomization.getDesignerProductName() + " version";
		}
	};

	public static final PropertyDescriptor showComponentDetails = new PropertyDescriptor("showComponentDetails",
			"Show details in component", TypeDescriptors.BOOL_TYPE, false, true, new ExBoolean(false),
			ComponentCategories.ADVANCED);

	/**
	 * Queries the license manager twice. When no license type is reported for the product, the
	 * default text is "Unknown"; otherwise it is the type's description.
	 */
	public static final PropertyDescriptor licenseType = new PropertyDescriptor("licenseType", "License type",
			TypeDescriptors.STRING_TYPE, false, false, new ExString(ExtensionLoader.licenseManager.getLicenseType(GuiPlugin.getCloverProduct()) != null ? ExtensionLoader.licenseManager
					.getLicenseType(GuiPlugin.getCloverProduct()).getDescription() : "Unknown"),
			ComponentCategories.ADVANCED);

	/**
	 * Same pattern with the most recent license: the default is its number, or "Unlicensed" when
	 * there is none.
	 */
	public static final PropertyDescriptor licenseCode = new PropertyDescriptor("licenseCode", "License code",
			TypeDescriptors.STRING_TYPE, true, false, new ExString(ExtensionLoader.licenseManager.getMostRecentLicense(GuiPlugin.getCloverProduct()) != null ? ExtensionLoader.licenseManager
					.getMostRecentLicense(GuiPlugin.getCloverProduct()).getLicenseNo() : "Unlicensed"), ComponentCategories.ADVANCED);

	/**
	 * The timestamp is taken once at class initialization, so the created and modified defaults
	 * hold the same text for every graph described in this JVM run.
	 */
	public static final PropertyDescriptor created = new PropertyDescriptor("created", "Created",
			TypeDescriptors.STRING_TYPE, false, false, new ExString(new Date().toString()), ComponentCategories.BASIC);

	public static final PropertyDescriptor modified = new PropertyDescriptor("modified", "Modified",
			TypeDescriptors.STRING_TYPE, false, false, new ExString(new Date().toString()), ComponentCategories.BASIC);

	public static final PropertyDescriptor revision = new PropertyDescriptor("revision", "Revision",
			TypeDescriptors.STRING_TYPE, true, true, new ExString("1.0"), ComponentCategories.BASIC);

	public static final PropertyDescriptor author = new PropertyDescriptor("author", "Author",
			TypeDescriptors.STRING_TYPE, true, false, getUserName(), ComponentCategories.BASIC);

	public static final PropertyDescriptor modifiedBy = new PropertyDescriptor("modifiedBy", "Modified by",
			TypeDescriptors.STRING_TYPE, true, false, getUserName(), ComponentCategories.BASIC);

	/**
	 * Reads the user.name system property; called during static field initialization to fill the
	 * author and modifiedBy defaults.
	 */
	private static String getUserName() {
		return System.getProperty("user.name");
	}
	
	public GraphDescriptor() {
		// showComponentDetails is listed last even though it is declared before the license
		// fields; this array, not declaration order, sets the order given to setProperties.
		PropertyDescriptor[] properties = { id, name, nature, description, debugMode, debugMaxRecords, guiVersion, licenseType, licenseCode,
				created, modified, revision, author, modifiedBy, showComponentDetails };
		setProperties(properties);
	}
	
}
