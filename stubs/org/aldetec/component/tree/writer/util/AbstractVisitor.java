// Stand-in for the engine's AbstractVisitor: walks a tree-writer mapping node by node; subclasses override the visits they need.
package org.aldetec.component.tree.writer.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.Attribute;
import org.aldetec.component.tree.writer.model.design.CDataSection;
import org.aldetec.component.tree.writer.model.design.CollectionNode;
import org.aldetec.component.tree.writer.model.design.Comment;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.model.design.TemplateEntry;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.component.tree.writer.model.design.Value;
import org.aldetec.component.tree.writer.model.design.WildcardAttribute;
import org.aldetec.component.tree.writer.model.design.WildcardNode;
import org.aldetec.metadata.DataRecordMetadata;

public abstract class AbstractVisitor {

	private static final Pattern FIELD_REF = Pattern.compile("\\$(?:(\\w+)\\.)?(\\w+)");

	/** A field reference of a value: "$port.field" or "$field". */
	public static class ParsedFieldExpression {
		private final String port, fields;

		public ParsedFieldExpression(String port, String fields) {
			this.port = port;
			this.fields = fields;
		}

		public String getPort() { return port; }
		public String getFields() { return fields; }
	}

	protected TreeWriterMapping mapping;
	private final Deque<AbstractNode> path = new ArrayDeque<AbstractNode>();

	public void setMapping(TreeWriterMapping mapping) {
		this.mapping = mapping;
	}

	/** Calls the visit method of the node's class. */
	public void visit(AbstractNode node) throws Exception {
		path.push(node);
		try {
			if (node instanceof ObjectNode) visit((ObjectNode) node);
			else if (node instanceof CollectionNode) visit((CollectionNode) node);
			else if (node instanceof TemplateEntry) visitChildren((ContainerNode) node);
			else if (node instanceof Attribute) visit((Attribute) node);
			else if (node instanceof Value) visit((Value) node);
			else if (node instanceof Comment) visit((Comment) node);
			else if (node instanceof CDataSection) visit((CDataSection) node);
			else if (node instanceof WildcardNode) visit((WildcardNode) node);
			else if (node instanceof WildcardAttribute) visit((WildcardAttribute) node);
		} finally {
			path.pop();
		}
	}

	public void visit(ObjectNode element) throws Exception { visitObject(element); }
	public void visit(CollectionNode element) throws Exception { visitChildren(element); }
	public void visit(Attribute element) throws Exception { }
	public void visit(Value element) throws Exception { }
	public void visit(Comment element) throws Exception { }
	public void visit(CDataSection element) throws Exception { }
	public void visit(WildcardNode element) throws Exception { }
	public void visit(WildcardAttribute element) throws Exception { }

	/** Visits the element's wildcard attribute, attributes and children. */
	protected void visitObject(ObjectNode element) throws Exception {
		if (element.getWildcardAttribute() != null) visit((AbstractNode) element.getWildcardAttribute());
		for (Attribute a : element.getAttributes()) visit((AbstractNode) a);
		visitChildren(element);
	}

	protected void visitChildren(ContainerNode element) throws Exception {
		for (AbstractNode child : new ArrayList<AbstractNode>(element.getChildren())) visit(child);
	}

	/** Whether the node being visited is already being visited further up. */
	protected boolean isInRecursion() {
		AbstractNode current = path.peek();
		int count = 0;
		for (AbstractNode n : path) {
			if (n == current) count++;
		}
		return count > 1;
	}

	public static List<ParsedFieldExpression> parseValueExpression(String value) {
		List<ParsedFieldExpression> result = new ArrayList<ParsedFieldExpression>();
		Matcher m = FIELD_REF.matcher(value);
		while (m.find()) result.add(new ParsedFieldExpression(m.group(1), m.group(2)));
		return result;
	}

	/** The innermost available port matching the port reference (number or metadata name; any port for null), or null. */
	public static Integer getFirstLocalPortIndex(String port, Stack<Integer> availablePorts, Map<Integer, DataRecordMetadata> inPorts) {
		for (int i = availablePorts.size() - 1; i >= 0; i--) {
			Integer p = availablePorts.get(i);
			DataRecordMetadata md = inPorts.get(p);
			if (port == null || port.equals(String.valueOf(p)) || md != null && port.equals(md.getName())) return p;
		}
		return null;
	}
}
