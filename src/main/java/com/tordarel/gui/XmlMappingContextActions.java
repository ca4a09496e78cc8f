/*
 * Builds the tree mapping editor's editing actions and serves helper objects for it. bindSelection
 * fills a map from string IDs to undo, redo, remove and add-node actions, each add action tied to
 * a child, before or after position and to the inherited command stack. contributeMenu builds a
 * context menu from that map for the first selected node, contributeToolBar installs a fixed
 * toolbar with its entries disabled, and updateToolBar re-enables entries and swaps the two
 * attribute slots per selection. The map is empty until bindSelection runs, so it must come before
 * the contribute, update and key calls.
 */
package com.tordarel.gui;

import com.tordarel.gui.utils.IconRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.aldetec.component.tree.writer.model.design.AbstractNode;
import org.aldetec.component.tree.writer.model.design.ContainerNode;
import org.aldetec.component.tree.writer.model.design.ObjectNode;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.component.tree.writer.util.AbstractMappingValidator;
import org.aldetec.component.tree.writer.util.MappingTagger;
import org.aldetec.component.tree.writer.xml.XmlMappingValidator;
import org.aldetec.metadata.DataRecordMetadata;

public class XmlMappingContextActions extends UndoRedoSupport {
	
	public ColumnLabelProvider createLabelProvider(AbstractMappingValidator validator, MappingTagger tagger) {
		return new MappingTreeLabelProvider(validator, tagger);
	}

	public IContentProvider createContentProvider() {
		return new TreeWriterContentProvider();
	}
	
	/**
	 * Bundles mapping, tagger, validator and input metadata into one MappingContext, and also
	 * hands over this object and the same inherited commandStack the actions use.
	 */
	public MappingPropertySourceProvider createPropertySourceProvider(AbstractMappingValidator validator, MappingTagger tagger, List<DataRecordMetadata> inputMetadata, TreeWriterMapping mapping) {
		return new PropertySourceProvider(new MappingContext(mapping, tagger, validator, inputMetadata), this, commandStack);
	}

	public AbstractMappingValidator createMappingValidator(Map<Integer, DataRecordMetadata> inputMatedata, boolean oneRecordPerFile) {
		return new XmlMappingValidator(inputMatedata, oneRecordPerFile);
	}

	/**
	 * The drop policy receives the same commandStack as the menu and toolbar actions.
	 */
	public ViewerDropAdapter createDropAdapter(Viewer viewer, MappingTagger tagger, List<DataRecordMetadata> inputMetadata) {
		return new MappingDropPolicy(viewer, commandStack, this, inputMetadata, tagger);
	}

	public DropTargetAdapter createTextDropAdapter(TextViewer viewer, List<DataRecordMetadata> inputMetadata) {
		return new MetadataDropListener(viewer, inputMetadata);
	}

	/**
	 * These four answers are fixed and depend neither on the mapping nor on the selection.
	 */
	public boolean isEditable() {
		return true;
	}

	public boolean isMappingEnabled() {
		return false;
	}
	
	public boolean isReadOnly() {
		return true;
	}

	public boolean isDirty() {
		return true;
	}
	
	private static final String WILDCARD_ELEMENT_LABEL = "Wildcard Element";

	/**
	 * Also serves as the id of the wildcard attribute toolbar slot, which replaceToolBarItem looks
	 * up by action text.
	 */
	private static final String WILDCARD_ATTRIBUTE_LABEL = "Wildcard Attribute";
	
	private static final String TEXT_NODE_LABEL = "Text Node";
	
	private static final String ELEMENT_LABEL = "Element";

	/**
	 * Also serves as the id of the attribute toolbar slot. replaceToolBarItem finds the slot by an
	 * action's text, so both attribute actions must keep exactly this text.
	 */
	private static final String ATTRIBUTE_LABEL = "Attribute";
	
	private static final String NAMESPACE_LABEL = "Namespace";

	private static final String REMOVE_LABEL = "Remove";

	private static final String COMMENT_LABEL = "Comment";

	private static final String CDATA_LABEL = "CDATA Section";

	/**
	 * Keyed by the *_ID constants and by ActionFactory's undo and redo ids. Every lookup in the
	 * menu, toolbar and key code expects the key to be present, so these methods depend on
	 * addActions having run.
	 */
	private Map<String, IAction> actions = new HashMap<String, IAction>();

	/**
	 * These are map keys only. Each ID names one action instance, so the child, before and after
	 * variants of a node kind are separate actions with separate enabled states.
	 */
	private static final String AGGREGATE_ATTRIBUTE_CHILD_ID = "AddAggregateAttributeChild";
	private static final String AGGREGATE_ATTRIBUTE_AFTER_ID = "AddAggregateAttributeAfter";
	private static final String ADD_ELEMENT_CHILD_ID = "AddElementChild";
	private static final String ADD_ELEMENT_BEFORE_ID = "AddElementBefore";

	private static final String ADD_ELEMENT_AFTER_ID = "AddElementAfter";
	private static final String ADD_TEXT_CHILD_ID = "AddTextChild";
	private static final String ADD_TEXT_BEFORE_ID = "AddTextBefore";
	private static final String ADD_TEXT_AFTER_ID = "AddTextAfter";
	private static final String ADD_CDATA_CHILD_ID = "AddCDataChild";
	private static final String ADD_CDATA_BEFORE_ID = "AddCDataBefore";
	private static final String ADD_CDATA_AFTER_ID = "AddCDataAfter";
	private static final String ADD_NAMESPACE_CHILD_ID = "AddNamespaceChild";
	private static final String ADD_NAMESPACE_AFTER_ID = "AddNamespaceAfter";
	private static final String ADD_ATTRIBUTE_CHILD_ID = "AddAttributeChild";
	private static final String ADD_ATTRIBUTE_AFTER_ID = "AddAttributeAfter";
	private static final String ADD_AGGREGATE_ELEMENTS_CHILD_ID = "AddAggregateElementsChild";
	private static final String ADD_AGGREGATE_ELEMENTS_BEFORE_ID = "AddAggregateElementsBefore";
	private static final String ADD_AGGREGATE_ELEMENTS_AFTER_ID = "AddAggregateElementsAfter";
	private static final String ADD_COMMENT_CHILD_ID = "AddCommentChild";
	private static final String ADD_COMMENT_BEFORE_ID = "AddCommentBefore";
	private static final String ADD_COMMENT_AFTER_ID = "AddCommentAfter";
	private static final String ADD_RELATION_CHILD_ID = "AddRelationChild";
	private static final String ADD_RELATION_AFTER_ID = "AddRelationAfter";

	/**
	 * One key serves the menu's remove entry, the toolbar's remove button and the Delete key, so
	 * all three share one action and one enabled state.
	 */
	private static final String REMOVE_MODEL_ELEMENT_ID = "RemoveModelElement";

	private void releaseActions() {
	}
	
    /**
     * The inherited binding runs first, then every action is built against the same selection
     * provider. A second call replaces each map entry with a new action instance.
     */
    @Override
    public void bindSelection(MappingTagger tagger, ISelectionProvider selectionProvider) {
    	super.bindSelection(tagger, selectionProvider);
        addActions(tagger, selectionProvider);
    }
    
    private void addActions(MappingTagger tagger, ISelectionProvider selectionProvider){
    	// The undo and redo actions come from the superclass and are stored under ActionFactory
    	// ids, so menu and toolbar code read them from the same map.
    	actions.put(ActionFactory.UNDO.getId(), undoAction);
    	actions.put(ActionFactory.REDO.getId(), redoAction);
    	
    	// Each add action receives this object, the selection provider, the shared command stack
    	// and a DropPosition of CHILD, BEFORE or AFTER relative to the selected node.
    	IAction action = new AddChildElementAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.CHILD);
    	action.setText(ELEMENT_LABEL);
    	action.setToolTipText("Add Child Element");
    	action.setImageDescriptor(IconRegistry.getDescriptor("icons/xml_add_child_element.png"));
    	actions.put(ADD_ELEMENT_CHILD_ID, action);
    	
    	// Before variants get only text: only contributeMenu uses them, and the toolbar never
    	// does.
    	action = new AddChildElementAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.BEFORE);
    	action.setText(ELEMENT_LABEL);
    	actions.put(ADD_ELEMENT_BEFORE_ID, action);
    	
    	action = new AddChildElementAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.AFTER);
    	action.setText(ELEMENT_LABEL);
    	action.setToolTipText("Add Sibling Element After");
    	action.setImageDescriptor(IconRegistry.getDescriptor("icons/xml_add_sibling_element.png"));
    	actions.put(ADD_ELEMENT_AFTER_ID, action);        	

    	// Among the actions built here, only the wildcard ones also receive the tagger.
    	action = new AddWildcardAction(this, selectionProvider, tagger, commandStack, SelectionAction2.DropPosition.CHILD);
    	action.setText(WILDCARD_ELEMENT_LABEL);
    	action.setToolTipText("Add (child) Wildcard Element");
    	action.setImageDescriptor(IconRegistry.getDescriptor("icons/xml_add_child_wildcard_element.png"));
    	actions.put(ADD_AGGREGATE_ELEMENTS_CHILD_ID, action);
    	
        action = new AddWildcardAction(this, selectionProvider, tagger, commandStack, SelectionAction2.DropPosition.BEFORE);
        action.setText(WILDCARD_ELEMENT_LABEL);
        actions.put(ADD_AGGREGATE_ELEMENTS_BEFORE_ID, action);
    	
        action = new AddWildcardAction(this, selectionProvider, tagger, commandStack, SelectionAction2.DropPosition.AFTER);
        action.setText(WILDCARD_ELEMENT_LABEL);
        actions.put(ADD_AGGREGATE_ELEMENTS_AFTER_ID, action);
        
        // This child variant is built with a null position. The after variant below has the same
        // text, tooltip and icon, so the wildcard attribute toolbar slot looks the same whichever
        // variant it holds.
        action = new InsertWildcardAction(this, selectionProvider, tagger, commandStack, null);
    	action.setText(WILDCARD_ATTRIBUTE_LABEL);
    	action.setToolTipText("Add Wildcard Attribute");
    	action.setImageDescriptor(IconRegistry.getDescriptor("icons/xml_add_wildcard_attribute.png"));
    	actions.put(AGGREGATE_ATTRIBUTE_CHILD_ID, action);
    	
    	action = new InsertWildcardAction(this, selectionProvider, tagger, commandStack, SelectionAction2.DropPosition.AFTER);
    	action.setText(WILDCARD_ATTRIBUTE_LABEL);
    	action.setToolTipText("Add Wildcard Attribute");
    	action.setImageDescriptor(IconRegistry.getDescriptor("icons/xml_add_wildcard_attribute.png"));
    	actions.put(AGGREGATE_ATTRIBUTE_AFTER_ID, action);
    	
    	// Both binding actions take a workbench shared image instead of one from IconRegistry.
    	// updateToolBar sets their enabled state, but neither is placed on the toolbar.
    	action = new AddRelationAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.AFTER);
    	action.setText("Binding");
        action.setToolTipText("Add binding");
        action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ELCL_SYNCED"));
    	actions.put(ADD_RELATION_AFTER_ID, action);
    	
    	action = new AddRelationAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.CHILD);
    	action.setText("Binding");
    	action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_ELCL_SYNCED"));
        action.setToolTipText("Add binding");
    	actions.put(ADD_RELATION_CHILD_ID, action);
        
        // The child and after attribute variants are built from different classes and have
        // different tooltips, but they share text and icon. The shared text is what lets
        // replaceToolBarItem swap one for the other in the attribute slot.
        action = new AddAttributeAction2(this, selectionProvider, commandStack, SelectionAction2.DropPosition.CHILD);
    	action.setText(ATTRIBUTE_LABEL);
    	action.setToolTipText("Add Child Attribute");
    	action.setImageDescriptor(IconRegistry.getDescriptor("icons/xml_add_attribute.png"));
    	actions.put(ADD_ATTRIBUTE_CHILD_ID, action);
    	
    	action = new AddAttributeAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.AFTER);
    	action.setText(ATTRIBUTE_LABEL);
    	action.setToolTipText("Add Attribute");
    	action.setImageDescriptor(IconRegistry.getDescriptor("icons/xml_add_attribute.png"));
    	actions.put(ADD_ATTRIBUTE_AFTER_ID, action);
        
    	// The namespace, text, CDATA and comment actions carry text only; they appear in context
    	// menus and never on the toolbar.
    	action = new AddNamespaceAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.CHILD);
        action.setText(NAMESPACE_LABEL);
        actions.put(ADD_NAMESPACE_CHILD_ID, action);
        
        action = new AddNamespaceAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.AFTER);
        action.setText(NAMESPACE_LABEL);
        actions.put(ADD_NAMESPACE_AFTER_ID, action);

    	action = new AddValueAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.CHILD);
    	action.setText(TEXT_NODE_LABEL);
    	actions.put(ADD_TEXT_CHILD_ID, action);
        
        action = new AddValueAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.BEFORE);
        action.setText(TEXT_NODE_LABEL);
        actions.put(ADD_TEXT_BEFORE_ID, action);
        
    	action = new AddValueAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.AFTER);
    	action.setText(TEXT_NODE_LABEL);
    	actions.put(ADD_TEXT_AFTER_ID, action);
    	
    	action = new InsertCDataAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.CHILD);
    	action.setText(CDATA_LABEL);
    	actions.put(ADD_CDATA_CHILD_ID, action);
    	
    	action = new InsertCDataAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.AFTER);
    	action.setText(CDATA_LABEL);
    	actions.put(ADD_CDATA_AFTER_ID, action);
    	
    	action = new InsertCDataAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.BEFORE);
    	action.setText(CDATA_LABEL);
    	actions.put(ADD_CDATA_BEFORE_ID, action);
    	
    	// Its enabled state, set by updateToolBar, also decides whether the Delete key in
    	// handleKey runs it.
    	action = new DeleteSelectedAction(this, selectionProvider, commandStack);
        action.setText(REMOVE_LABEL);
        action.setToolTipText(REMOVE_LABEL);
        action.setImageDescriptor(IconRegistry.getDescriptor("icons/remove-16.png"));
        actions.put(REMOVE_MODEL_ELEMENT_ID, action);
        
    	action = new InsertCommentAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.CHILD);
    	action.setText(COMMENT_LABEL);
    	actions.put(ADD_COMMENT_CHILD_ID, action);
    	
    	action = new InsertCommentAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.BEFORE);
    	action.setText(COMMENT_LABEL);
    	actions.put(ADD_COMMENT_BEFORE_ID, action);
    	
    	action = new InsertCommentAction(this, selectionProvider, commandStack, SelectionAction2.DropPosition.AFTER);
    	action.setText(COMMENT_LABEL);
    	actions.put(ADD_COMMENT_AFTER_ID, action);
    }
    
    /**
     * Builds the menu on the given manager in three named groups: undo and redo first, then add
     * submenus chosen from the first selected node's type, then remove.
     */
    public void contributeMenu(final IMenuManager manager, final ISelection selection){
    	manager.add(new GroupMarker("group.undo"));
    	manager.appendToGroup("group.undo", actions.get(ActionFactory.UNDO.getId()));
    	manager.appendToGroup("group.undo", actions.get(ActionFactory.REDO.getId()));
    	
    	// An empty selection stops here, so the menu holds only undo and redo and no remove entry.
    	if(selection.isEmpty()){
    		return;
    	}
        // A non-tree selection, or a first element that is not an AbstractNode, skips the add
        // submenus but still reaches the remove entry at the end. Only the first selected element
        // shapes the menu.
        if(selection instanceof ITreeSelection){
            ITreeSelection treeSelection = (ITreeSelection) selection;
            Object object = treeSelection.getFirstElement();
            if(object instanceof AbstractNode){
            	AbstractNode typedObject = (AbstractNode) object;
            	short type = typedObject.getType();
                manager.add(new Separator("group.assist"));
                
                // The property submenu appears for every type except comment, CDATA, text value
                // and wildcard element. Property-like types (namespace, wildcard attribute,
                // attribute, relation) get after variants, and other types get child variants.
                // Example: an ATTRIBUTE node gets attribute, namespace, wildcard attribute and
                // binding, all placed after it, while a WILDCARD_ATTRIBUTE gets the same list
                // minus the wildcard attribute.
                if (type != AbstractNode.COMMENT && type != AbstractNode.CDATA && type != AbstractNode.VALUE && type != AbstractNode.WILDCARD_ELEMENT){
                	MenuManager propertySubMenu = new MenuManager("Add Property");
                    manager.appendToGroup("group.assist", propertySubMenu);
                    if(type != AbstractNode.NAMESPACE && type != AbstractNode.WILDCARD_ATTRIBUTE && type != AbstractNode.ATTRIBUTE && type != AbstractNode.RELATION){
                    	propertySubMenu.add(actions.get(ADD_ATTRIBUTE_CHILD_ID));
                    	propertySubMenu.add(actions.get(ADD_NAMESPACE_CHILD_ID));
                    	propertySubMenu.add(actions.get(AGGREGATE_ATTRIBUTE_CHILD_ID));
                    	propertySubMenu.add(actions.get(ADD_RELATION_CHILD_ID));
                    }else{
                    	propertySubMenu.add(actions.get(ADD_ATTRIBUTE_AFTER_ID));
                    	propertySubMenu.add(actions.get(ADD_NAMESPACE_AFTER_ID));
                    	// Type WILDCARD_ATTRIBUTE gets no wildcard attribute after it.
                    	if (type != AbstractNode.WILDCARD_ATTRIBUTE) {
                    		propertySubMenu.add(actions.get(AGGREGATE_ATTRIBUTE_AFTER_ID));
                    	}
                    	propertySubMenu.add(actions.get(ADD_RELATION_AFTER_ID));
                    }
                }

                // Only types ELEMENT and COLLECTION can take child content.
                if (type == AbstractNode.ELEMENT || type == AbstractNode.COLLECTION) {
                	// The child submenu offers element, wildcard element, text, CDATA and comment.
                	// Attributes and namespaces come through the property submenu instead.
                	MenuManager childSubMenu = new MenuManager("Add Child");
                	manager.appendToGroup("group.assist", childSubMenu);

                	childSubMenu.add(actions.get(ADD_ELEMENT_CHILD_ID));
                	childSubMenu.add(actions.get(ADD_AGGREGATE_ELEMENTS_CHILD_ID));
                	childSubMenu.add(actions.get(ADD_TEXT_CHILD_ID));
                	childSubMenu.add(actions.get(ADD_CDATA_CHILD_ID));
                	childSubMenu.add(actions.get(ADD_COMMENT_CHILD_ID));
                }
                
                // Both sibling submenus are added for every node type but filled only for the
                // types checked below, so for an ATTRIBUTE, NAMESPACE, RELATION or
                // WILDCARD_ATTRIBUTE node they stay empty.
                MenuManager beforeSubMenu =  new MenuManager("Add Sibling Before");
                manager.appendToGroup("group.assist", beforeSubMenu);
                
                MenuManager afterSubMenu =  new MenuManager("Add Sibling After");
                manager.appendToGroup("group.assist", afterSubMenu);

                // Siblings offered are element, wildcard element, text, CDATA and comment; no
                // attribute or namespace siblings appear here.
                if(type == AbstractNode.WILDCARD_ELEMENT || type == AbstractNode.ELEMENT || type == AbstractNode.COLLECTION || type == AbstractNode.TEMPLATE_ENTRY || type == AbstractNode.VALUE || type == AbstractNode.COMMENT || type == AbstractNode.CDATA){
                	
                	beforeSubMenu.add(actions.get(ADD_ELEMENT_BEFORE_ID));
	                beforeSubMenu.add(actions.get(ADD_AGGREGATE_ELEMENTS_BEFORE_ID));
                	beforeSubMenu.add(actions.get(ADD_TEXT_BEFORE_ID));
                	beforeSubMenu.add(actions.get(ADD_CDATA_BEFORE_ID));
                	beforeSubMenu.add(actions.get(ADD_COMMENT_BEFORE_ID));
                	
                	afterSubMenu.add(actions.get(ADD_ELEMENT_AFTER_ID));
                	afterSubMenu.add(actions.get(ADD_AGGREGATE_ELEMENTS_AFTER_ID));
                	afterSubMenu.add(actions.get(ADD_TEXT_AFTER_ID));
                	afterSubMenu.add(actions.get(ADD_CDATA_AFTER_ID));
                	afterSubMenu.add(actions.get(ADD_COMMENT_AFTER_ID));
                }
            }
        }

        // Remove is appended whatever its enabled state. That state comes from updateToolBar, so
        // the entry is greyed out when updateToolBar left it disabled.
        manager.add(new Separator("group.edit"));
	    manager.appendToGroup("group.edit", actions.get(REMOVE_MODEL_ELEMENT_ID));
    }
    
    /**
     * The order of the add calls is the order of the buttons on the bar.
     */
    public void contributeToolBar(IToolBarManager toolBarManager) {
		toolBarManager.add(actions.get(ActionFactory.UNDO.getId()));
		toolBarManager.add(actions.get(ActionFactory.REDO.getId()));
		toolBarManager.add(actions.get(ADD_ELEMENT_CHILD_ID));
		toolBarManager.add(actions.get(ADD_AGGREGATE_ELEMENTS_CHILD_ID));
		toolBarManager.add(actions.get(ADD_ELEMENT_AFTER_ID));
		// The two attribute slots are wrapped in items whose ids equal the action texts, so
		// replaceToolBarItem can later find them by id and put in the child or the after variant.
		ContributionItem attributeChildItem = new ActionContributionItem(actions.get(ADD_ATTRIBUTE_CHILD_ID));
		attributeChildItem.setId(ATTRIBUTE_LABEL);
		toolBarManager.add(attributeChildItem);
		attributeChildItem = new ActionContributionItem(actions.get(AGGREGATE_ATTRIBUTE_CHILD_ID));
		attributeChildItem.setId(WILDCARD_ATTRIBUTE_LABEL);
		toolBarManager.add(attributeChildItem);
		toolBarManager.add(actions.get(REMOVE_MODEL_ELEMENT_ID));
		// Every entry except undo and redo starts disabled until updateToolBar first sees a
		// selection. The after attribute variants are disabled too, though they are not on the bar
		// yet.
		actions.get(ADD_ELEMENT_CHILD_ID).setEnabled(false);
		actions.get(ADD_AGGREGATE_ELEMENTS_CHILD_ID).setEnabled(false);
		actions.get(ADD_ELEMENT_AFTER_ID).setEnabled(false);
		actions.get(ADD_ATTRIBUTE_CHILD_ID).setEnabled(false);
		actions.get(ADD_ATTRIBUTE_AFTER_ID).setEnabled(false);
		actions.get(AGGREGATE_ATTRIBUTE_AFTER_ID).setEnabled(false);
		actions.get(AGGREGATE_ATTRIBUTE_CHILD_ID).setEnabled(false);
		actions.get(REMOVE_MODEL_ELEMENT_ID).setEnabled(false);
	}
	
	/**
	 * Recomputes enabled state from the first selected node. Every managed add and remove action
	 * is disabled first, then only those that fit the node's type and position are enabled again,
	 * and the attribute slots are swapped to the matching variant.
	 */
	public void updateToolBar(final ISelection selection, final IToolBarManager toolBarManager){
		actions.get(ADD_ELEMENT_CHILD_ID).setEnabled(false);
		actions.get(ADD_AGGREGATE_ELEMENTS_CHILD_ID).setEnabled(false);
		actions.get(ADD_ELEMENT_AFTER_ID).setEnabled(false);
		actions.get(ADD_ATTRIBUTE_CHILD_ID).setEnabled(false);
		actions.get(ADD_ATTRIBUTE_AFTER_ID).setEnabled(false);
		actions.get(AGGREGATE_ATTRIBUTE_CHILD_ID).setEnabled(false);
		actions.get(AGGREGATE_ATTRIBUTE_AFTER_ID).setEnabled(false);
		actions.get(REMOVE_MODEL_ELEMENT_ID).setEnabled(false);
		actions.get(ADD_RELATION_CHILD_ID).setEnabled(false);
		actions.get(ADD_RELATION_AFTER_ID).setEnabled(false);
    	// An empty selection, a non-tree selection or a non-node element leaves all of them
    	// disabled.
    	if(selection.isEmpty() || !(selection instanceof ITreeSelection)){
    		return;
    	}
    	Object object = ((ITreeSelection) selection).getFirstElement();
    	if(!(object instanceof AbstractNode)){
    		return;
    	}
    	AbstractNode typedObject = (AbstractNode) object;
    	short type = typedObject.getType();
    	
    	// Example: an ELEMENT with no wildcard attribute and no binding, whose parent is an
    	// ELEMENT without a binding, ends with these enabled: element child, wildcard element
    	// child, attribute child and wildcard attribute child (both slots swapped), binding child,
    	// binding after, attribute after and element after, plus remove if its parent has a
    	// parent.
    	if(type == AbstractNode.ELEMENT || type == AbstractNode.COLLECTION){
    		actions.get(ADD_ELEMENT_CHILD_ID).setEnabled(true);
    		actions.get(ADD_AGGREGATE_ELEMENTS_CHILD_ID).setEnabled(true);
    		if(type == AbstractNode.ELEMENT){
    			replaceToolBarItem(ADD_ATTRIBUTE_CHILD_ID, toolBarManager);
    			// Only an ELEMENT reaches this cast. If the element already has a wildcard
    			// attribute, the wildcard slot keeps whatever variant it held, and that variant
    			// was disabled at the top.
    			if(((ObjectNode)typedObject).getWildcardAttribute() == null){
    				replaceToolBarItem(AGGREGATE_ATTRIBUTE_CHILD_ID, toolBarManager);
    			}
    			if(((ObjectNode)typedObject).getRelation() == null){
    				actions.get(ADD_RELATION_CHILD_ID).setEnabled(true);
    			}
    		}
    	}
    	// The node must have a parent here. Under an ELEMENT parent, an ATTRIBUTE swaps both
    	// attribute slots to their after variants, and any child may add a binding after it while
    	// the parent has none.
    	if(typedObject.getParent().getType() == AbstractNode.ELEMENT){
    		ContainerNode parentElement = typedObject.getParent();
    		if(type == AbstractNode.ATTRIBUTE){
    			replaceToolBarItem(ADD_ATTRIBUTE_AFTER_ID, toolBarManager);
    			replaceToolBarItem(AGGREGATE_ATTRIBUTE_AFTER_ID, toolBarManager);
    		}
    		if(parentElement.getRelation() == null){
				actions.get(ADD_RELATION_AFTER_ID).setEnabled(true);
    		}
    	}
    	// Remove is enabled only when the parent itself has a parent, so a direct child of a
    	// parentless top container cannot be removed this way.
    	if(typedObject.getParent().getParent() != null){
	    	actions.get(REMOVE_MODEL_ELEMENT_ID).setEnabled(true);
    	}
    	switch(type){
			case AbstractNode.ELEMENT:
				// No break follows, so type ELEMENT also enables the element after action from the next
				// group.
				actions.get(ADD_ATTRIBUTE_AFTER_ID).setEnabled(true);
			case AbstractNode.WILDCARD_ELEMENT:
			case AbstractNode.COLLECTION:
			case AbstractNode.TEMPLATE_ENTRY:
			case AbstractNode.VALUE:
			case AbstractNode.COMMENT:
			case AbstractNode.CDATA:
				actions.get(ADD_ELEMENT_AFTER_ID).setEnabled(true);
				break;
			// Under an ELEMENT parent, replaceToolBarItem has already enabled this action. Under
			// any other parent it is enabled here, but the slot is not swapped, so the toolbar may
			// still show the child variant.
			case AbstractNode.ATTRIBUTE:
				actions.get(ADD_ATTRIBUTE_AFTER_ID).setEnabled(true);
				break;
			// Other types, such as NAMESPACE, WILDCARD_ATTRIBUTE and RELATION, enable nothing in
			// this switch.
			default:
				break;
		}
    }

	/**
	 * Enables the action and puts it into the toolbar slot whose id equals the action's text,
	 * replacing the variant that sat there. The new item keeps that id so the next swap finds it
	 * again. The manager must be a ContributionManager for the cast to succeed.
	 */
	private void replaceToolBarItem(String toolBarId, final IToolBarManager toolBarManager) {
		IAction action = actions.get(toolBarId);
		action.setEnabled(true);
		ContributionItem item = new ActionContributionItem(action);
		item.setId(action.getText());
		((ContributionManager)toolBarManager).replaceItem(action.getText(), item);
	}
    
	public void dispose() {
    	releaseActions();
	}
    
	/**
	 * The superclass sees the key first. Delete then runs remove only if updateToolBar left it
	 * enabled, so the Delete key removes exactly what the remove button would.
	 */
	@Override
	public void handleKey(KeyEvent e, ISelection selection) {
		super.handleKey(e, selection);
		// 127 is the Delete key
		if(e.keyCode == '\u007F' && !selection.isEmpty()){
			IAction removeAction = actions.get(REMOVE_MODEL_ELEMENT_ID);
			if(removeAction.isEnabled()){
				removeAction.run();
				dispose();
			}
		}
	}

}
