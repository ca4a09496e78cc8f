package com.tordarel.gui;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.aldetec.component.tree.writer.model.design.TreeWriterMapping;
import org.aldetec.component.tree.writer.util.AbstractMappingValidator;
import org.aldetec.component.tree.writer.util.MappingTagger;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Provides the UI parts of a tree writer mapping.
 */
public interface MappingViewerFactory extends KeySelectionListener, ToolBarContributor {

	/**
	 * Creates label provider for left part of the mapping view.
	 * @param validator mapping validator or decorator
	 * @param tagger mapping item tagger
	 */
	public ColumnLabelProvider createLabelProvider(AbstractMappingValidator validator, MappingTagger tagger);

	/**
	 * Creates label provider for left part of the mapping view and sets a 
	 * map of mapping items.
	 * @param validator mapping validator or decorator
	 * @param tagger mapping item tagger
	 * @param mappedItems
	 */
	public ColumnLabelProvider createLabelProvider(AbstractMappingValidator validator, MappingTagger tagger, Map<java.lang.Object, MappingEntry> mappedItems);

	/**
	 * Create {@link ColumnLabelProvider} for editing.
	 * 
	 * @param validator mapping validator or decorator
	 * @param tagger mapping item tagger
	 */
	public ColumnLabelProvider createEditLabelProvider(AbstractMappingValidator validator, MappingTagger tagger);

	/**
	 * Creates content provider for mapping viewer
	 */
	public IContentProvider createContentProvider();

	/**
	 * Creates card (UI editor for an individual mapping item).
	 * @param validator mapping validator or decorator
	 * @param tagger mapping item tagger
	 * @param metadata available source metadata
	 * @param mapping mapping (document)
	 */
	public MappingPropertySourceProvider createPropertySourceProvider(AbstractMappingValidator validator, MappingTagger tagger, List<DataRecordMetadata> metadata, TreeWriterMapping mapping);


	/**
	 * Creates mapping validator (or decorator) that validates modifications of the mapping.
	 * @param metadataByPort available source metadata
	 * @param fileMode true if the mapping is for file and false if it is for port
	 */
	public AbstractMappingValidator createMappingValidator(Map<java.lang.Integer, DataRecordMetadata> metadataByPort, boolean fileMode);

	/**
	 * Creates drop adapter for tree mapping view (used within one editor)
	 * @param viewer
	 * @param tagger mapping item tagger 
	 * @param metadata available source metadata
	 */
	public ViewerDropAdapter createDropAdapter(Viewer viewer, MappingTagger tagger, List<DataRecordMetadata> metadata);

	/**
	 * Create drop adapter that can be registered to standard SWT textfield.
	 * @param viewer output text viewer
	 * @param metadata available source metadata 
	 * @return drop target adapter
	 */
	public DropTargetAdapter createTextDropAdapter(TextViewer viewer, List<DataRecordMetadata> metadata);

	/**
	 * The exact differences between editable, mapping-enabled and read-only belong to the
	 * implementations.
	 */
	public boolean isEditable();
	
	public boolean isMappingEnabled();
	
	public boolean isReadOnly();
	
	/**
	 * Connects the tagger to the given selection provider.
	 */
	public void bindSelection(MappingTagger tagger, ISelectionProvider selectionProvider);
	
	public void contributeMenu(IMenuManager manager, ISelection selection);
	
	/**
	 * Fills the tool bar with the specified mapping-specific tool bar items.
	 */
	public void contributeToolBar(IToolBarManager toolBarManager);

	public boolean isDirty();

	public void updateMenu(IMenuManager manager, ISelection structuredSelection);
	
	/**
	 * The parameter name is as it stands. It receives any ModelListener.
	 */
	public void addListener(ModelListener fireModelChanged);

	public void removeListener(ModelListener fireModelChanged);
	
	/**
	 * Stack that mapping edit commands run on, such as DeleteNodeCommand, so that undo works.
	 */
	public CommandStack getCommandStack();
}
