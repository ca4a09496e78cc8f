/*
 * Bundles the tree-writer mapping with its tagger, validator and input record metadata so they
 * travel together as one object. Each field has a plain getter and setter, and the constructor
 * takes all four at once; nothing is copied or checked, so callers share the same objects.
 */
package com.tordarel.gui;

import java.util.List;

import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.component.tree.writer.util.AbstractMappingValidator;
import org.aldetec.component.tree.writer.util.MappingTagger;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Object which holds all resources needed for tree mapping and its persistence
 * 
 *
 */
public class MappingContext {
	private TreeWriterMapping mapping;
	private MappingTagger tagger;
	private AbstractMappingValidator validator;
	/**
	 * The list is stored as given, so changes made by the caller show through getInputMetadata.
	 */
	private List<DataRecordMetadata> inputMetadata;

	public MappingContext(TreeWriterMapping mapping, MappingTagger tagger, 
			AbstractMappingValidator validator, List<DataRecordMetadata> inputMetadata) {
		this.mapping = mapping;
		this.tagger = tagger;
		this.validator = validator;
		this.inputMetadata = inputMetadata;
	}

	public TreeWriterMapping getMapping() {
		return mapping;
	}

	public void setMapping(TreeWriterMapping mapping) {
		this.mapping = mapping;
	}

	public MappingTagger getTagger() {
		return tagger;
	}

	public void setTagger(MappingTagger tagger) {
		this.tagger = tagger;
	}

	public AbstractMappingValidator getValidator() {
		return validator;
	}

	public void setValidator(AbstractMappingValidator validator) {
		this.validator = validator;
	}

	public List<DataRecordMetadata> getInputMetadata() {
		return inputMetadata;
	}

	public void setInputMetadata(List<DataRecordMetadata> inputMetadata) {
		this.inputMetadata = inputMetadata;
	}
}
