/*
 * Holds the localized texts for the new-graph wizard and its name page as public static String
 * fields, which NLS.initializeMessages fills once, when the class loads, by matching each field
 * name to a key in the bundle named by BUNDLE_NAME.
 */
package com.tordarel.gui.wizard.graph;

import org.eclipse.osgi.util.NLS;

public class GraphWizardMessages extends NLS {
	/**
	 * Must match the base name of the properties bundle that holds the keys for the fields below.
	 */
	private static final String BUNDLE_NAME = "com.tordarel.gui.wizard.graph.GraphWizardMessages"; //$NON-NLS-1$
	
	// New ETL Graph wizard
	public static String NewGraphWizard_newETLGraphWizard;
	public static String NewGraphWizard_newGraph;
	public static String NewGraphWizard_failedToCreateGraph;
	/**
	 * The wizard appends the exception message directly after this text, so any separator must be
	 * part of the text itself.
	 */
	public static String NewGraphWizard_IOError;
	public static String NewGraphWizard_failedToCreateGraphFile;
	
	// New Graph Name page
	public static String NewGraphNamePage_ETLGraphLabel;
	/**
	 * Passed through MessageFormat.format with the graph label as the only argument, for both the
	 * page title and the page name.
	 */
	public static String NewGraphNamePage_createNewLabel;
	public static String NewGraphNamePage_setNameDescription;
	public static String NewGraphNamePage_graphNameMissing;
	public static String NewGraphNamePage_invalidGraphName;
	public static String NewGraphNamePage_unknownPageFollows;
	public static String NewGraphNamePage_project;
	public static String NewGraphNamePage_name;
	public static String NewGraphNamePage_description;
	public static String NewGraphNamePage_inclusionOfParamsFromExternalFile;
	public static String NewGraphNamePage_parametersFile;
	public static String NewGraphNamePage_browse;
	public static String NewGraphNamePage_parameterDoesNotExist;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, GraphWizardMessages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private GraphWizardMessages() {}
}
