/*
 * Flags ETL graph components whose CTL2 code may clash with graph metadata named "in" or "out",
 * and shows the findings as workspace warning markers. findProblemComponents first checks whether
 * such metadata exists. It then runs detectWarning over every ExString property of each component
 * and over the text of each transformation file the component links to, merging the results into
 * at most one ComponentWarning per component. reportProblems takes a per-file result map and hands
 * each entry to markProblems, which replaces that file's markers.
 */
package com.tordarel.gui.utils;

import com.tordarel.gui.ComponentWarning;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.PlatformUI;
import org.aldetec.component.TransformLanguageDetector;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.stream.StreamUtils;

public class CompatibilityMarkers {

	/**
	 * The same marker type is used for creating and for finding markers, so markProblems never
	 * removes markers of other types.
	 */
	public static final String COMPATIBILITY_MARKER_ID = "com.tordarel.gui.CloverCTLCompatibilityMarker";
	
	private static final String TEMP_PROJECT_NAME = "RemoteSystemsTempFiles";
	
	private static final String SUSPICIOUS_TRANSFORM_URL_KEY = "transformURLForSuspicious";
	private static final String PARTITION_URL_KEY = "partitionURL";
	private static final String NORMALIZE_URL_KEY = "normalizeURL";
	private static final String DENORMALIZE_URL_KEY = "denormalizeURL";
	private static final String GENERATE_URL_KEY = "generateURL";
	private static final String TRANSFORM_URL_KEY = "transformURL";
	
	/**
	 * Matches "$in." followed by dot-free text that contains whitespace: "$in.name = 1" matches,
	 * while "$in.0.name" does not, because a dot follows "0" before any whitespace.
	 */
	private static final String IN_PORT_PATTERN = "\\$in\\.[^\\.]+\\s+";
	private static final String OUT_PORT_PATTERN = "\\$out\\.[^\\.]+\\s+";
	
	/**
	 * Compared against both the metadata name and the metadata ID.
	 */
	private static final String IN_METADATA_NAME = "in";
	private static final String OUT_METADATA_NAME = "out";
	
	/**
	 * Returns an empty set without looking at components when no metadata is called "in" or "out".
	 * Otherwise it holds at most one warning per component, whose type is the union of every IN or
	 * OUT hit in its properties and linked files. Errors from reading linked files propagate.
	 */
	public static Set<ComponentWarning> findProblemComponents(ETLGraph graph) throws Exception {
		Set<ComponentWarning> problemComponents = new HashSet<ComponentWarning>();
		boolean inMetadataPresent = false;
		boolean outMetadataPresent = false;
		for (GraphMetadata metadata : graph.getMetadata()) {
			DataRecordMetadata drMetadata = metadata.getMetadata();
			// Because of the else-if, one metadata entry counts toward "in" or "out", not both;
			// for example, name "in" with ID "out" sets only the in flag.
			if (drMetadata != null && (IN_METADATA_NAME.equals(drMetadata.getName()) || IN_METADATA_NAME.equals(metadata.getId()))) {
				inMetadataPresent = true;
			} else if (drMetadata != null && (OUT_METADATA_NAME.equals(drMetadata.getName()) || OUT_METADATA_NAME.equals(metadata.getId()))) {
				outMetadataPresent = true;
			}
		}
		if (inMetadataPresent || outMetadataPresent) {
			for (ETLComponent component : graph.getComponents()) {
				Iterator<?> it = component.properties();
				boolean inProblemFound = false;
				boolean outProblemFound = false;
				while (it.hasNext()) {
					Object propertyValue = component.getPropertyValue(it.next());
					if (propertyValue instanceof ExString) {
						// NONE has no case, so a clean property leaves the flags unchanged; a flag
						// once set stays set for this component.
						ComponentWarning.WarningType warning = detectWarning(((ExString) propertyValue).getValue(), inMetadataPresent, outMetadataPresent);
						switch (warning) {
							case IN:
								inProblemFound = true;
								break;
							case OUT:
								outProblemFound = true;
								break;
							case IN_OUT:
								inProblemFound = true;
								outProblemFound = true;
								break;
						}
					}
				}
				for (String ctlTransformation : getLinkedTransformationSources(component)) {
					if (ctlTransformation != null) {
						ComponentWarning.WarningType warning = detectWarning(ctlTransformation, inMetadataPresent, outMetadataPresent);
						switch (warning) {
							case IN:
								inProblemFound = true;
								break;
							case OUT:
								outProblemFound = true;
								break;
							case IN_OUT:
								inProblemFound = true;
								outProblemFound = true;
								break;
						}						
					}
				}
				// Folds the two flags into one type; for example, an IN hit in a property plus an
				// OUT hit in a linked file gives IN_OUT.
				if (inProblemFound) {
					if (outProblemFound) {
						problemComponents.add(new ComponentWarning(component, ComponentWarning.WarningType.IN_OUT));
					} else {
						problemComponents.add(new ComponentWarning(component, ComponentWarning.WarningType.IN));
					}
				} else if (outProblemFound) {
					problemComponents.add(new ComponentWarning(component, ComponentWarning.WarningType.OUT));
				}
			}
		}
		return problemComponents;
	}
	
	/**
	 * Markers are written for every map entry, including files with an empty set, which only
	 * clears their old markers. The Problems view opens only when the map is non-empty and an
	 * active workbench page exists.
	 */
	public static void reportProblems(Map<IFile, Set<ComponentWarning>> problemsModel) throws CoreException {
		for (Map.Entry<IFile, Set<ComponentWarning>> entry : problemsModel.entrySet()) {
			markProblems(entry.getKey(), entry.getValue());
		}
		if (!problemsModel.isEmpty() && PlatformUI.getWorkbench() != null && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
				&& PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage() != null) {
			// open the Problems view
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.ui.views.ProblemView");
		}
	}
	
	/**
	 * Deletes every compatibility marker on the resource and its descendants before adding one
	 * warning marker per ComponentWarning, so calling it twice with the same set does not
	 * duplicate markers. The marker location holds the component ID.
	 */
	public static void markProblems(IFile resource, Set<ComponentWarning> problemComponents) throws CoreException {
		// remove existing markers
		for (IMarker marker : findProblemMarkers(resource)) {
			marker.delete();
		}
		//create new markers
		for (ComponentWarning warning : problemComponents) {
			IMarker marker = resource.createMarker(COMPATIBILITY_MARKER_ID);
			marker.setAttribute(IMarker.MESSAGE, "Possible CTL2 incompatibility: " + warning.getMessage());
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			marker.setAttribute(IMarker.LOCATION, warning.getComponent().getId());
			marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_NORMAL);
		}
	}

	/**
	 * Counts markers on the resource and all its descendants, since the search is DEPTH_INFINITE.
	 */
	public static boolean hasProblemMarkers(IResource resource) throws CoreException {
		return findProblemMarkers(resource).length > 0;
	}
	
	/**
	 * Returns IProject instances as Object[], leaving out closed projects and the project named by
	 * TEMP_PROJECT_NAME.
	 */
	public static Object[] getOpenProjects() {
		List<IProject> projects = new ArrayList<IProject>();
		for (IProject _project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (_project.isOpen() && !TEMP_PROJECT_NAME.equals(_project.getName())) {
				projects.add(_project);
			}
		}
		return projects.toArray();
	}
	
	private static IMarker[] findProblemMarkers(IResource resource) throws CoreException {
		IMarker[] markers = resource.findMarkers(COMPATIBILITY_MARKER_ID, true, IResource.DEPTH_INFINITE);
		if (markers != null) {
			return markers;
		} else {
			return new IMarker [0];
		}
	}
	
	/**
	 * Collects the text of each transformation file named in the six URL properties, skipping
	 * values that are not a set ExString. The charset comes from "charset", else
	 * "transformUrlCharset", else the parser default, and the same charset is used for every file.
	 */
	private static Collection<String> getLinkedTransformationSources(ETLComponent component) throws Exception {
		List<String> sourcesOfLinkedTransformations = new ArrayList<String>();
		List<Object> linkedTransformationsURLs = new ArrayList<Object>();
		linkedTransformationsURLs.add(component.getPropertyValue(TRANSFORM_URL_KEY));
		linkedTransformationsURLs.add(component.getPropertyValue(GENERATE_URL_KEY));
		linkedTransformationsURLs.add(component.getPropertyValue(DENORMALIZE_URL_KEY));
		linkedTransformationsURLs.add(component.getPropertyValue(NORMALIZE_URL_KEY));
		linkedTransformationsURLs.add(component.getPropertyValue(PARTITION_URL_KEY));
		linkedTransformationsURLs.add(component.getPropertyValue(SUSPICIOUS_TRANSFORM_URL_KEY));
		ExString exCharset = (ExString) component.getPropertyValue("charset");
		if (exCharset == null || exCharset.isNull()) {
			exCharset = (ExString) component.getPropertyValue("transformUrlCharset");
		}
		String charset = exCharset != null ? exCharset.getValue() : null;
		if (charset == null) {
			charset = Defaults.DataParser.DEFAULT_CHARSET_DECODER;
		}
		for (Object transformURL : linkedTransformationsURLs) {
			if (transformURL instanceof ExString && !((ExString) transformURL).isNull()) {
				ICommonResource resource = ResourceUtil.getResource(component.getGraph(), ((ExString) transformURL).getValue());
				sourcesOfLinkedTransformations.add(StreamUtils.convertStreamToString(resource.getInputStream(), charset, false));
			}
		}
		return sourcesOfLinkedTransformations;
	}
	
	/**
	 * Text not recognised as CTL2 always yields NONE. The in pattern is tried only when "in"
	 * metadata exists, and the out pattern only when "out" metadata exists; for example, CTL2
	 * containing "$out.x = 1" gives NONE if only "in" metadata is present.
	 */
	private static ComponentWarning.WarningType detectWarning(String ctlTransformation, boolean inMetadataPresent, boolean outMetadataPresent) {
		boolean inProblemFound = false; 
		boolean outProblemFound = false;
		if (TransformLanguageDetector.guessLanguage(ctlTransformation) == TransformLanguageDetector.TransformLanguage.CTL2) {
			
			if (inMetadataPresent) {
				Pattern pattern = Pattern.compile(IN_PORT_PATTERN);
				Matcher matcher = pattern.matcher(ctlTransformation);
				// find() reports a hit on the first match anywhere in the text; the whole text
				// need not match.
				if (matcher.find()){
					inProblemFound = true;
				}
			}
			if (outMetadataPresent) {
				Pattern pattern = Pattern.compile(OUT_PORT_PATTERN);
				Matcher matcher = pattern.matcher(ctlTransformation);
				if (matcher.find()){
					outProblemFound = true;
				}				
			}
		}
		
		if (inProblemFound) {
			if (outProblemFound) {
				return ComponentWarning.WarningType.IN_OUT;
			} else {
				return ComponentWarning.WarningType.IN;
			}
		} else if (outProblemFound) {
			return ComponentWarning.WarningType.OUT;
		} else {
			return ComponentWarning.WarningType.NONE;
		}
	}
}
