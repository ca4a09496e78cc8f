/*
 * Walks a tree-writer mapping as a visitor and records each field reference it finds in attribute,
 * value, comment, CDATA and wildcard elements, together with the element that uses it. Container
 * nodes tagged with an input port push that port onto a stack while their subtree is visited, so
 * references inside resolve against the ports of the enclosing containers. The wildcard validator
 * holds that same stack object, so it sees the same ports at each point of the walk. Call
 * collectMappings with the tag map, then read getCollectedFields; references that do not resolve
 * to a field are dropped.
 */
package com.tordarel.gui;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.CDataSection;
import org.aldetec.component.tree.writer.model.design.CollectionNode;
import org.aldetec.component.tree.writer.model.design.Comment;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.model.design.Value;
import org.aldetec.component.tree.writer.model.design.WildcardAttribute;
import org.aldetec.component.tree.writer.model.design.WildcardNode;
import org.aldetec.component.tree.writer.util.AbstractVisitor;
import org.aldetec.component.tree.writer.util.DataFieldMetadataWrapper;
import org.aldetec.component.tree.writer.util.MappingTagger;
import org.aldetec.component.tree.writer.xml.XmlMappingValidator;
import org.aldetec.exception.AldetecException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Traverses the mapping and collects field references (see {@link DataFieldMetadataWrapper}) along with
 * the {@link AbstractNode} instances they are used in.<br>
 * <br>
 * Field references that cannot be resolved are ignored.
 */
public class MappingFieldCollector extends AbstractVisitor {
	/**
	 * This exact stack instance is handed to the validator in the constructor, so reassigning it
	 * would leave the validator on a stale stack.
	 */
	private Stack<Integer> portStack = new Stack<Integer>(); // available input ports; accumulates as we enter inputs
	
	private Map<Integer,DataRecordMetadata> inputMetadata; // available input ports AND their metadata
	
	private WildcardFieldValidator validator; // helper validator for wildcard nodes
	
	/**
	 * Set by collectMappings; visitContainer reads it, so collectMappings must run before any
	 * container is visited.
	 */
	private Map<ContainerNode, MappingTagger.Tag> tagMap; // tags of container nodes, identifying their input ports
	
	private List<MappingFieldReference> collectedFields = new LinkedList<MappingFieldReference>(); // results
	
	/**
	 * Holds a reference to the actual field, along with the model element that uses it in the mapping
	 */
	public static class MappingFieldReference {
		private DataFieldMetadataWrapper field; // the field
		private AbstractNode modelElement; // the element that uses the field
		
		private MappingFieldReference(DataFieldMetadataWrapper field, AbstractNode modelElement) {
			this.field = field;
			this.modelElement = modelElement;
		}
		public DataFieldMetadataWrapper getField() {
			return field;
		}
		public AbstractNode getModelElement() {
			return modelElement;
		}
	}
	
	/**
	 * Its available ports are the collector's live port stack, so the ports it can match change as
	 * the collector enters and leaves tagged containers.
	 */
	private static class WildcardFieldValidator extends XmlMappingValidator {

		public WildcardFieldValidator(Map<Integer, DataRecordMetadata> inPorts, Stack<Integer> availablePorts) {
			super(inPorts, false);
			this.availablePorts = availablePorts; // note we're sharing the same collection here
		}
		
		@Override
		public Set<DataFieldMetadataWrapper> gatherAndValidateAvailableFields(String includeString, String excludeString, AbstractNode wildcard) {
			return super.gatherAndValidateAvailableFields(includeString, excludeString, wildcard);
		}
		
	}
	
	/**
	 * 
	 * @param inputData input ports and their metadata
	 */
	public MappingFieldCollector(Map<Integer, DataRecordMetadata> inputData) {
		this.inputMetadata = inputData;
		validator = new WildcardFieldValidator(inputData, portStack);
	}
	
	/**
	 * Performs traversal of the mapping and collects field references
	 * @param tagMap
	 */
	public void collectMappings(Map<ContainerNode, MappingTagger.Tag> tagMap) {
		// Clearing first makes a repeated call replace the earlier results instead of appending to
		// them.
		this.tagMap = tagMap;
		collectedFields.clear();
		mapping.visit(this);
	}
	
	@Override
	public void visit(Attribute element) throws Exception {
		String valueString = element.getProperty(MappingProperty.VALUE);
		if (valueString == null) {
			return;
		}
		
		addFieldsFromValue(element, valueString);	
	}
	
	@Override
	public void visit(ObjectNode element) throws Exception {
		visitContainer(element);
	}
	
	@Override
	public void visit(CollectionNode element) throws Exception {
		visitContainer(element);
	}
	
	private void visitContainer(ContainerNode element) throws Exception {
		
		// Returning here before any push keeps the port stack balanced.
		if (isInRecursion()) {
			return;
		}
		
		// A port is pushed only when the container has a tag with a non-null port index; otherwise
		// port stays null and the pop below is skipped. For example, a collection tagged with port
		// 2 inside an object tagged with port 0 leaves the stack as [0, 2] while the collection's
		// children are visited.
		Integer port = null;
		if (tagMap.containsKey(element)) {
			port = tagMap.get(element).getPortIndex();
			if (port != null) {
				portStack.push(port);
			}
		}
		
		// Object nodes go through visitObject; any other container only has its children visited.
		if (element instanceof ObjectNode) {
			visitObject((ObjectNode) element);
		} else if (element instanceof ContainerNode) {
			visitChildren(element);
		} else {
			throw new AldetecException("Unexpected container node class " + element.getClass().getName());
		}
		
		// Popping after the subtree is finished restores the stack the parent container saw.
		if (port != null) {
			portStack.pop();
		}
	}
	
	@Override
	public void visit(Value element) throws Exception {
		String valueString = element.getProperty(MappingProperty.VALUE);
		if (valueString == null) {
			return;
		}
		
		// When the parent is simple, the reference is recorded against the parent, not against the
		// value node itself.
		addFieldsFromValue(element.getParent().isSimple() ? element.getParent() : element, valueString);
	}
	
	@Override
	public void visit(Comment comment) throws Exception {
		String value = comment.getProperty(MappingProperty.VALUE);
		if (value != null) {
			addFieldsFromValue(comment, value);
		}
	}
	
	@Override
	public void visit(CDataSection cdataSection) throws Exception {
		String value = cdataSection.getProperty(MappingProperty.VALUE);
		if (value != null) {
			addFieldsFromValue(cdataSection, value);
		}
	}
	
	@Override
	public void visit(WildcardNode element) throws Exception {
		addWildcardFields(element);
	}

	@Override
	public void visit(WildcardAttribute element) throws Exception {
		addWildcardFields(element);
	}
	
	private void addWildcardFields(AbstractNode element) {
		String includeString = element.getProperty(MappingProperty.INCLUDE);
		String excludeString = element.getProperty(MappingProperty.EXCLUDE);
		
		// With neither include nor exclude set, the wildcard selects no fields and the validator
		// is not called.
		if (includeString != null || excludeString != null) { // wildcard may not have any fields
			Set<DataFieldMetadataWrapper> fields = validator.gatherAndValidateAvailableFields(includeString, excludeString, element);
			
			for (DataFieldMetadataWrapper field : fields) {
				collectedFields.add(new MappingFieldReference(field, element));
			}
		}
	}
	

	private void addFieldsFromValue(AbstractNode element, String value) {
		List<ParsedFieldExpression> fields = parseValueExpression(value);
		
		for (ParsedFieldExpression parsedFieldExpression : fields) { 
			// The expression's port is resolved against the ports on the stack and the input
			// metadata; a null result means it does not resolve, and the reference is skipped.
			Integer inPortIndex = getFirstLocalPortIndex(parsedFieldExpression.getPort(), portStack, inputMetadata);
			if (inPortIndex == null) {
				continue;
			}
			
			DataFieldMetadata metadataField = null;
			DataRecordMetadata drMetadata = inputMetadata.get(inPortIndex);
			// If the resolved port has no metadata, metadataField stays null and the check below
			// drops the reference.
			int fieldPosition = 0;
			if (drMetadata != null) {
				fieldPosition = drMetadata.getFieldPosition(parsedFieldExpression.getFields());
				metadataField = drMetadata.getField(fieldPosition);
			}
			
			if (metadataField != null) { // don't include invalid or non-existing field references, just ignore them
				// The wrapper stores the port index and the field's position within that port's
				// record.
				DataFieldMetadataWrapper fieldWrapper = new DataFieldMetadataWrapper(inPortIndex, fieldPosition, metadataField, null); 
				collectedFields.add(new MappingFieldReference(fieldWrapper, element));
			}
		}
	}
	

	/**
	 * Returns the live list, not a copy; the next collectMappings call clears and refills it.
	 */
	public List<MappingFieldReference> getCollectedFields() {
		return collectedFields;
	}

}
