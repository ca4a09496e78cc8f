// Stand-in for the engine's AbstractMappingValidator: collects the problems of a mapping per node and property.
package org.aldetec.component.tree.writer.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.exception.ConfigurationStatus.Severity;
import org.aldetec.metadata.DataRecordMetadata;

public abstract class AbstractMappingValidator {

	protected final Map<Integer, DataRecordMetadata> inPorts;
	protected Stack<Integer> availablePorts = new Stack<Integer>();
	protected TreeWriterMapping mapping;
	private final Map<AbstractNode, Map<MappingProperty, SortedSet<MappingError>>> errorsMap = new LinkedHashMap<AbstractNode, Map<MappingProperty, SortedSet<MappingError>>>();
	private int maxErrors = Integer.MAX_VALUE, maxWarnings = Integer.MAX_VALUE, errorsCount, warningsCount;

	protected AbstractMappingValidator(Map<Integer, DataRecordMetadata> inPorts) {
		this.inPorts = inPorts;
	}

	public void setMapping(TreeWriterMapping mapping) {
		this.mapping = mapping;
	}

	public abstract void validate();

	/** Forgets the problems of an earlier run. */
	protected void clear() {
		errorsMap.clear();
		errorsCount = warningsCount = 0;
		availablePorts.clear();
	}

	/** Records a problem unless the limit of its severity is reached. */
	protected void addProblem(AbstractNode node, MappingProperty property, String message, Severity severity) {
		if (severity == Severity.ERROR ? errorsCount >= maxErrors : warningsCount >= maxWarnings) return;
		if (severity == Severity.ERROR) errorsCount++;
		else warningsCount++;
		Map<MappingProperty, SortedSet<MappingError>> byProperty = errorsMap.get(node);
		if (byProperty == null) errorsMap.put(node, byProperty = new HashMap<MappingProperty, SortedSet<MappingError>>());
		SortedSet<MappingError> errors = byProperty.get(property);
		if (errors == null) byProperty.put(property, errors = new TreeSet<MappingError>());
		errors.add(new MappingError(message, severity));
	}

	public Map<AbstractNode, Map<MappingProperty, SortedSet<MappingError>>> getErrorsMap() {
		return errorsMap;
	}

	public int getErrorsCount() {
		return errorsCount;
	}

	public void setMaxErrors(int maxErrors) {
		this.maxErrors = maxErrors;
	}

	public void setMaxWarnings(int maxWarnings) {
		this.maxWarnings = maxWarnings;
	}
}
