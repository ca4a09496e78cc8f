/*
 * Answers Eclipse help context requests by mapping context IDs under the docs plug-in prefix to
 * sets of related help topics. IDs for the transform, CTL and filter editor dialogs carry a
 * component type after "#", which is slotted into that dialog's fixed topic list. IDs with
 * "COMPONENT_" plus a type get a single topic for that component. Each context is built on first
 * request and cached per component type, so repeated requests return the same object; any other ID
 * yields null.
 */
package com.tordarel.gui.help;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.help.AbstractContextProvider;
import org.eclipse.help.IContext;
import org.eclipse.help.IHelpResource;

public class HelpContextProvider extends AbstractContextProvider {
	
	/**
	 * Prefixes both the context IDs matched in getContext and the hrefs built by HelpResource.
	 */
	private static final String BASE_ID = "com.tordarel.gui.docs";
	
	/**
	 * Cache held per instance, unlike the static dialog topic sets, which all provider instances
	 * share.
	 */
	private final ComponentContexts componentContexts = new ComponentContexts();
	
	// To change the order of topics in the Help dialog, change the positions of the HelpResource items in the respective array initializers below. 
	// The null item marks the position where the component topic is placed in the dialog.
	private static final TopicSetContexts transformEditorContexts = new TopicSetContexts(new IHelpResource[] {
			new HelpResource("docs/transform-editor.html", "Transform Editor"),
			null,
			new HelpResource("docs/ctl2.html", "CTL2"),
			new HelpResource("docs/language-reference-ctl2.html", "CTL2 Language Reference"),
			new HelpResource("docs/functions-reference-ctl2.html", "CTL2 Functions Reference"),
	});

	private static final TopicSetContexts transformEditorCtlContexts = new TopicSetContexts(new IHelpResource[] {
			null,
			new HelpResource("docs/functions-reference-ctl2.html", "CTL2 Functions Reference"),
			new HelpResource("docs/language-reference-ctl2.html", "CTL2 Language Reference"),
			new HelpResource("docs/ctl2.html", "CTL2"),
			new HelpResource("docs/transform-editor.html", "Transform Editor"),
	});

	private static final TopicSetContexts filterEditorContexts = new TopicSetContexts(new IHelpResource[] {
			new HelpResource("docs_tutorial/setting-extfilter.html", "Transform Editor"),
			null,
			new HelpResource("docs/functions-reference-ctl2.html", "CTL2 Functions Reference"),
			new HelpResource("docs/language-reference-ctl2.html", "CTL2 Language Reference"),
			new HelpResource("docs/ctl2.html", "CTL2"),
	});
	
	private static class HelpResource implements IHelpResource {

		private final String href;
		private final String label;

		public HelpResource(String href, String label) {
			// Hrefs are prefixed with the plugin ID. For example, "docs/ctl2.html" becomes
			// "/com.tordarel.gui.docs/docs/ctl2.html".
			this.href = '/' + BASE_ID + '/' + href;
			this.label = label;
		}
		
		public String getHref() {
			return href;
		}

		public String getLabel() {
			return label;
		}
		
	}
	
	/**
	 * Builds single-topic contexts for plain component IDs, with no description text.
	 */
	private static class ComponentContexts {

		private final Map<String, IContext> contexts = new HashMap<>();
		
		public IContext getOrCreateContext(String componentType) {
			if (contexts.containsKey(componentType)) {
				return contexts.get(componentType);
			} else {
				// For example, "EXT_FILTER" gives the label "ext_filter", the page "extfilter" and
				// the href "docs/extfilter.html", which HelpResource turns into
				// "/com.tordarel.gui.docs/docs/extfilter.html".
				String label = componentType.toLowerCase();
				String pageName = label.replace("_", "");
				String href = String.format("docs/%s.html", pageName);
				HelpResource resource = new HelpResource(href, label);
				HelpContext context = new HelpContext(new IHelpResource[] { resource }, null);
				contexts.put(componentType, context);
				return context;
			}
		}
	}
	
	private static class HelpContext implements IContext {

		private final IHelpResource[] resources;
		private final String text;
		
		public HelpContext(IHelpResource[] resources, String text) {
			this.resources = resources;
			this.text = text;
		}
		
		@Override
		public IHelpResource[] getRelatedTopics() {
			return resources;
		}
		
		@Override
		public String getText() {
			return this.text;
		}
		
	}
	
	/**
	 * Holds one dialog's ordered topic list, with a null slot that is filled for each component
	 * type when that type's context is first built.
	 */
	private static class TopicSetContexts {
		
		private final IHelpResource[] resources;
		private final int componentTopicIndex;
		private final Map<String, IContext> contexts = new HashMap<>();
		
		public TopicSetContexts(IHelpResource[] resources) {
			this.resources = resources;
			// If several items are null, the last one becomes the component slot; the constructor
			// throws if there is none.
			int foundComponentTopicIndex = -1;
			for (int i = 0; i < resources.length; i++) {
				if (resources[i] == null) {
					foundComponentTopicIndex = i;
				}
			}
			if (foundComponentTopicIndex == -1) {
				throw new IllegalArgumentException("One item in the resources array has to be null");
			}
			this.componentTopicIndex = foundComponentTopicIndex;
		}
		
		/**
		 * A cached context is returned as it is; otherwise one is built and stored for later
		 * requests.
		 */
		public IContext getOrCreateContext(String componentType) {
			if (contexts.containsKey(componentType)) {
				return contexts.get(componentType);
			} else {
				return createComponentContext(componentType);
			}
		}
		
		private IContext createComponentContext(String componentType) {
			// Cloning keeps the shared template array and its null slot intact, so each component
			// type gets its own filled copy. For example, "EXT_FILTER" in filterEditorContexts
			// puts "docs/extfilter.html", labelled "Component EXT_FILTER", in the second position.
			IHelpResource[] resourcesCopy = resources.clone();
			resourcesCopy[componentTopicIndex] = new HelpResource("docs/" + componentType.toLowerCase().replace("_", "") + ".html", "Component " + componentType);
			HelpContext context = new HelpContext(resourcesCopy, "Select a topic from the list below.");
			contexts.put(componentType, context);
			return context;
		}
	}
	
	@Override
	public IContext getContext(String id, String locale) {
		// Because each prefix ends in "#", IDs starting "TransformEditorDialogCTL#" do not match
		// this first check.
		if (id.startsWith(BASE_ID + ".TransformEditorDialog#")) {
			// take the component type following "#" and get the corresponding context
			String componentType = id.substring(id.indexOf('#') + 1);
			return transformEditorContexts.getOrCreateContext(componentType);
		}
		if (id.startsWith(BASE_ID + ".TransformEditorDialogCTL#")) {
			// take the component type following "#" and get the corresponding context
			String componentType = id.substring(id.indexOf('#') + 1);
			return transformEditorCtlContexts.getOrCreateContext(componentType);
		}
		if (id.startsWith(BASE_ID + ".FilterEditorDialog#")) {
			// take the component type following "#" and get the corresponding context
			String componentType = id.substring(id.indexOf('#') + 1);
			return filterEditorContexts.getOrCreateContext(componentType);
		}
		// For example, "com.tordarel.gui.docs.COMPONENT_REFORMAT" gives the component type
		// "REFORMAT".
		if (id.startsWith(BASE_ID + ".COMPONENT_")) {
			// get the component type from id and get the corresponding context
			String componentType = id.substring(BASE_ID.length() + ".COMPONENT_".length());
			return componentContexts.getOrCreateContext(componentType);
		}
		// IDs that have none of these prefixes get no context from this provider.
		return null;
	}
	
	@Override
	public String[] getPlugins() {
		return null;
	}

}
