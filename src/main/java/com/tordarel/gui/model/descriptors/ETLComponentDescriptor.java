package com.tordarel.gui.model.descriptors;

import com.tordarel.commons.Assert;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.Nature;
import com.tordarel.gui.model.MetadataProvider;
import com.tordarel.gui.model.primitive.ExEnabledEnum;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.aldetec.enums.EnabledEnum;
import org.aldetec.util.ClusterUtils;
import org.aldetec.util.string.StringUtils;
import org.osgi.framework.Bundle;

public class ETLComponentDescriptor extends DescriptorBase {

	//STATIC MEMBERS

	public static final PropertyDescriptor ID_PROPERTY = new PropertyDescriptor(
			"id", "ID", TypeDescriptors.ID_TYPE, true, true
	);

	// default name of the component
	public static final PropertyDescriptor NAME_PROPERTY = new PropertyDescriptor(
			"guiName", "Component name", TypeDescriptors.STRING_TYPE, true, true, new ExString("Component"), ComponentCategories.VISUAL, VisibilityCondition.NEVER, DescriptorFactory.INSTANCE
	);

	// description of the component (may contain detailed info on how it works etc.)
	public static final PropertyDescriptor DESCRIPTION_PROPERTY = new PropertyDescriptor(
			"guiDescription", "Description", TypeDescriptors.MULTILINE_TEXT_TYPE, true, true, ComponentCategories.VISUAL
	);

	public static final PropertyDescriptor TYPE_PROPERTY = new PropertyDescriptor(
			"type", "Component type", TypeDescriptors.STRING_TYPE, false, false
	);

	// specification of the component (what is its function in the graph etc.)
	public static final PropertyDescriptor SPECIFICATION_PROPERTY = new PropertyDescriptor(
			"specification", "Specification", TypeDescriptors.MULTILINE_TEXT_TYPE, true, false
	);

	public static final PropertyDescriptor PHASE_PROPERTY = new PropertyDescriptor(
			"phase", "Phase", TypeDescriptors.INT_TYPE, false, true, new ExInteger(0)
	);

	// component enabled or disabled
	public static final PropertyDescriptor ENABLED_PROPERTY = new PropertyDescriptor(
			"enabled", "Enabled", TypeDescriptors.ENABLED_COMPONENT_TYPE, false, true, new ExEnabledEnum(EnabledEnum.ENABLED)
	);

	public static final PropertyDescriptor PASS_THROUGH_INPUT_PORT_PROPERTY = new PropertyDescriptor(
			"passThroughInputPort", "Pass Through Input port", TypeDescriptors.INPUT_PORTS_TYPE, true, true
	);

	public static final PropertyDescriptor PASS_THROUGH_OUTPUT_PORT_PROPERTY = new PropertyDescriptor(
			"passThroughOutputPort", "Pass Through Output port", TypeDescriptors.OUTPUT_PORTS_TYPE, true, true
	);

	// component allocation
	public static final PropertyDescriptor ALLOCATION_PROPERTY = new PropertyDescriptor(
			"allocation", "Allocation", TypeDescriptors.ALLOCATION_TYPE, true, true
	);

	// component location
	public static final PropertyDescriptor LOCATION_PROPERTY = new PropertyDescriptor(
			"location", "Location", new BasicTypeDescriptor("location", org.eclipse.draw2d.geometry.Point.class), false, false, ComponentCategories.VISUAL
	);

	// component size
	public static final PropertyDescriptor SIZE_PROPERTY = new PropertyDescriptor(
			"size", "Size", new BasicTypeDescriptor("size", org.eclipse.draw2d.geometry.Dimension.class), false, false, ComponentCategories.VISUAL
	);

	public static final PropertyDescriptor VIEW_PLAIN_DATA_PROPERTY = new PropertyDescriptor(
			"viewPlainData", "View Plain Data Allowed", TypeDescriptors.BOOL_TYPE, false, false, true
	);
	
	/**
	 * default properties of a component descriptor instance
	 */
	private static PropertyDescriptor[] defaultProperties = {
			ID_PROPERTY,
			TYPE_PROPERTY,
			NAME_PROPERTY,
			DESCRIPTION_PROPERTY,
			SPECIFICATION_PROPERTY,
			PHASE_PROPERTY,
			ENABLED_PROPERTY,
			PASS_THROUGH_INPUT_PORT_PROPERTY,
			PASS_THROUGH_OUTPUT_PORT_PROPERTY,
			LOCATION_PROPERTY,
			SIZE_PROPERTY,
	};
	
	private static final String PNG_EXTENSION = ".png";
	private static final String GIF_EXTENSION = ".gif";
	
	private static final String PLUGIN_PREFIX = "platform:/plugin/com.tordarel.gui/";

	private static final String ICON_32_SUFFIX = "-32x32.png";
	private static final String ICON_16_SUFFIX = "-16x16.png";
	private static final String ICON_64_SUFFIX = "-64x64.png";
	private static final String DEFAULT_ICON_16 = PLUGIN_PREFIX + "icons/misc/univerzal-16x16.png";
	private static final String DEFAULT_ICON_32 = PLUGIN_PREFIX + "icons/misc/univerzal-32x32.png";
	private static final String DEFAULT_ICON_64 = PLUGIN_PREFIX + "icons/misc/univerzal-64x64.png";
	private static final String WARNING_ICON_PATH = PLUGIN_PREFIX + "icons/warning_co.gif";
	private static final String ERROR_ICON_PATH = PLUGIN_PREFIX + "icons/error_co.gif";

	private static ImageDescriptor warningOverlay;
	private static ImageDescriptor errorOverlay;

	
	// INSTANCE MEMBERS

	// ordinary properties

	// default name of the component
	private String name;

	// short description of the component
	private String shortDescription;

	// description of the component (may contain detailed info on how it works etc.)
	private String description;

	private String smallIconPath;
	
	private ImageDescriptor smallIconDescriptor;
	
	private Image smallIcon;
	private Image smallIconWithError;
	private Image smallIconWithWarning;

	private String iconPath;

	private ImageDescriptor iconDescriptor;

	private Image icon;

	private Image disabledIcon;

	private String largeIconPath;

	private ImageDescriptor largeIconDescriptor;

	private Image largeIcon;

	private String type;
	
	private String className;

	private PortDescriptor[] sourcePorts;

	private PortDescriptor[] targetPorts;
	
	private MetadataProvider prescribedSourcePortMetadataProvider;
	private MetadataProvider prescribedTargetPortMetadataProvider;

	private CategoryInfo category;

	// indicates whether component is a pass through component, i.e. whether 
	// for each input port there should be an edge added on creation to corresponding output port
	private boolean passThrough;

	private boolean viewPlainData;
	private boolean viewGridData;

	private Set<String> defaultVisibility;

	private Set<String> visibility = new TreeSet<String>();
	
	private Bundle bundle;

	private int registrationPriority;

	public ETLComponentDescriptor() {
		super();
		setProperties(defaultProperties);
	}

	/**
	 * @return Returns the iconPath.
	 */
	public String getIconPath() {
		return iconPath;
	}

	/**
	 * Created on first call and cached, so repeated calls return the same Image instance.
	 */
	public Image getIcon() {
		if (icon == null)
			icon = getIconDescriptor().createImage();
		return icon;
	}

	/**
	 * Derived from the same descriptor as the normal icon, rendered with SWT's disabled look, and
	 * cached after the first call.
	 */
	public Image getDisabledIcon() {
		if (disabledIcon == null)
			disabledIcon = ImageDescriptor.createWithFlags(getIconDescriptor(), SWT.IMAGE_DISABLE).createImage();
		return disabledIcon;
	}

	/**
	 * Resolution order: the icon path as given if it already ends in .png or .gif, otherwise the
	 * path plus "-32x32.png", and the bundled default when no path is set. The result is cached,
	 * and a null result throws IllegalStateException.
	 */
	public ImageDescriptor getIconDescriptor() {
		if (iconDescriptor == null) {
			if (!StringUtils.isEmpty(iconPath)) {
				if (hasImageExtension(iconPath))
					iconDescriptor = createImageDescriptor(iconPath);
				else {
					iconDescriptor = createImageDescriptor(iconPath + ICON_32_SUFFIX);
				}
			} else {
				iconDescriptor = createImageDescriptor(DEFAULT_ICON_32);
			}
		}
		if (iconDescriptor == null) {
			throw new IllegalStateException("image not found " + iconPath + " bundle:" + bundle);
		}
		return iconDescriptor;
	}

	private boolean hasImageExtension(String path) {
		return path.endsWith(PNG_EXTENSION) || path.endsWith(GIF_EXTENSION);
	}

	/**
	 * Paths starting with "platform:/plugin/" are opened as URLs. Other paths are resolved inside
	 * the bundle when one is set, otherwise through IconRegistry. A bundle entry that cannot be
	 * found is logged and yields the missing-image descriptor, not null.
	 */
	private ImageDescriptor createImageDescriptor(String imageFile) {
		ImageDescriptor imageDesc = null;

		if (imageDesc == null) {
			if (imageFile.startsWith("platform:/plugin/")) {
				try {
					URL url = new URL(imageFile);
					imageDesc = ImageDescriptor.createFromURL(url);
				} catch (MalformedURLException e) {
					throw new RuntimeException("getImageDescriptorFor", e);
				}
			} else {
				if (bundle != null) {
					// imageFile is relative to bundle
					try {
						URL entryUrl = bundle.getEntry(imageFile);
						if (entryUrl != null) {
							imageDesc = ImageDescriptor.createFromURL(entryUrl);
						} else {
							imageDesc = ImageDescriptor.getMissingImageDescriptor();
							Status status = new Status(IStatus.ERROR, GuiPlugin.getID(), "icon not found: " + imageFile);
							GuiPlugin.getDefault().getLog().log(status);
						}
					} catch (Exception e) {
						e.printStackTrace();	
						throw new RuntimeException("getImageDescriptorFor", e);
					}
				} else {
					// imageFile is relative to IconRegistry
					imageDesc = IconRegistry.getDescriptor(imageFile);
				}
			}
		}
		return imageDesc;
	}

	/**
	 * @param iconPath The iconPath to set.
	 */
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	/**
	 * @return Returns the shortDesription.
	 */
	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * @param shortDescription The short description to set.
	 */
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/**
	 * @return Returns the smallIconPath.
	 */
	public String getSmallIconPath() {
		return smallIconPath;
	}

	public Image getSmallIcon() {
		if (smallIcon == null)
			smallIcon = getSmallIconDescriptor().createImage();
		return smallIcon;
	}
	
	/**
	 * The warning overlay is shared by all instances and loaded once. Index 3 of the overlay array
	 * is the bottom-left quadrant of DecorationOverlayIcon.
	 */
	public Image getSmallIconWithWarning() {
		if (warningOverlay == null) {
			warningOverlay = IconRegistry.getDescriptor(WARNING_ICON_PATH);
		}
		
		if (smallIconWithWarning == null) {
			Image smallIcon = getSmallIcon();
			@SuppressWarnings("unchecked") ImageDescriptor[] overlays = new ImageDescriptor[] {null, null, null, warningOverlay};
			DecorationOverlayIcon descriptor = new DecorationOverlayIcon(smallIcon, overlays);
			smallIconWithWarning = descriptor.createImage();
		}
		
		return smallIconWithWarning;
	}
	
	/**
	 * Works like the warning variant, placing the shared error overlay bottom-left on the small
	 * icon. The result is cached per instance.
	 */
	public Image getSmallIconWithError() {
		if (errorOverlay == null) {
			errorOverlay = IconRegistry.getDescriptor(ERROR_ICON_PATH);
		}
		
		if (smallIconWithError == null) {
			Image smallIcon = getSmallIcon();
			@SuppressWarnings("unchecked") ImageDescriptor[] overlays = new ImageDescriptor[] {null, null, null, errorOverlay};
			DecorationOverlayIcon descriptor = new DecorationOverlayIcon(smallIcon, overlays);
			smallIconWithError = descriptor.createImage();
		}
		
		return smallIconWithError;
	}
	
	/**
	 * Unlike the 32 and 64 variants, an iconPath that already has an image extension is not reused
	 * here. That case falls back to the default 16x16 icon. Example: iconPath "icons/x" resolves
	 * to "icons/x-16x16.png".
	 */
	public ImageDescriptor getSmallIconDescriptor() {
		if (smallIconDescriptor == null) {
			if (!StringUtils.isEmpty(smallIconPath)) {
				smallIconDescriptor = createImageDescriptor(smallIconPath);
			} else if (!StringUtils.isEmpty(iconPath) && !hasImageExtension(iconPath)) {
					smallIconDescriptor = createImageDescriptor(iconPath + ICON_16_SUFFIX);				
			} else {
				smallIconDescriptor = createImageDescriptor(DEFAULT_ICON_16);
			}
		}
		if (smallIconDescriptor == null) {
			throw new IllegalStateException("image not found " + smallIconPath + " bundle:" + bundle);
		}
		return smallIconDescriptor;		
	}

	/**
	 * @param smallIconPath The smallIconPath to set.
	 */
	public void setSmallIconPath(String smallIconPath) {
		this.smallIconPath = smallIconPath;
	}

	/**
	 * @return Returns the largeIconPath.
	 */
	public String getLargeIconPath() {
		return largeIconPath;
	}

	public Image getLargeIcon() {
		if (largeIcon == null)
			largeIcon = getLargeIconDescriptor().createImage();
		return largeIcon;
	}
	
	/**
	 * An explicit large path wins. Otherwise iconPath is used as given or plus "-64x64.png", and
	 * the bundled default applies when neither is set.
	 */
	public ImageDescriptor getLargeIconDescriptor() {
		if (largeIconDescriptor == null) {
			if (!StringUtils.isEmpty(largeIconPath)) {
				largeIconDescriptor = createImageDescriptor(largeIconPath);
			} else {
				if (!StringUtils.isEmpty(iconPath)) {
					if (hasImageExtension(iconPath)) {
						largeIconDescriptor = createImageDescriptor(iconPath);
					} else {
						largeIconDescriptor = createImageDescriptor(iconPath + ICON_64_SUFFIX);
					}
				} else {
					largeIconDescriptor = createImageDescriptor(DEFAULT_ICON_64);
				}
			}
		}
		if (largeIconDescriptor == null) {
			throw new IllegalStateException("image not found " + largeIconPath + " bundle:" + bundle);
		}
		return largeIconDescriptor;
	}

	/**
	 * @param largeIconPath The largeIconPath to set.
	 */
	public void setLargeIconPath(String largeIconPath) {
		this.largeIconPath = largeIconPath;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return Returns the source port specified with portNum.
	 */
	public PortDescriptor getSourcePort(int portNum) {
		return sourcePorts[portNum];
	}

	/**
	 * @return Returns the source ports count.
	 */
	public int getSourcePortsCount() {
		return sourcePorts.length;
	}

	/**
	 * @return Returns the source ports.
	 */
	public PortDescriptor[] getSourcePorts() {
		return sourcePorts;
	}

	/**
	 * @param ports The source ports array to set.
	 */
	public void setSourcePorts(PortDescriptor[] ports) {
		Assert.notNull(ports, "ports");
		this.sourcePorts = ports;
	}

	/**
	 * @return Returns the target port specified with portNum.
	 */
	public PortDescriptor getTargetPort(int portNum) {
		return targetPorts[portNum];
	}

	/**
	 * @return Returns the target ports count.
	 */
	public int getTargetPortsCount() {
		return targetPorts.length;
	}

	/**
	 * @return Returns the target ports.
	 */
	public PortDescriptor[] getTargetPorts() {
		return targetPorts;
	}

	/**
	 * @param ports The target ports array to set.
	 */
	public void setTargetPorts(PortDescriptor[] ports) {
		this.targetPorts = ports;
	}

	/**
	 * @return Returns the passThrough.
	 */
	public boolean isPassThrough() {
		return passThrough;
	}

	/**
	 * @param passThrough indicates whether component is a pass through component,
	 * i.e. whether for each input port there should be an edge added on creation to corresponding output port
	 */
	public void setPassThrough(boolean passThrough) {
		this.passThrough = passThrough;
	}

	/**
	 * @return Returns whether component can view plain data.
	 */
	public boolean isViewPlainData() {
		return viewPlainData;
	}

	/**
	 * @return Returns whether component can view grid data.
	 */
	public boolean isViewGridData() {
		return viewGridData;
	}

	/**
	 * @param viewPlainData whether component can view plain data.
	 */
	public void setViewPlainData(boolean viewPlainData) {
		this.viewPlainData = viewPlainData;
	}

	/**
	 * @param viewGridData whether component can view grid data.
	 */
	public void setViewGridData(boolean viewGridData) {
		this.viewGridData = viewGridData;
	}

	/**
	 * @param nature current nature context
	 * @return Returns default visibility in palette.
	 */
	public boolean isDefaultVisible(Nature nature) {
		// A null default-visibility set means the component is visible in every nature. A non-null
		// set lists the only natures where it is visible by default.
		return defaultVisibility == null ? true : defaultVisibility.contains(nature.getName());
	}
	
	public Set<String> getDefaultVisibility() {
		return defaultVisibility;
	}

	/**
	 * @param visible set default visibility of all natures
	 */
	public void setDefaultVisibility(boolean visible) {
		if (visible)
			defaultVisibility = null;
		else
			defaultVisibility = new TreeSet<String>();
	}

	/**
	 * Seeds the per-nature visibility with the same names, so isVisible agrees with
	 * isDefaultVisible right after this call.
	 */
	public void setDefaultVisibility(List<String> natures) {
		defaultVisibility = new TreeSet<String>(natures);
		visibility = new TreeSet<String>(natures);
	}

	/**
	 * @param nature current nature context
	 * @return Returns visibility in palette.
	 */
	public boolean isVisible(Nature nature) {
		return (visibility.contains(nature.getName())) ^ (defaultVisibility == null);
	}

	/**
	 * @param visible components visibility in palette.
	 */
	public void setVisible(Nature nature, boolean visible) {
		if (visible ^ (defaultVisibility == null)) {
			visibility.add(nature.getName());
		} else {
			visibility.remove(nature.getName());
		}
	}

	/**
	 * @return Returns the category.
	 */
	public CategoryInfo getCategory() {
		return category;
	}

	/**
	 * @param category The category to set.
	 */
	public void setCategory(CategoryInfo category) {
		this.category = category;
	}

	
	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	
	/**
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * The default properties come first and keep their descriptors even if a passed property has
	 * the same name. Allocation is added only when the type is set and is not a cluster component,
	 * and later duplicates are dropped. Insertion order is preserved.
	 */
	@Override
	public void setProperties(PropertyDescriptor[] properties) {
		Map<String, PropertyDescriptor> map = new LinkedHashMap<String, PropertyDescriptor>(defaultProperties.length + properties.length);
		for (int i = 0; i < defaultProperties.length; i++) {
			if (!map.containsKey(defaultProperties[i].getName()))
				map.put(defaultProperties[i].getName(), defaultProperties[i]);
		}
		
		// In the constructor the type is still null, so allocation is only added when properties
		// are set again after setType.
		if (this.getType() != null && !ClusterUtils.isClusterComponent(this.getType())) {
			map.put(ALLOCATION_PROPERTY.getName(), ALLOCATION_PROPERTY);
		}

		for (int i = 0; i < properties.length; i++) {
			if (!map.containsKey(properties[i].getName()))
				map.put(properties[i].getName(), properties[i]);
		}
		
		super.setProperties(map.values().toArray(new PropertyDescriptor[0]));
	}

	/**
	 * Returns only the properties that are not among the defaults, keeping their order. Allocation
	 * is not a default, so it appears here whenever it was added.
	 */
	public PropertyDescriptor[] getPropertiesEx() {
		List<PropertyDescriptor> ret = new ArrayList<PropertyDescriptor>();
		Set<PropertyDescriptor> cp = new HashSet<PropertyDescriptor>(Arrays.asList(defaultProperties));
		int count =  super.getPropertiesCount();
		for (int i = 0; i < count; i++) {
			PropertyDescriptor pd = super.getProperty(i);
			if (!cp.contains(pd)) ret.add(pd);
		}
		return ret.toArray(new PropertyDescriptor[0]);
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	
	public int getRegistrationPriority() {
		return registrationPriority;
	}

	
	public void setRegistrationPriority(int registrationPriority) {
		this.registrationPriority = registrationPriority;
	}

	
	public MetadataProvider getPrescribedSourcePortMetadataProvider() {
		return prescribedSourcePortMetadataProvider;
	}

	
	public void setPrescribedSourcePortMetadataProvider(MetadataProvider prescribedSourcePortMetadataProvider) {
		this.prescribedSourcePortMetadataProvider = prescribedSourcePortMetadataProvider;
	}

	
	public MetadataProvider getPrescribedTargetPortMetadataProvider() {
		return prescribedTargetPortMetadataProvider;
	}

	
	public void setPrescribedTargetPortMetadataProvider(MetadataProvider prescribedTargetPortMetadataProvider) {
		this.prescribedTargetPortMetadataProvider = prescribedTargetPortMetadataProvider;
	}

	
}
