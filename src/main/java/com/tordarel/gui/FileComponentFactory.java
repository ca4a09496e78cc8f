package com.tordarel.gui;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.gui.model.ComponentCreationFactory;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.descriptors.ComponentRegistry;
import com.tordarel.gui.model.descriptors.ETLComponentDescriptor;
import com.tordarel.gui.model.primitive.ExString;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import de.schlichtherle.io.File;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.requests.CreationFactory;
import org.aldetec.component.AdditionalComponentAttributes;
import org.aldetec.component.AdditionalComponentAttributes.ComponentOperation;

/**
 * This factory creates a component or value based on the file path supplied to 
 * its applyFilePath method. It can create the following:
 * 
 * <ul>
 *   <li> readers/writers based on a file path and file extension
 *   <li> readers/writers for common archive file formats (zip/tar/gzip/tgz) containing
 *   a single file
 *   <li> a RunGraph component
 *   <li> a String value when loading .fmt or .cfg metadata
 * </ul>
 *
 */
public class FileComponentFactory extends FilePathCreationFactory {
	
	/**
	 * Null until applyFilePath resolves a component type; METADATA leaves it null, so
	 * getObjectType then returns null.
	 */
	private ETLComponentDescriptor componentDescriptor = null;
	/**
	 * Null until applyFilePath picks a type; getNewObject returns null while it is unset.
	 */
	private CreationFactory creationFactory = null;
	
	/**
	 * Name and value are applied together to each new ETLComponent; both must be non-null for the
	 * property to be set.
	 */
	private String propertyName = null;
	private String propertyValue = null;
	private String componentType = null;
	private Set<String> supportedComponentTypes = null;
	
	
	public FileComponentFactory(EditPartViewer viewer) {
		super(viewer);
	}
	
	/**
	 * Matches only the placeholder form, e.g. "${DATAIN_DIR}/a.csv" for projectDir "DATAIN_DIR"; a
	 * plain path never matches.
	 */
	private boolean startsWithProjectDir(String file, String projectDir) {
		return file.startsWith("${" + projectDir + "}");
	}
	
	@Override
	public Object getNewObject() {
		if (creationFactory == null)
			return null; //creation factory not selected yet

		Object returnObject = creationFactory.getNewObject();
		
		// The same ExString value is set on every object created, so each drop receives the path
		// chosen by the last applyFilePath.
		if (propertyValue != null && propertyName != null) {
			if (returnObject instanceof ETLComponent) {
				ETLComponent component = (ETLComponent) returnObject;
				component.setPropertyValue(
						propertyName, new ExString(propertyValue));
			}
		}
		
		return returnObject;
	}

	@Override
	public Object getObjectType() {
		return componentDescriptor != null ? componentDescriptor.getType() : null;
	}
	
	public void setDefaultProperty(String propertyName, String propertyValue) {
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}
	
	/**
	 * Compares only the text after the last dot, ignoring case, so "a.TAR.GZ" matches "gz" but not
	 * "tar"; a name with no dot matches only an empty extension.
	 */
	public static boolean hasExtension(String s, String expectedExtension) {
		int dotPos = s.lastIndexOf('.');
		String fileExtension = dotPos != -1 ?  s.substring(dotPos + 1) : "";
		return expectedExtension.equalsIgnoreCase(fileExtension);
	}
	
	/**
	 * Appends the tordaRel URL syntax for reading zip files,
	 * with target file specified using the first entry in the file.
	 */
	private void appendZipUrl(String archivePath, StringBuilder urlBuilder, File file) {
		// Wraps everything built so far, so "${DATAIN_DIR}/a.zip" becomes
		// "zip:(${DATAIN_DIR}/a.zip)#" followed by the first entry name.
		urlBuilder.insert(0, "zip:(");
		urlBuilder.append(")#");
		
		//take the first entry of the archive
		java.io.File[] files = file.listFiles();
		// Only the first listed entry is used; the loop breaks after one pass, and a nested
		// archive entry recurses to wrap the URL again.
		for (java.io.File innerFile : files){
			urlBuilder.append(innerFile.getName());
			appendArchiveUrl(innerFile.getAbsolutePath(), urlBuilder);		
			break;
		}
	}
	
	/**
	 * Appends the tordaRel URL syntax for reading gzip files.
	 */
	private void appendGzipUrl(String archivePath, StringBuilder urlBuilder) {
		urlBuilder.insert(0, "gzip:(");
		urlBuilder.append(")");
	}
	
	/**
	 * Appends the tordaRel URL syntax for reading tgz or tar.gz files,
	 * taking the first file as the target.
	 */
	private void appendTgzUrl(String archivePath, StringBuilder urlBuilder) {
		// Any read failure leaves the builder untouched, so the caller keeps the plain archive
		// path.
		try {
			InputStream is = new FileInputStream(archivePath);
			GZIPInputStream gzipIS = new GZIPInputStream(is);
			TarInputStream tis = new TarInputStream(gzipIS);
			
			TarEntry entry = tis.getNextEntry();
			//some tar archives contain a directory entry
			while (entry != null && entry.isDirectory()) {
				entry = tis.getNextEntry();
			}
			
			if (entry != null) {
				// Produces "tar:(gzip:(path))#entry", letting the reader unpack gzip first and
				// then tar.
				urlBuilder.insert(0, "tar:(gzip:(");
				urlBuilder.append("))#" + entry.getName());
			}
			
			// Streams are closed only on success; an IOException skips these closes.
			tis.close();
			gzipIS.close();
			is.close();
			
		} catch (FileNotFoundException e) {
			//this is just a guess, so there is no need to throw an exception
		} catch (IOException e) {
			//this is just a guess, so there is no need to throw an exception
		}
		
	}
	
	/**
	 * Appends the tordaRel URL syntax for reading tar files,
	 * with file location inside the tar.
	 */
	private void appendTarUrl(String archivePath, StringBuilder urlBuilder) {
		try {
			InputStream is = new FileInputStream(archivePath);
			TarInputStream tis = new TarInputStream(is);
			
			TarEntry entry = tis.getNextEntry();
			//some tars contain a directory entry
			while (entry != null && entry.isDirectory()) {
				entry = tis.getNextEntry();
			}

			if (entry != null) {
				urlBuilder.insert(0, "tar:(");
				urlBuilder.append(")#" + entry.getName());
			}
			
			tis.close();
			is.close();
		} catch (FileNotFoundException e) {  
			//this is just a guess, so there is no need to throw an exception
		} catch (IOException e) {  
			//this is just a guess, so there is no need to throw an exception
		}
	}
	
	/**
	 * Appends the tordaRel URL syntax for reading archive files,
	 * with file location inside the archive
	 */
	private void appendArchiveUrl(String archivePath, StringBuilder urlBuilder) {
		final File file = new File(archivePath);
		if (!file.exists()) {
			return;
		}
		
		//extract target file from directory
		if (file.isDirectory() && !file.isArchive()) {
			urlBuilder.append(java.io.File.separator);
			
			//recursively determine URL for first element
			java.io.File[] innerFiles = file.listFiles();
			// An empty directory adds only the separator and no file name.
			if (innerFiles.length > 0) {
				java.io.File innerFile = innerFiles[0];
				urlBuilder.append(innerFile.getName());
				appendArchiveUrl(innerFile.getAbsolutePath(), urlBuilder);
			}
		}
		
		// The extension checks run after the directory step, so a path like "x.zip" that is both
		// directory and archive is still wrapped here.
		if (hasExtension(archivePath, "zip")) {
			appendZipUrl(archivePath, urlBuilder, file);
		} else if (hasExtension(archivePath, "tgz") || archivePath.toLowerCase().endsWith(".tar.gz")) {
			appendTgzUrl(archivePath, urlBuilder);
		} else if (hasExtension(archivePath, "gz")) {
			appendGzipUrl(archivePath, urlBuilder);
		} else if (hasExtension(archivePath, "tar")) {
			appendTarUrl(archivePath, urlBuilder);
		}
	}
	
	/**
	 * The set of registered component types is built on first use and then cached for the life of
	 * this factory.
	 */
	private boolean isSupportedComponentType(String componentType) {
		if (supportedComponentTypes == null) {
			supportedComponentTypes = new HashSet<String>();
			for (ETLComponentDescriptor descriptor : ComponentRegistry.getInstance().getAllComponents()) {
				supportedComponentTypes.add(descriptor.getType());
			}
		}
		
		return supportedComponentTypes.contains(componentType);
	}

	/**
	 * Determines reader type based on the file type and sets fileURL 
	 * property to the value of inferredPath.
	 * </p>
	 * If the file is an archive containing a single file, for example
	 * /some/path/archive.zip/file.csv, the inferredPath parameter
	 * may contain the value ${DATAIN_DIR}/archive.zip. This method
	 * sets the fileURL property of the reader to the value 
	 * ${DATAIN_DIR}/archive.zip#file.csv.
	 * </p>
	 * Depending on the file extension, the reader may be set to 
	 * one of the following components:
	 * <ul>
	 *   <li> XMLReader
	 *   <li> DBFDataReader
	 *   <li> AdditionalComponentAttributes.ComponentOperation.READER
	 *   <li> DataReader
	 * </ul>
	 * </p>
	 * @param filePath File path relative to the graph file, e.g. ../data-in/archive.zip/file.csv/
	 * @param inferredPath Either a URL-style relative path e.g. ${DATAIN_DIR}/archive.zip#file.csv,
	 * or an absolute path e.g. /some/path/archive.zip/file.csv
	 */
	private void determineReaderType(String filePath, String inferredPath) {
		// Only archive extensions are expanded; the component is then chosen from the expanded
		// path, so "a.zip" holding "b.xml" yields XML_EXTRACT.
		if (hasExtension(filePath, "zip") || hasExtension(filePath, "gz")
				|| hasExtension(filePath, "tgz") || hasExtension(filePath, "tar")) {
			
			StringBuilder expandedPath = new StringBuilder();
			expandedPath.append(inferredPath);				
			
			appendArchiveUrl(filePath, expandedPath);
			
			inferredPath = expandedPath.toString();
		}
		
		if (hasExtension(inferredPath, "xml")) {
			componentType = "XML_EXTRACT";
		} else if (hasExtension(inferredPath, "dbf")) {
			componentType = "DBF_DATA_READER";
		} else {
			// Additional components registered for the extension take precedence over the generic
			// DATA_READER fallback.
			boolean foundMatchingElementId = 
				findAdditionalComponent(inferredPath, 
						ComponentOperation.READER);
			
			if (!foundMatchingElementId) {
				componentType = "DATA_READER";
			}
		}
		
		// XML_EXTRACT reads its source from "sourceUri", whereas every other reader uses
		// "fileURL".
		String propertyName = ("XML_EXTRACT".equals(componentType)) ? "sourceUri" : "fileURL";
		setDefaultProperty(propertyName, inferredPath);
	}
	
	/**
	 * Determines writer type based on the file type and sets fileURL 
	 * property to the value of inferred path.
	 * </p>
	 * If the file is a zip archive containing a single file, for example
	 * /some/path/archive.zip/file.csv, the inferredPath parameter
	 * may contain the value ${DATAOUT_DIR}/archive.zip. This method
	 * sets the fileURL property of the writer to the value 
	 * ${DATAOUT_DIR}/archive.zip#file.csv
	 * </p>
	 * Depending on the file extension, the writer may be set to 
	 * one of the following components:
	 * <ul>
	 *   <li> XML writer
	 *   <li> AdditionalComponentAttributes.ComponentOperation.WRITER
	 *   <li> DataWriter
	 * </ul>
	 * 
	 */
	private void determineWriterType(String filePath, String inferredPath) {
		
		// Writers expand only zip archives; gz, tgz and tar output paths are used unchanged.
		if (hasExtension(filePath, "zip")) {
			StringBuilder expandedPath = new StringBuilder();
			expandedPath.append(inferredPath);				
			
			appendArchiveUrl(filePath, expandedPath);
			
			inferredPath = expandedPath.toString();
		}
		
		if (hasExtension(inferredPath, "xml")) {
			componentType = "EXT_XML_WRITER";
		} else {
			boolean foundMatchingElementId = 
				findAdditionalComponent(inferredPath, ComponentOperation.WRITER);
	
			if (!foundMatchingElementId) {
				componentType = "DATA_WRITER";
			}
		}
		
		String propertyName = "fileURL";
		setDefaultProperty(propertyName, inferredPath);
	}

	private boolean findAdditionalComponent(String inferredPath, 
			ComponentOperation componentOperation) {
		//Search for additional components based on file extension.
		//If the file extension is not recognized, or if components
		//supporting that extension are not available, false is returned.
		
		
		for (String extension : 
				AdditionalComponentAttributes.getSupportedExtensions(componentOperation)) {
			
			if (hasExtension(inferredPath, extension)) {
				
				List<AdditionalComponentAttributes> additionalComponentsAttributes = 
					AdditionalComponentAttributes.getComponentByFileExtension(
							extension, componentOperation);
				
				if (additionalComponentsAttributes != null) {
					for (AdditionalComponentAttributes additionalComponentAttributes : additionalComponentsAttributes) {
						String correspondingComponentType = 
							additionalComponentAttributes.getComponentType();
						// The first listed component whose type is registered wins; matching an
						// extension is not enough if the component is unavailable.
						if (isSupportedComponentType(correspondingComponentType)) {
							componentType = correspondingComponentType;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void reset() {
		componentType = null;
		componentDescriptor = null;
		creationFactory = null;
	}
	
	@Override
	public void applyFilePath(String filePath, String inferred) {
		// Clears the result of any earlier path, so a failed resolution cannot reuse a stale
		// factory; the default property is not cleared.
		reset();

		java.io.File f1 = new java.io.File(filePath);
		f1.getName();
		
		// The project-directory prefix outranks the extension, so a .grf under DATAIN_DIR is still
		// treated as a reader.
		if (startsWithProjectDir(inferred, ProjectDirs.DATAIN_DIR.getPropertyName())) {
			//create datareader
			determineReaderType(filePath, inferred);
		} else if (startsWithProjectDir(inferred, ProjectDirs.DATAOUT_DIR.getPropertyName())) {
			//create datawriter
			determineWriterType(filePath, inferred);
		} else if (startsWithProjectDir(inferred, ProjectDirs.GRAPH_DIR.getPropertyName())) {
			componentType = "RUN_GRAPH";
			setDefaultProperty("graphName", inferred);
		} else if (hasExtension(filePath, "grf")) {
			componentType = "RUN_GRAPH";
			setDefaultProperty("graphName", inferred);
		} else if (hasExtension(filePath, "fmt") || hasExtension(filePath, "cfg")) {
			componentType = "METADATA";
		} else {
			determineReaderType(filePath, inferred);
		}
		
		// Extensions may change componentType for any result except METADATA; they run before the
		// descriptor and factory are looked up.
		if (componentType == null || !"METADATA".equals(componentType)) {
			for (EditorExtension customizer : EditorExtensionRegistry.getExtensions()) {
				customizer.notifyChange(this, filePath, inferred);
			}
		}
		
		if (componentType != null) {
			
			if ("METADATA".equals(componentType)) {
				//return string value of inferred
				componentDescriptor = null;
				// For METADATA the dropped object is the inferred path string itself, not a
				// component.
				creationFactory = 
					new StringObjectFactory(getViewer());
				((FilePathCreationFactory) creationFactory).applyFilePath(filePath, inferred);

			} else {
				componentDescriptor =
					ComponentRegistry.getInstance().getDescriptor(componentType);
				
				creationFactory =
					ComponentCreationFactory.forId(componentType);
			}
		}
	}
	
	/**
	 * Overrides the component type; it only affects the factory if called before the lookup in
	 * applyFilePath.
	 */
	public void inferPathParameters(String elementId) {
		componentType = elementId;
	}
	
	public Object getModel() {
		return getViewer().getContents().getModel();
	}
}
