package com.tordarel.gui.editors.metadata;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aldetec.util.string.StringUtils;

/**
 * Merges a selection of fields into one new delimited record. Callers set the source fields, the
 * metadata name and the resolutions, then call buildMergedMetadata and read getMergedMetadata,
 * which is null when some problem has no resolution.
 */
public class MetadataMerger {

	public static enum MergeProblem {
		FIELD_NAME_CONFLICT, INVALID_METADATA_NAME, NOTHING_TO_MERGE
	}

	/**
	 * Each resolution answers exactly one problem. NOTHING_TO_MERGE has none, so an empty
	 * selection can never be handled.
	 */
	public static enum MergeProblemResolution {
		/**
		 * Ignore duplicates. This resolution drops duplicate fields having the
		 * same name.
		 */
		SKIP_DUPLICATES(MergeProblem.FIELD_NAME_CONFLICT, true),
		/**
		 * Rename conflicting field names during merging so that every field
		 * gets a unique name.
		 */
		RENAME_DUPLICATES(MergeProblem.FIELD_NAME_CONFLICT, true),
		/**
		 * All fields are kept; the conflict is not resolved automatically.
		 */
		MANUAL(MergeProblem.FIELD_NAME_CONFLICT, false),
		/**
		 * Use an auto-generated name (of the form recordNameN).
		 */
		USE_DEFAULT(MergeProblem.INVALID_METADATA_NAME, true);

		/**
		 * MANUAL is the only non-final resolution. hasUnhandledProblems counts it as handled, but
		 * hasUnresolvedProblems still counts it as unresolved.
		 */
		private boolean finalResolution = true;
		private MergeProblem problem;

		MergeProblemResolution(MergeProblem forProblem, boolean isFinal) {
			finalResolution = isFinal;
			problem = forProblem;
		}

		public boolean isFinal() {
			return finalResolution;
		}

		public MergeProblem forProblem() {
			return problem;
		}
	}

	private Set<FieldMetadata> sourceFields = new LinkedHashSet<FieldMetadata>();
	private ETLGraph graph;
	private String metadataName;
	private Set<MergeProblem> problems = EnumSet.noneOf(MergeProblem.class);
	private Set<MergeProblemResolution> resolutions = EnumSet.noneOf(MergeProblemResolution.class);
	private Map<String, Set<FieldMetadata>> conflictingNames = new LinkedHashMap<String, Set<FieldMetadata>>();
	private GraphMetadata mergedMetadata;

	public MetadataMerger(ETLGraph graph) {
		this.graph = graph;
		this.mergedMetadata = null;
	}

	/**
	 * Determine which problems need to be resolved before merging can proceed.
	 * 
	 * @return a <code>Set</code> of merge problems
	 */
	protected Set<MergeProblem> findProblems(Collection<FieldMetadata> collection) {
		// An empty collection adds NOTHING_TO_MERGE. The name check does not depend on the fields,
		// so INVALID_METADATA_NAME can appear even when the fields are fine.
		Set<MergeProblem> set = EnumSet.noneOf(MergeProblem.class);

		if (collection.size() == 0) {
			set.add(MergeProblem.NOTHING_TO_MERGE);
		}

		if (hasDuplicateNames(collection)) {
			set.add(MergeProblem.FIELD_NAME_CONFLICT);
		}

		if (!StringUtils.isValidObjectName(metadataName)) {
			set.add(MergeProblem.INVALID_METADATA_NAME);
		}

		return set;
	}

	/**
	 * Names compare by exact string value, so "id" and "ID" do not conflict.
	 */
	protected boolean hasDuplicateNames(Collection<FieldMetadata> fields) {
		Set<String> names = new HashSet<String>();
		for (FieldMetadata field : fields) {
			String name = field.getName().getValue();

			if (names.contains(name)) {
				return true;
			}

			names.add(name);
		}

		return false;
	}

	/**
	 * Check for duplicate field names and remember the conflicting ones.
	 * 
	 * @param fields
	 * @return <code>true</code> if conflicts were found
	 */
	protected boolean collectConflicts(Collection<FieldMetadata> fields) {
		// Fields are grouped by name in first-seen order, and only names held by two or more
		// fields are kept. Example: a, b, a gives {a=[first a, second a]}.
		Map<String, Set<FieldMetadata>> names = new LinkedHashMap<String, Set<FieldMetadata>>();
		boolean conflicting = false;

		for (FieldMetadata field : fields) {
			String name = field.getName().getValue();
			if (!names.containsKey(name)) {
				names.put(name, new LinkedHashSet<FieldMetadata>());
			}

			names.get(name).add(field);

			if (names.get(name).size() > 1) {
				conflicting = true;
			}
		}

		// The map is cleared and refilled rather than replaced, so a map obtained earlier from
		// getConflictingNames sees the new content.
		conflictingNames.clear();
		for (Map.Entry<String, Set<FieldMetadata>> nameSet : names.entrySet()) {
			if (nameSet.getValue().size() > 1) {
				conflictingNames.put(nameSet.getKey(), nameSet.getValue());
			}
		}

		return conflicting;
	}

	public Map<String, Set<FieldMetadata>> getConflictingNames() {
		return conflictingNames;
	}

	public Set<FieldMetadata> getConflictingFields() {
		Map<String, Set<FieldMetadata>> conflicts = getConflictingNames();
		Set<FieldMetadata> conflictingFields = new HashSet<FieldMetadata>();
		for (Set<FieldMetadata> fields : conflicts.values()) {
			conflictingFields.addAll(fields);
		}

		return conflictingFields;
	}

	private MergeProblemResolution findResolution(MergeProblem problem) {
		// Returns the first match in iteration order. With an EnumSet that is declaration order,
		// so SKIP_DUPLICATES wins over RENAME_DUPLICATES if both are present.
		for (MergeProblemResolution resolution : resolutions) {
			if (resolution.forProblem() == problem) {
				return resolution;
			}
		}

		return null;
	}

	public void setResolutions(Set<MergeProblemResolution> newResolutions) {
		// The caller's set is kept, not copied, so later addResolution calls add to it.
		this.resolutions = newResolutions;
	}

	public void addResolution(MergeProblemResolution newResolution) {
		resolutions.add(newResolution);
	}

	/**
	 * Keeps the first field of each name, drops the later ones and preserves order: a, b, a gives
	 * a, b.
	 */
	private FieldMetadata[] removeDuplicates(FieldMetadata[] fields) {
		Set<String> names = new HashSet<String>();
		List<FieldMetadata> result = new ArrayList<FieldMetadata>();
		for (FieldMetadata field : fields) {
			if (!names.contains(field.getName().getValue())) {
				result.add(field);
				names.add(field.getName().getValue());
			}
		}

		return result.toArray(new FieldMetadata[result.size()]);
	}

	/**
	 * Builds a new list of fields from the set of selected fields. It applies
	 * the following rules:
	 * <ol>
	 * <li>If there are no problems, the new list contains all the selected
	 * fields in the order of selection</li>
	 * <li>If duplicates are present, they are handled according to the
	 * selected {@link MergeProblemResolution}.</li>
	 * </ol>
	 * 
	 * @return a list of <code>FieldMetadata</code>
	 */
	public Collection<FieldMetadata> getMergeResult() {
		Collection<FieldMetadata> sourceFieldsToMerge = new LinkedList<FieldMetadata>(getSourceFields());
		FieldMetadata[] sourceFields = sourceFieldsToMerge.toArray(new FieldMetadata[0]);
		Collection<FieldMetadata> result = new LinkedList<FieldMetadata>();
		Set<MergeProblem> conflicts = findProblems(sourceFieldsToMerge);

		// This is a preview only, and fields are not renamed here even for RENAME_DUPLICATES. A
		// conflict with no resolution yields an empty result. Without a conflict, any other
		// problem (empty selection or invalid name) also yields an empty result.
		if (conflicts.contains(MergeProblem.FIELD_NAME_CONFLICT)) {
			MergeProblemResolution resolution = findResolution(MergeProblem.FIELD_NAME_CONFLICT);
			if (resolution == MergeProblemResolution.SKIP_DUPLICATES) {
				FieldMetadata[] targetFields = removeDuplicates(sourceFields);
				Collections.addAll(result, targetFields);
			} else if (resolution == MergeProblemResolution.RENAME_DUPLICATES || resolution == MergeProblemResolution.MANUAL) {
				Collections.addAll(result, sourceFields);
			}
		} else if (conflicts.isEmpty()) {
			Collections.addAll(result, sourceFields);
		}

		return result;
	}

	private FieldMetadata[] renameDuplicates(FieldMetadata[] fields) {
		List<String> names = new ArrayList<String>();
		for (FieldMetadata field : fields) {
			names.add(field.getName().getValue());
		}

		String[] uniqueNames = StringUtils.getUniqueNames(names);

		// Element i of the unique names renames fields[i], so the names must line up with the
		// array by index. The array is changed in place.
		for (int i = 0; i < uniqueNames.length; i++) {
			fields[i].setName(new ExString(uniqueNames[i]));
		}

		return fields;
	}

	private FieldMetadata[] resolveDuplicates(FieldMetadata[] fields) {
		FieldMetadata[] result = fields;

		// Re-checks the given fields, but only the name-conflict part of the result is used.
		// MANUAL and a missing resolution leave duplicates as they are.
		Set<MergeProblem> conflicts = findProblems(Arrays.asList(fields));

		if (conflicts.contains(MergeProblem.FIELD_NAME_CONFLICT)) {
			MergeProblemResolution resolution = findResolution(MergeProblem.FIELD_NAME_CONFLICT);
			if (resolution == MergeProblemResolution.SKIP_DUPLICATES) {
				result = removeDuplicates(fields);
			} else if (resolution == MergeProblemResolution.RENAME_DUPLICATES) {
				result = renameDuplicates(fields);
			}
		}

		return result;
	}

	private FieldMetadata[] reparentFields(FieldMetadata[] fields, FieldMetadata newParent) {
		// newParent must already belong to a metadata, since its parent metadata is copied to
		// every field.
		for (FieldMetadata field : fields) {
			field.setParentField(newParent);
			field.setParentMetadata(newParent.getParentMetadata());
		}

		return fields;
	}

	public boolean hasUnresolvedProblems() {
		// Removing from the EnumSet while iterating it is allowed, because EnumSet iterators are
		// weakly consistent and never throw ConcurrentModificationException.
		Set<MergeProblem> problemsCopy = EnumSet.copyOf(problems);
		for (MergeProblem problem : problemsCopy) {
			if (findResolution(problem) != null && findResolution(problem).isFinal()) {
				problemsCopy.remove(problem);
			}
		}

		return problemsCopy.size() != 0;
	}

	public boolean hasUnhandledProblems() {
		Set<MergeProblem> problemsCopy = EnumSet.copyOf(problems);
		for (MergeProblem problem : problemsCopy) {
			if (findResolution(problem) != null) {
				problemsCopy.remove(problem);
			}
		}

		return problemsCopy.size() != 0;
	}

	/**
	 * Validates the metadata being merged. That is, merging cannot proceed
	 * unless the following conditions are met:
	 * <ol>
	 * <li>There is at least one field to merge</li>
	 * <li>Each field must have a unique name</li>
	 * <li>The metadata name must be valid</li>
	 * </ol>
	 * 
	 * @return <code>true</code> if validation passes
	 */
	protected boolean validateMerge() {
		// Refreshes both the problem set and conflictingNames from the current source fields. Call
		// it again after the selection or the name changes.
		problems.clear();
		problems.addAll(findProblems(sourceFields));
		collectConflicts(sourceFields);

		return problems.size() == 0;
	}

	/**
	 * Generates an <code>GraphMetadata</code> object from the list of
	 * <code>FieldMetadata</code> so the user may preview and edit the merged
	 * metadata. The result is stored internally.
	 */
	public void buildMergedMetadata() {

		// The return value is ignored. Only problems with no resolution at all stop the build, so
		// MANUAL conflicts and USE_DEFAULT names still go through.
		validateMerge();
		if (hasUnhandledProblems()) {
			mergedMetadata = null;
			return;
		}

		GraphMetadata newMetadata = new GraphMetadata(null);
		FieldMetadata record = new FieldMetadata(newMetadata, null);
		record.setName(new ExString(metadataName));
		// The typed name is set first. It is replaced by a free recordNameN only when it is
		// invalid and USE_DEFAULT is chosen.
		if (problems.contains(MergeProblem.INVALID_METADATA_NAME) && resolutions.contains(MergeProblemResolution.USE_DEFAULT)) {
			record.setName(new ExString(MetadataUtils.getDefaultRecordName(graph)));
		}
		record.setType(new ExString("delimited"));
		record.setPropertyValue("fieldDelimiter", new ExString("|"));
		record.setPropertyValue("recordDelimiter", new ExString(MetadataUtils.getDefaultRecordDelimiter()));
		newMetadata.getFields().add(record);

		// The source set's iteration order becomes the field order of the new record. Reparenting
		// and renaming below touch only the copies, never the source fields.
		FieldMetadata[] fieldsArray = new LinkedList<FieldMetadata>(sourceFields).toArray(new FieldMetadata[sourceFields.size()]);

		// Clone the metadata so we don't alter the originals.
		FieldMetadata[] fieldsArrayCopy = MetadataUtils.createCopy(fieldsArray);

		// Change the fields' parents to match the new metadata
		fieldsArrayCopy = reparentFields(fieldsArrayCopy, record);
		// Remove or rename duplicates
		fieldsArrayCopy = resolveDuplicates(fieldsArrayCopy);

		record.getChildFields().addAll(Arrays.asList(fieldsArrayCopy));

		this.mergedMetadata = newMetadata;
	}

	public GraphMetadata getMergedMetadata() {
		return mergedMetadata;
	}

	public MergeProblemResolution getResolution(MergeProblem problem) {
		for (MergeProblemResolution resolution : resolutions) {
			if (resolution.forProblem() == problem) {
				return resolution;
			}
		}

		return null;
	}

	public String getMetadataName() {
		return metadataName;
	}

	public void setMetadataName(String newMetadataName) {
		this.metadataName = newMetadataName;
	}

	public Set<FieldMetadata> getSourceFields() {
		return sourceFields;
	}

	public void setSourceFields(Set<FieldMetadata> metadataToMerge) {
		this.sourceFields = metadataToMerge;
	}

	public void setConflictingNames(Map<String, Set<FieldMetadata>> conflictingNames) {
		this.conflictingNames = conflictingNames;
	}

	public Set<MergeProblem> getProblems() {
		return problems;
	}

	public void setProblems(Set<MergeProblem> problems) {
		this.problems = problems;
	}

}
