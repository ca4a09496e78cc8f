/*
 * Reads the Eclipse extension registry at start-up and turns each contributed extension into
 * entries in the GUI's registries, the license manager and the product settings. loadAll is the
 * single entry point. It refreshes the shared registry field, then calls one private loader per
 * extension point in a fixed order. Each loader walks the extensions of its point and their
 * configuration elements. Most loaders catch failures per element, print them and go on; a failure
 * that escapes a loader ends loadAll early, so the later loaders do not run. loadLicenses fills
 * the public licenseManager and licenseSources fields, which later loaders and ProductEdition
 * read, so it has to run before them.
 */
package com.tordarel.gui.plugin;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.GraphNatureRegistry;
import com.tordarel.gui.ProductCustomization;
import com.tordarel.gui.ViewerRegistry;
import com.tordarel.gui.ElementProvider;
import com.tordarel.gui.EditorExtensionRegistry;
import com.tordarel.gui.dialog.url.resource.handler.ResourcePanelFactory;
import com.tordarel.gui.StringResolver;
import com.tordarel.gui.LicenseLocator;
import com.tordarel.gui.ValidatorRegistry;
import com.tordarel.gui.launching.vmargs.IVmArgsProvider;
import com.tordarel.gui.launching.vmargs.VmArgsRegistry;
import com.tordarel.gui.model.MetadataProvider;
import com.tordarel.gui.model.descriptors.TypeDescriptors;
import com.tordarel.gui.model.descriptors.BasicTypeFactory;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.ResourceResolver;
import com.tordarel.gui.model.MetadataProviderRegistry;
import com.tordarel.gui.ElementFactory;
import com.tordarel.gui.plugin.connection.ConnectionPluginFacility;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;
import com.tordarel.gui.plugin.hint.DefaultHintProviderRegistry;
import com.tordarel.gui.plugin.dictionary.DictionaryPluginRegistry;
import com.tordarel.gui.plugin.engine.EnginePluginRegistry;
import com.tordarel.gui.plugin.lookup.LookupTableRegistry;
import com.tordarel.gui.plugin.metadata.ExtractWizardRegistry;
import com.tordarel.gui.plugin.metadata.MetadataWizardRegistry;
import com.tordarel.gui.plugin.runtime.CloverRuntimeRepository;
import com.tordarel.gui.propertytoolkit.ResourcePanelFactoryRegistry;
import com.tordarel.gui.propertytoolkit.ResourceURLProviders;
import com.tordarel.gui.propertytoolkit.ToolkitRegistry;
import com.tordarel.gui.license.LicenseProductInfo;
import com.tordarel.gui.license.LicenseTermsRegistry;
import com.tordarel.license.CloverProduct;
import com.tordarel.license.LicenseManager;
import com.tordarel.license.api.LicenseType;
import com.tordarel.license.source.DirectoryLicenseSource;
import com.tordarel.license.source.SingleLicenseSource;

import de.schlichtherle.io.FileInputStream;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.aldetec.util.string.StringUtils;
import org.osgi.framework.Bundle;

/**
 * Loads plugin extensions.
 */
public class ExtensionLoader {
	
	/**
	 * Extension point identifiers. Each constant is looked up in registry by one load method
	 * below, and the method name matches the point it reads.
	 */
	private static final String editorPoint = "com.tordarel.gui.editor";
	// editorPoint attribute: name of the class that provides the type descriptor for the editor's property type
	private static final String typeDescriptorProviderAttribute = "typeDescriptorProviderClass";
	
	private static final String componentPoint = "com.tordarel.gui.component";
	
	private static final String licensePoint = "com.tordarel.gui.license";
	
	private static final String startupPoint = "com.tordarel.gui.startup";
	
	private static final String graphStartupPoint = "com.tordarel.gui.graphStartup";
	
	private static final String graphElementDecoratorPoint = "com.tordarel.gui.graphElementDecorator";
	
	private static final String connectionPoint = "com.tordarel.gui.connection";
	
	private static final String dictionaryCommandLinePoint = "com.tordarel.gui.dictionaryCommandLine";
	
	private static final String enginePluginPoint = "com.tordarel.gui.enginePlugin";
	
	private static final String notVisibleComponentsPoint = "com.tordarel.gui.notVisibleComponents";

	private static final String runtimePoint = "com.tordarel.gui.runtime";

	private static final String vmArgsPoint = "com.tordarel.gui.vmargs";

	private static final String metadataExtractPoint = "com.tordarel.gui.metadataExtract";

	private static final String metadataImportPoint = "com.tordarel.gui.metadataImport";

	private static final String defaultHintProviderPoint = "com.tordarel.gui.defaultHintProvider";

	private static final String urlResourcePanelPoint = "com.tordarel.gui.urlResourcePanel";
	
	private static final String resourceUrlPoint = "com.tordarel.gui.resourceURL";
	
	private static final String lookupTablePoint = "com.tordarel.gui.lookupTable";
	
	private static final String xmlPropertyEditorPoint = "com.tordarel.gui.xmlPropertyEditor";
	
	private static final String customizationValidatorPoint = "com.tordarel.gui.customizationValidator";
	
	private static final String graphElementFactoryPoint = "com.tordarel.gui.graphElementFactory";
	
	private static final String cloverBrandingPoint = "com.tordarel.gui.cloverBranding";
	
	private static final String licenseDownloadPoint = "com.tordarel.gui.licensedownload";
	
	private static final String projectDirPoint = "com.tordarel.gui.projectDir";
	
	private static final String graphNaturePoint = "com.tordarel.gui.graphNature";
	
	private static final String fileComponentFactoryCustomizerPoint = "com.tordarel.gui.fileComponentFactoryCustomizer";

	private static final String prescribedPortMetadataProviderPoint = "com.tordarel.gui.prescribedPortMetadataProvider";
	
	private static final String licenseTermsPoint = "com.tordarel.gui.licenseTerms";

	
	/**
	 * Set when the class is loaded and set again at the start of loadAll, so every loader in one
	 * loadAll pass reads the same registry.
	 */
	private static IExtensionRegistry registry = Platform.getExtensionRegistry();

	/**
	 * Null until loadLicenses assigns it from LicenseManager.getInstance(). ProductEdition and
	 * loadConnections dereference it, so they depend on loadLicenses having run first.
	 */
	public static LicenseManager licenseManager = null;
	
	/**
	 * Absolute paths of the license locations added by loadLicenses, in the order they were added:
	 * the license folder first when LicenseLocator gives one, then each plugin license.dat that
	 * parsed as a license.
	 */
	public static List<String> licenseSources = new ArrayList<String>();

	/** The edition of the running product, as its licences say. */
	public static class ProductEdition {
		/**
		 * Delegates to the static licenseManager, so calling this before loadAll has run
		 * loadLicenses throws a NullPointerException.
		 */
		public static boolean isCommunity(CloverProduct product) {
			return licenseManager.isCommunity(product);
		}
	}
	
	/**
	 * Loads all plugin extension objects.
	 */
	public static void loadAll() {
		// Looks the registry up again, so this pass uses the platform's current registry rather
		// than only the one captured when the class was loaded.
		registry = Platform.getExtensionRegistry();
		try {
			// Branding is the first loader, ahead of licenses and every other extension point.
			loadCloverBranding();
			
			// Licenses come before loadConnections and loadCustomizationValidators, because both
			// query the license manager, and before anything that uses ProductEdition.
			loadLicenses();
			
			loadLicenseDownloaders();
			
			loadLicenseTerms();
			
			loadEditors();
			
			loadDefaultHintProviders();
			
			// loadComponents must stay ahead of loadNotVisibleComponents, which looks up the
			// descriptors of component types by their type id.
			loadComponents();
			
			loadStartups();
			
			loadGraphStartups();
			
			loadGraphElementDecorators();
			
			loadConnections();
			
			loadEnginePlugins();
			
			loadDictionaryCommandLines();
			
			loadNotVisibleComponents();
			
			loadRuntimes();

			loadUrlResourcePanels();
			
			loadResourceUrls();
			
			loadLookupTables();
			
			loadVmArgs();

			loadXmlPropertyEditors();
			
			loadMetadataExtractors();
			
			loadMetadataImporters();
			
			loadCustomizationValidators();

			loadGraphElementFactories();
			
			loadProjectDirs();

			loadGraphNatures();

			loadFileComponentFactoryCustomizers();
			
			loadPrescribedPortMetadataProviders();

		} catch(Exception e) {
			// Any exception that escapes a loader ends up here. Its trace is printed, nothing is
			// rethrown, and the loaders after it in the sequence are skipped. loadCloverBranding,
			// loadNotVisibleComponents, loadProjectDirs, loadCustomizationValidators and parts of
			// loadLicenseTerms have no per-element catch, so one bad element there stops
			// everything that follows.
			e.printStackTrace();
		}
	}

	/**
	 * Hands every element of the XML property editor point to ViewerRegistry.
	 */
	private static void loadXmlPropertyEditors() {
		IExtensionPoint xmlEditorExtensionPoint = registry.getExtensionPoint(xmlPropertyEditorPoint);
		IExtension[] xmlEditorExtensions = xmlEditorExtensionPoint.getExtensions();
		if (xmlEditorExtensions != null) {
			// A failing element is reported and the loop continues with the next element, so one
			// broken editor does not hide the others.
			for (int i = 0; i < xmlEditorExtensions.length; i++) {
				IExtension xmlEditorExtension = xmlEditorExtensions[i];
				IConfigurationElement[] ce = xmlEditorExtension.getConfigurationElements();
				for (int j = 0; j < ce.length; j++) {
					try {
						ViewerRegistry.register(ce[j]);
					} catch (Exception ex) {
						System.err.println("Unable to load additional xml text editor plugin(s) with reason: ");
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Registers every metadata extract element with ExtractWizardRegistry. It follows the same
	 * per-element catch pattern as the XML editor loader.
	 */
	private static void loadMetadataExtractors() {
		IExtensionPoint metadataExtractExtensionPoint = registry.getExtensionPoint(metadataExtractPoint);
		IExtension[] metadataExtractExtensions = metadataExtractExtensionPoint.getExtensions();
		if (metadataExtractExtensions != null) {
			for (int i = 0; i < metadataExtractExtensions.length; i++) {
				IExtension metadataExtractExtension = metadataExtractExtensions[i];
				IConfigurationElement[] ce = metadataExtractExtension.getConfigurationElements();
				for (int j = 0; j < ce.length; j++) {
					try {
						ExtractWizardRegistry.register(ce[j]);
					} catch (Exception ex) {
						System.err.println("Unable to load additional metadata extract plugin(s) with reason: ");
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Registers every metadata import element with MetadataWizardRegistry. A failure affects only
	 * that element.
	 */
	private static void loadMetadataImporters() {
		IExtensionPoint metadataImportExtensionPoint = registry.getExtensionPoint(metadataImportPoint);
		IExtension[] metadataImportExtensions = metadataImportExtensionPoint.getExtensions();
		if (metadataImportExtensions != null) {
			for (int i = 0; i < metadataImportExtensions.length; i++) {
				IExtension metadataImportExtension = metadataImportExtensions[i];
				IConfigurationElement[] ce = metadataImportExtension.getConfigurationElements();
				for (int j = 0; j < ce.length; j++) {
					try {
						MetadataWizardRegistry.register(ce[j]);
					} catch (Exception ex) {
						System.err.println("Unable to load additional metadata import plugin(s) with reason: ");
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Registers customization validators, then enforces the license rule that a licensed validator
	 * feature needs at least one validator.
	 */
	private static void loadCustomizationValidators() {
		IExtensionPoint extensionPoint = registry.getExtensionPoint(customizationValidatorPoint);
		IExtension[] extensions = extensionPoint.getExtensions();
		if (extensions != null) {
			for (IExtension extension : extensions) {
				IConfigurationElement[] confElems = extension.getConfigurationElements();
				for (IConfigurationElement confElem: confElems) {
					// There is no try here. An exception from register leaves this method, skips
					// the license check below and ends loadAll.
					ValidatorRegistry.register(confElem);
				}
			}
		}
		// Runs only after every element is registered. When the license enables the
		// "tordarel.custom.validator" feature for the current product but ValidatorRegistry holds
		// no validators, the whole application exits with status -1.
		if (LicenseManager.getInstance().isLicensed(GuiPlugin.getCloverProduct(), "tordarel.custom.validator") &&
				!ValidatorRegistry.hasValidators()) {
			System.err.println("Cannot load plugins required by this license");
			System.exit(-1);
		}
	}

	private static void loadVmArgs() {
		IExtensionPoint additionalVmArgsExtensionPoint = registry.getExtensionPoint(vmArgsPoint);
		IExtension[] additionalVmArgsExtensions = additionalVmArgsExtensionPoint.getExtensions();
		if (additionalVmArgsExtensions != null) {
			for (int i = 0; i < additionalVmArgsExtensions.length; i++) {
				IExtension vmArgsExtension = additionalVmArgsExtensions[i];
				IConfigurationElement[] ce = vmArgsExtension.getConfigurationElements();
				for (int j = 0; j < ce.length; j++) {
					try {
						// The class attribute is instantiated right away and must implement
						// IVmArgsProvider. A ClassCastException is caught and reported like any
						// other failure.
						IVmArgsProvider provider = (IVmArgsProvider) ce[j].createExecutableExtension("class"); 
						VmArgsRegistry.addProvider(provider);
					} catch (Exception ex) {
						System.err.println("Unable to load additional vm args plugin(s) with reason: ");
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Registers URL resource panel contributions as factories keyed on the "class" attribute.
	 */
	private static void loadUrlResourcePanels() {
		String id = null;
		String className = null;
		IExtensionPoint resourcePanelExtensionPoint = registry.getExtensionPoint(urlResourcePanelPoint);
		IExtension[] resourcePanelExtensions = resourcePanelExtensionPoint.getExtensions();
		for (int i = 0; i < resourcePanelExtensions.length; i++) {
			IExtension folderExtension = resourcePanelExtensions[i];
			logExtensionFound("Resource folder",folderExtension);
			IConfigurationElement[] ce = folderExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("name");
					className = ce[j].getAttribute("class");
					System.out.println("URL resource folder: "+id+" ("+className+")");
					// No panel factory is created in this method. The element and its "class"
					// attribute are wrapped in an ExtensionFactory, and that wrapper is what
					// ResourcePanelFactoryRegistry receives.
					ExtensionFactory<ResourcePanelFactory> resourcePanelFactoryProvider = new ExtensionFactory<ResourcePanelFactory>(ce[j], "class");
					
					ResourcePanelFactoryRegistry.registerProvider(resourcePanelFactoryProvider);
				} catch (Exception e) {
					System.err.println("Unable to load editor plugin: "+id+" ("+className+") with reason:");
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void loadResourceUrls() {
		String id = null;
		String className = null;
		IExtensionPoint resourceUrlExtensionPoint = registry.getExtensionPoint(resourceUrlPoint);
		IExtension[] resourceUrlExtensions = resourceUrlExtensionPoint.getExtensions();
		for (int i = 0; i < resourceUrlExtensions.length; i++) {
			IExtension folderExtension = resourceUrlExtensions[i];
			logExtensionFound("Project URL",folderExtension);
			IConfigurationElement[] ce = folderExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("name");
					className = ce[j].getAttribute("class");
					System.out.println("URL resource folder: "+id+" ("+className+")");
					// Same wrapping as for resource panels, but here the factory is typed to
					// ResourceResolver and is registered with ResourceURLProviders.
					ExtensionFactory<ResourceResolver> resourceURLProviderProvider = new ExtensionFactory<ResourceResolver>(ce[j], "class");
					ResourceURLProviders.register(resourceURLProviderProvider);
				} catch (Exception e) {
					System.err.println("Unable to load editor plugin: "+id+" ("+className+") with reason:");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Registers each editor's toolkit and, where an editor declares one, its type descriptor
	 * provider, both keyed by the editor's name attribute.
	 */
	private static void loadEditors() {
		String id = null;
		String typeDescriptorProviderClass = null;
		String toolkitProviderClass = null;
		IExtensionPoint editorExtensionPoint = registry.getExtensionPoint(editorPoint);
		IExtension[] editorExtensions = editorExtensionPoint.getExtensions();
		for (int i = 0; i < editorExtensions.length; i++) {
			IExtension editorExtension = editorExtensions[i];
			logExtensionFound("Editor",editorExtension);
			IConfigurationElement[] ce = editorExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("name");
					typeDescriptorProviderClass = ce[j].getAttribute(typeDescriptorProviderAttribute);
					toolkitProviderClass = ce[j].getAttribute("class");
					System.out.println("Editor: "
							+ describeEditor(id, toolkitProviderClass,
									typeDescriptorProviderClass));
					// Only editors that name a type descriptor provider get one. That class is
					// created now, must be a BasicTypeFactory, and is registered under the editor
					// name. Editors without the attribute use the default property type, as
					// describeEditor reports.
					if(typeDescriptorProviderClass != null)
					TypeDescriptors.addTypeDescriptorProvider(id,
							(BasicTypeFactory) ce[j].createExecutableExtension(typeDescriptorProviderAttribute));
					// Every editor gets a toolkit: a ConfiguredToolkitProvider around the element.
					// If the type descriptor step above throws, this registration is skipped for
					// that editor too.
					ToolkitRegistry.getInstance().registerToolkit(id, new ConfiguredToolkitProvider(ce[j]));
				} catch (Exception e) {
					System.err.println("Unable to load editor plugin: "
							+ describeEditor(id, toolkitProviderClass,
									typeDescriptorProviderClass) + " with reason:");
					e.printStackTrace();
				}
			}
		}
	}

	private static String describeEditor(String id, String toolkitProviderClass,
			String typeDescriptorProviderClass) {
		// Builds a log text. For example, id "text", toolkit class "a.TextToolkit" and no type
		// descriptor class give "text (a.TextToolkit, default property type)".
		return id + " (" + toolkitProviderClass + ", "
		+ (typeDescriptorProviderClass == null ? "default property type" : typeDescriptorProviderClass)
		+ ")";
	}
	
	private static void loadComponents() {
		String id = null, fileName = null;
		IExtensionPoint componentExtensionPoint = registry.getExtensionPoint(componentPoint);
		IExtension[] componentExtensions = componentExtensionPoint.getExtensions();
		for (int i = 0; i < componentExtensions.length; i++) {
			IExtension componentExtension = componentExtensions[i];
			// The bundle is the plugin that contributes the extension, found by its namespace. The
			// component file paths of its elements are resolved inside that bundle.
			Bundle pluginBundle = Platform.getBundle(componentExtension.getNamespace());
			logExtensionFound("Component",componentExtension);
			IConfigurationElement[] ce = componentExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("id");
					fileName = ce[j].getAttribute("file");
					System.out.println("Component: "+id+" ("+fileName+") "+pluginBundle.getBundleId()+" "+pluginBundle.getSymbolicName());
					// The file attribute is a path inside the bundle, converted to a local URL. A
					// null URL is reported and that element is skipped without an exception.
					URL url = Platform.asLocalURL(pluginBundle.getEntry(fileName));
					if (url == null) {
						System.err.println("Unable to load component plugin: "+id+", file '"+fileName+"' does not exist.");
					} else {
						// The component definitions are read from the file's stream and passed to
						// ComponentRegistry along with the contributing bundle.
						ComponentRegistry.getInstance().readComponents(url.openStream(), null, pluginBundle);
					}
				} catch (Exception e) {
					System.err.println("Unable to load component plugin: "+id+" (file '"+fileName+"') with reason:");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds LicenseProductInfo entries from the product id, product name, optional license type
	 * and terms URL, and adds them to LicenseTermsRegistry.
	 */
	private static void loadLicenseTerms() {
		IExtensionPoint licenseTermsExtensionPoint = registry.getExtensionPoint(licenseTermsPoint);
		IExtension[] licenseTermsExtensions = licenseTermsExtensionPoint.getExtensions();
		if (licenseTermsExtensions != null) {
			for (int i = 0; i < licenseTermsExtensions.length; i++) {
				IExtension licenseTermsExtension = licenseTermsExtensions[i];
				IConfigurationElement[] ce = licenseTermsExtension.getConfigurationElements();
				for (int j = 0; j < ce.length; j++) {
					
					String url = ce[j].getAttribute("licenseTermsUrl");
					// With packedInPlugin="true", the licenseTermsUrl attribute is a path inside
					// the contributing bundle and is resolved with FileLocator. If the entry is
					// missing or resolving it fails, url becomes null and the element is skipped.
					// Any other value, or no attribute, keeps the attribute as a URL string.
					if (Boolean.valueOf(ce[j].getAttribute("packedInPlugin"))) {
						Bundle bundle = Platform.getBundle(licenseTermsExtension.getNamespaceIdentifier());
						URL licenseTermsUrl = bundle.getEntry(url);
						url = null;
						if(licenseTermsUrl != null) {
							try {
								url = FileLocator.resolve(licenseTermsUrl).toString();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					if (url != null) {
						LicenseType licenseType = null;
						// licenseType is optional. When it is given it must match a LicenseType
						// constant name exactly; otherwise valueOf throws, which is not caught
						// here and ends loadAll.
						if(ce[j].getAttribute("licenseType")!=null){
							licenseType = LicenseType.valueOf(ce[j].getAttribute("licenseType"));
						}
						LicenseProductInfo licenseTerms = new LicenseProductInfo(ce[j].getAttribute("productId"),ce[j].getAttribute("productName"), licenseType, url);
						LicenseTermsRegistry.getInstance().add(licenseTerms);
					}
				}
			}
		}
	}

	/**
	 * Collects license download services from the "class" attribute of each element.
	 */
	private static void loadLicenseDownloaders() {
		IExtensionPoint licenseDownloadExtensionPoint = registry.getExtensionPoint(licenseDownloadPoint);
		IExtension[] licenseDownloadExtensions = licenseDownloadExtensionPoint.getExtensions();
		System.out.println(licenseDownloadExtensions);
		if (licenseDownloadExtensions != null) {
			for (int i = 0; i < licenseDownloadExtensions.length; i++) {
				IExtension licenseDownloadExtension = licenseDownloadExtensions[i];
				IConfigurationElement[] ce = licenseDownloadExtension.getConfigurationElements();
				for (int j = 0; j < ce.length; j++) {
					try {
						Object provider = ce[j].createExecutableExtension("class"); 
						// Created objects that are not StringResolver instances are dropped
						// without any message, so only resolvers reach LicenseLocator.
						if (provider instanceof StringResolver) {
							LicenseLocator.addService((StringResolver) provider);
						}
					} catch (Exception ex) {
						System.err.println("Unable to load license downloaders with reason: ");
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Sets up the license manager from the user license folder and from license.dat files packed
	 * in license plugins.
	 */
	private static void loadLicenses() {
		IExtensionPoint licenseExtensionPoint = registry.getExtensionPoint(licensePoint);
		IExtension[] licenseExtensions = licenseExtensionPoint.getExtensions();
		licenseManager = LicenseManager.getInstance();

		// When LicenseLocator gives a folder, that folder is both added as a license source and
		// set as the manager's license storage.
		File licenseDirectory = LicenseLocator.getLicenseFolder();
		if (licenseDirectory != null) {

			if(!licenseDirectory.exists()) {
				// mkdir creates only the last level of the path.
				licenseDirectory.mkdir();
			}

			licenseSources.add(licenseDirectory.getAbsolutePath());
			DirectoryLicenseSource licenseSource = new DirectoryLicenseSource(licenseDirectory.getAbsolutePath());
			licenseManager.addLicenseSource(licenseSource);
			licenseManager.setLicenseStorage(licenseSource);
		}

		if(licenseExtensions.length > 0) {
		for (int i = 0; i < licenseExtensions.length; i++) {
			IExtension licenseExtension = licenseExtensions[i];
			Bundle pluginBundle = Platform.getBundle(licenseExtension.getNamespace());
			logExtensionFound("License",licenseExtension);
			try {
				File licenseFile = null;
				// Each license plugin carries license.dat at its bundle root. toFileURL makes it
				// available as a file on disk, so a File can be built from the URL path. A bundle
				// without the entry is passed over without a message.
				URL entry = pluginBundle.getEntry("license.dat");
				URL url = null;
				if (entry != null) {
					url = FileLocator.toFileURL(entry);
				}
				if (url != null) {
					licenseFile = new File(url.getPath());
				}
				if (licenseFile != null) {
					try {
						// A file that does not parse as a license throws ParseException; that
						// error is logged and only this file is skipped. I/O errors from the
						// lookup or from opening the stream go to the outer catch for this
						// extension.
						SingleLicenseSource source = new SingleLicenseSource(new FileInputStream(licenseFile),
						"License plugin ("+pluginBundle.getLocation()+")");
						licenseManager.addLicenseSource(source);
						licenseSources.add(licenseFile.getAbsolutePath());
					} catch (ParseException e) {
						GuiPlugin.logErrorMessage("File "+licenseFile.getAbsolutePath()+" is not a license file", e);
					}
				}
			} catch (IOException e) {
				GuiPlugin.logErrorMessage("Plugin "+licenseExtension.getNamespaceIdentifier()+" - license error", e);
			}
		}
		}
	}
	
	private static void loadStartups() {
		String id = null;
		String className = null;
		IExtensionPoint startupExtensionPoint = registry.getExtensionPoint(startupPoint);
		IExtension[] startupExtensions = startupExtensionPoint.getExtensions();
		for (int i = 0; i < startupExtensions.length; i++) {
			IExtension startupExtension = startupExtensions[i];
			logExtensionFound("Startup",startupExtension);
			IConfigurationElement[] ce = startupExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("id");
					className = ce[j].getAttribute("class");
					System.out.println("Startup class: "+id+" ("+className+")");
					// Each startup class is instantiated and its start method is run at once, in
					// the same thread and in registry order. An exception from one start call is
					// reported, and the remaining startups still run.
					Startup startup = (Startup) ce[j].createExecutableExtension("class");
					startup.start();
				} catch (Exception e) {
					System.err.println("Unable to load startup plugin: "+id+" (class '"+className+"') with reason:");
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void loadGraphStartups() {
		String id = null;
		String className = null;
		IExtensionPoint graphStartupExtensionPoint = registry.getExtensionPoint(graphStartupPoint);
		IExtension[] graphStartupExtensions = graphStartupExtensionPoint.getExtensions();
		for (int i = 0; i < graphStartupExtensions.length; i++) {
			IExtension graphStartupExtension = graphStartupExtensions[i];
			logExtensionFound("Graph startup",graphStartupExtension);
			IConfigurationElement[] ce = graphStartupExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("id");
					className = ce[j].getAttribute("class");
					System.out.println("Graph startup class: "+id+" ("+className+")");
					// The element itself is handed to GraphStartupFacility; no class is created in
					// this loader.
					GraphStartupFacility.addGraphStartupListener(ce[j]);
				} catch (Exception e) {
					System.err.println("Unable to load graph startup plugin: "+id+" (class '"+className+"') with reason:");
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void loadGraphElementDecorators() {
		String id = null;
		String className = null;
		IExtensionPoint graphElementDecoratorExtensionPoint = registry.getExtensionPoint(graphElementDecoratorPoint);
		IExtension[] graphElementDecoratorExtensions = graphElementDecoratorExtensionPoint.getExtensions();
		for (int i = 0; i < graphElementDecoratorExtensions.length; i++) {
			IExtension graphElementDecoratorExtension = graphElementDecoratorExtensions[i];
			logExtensionFound("Graph element decorator",graphElementDecoratorExtension);
			IConfigurationElement[] ce = graphElementDecoratorExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("id");
					className = ce[j].getAttribute("class");
					System.out.println("Graph element decorator class: "+id+" ("+className+")");
					// As with graph startups, the decorator element is handed over as it is, and
					// GraphElementDecoratorFacility decides what to do with its class.
					GraphElementDecoratorFacility.addDecoratorElement(ce[j]);
				} catch (Exception e) {
					System.err.println("Unable to load graph element decorator plugin: "+id+" (class '"+className+"') with reason:");
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void loadConnections() {
		String id = null;
		String name = null;
		
		// Reads licenseManager, which loadLicenses set earlier in the same loadAll pass.
		if (licenseManager.isCommunity(GuiPlugin.getCloverProduct())) {
			// there are not connections in community edition
			return;
		}
		
		IExtensionPoint connectionExtensionPoint = registry.getExtensionPoint(connectionPoint);
		IExtension[] connectionExtensions = connectionExtensionPoint.getExtensions();
		for (int i = 0; i < connectionExtensions.length; i++) {
			IExtension connectionExtension = connectionExtensions[i];
			logExtensionFound("Connection",connectionExtension);
			IConfigurationElement[] ce = connectionExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("id");
					name = ce[j].getAttribute("name");
					System.out.println("Connection type: "+id+" ("+name+")");
					// The whole element goes to ConnectionPluginFacility; id and name are read
					// here only for the log lines.
					ConnectionPluginFacility.addConnectionPlugin(ce[j]);
				} catch (Exception e) {
					System.err.println("Unable to load connection plugin: "+id+" (name '"+name+"') with reason:");
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void loadDictionaryCommandLines() {
		String id = null;
		String name = null;
		IExtensionPoint dictionaryExtensionPoint = registry.getExtensionPoint(dictionaryCommandLinePoint);
		IExtension[] dictionaryExtensions = dictionaryExtensionPoint.getExtensions();
		for (int i = 0; i < dictionaryExtensions.length; i++) {
			IExtension dictionaryExtension = dictionaryExtensions[i];
			logExtensionFound("Dictionary command line",dictionaryExtension);
			IConfigurationElement[] ce = dictionaryExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("id");
					name = ce[j].getAttribute("name");
					System.out.println("Dictionary value type: "+id+" ("+name+")");
					// DictionaryPluginRegistry receives the element. The id and name are kept so
					// that a failure message names the element that failed.
					DictionaryPluginRegistry.register(ce[j]);
				} catch (Exception e) {
					System.err.println("Unable to load dictionary plugin: "+id+" (name '"+name+"') with reason:");
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void loadEnginePlugins() {
		String id = null, directory = null, classLoaderProviderName = null;
		IExtensionPoint enginePluginExtensionPoint = registry.getExtensionPoint(enginePluginPoint);
		IExtension[] enginePluginExtensions = enginePluginExtensionPoint.getExtensions();
		for (int i = 0; i < enginePluginExtensions.length; i++) {
			IExtension enginePluginExtension = enginePluginExtensions[i];
			Bundle pluginBundle = Platform.getBundle(enginePluginExtension.getNamespace());
			logExtensionFound("Engine plugin",enginePluginExtension);
			IConfigurationElement[] ce = enginePluginExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("id");
					directory = ce[j].getAttribute("directory");
					classLoaderProviderName = ce[j].getAttribute("classLoaderProvider");
					System.out.println("EnginePlugin: "+id+" ("+directory+"; "+classLoaderProviderName+")");
					// The directory attribute is a path inside the contributing bundle. The file
					// part of its local URL is the directory path that is registered together with
					// the element.
					URL url = Platform.asLocalURL(pluginBundle.getEntry(directory));
					if (url == null) {
						System.err.println("Unable to 'engine plugin' plugin: "+id+", directory '"+directory+"' does not exist.");
					} else {
						EnginePluginRegistry.register(url.getFile(), ce[j]);
					}
				} catch (Exception e) {
					System.err.println("Unable to load 'engine plugin' plugin: "+id+" (directory '"+directory+"') with reason:");
					e.printStackTrace();
				}
			}
		}
	}

	private static void loadNotVisibleComponents() {
		IExtensionPoint notVisibleExtensionPoint = registry.getExtensionPoint(notVisibleComponentsPoint);
		IExtension[] notVisibleExtensions = notVisibleExtensionPoint.getExtensions();
		// A set, so a type named by several extensions is handled once.
		Set<String> notVisibleComponents = new HashSet<String>();
		for (int i = 0; i < notVisibleExtensions.length; i++) {
			IExtension notVisibleExtension = notVisibleExtensions[i];
			logExtensionFound("Not visible component",notVisibleExtension);
			IConfigurationElement[] ce = notVisibleExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
					String type = ce[j].getAttribute("type");
					notVisibleComponents.add(type);
					System.out.println("Not visible component: " + type);
			}
		}
		// Runs only after all extensions are read. Each listed type's descriptor gets its default
		// visibility turned off, and then the preferences are saved once, even when no type was
		// listed.
		for (String componentType : notVisibleComponents) {
			ComponentRegistry.getInstance().getDescriptor(componentType).setDefaultVisibility(false);
		}
		ComponentRegistry.getInstance().savePreferences();
	}

	private static void loadRuntimes() {
		String id = null, className = null;
		IExtensionPoint runtimeExtensionPoint = registry.getExtensionPoint(runtimePoint);
		IExtension[] runtimeExtensions = runtimeExtensionPoint.getExtensions();
		for (int i = 0; i < runtimeExtensions.length; i++) {
			IExtension runtimeExtension = runtimeExtensions[i];
			logExtensionFound("Runtime",runtimeExtension);
			IConfigurationElement[] ce = runtimeExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("id");
					className = ce[j].getAttribute("class");
					System.out.println(describeRuntime(id, className));
					// The runtime class is not created here. It is wrapped in an ExtensionFactory
					// on the "class" attribute and stored under the runtime id.
					CloverRuntimeRepository.INSTANCE.addRuntime(id, new ExtensionFactory<>(ce[j], 
							"class"));
				} catch (Exception e) {
					System.err.println(describeRuntime(id, className) +" with reason:");
					e.printStackTrace();
				}
			}
		}
		
	}
	
	
	/**
	 * Shared by the success log and the failure message so both name the runtime the same way, for
	 * example "Runtime: local (a.LocalRuntime)".
	 */
	private static String describeRuntime(String id, String className) {
		return "Runtime: "+id+" ("+className+")";
	}
	
	private static void loadDefaultHintProviders() {
		String id = null;
		String className = null;
		String name = null;
		IExtensionPoint defaultHintExtensionPoint = registry.getExtensionPoint(defaultHintProviderPoint);
		IExtension[] defaultHintExtensions = defaultHintExtensionPoint.getExtensions();
		for (int i = 0; i < defaultHintExtensions.length; i++) {
			IExtension defaultHintExtension = defaultHintExtensions[i];
			logExtensionFound("Default hint",defaultHintExtension);
			IConfigurationElement[] ce = defaultHintExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					id = ce[j].getAttribute("id");
					name = ce[j].getAttribute("name");
					className = ce[j].getAttribute("class");
					// The provider is created before the log line, so that line appears only when
					// creation succeeds. The provider is registered under the name attribute, not
					// under the id.
					DefaultHintProvider defaultHintProvider = (DefaultHintProvider) ce[j].createExecutableExtension("class");
					System.out.println(describeDefaultHint(id, name, className));
					DefaultHintProviderRegistry.registerProvider(name, defaultHintProvider);
				} catch (Exception e) {
					System.err.println(describeDefaultHint(id, name, className) + " with reason:");
					e.printStackTrace();
				}
			}
		}
	}
	
	
	private static void loadLookupTables() {
		IExtensionPoint lookupTableExtensionPoint = registry.getExtensionPoint(lookupTablePoint);
		IExtension[] lookupTableExtensions = lookupTableExtensionPoint.getExtensions();
		for (int i = 0; i < lookupTableExtensions.length; i++) {
			IExtension lookupTableExtension = lookupTableExtensions[i];
			logExtensionFound("Project URL",lookupTableExtension);
			IConfigurationElement[] ce = lookupTableExtension.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				// id and name are read before the try, so the failure message always shows this
				// element's values.
				String id = ce[j].getAttribute("id");
				String name = ce[j].getAttribute("name");
				try {
					System.out.println("Lookup table type: "+id+" ("+name+")");
					LookupTableRegistry.registerPlugin(ce[j]);
				} catch (Exception e) {
					System.err.println("Unable to load lookup table plugin: "+id+" ("+name+") with reason:");
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void loadGraphElementFactories() {
		IExtensionPoint graphElementFactoryExtensionPoint = registry.getExtensionPoint(graphElementFactoryPoint);
		IExtension[] graphElementExtensions = graphElementFactoryExtensionPoint.getExtensions();
		for (int i = 0; i < graphElementExtensions.length; i++) {
			IExtension graphComponentExtension = graphElementExtensions[i];
			logExtensionFound("Project URL",graphComponentExtension);
			IConfigurationElement[] ce = graphComponentExtension.getConfigurationElements();
			// Providers from every extension are added to the ElementFactory returned by
			// getInstance; each one must implement ElementProvider.
			ElementFactory factory = ElementFactory.getInstance();
			for (int j = 0; j < ce.length; j++) {
				String id = ce[j].getAttribute("id");
				String name = ce[j].getAttribute("name");
				try {
					System.out.println("Graph Element Factory: "+id+" ("+name+")");
					ElementProvider newFactory = (ElementProvider) ce[j].createExecutableExtension("class");
					factory.registerFactory(newFactory);
				} catch (Exception e) {
					System.err.println("Unable to load lookup table plugin: "+id+" ("+name+") with reason:");
					e.printStackTrace();
				}
			}
		}
	}

	private static void loadCloverBranding() {
		IExtensionPoint oemExtensionPoint = registry.getExtensionPoint(cloverBrandingPoint);
		// The whole extension point, not its single elements, is handed to ProductCustomization,
		// which reads the settings itself.
		ProductCustomization.loadSettings(oemExtensionPoint);
	}

	private static void loadProjectDirs() {
		IExtension[] extensions = registry.getExtensionPoint(projectDirPoint).getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IExtension extension = extensions[i];
			logExtensionFound("Project dirs",extension);
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();
			// There is no try here, so a failing element ends loadAll. Each element becomes a
			// ProjectDir. For example, label "Data", propertyName "DATA_DIR" and defaultValue
			// "data" are logged as "Project directory: Data (DATA_DIR=data)".
			for (int ci = 0; ci < configurationElements.length; ci++) {
				String label = configurationElements[ci].getAttribute("label");
				String propertyName = configurationElements[ci].getAttribute("propertyName");
				String defaultValue = configurationElements[ci].getAttribute("defaultValue");
				System.out.println("Project directory: " + label + " ("+ propertyName + "=" + defaultValue + ")");
				ProjectDirs.addProjectDir(new ProjectDirs.ProjectDir(label, propertyName, defaultValue));
			}
		}
	}
	
	/**
	 * Used for both the success and the failure line. For example, id "h1", name "fileURL" and
	 * class "a.P" give "Default hint provider: h1 (fileURL, a.P)".
	 */
	private static String describeDefaultHint(String id, String name, String className) {
		return "Default hint provider: " + id + " (" + name + ", " + className + ")";
	}

	private static void logExtensionFound(String label, IExtension extension) {
		// When isEmpty reports the identifier or the label empty, that part becomes an empty
		// string, and a label is wrapped in parentheses. For example, the label "Component", id
		// "csv" and extension label "CSV" print "Component extension plugin found: csv (CSV)".
		String simpleId = StringUtils.isEmpty(extension.getSimpleIdentifier()) ? "" : extension.getSimpleIdentifier();
		String labelText = StringUtils.isEmpty(extension.getLabel()) ? "" : ("("+ extension.getLabel() +")");
		System.out.println(label + " extension plugin found: " + simpleId +" "+ labelText);
	}

	private static void loadGraphNatures() {
		String natureId = null;
		String natureLabel = null;
		IExtension[] extensions = registry.getExtensionPoint(graphNaturePoint).getExtensions();
		
		for (int i = 0; i < extensions.length; i++) {
			IExtension extension = extensions[i];
			logExtensionFound("Graph nature", extension);
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();
			for (int ci = 0; ci < configurationElements.length; ci++) {
				try {
					natureId = GraphNatureRegistry.getNatureId(configurationElements[ci]);
					natureLabel = GraphNatureRegistry.getNatureLabel(configurationElements[ci]);
					// The id and label are read through GraphNatureRegistry. When either is null,
					// the element is rejected with an exception that the catch below logs, so
					// loadNature is never called for it.
					if (natureId == null || natureLabel == null) {
						throw new IllegalArgumentException("Invalid " + graphNaturePoint + " extension definition: no \"id\" or \"label\" attribute");
					}
					System.out.println("Graph nature: " + natureId + " (" + natureLabel + ")");
					GraphNatureRegistry.loadNature(configurationElements[ci]);
				} catch (Exception e) {
					System.err.println("Unable to load graph nature plugin: " + natureId + " (" + natureLabel +") with reason:");
					e.printStackTrace();
				}
			}
		}
	}

	private static void loadFileComponentFactoryCustomizers() {
		String className = null;
		IExtension[] extensions = registry.getExtensionPoint(fileComponentFactoryCustomizerPoint).getExtensions();
		
		for (int i = 0; i < extensions.length; i++) {
			IExtension extension = extensions[i];
			logExtensionFound("File components factory customizer", extension);
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();
			for (int ci = 0; ci < configurationElements.length; ci++) {
				try {
					className = configurationElements[ci].getAttribute("class");
					System.out.println("File components factory customizer class: " + className);
					// The whole element goes to EditorExtensionRegistry; the class name is read
					// only for the log line.
					EditorExtensionRegistry.register(configurationElements[ci]);
				} catch (Exception e) {
					System.err.println("Unable to load components factory customizer with reason:");
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void loadPrescribedPortMetadataProviders() {
		String id = null;
		String className = null;
		IExtension[] extensions = registry.getExtensionPoint(prescribedPortMetadataProviderPoint).getExtensions();
		
		for (int i = 0; i < extensions.length; i++) {
			IExtension extension = extensions[i];
			logExtensionFound("Prescribed port metadata provider", extension);
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();
			for (int ci = 0; ci < configurationElements.length; ci++) {
				try {
					id = configurationElements[ci].getAttribute("id");
					className = configurationElements[ci].getAttribute("class");
					System.out.println("Prescribed port metadata provider: " + id + " (" + className + ")");
					// The "class" attribute is instantiated now, must be a MetadataProvider, and
					// is registered under the element's id attribute.
					MetadataProviderRegistry.registerProvider(id, (MetadataProvider) configurationElements[ci].createExecutableExtension("class"));
				} catch (Exception e) {
					System.err.println("Unable to load Prescribed port metadata provider extention: " + id + " ("+className+") with reason:");
					e.printStackTrace();
				}
			}
		}
	}
}
