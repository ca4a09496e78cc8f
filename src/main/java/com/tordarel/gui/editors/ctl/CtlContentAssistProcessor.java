/*
 * Supplies Eclipse content-assist proposals for CTL source: input and output record and field
 * references, dictionary entries, global variables, functions, constants, keywords and type names.
 * computeCompletionProposals passes the document and caret offset to getAllProposals, which reads
 * the token before the caret and chooses the groups to offer. After "dictionary." it offers only
 * dictionary entries, and after a "$" only metadata references; otherwise it offers every group in
 * a fixed order, with all but the metadata group sorted by display text. Record data comes from
 * the metadata provider, dictionary entries from the graph, and variable and function declarations
 * from the AST stored by setRootNode, which must have been set for those two groups to appear.
 * Output references are offered only when the processor was built as a full transform, and the
 * static helpers parseReference, createRecordProposal and createFieldProposals are public and need
 * no instance.
 */
package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.BuiltinFunction;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;
import org.aldetec.ctl.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.ctl.ASTnode.CLVFImportSource;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFStartExpression;
import org.aldetec.ctl.ASTnode.CLVFVariableDeclaration;
import org.aldetec.ctl.ASTnode.Node;
import org.aldetec.ctl.ASTnode.SimpleNode;
import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.extensions.TLFunctionDescriptor;
import org.aldetec.ctl.extensions.TLFunctionPluginRepository;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * Content proposals for $fields, variables, functions, constants and dictionary entries in CTL.
 * 
 */
public class CtlContentAssistProcessor implements IContentAssistProcessor {

	/**
	 * Loaded once when the class is initialized and shared by every instance; the separate in and
	 * out images let the user tell input records and fields from output ones in the proposal list.
	 */
	private static final Image FUNCTION_ICON = IconRegistry.getImage("icons/ctl/function.gif");
	private static final Image VARIABLE_ICON = IconRegistry.getImage("icons/ctl/variable.gif");
	private static final Image KEYWORD_ICON = IconRegistry.getImage("icons/ctl/keyword.gif");
	private static final Image IN_METADATA_ICON = IconRegistry.getImage("icons/ctl/in_metadata.png");
	private static final Image OUT_METADATA_ICON = IconRegistry.getImage("icons/ctl/out_metadata.png");
	private static final Image IN_FIELD_ICON = IconRegistry.getImage("icons/ctl/in_field.gif");
	private static final Image OUT_FIELD_ICON = IconRegistry.getImage("icons/ctl/out_field.gif");
	private static final Image DICTIONARY_ICON = IconRegistry.getImage("icons/dictionary-16.png");

	/**
	 * Typing '$' or '.' lets the JFace content assistant open proposals without an explicit
	 * request, which fits references such as $in.0.name.
	 */
	private static final char[] AUTO_ACTIVATION_CHARS = new char[] { '$', '.' };
	
	
	/**
	 * Parsed CTL tree; stays null until setRootNode is called, and while it is null the variable
	 * and declared-function groups are always empty.
	 */
	private SimpleNode rootNode;
	
	/**
	 * Queried anew on every metadata request, so proposals follow whatever records the provider
	 * holds at that moment.
	 */
	private IMetadataProvider metadataProvider;
	/**
	 * Source of dictionary entries; may be null, in which case no dictionary proposals are made.
	 */
	private ETLGraph graph;
	/**
	 * When false, output records are never listed and a "$out." prefix yields no metadata
	 * proposals at all.
	 */
	private boolean fullTransform;

	/**
	 * getMetadataProposals strips these with substring(4) and substring(5), so those numbers must
	 * stay equal to the lengths of the first two prefixes.
	 */
	private static final String IN_PREFIX = "$in.";
	private static final String OUT_PREFIX = "$out.";
	private static final String DICTIONARY_PREFIX = "dictionary.";
	
	/**
	 * Creates a processor that reads metadata from the given provider
	 * and dictionary entries from the given graph
	 * @param graph
	 * @param metadataProvider
	 * @param isFullTransform
	 */
	public CtlContentAssistProcessor(ETLGraph graph, IMetadataProvider metadataProvider, boolean isFullTransform) {
		this.graph = graph;
		this.metadataProvider = metadataProvider;
		this.fullTransform = isFullTransform;
	}

	/**
	 * Receives the AST of parsed CTL expression and stores it
	 */
	public void setRootNode(SimpleNode rootNode) {
		// Each later proposal request reads this tree; passing null switches off the variable and
		// declared-function proposals.
		this.rootNode = rootNode;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeCompletionProposals(org.eclipse.jface.text.ITextViewer, int)
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		IDocument document = viewer.getDocument();
		
		// The document is handed on whole because every helper rescans the text backwards from the
		// offset on its own.
		List<CompletionProposal> proposals = getAllProposals(document, offset);
		
		return proposals.toArray(new CompletionProposal[proposals.size()]);
	}
	
	/**
	 * Replaces the typed prefix rather than inserting after it: the range starts prefix.length()
	 * characters before the caret, and the caret lands after the full replacement. For example,
	 * prefix "$in.0.na" at offset 50 replaces the 8 characters from 42 with "$in.0.name".
	 */
	private CompletionProposal createProposal(String replaceString, String prefix, int offset, Image icon) {
		return new CompletionProposal(replaceString, offset - prefix.length(), prefix.length(), 
				replaceString.length(), icon, null, null, null);
	}
	
	/*
	 * <h4>Declaration overview</h4>
	 * <ul>
	 * <li> $in.0.fieldname</li>
	 * <li> $in.0</li>
	 * <li> $in.Customers</li>
	 * <li> $in.Customers.fieldname</li>
	 * </ul>
	 * Repeat all of the above with $out prefix
	 */
	private List<CompletionProposal> getMetadataProposals(IDocument document, int offset) {
		
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();

		// Returns null when the caret follows identifier text that is not led by '$', so plain
		// words such as "foo" get no record proposals; an empty prefix means the caret sits right
		// after a non-identifier character.
		String prefix = extractTokenPrefix(document.get(), offset);
		
		if (prefix == null) {
			return result;
		}
		
		// prefix without the (optional) initial $ sign
		String prefixWithoutDollar = prefix.isEmpty() ? "" : prefix.substring(1);

		List<DataRecordMetadata> inputMetadata = getInputMetadata();
		
		// Null slots are kept by the filter so that, for the slots kept, list index i still
		// matches the port number used in "$in.i".
		List<DataRecordMetadata> inputMD = filterFakedRecords(inputMetadata);
		
		List<DataRecordMetadata> outputMetadata = getOutputMetadata();
		// An empty list stands in for output records when they must not be offered, so the loops
		// below simply do nothing.
		List<DataRecordMetadata> outputMD = fullTransform ? filterFakedRecords(outputMetadata) : new ArrayList<DataRecordMetadata>();

		String relevantPart = null; // prefix without the (optional) initial $in., $out. or $ sign
		
		Boolean input = null;
		if (prefix.startsWith(IN_PREFIX)) {
			input = true;
			// "$in.Cust" gives relevantPart "Cust"; a bare "$" gives "" and an empty prefix also
			// gives "".
			relevantPart = prefix.substring(4);
		} else if (prefix.startsWith(OUT_PREFIX)) {
			if (!fullTransform) {
				return result;
			}
			input = false;
			relevantPart = prefix.substring(5);
		} else if (prefix.startsWith("$")) {
			relevantPart = prefix.substring(1);
		} else {
			relevantPart = "";
		}
		
		// True only for prefixes that name a direction with "$in." or "$out."; without it, the
		// text after '$' may match either direction, so "$0" is completed to "$in.0" and "$out.0".
		boolean haveDiscriminator = input != null;  

		// proposals for single $in.number and $out.number
		for (int i = 0; i < inputMD.size(); i++) {
			if (inputMD.get(i) == null) {
				continue;
			}
			String relevantPartReplacement = String.valueOf(i);
			String replaceString = IN_PREFIX + relevantPartReplacement;
			
			// Offering exactly what is already typed would be a proposal that changes nothing, so
			// it is skipped.
			if (replaceString.equals(prefix)) {
				continue;
			}
			Image icon = IN_METADATA_ICON;
			// Prefix "$1" does not lead "$in.1", but with no direction given "1".startsWith("1")
			// holds, so "$1" is replaced by "$in.1"; prefix "$in.0.f" matches neither test and no
			// port proposal is made.
			if (replaceString.startsWith(prefix) || !haveDiscriminator && relevantPartReplacement.startsWith(prefixWithoutDollar) ) {
				result.add(createProposal(replaceString, prefix, offset, icon));
			}
		}

		if (fullTransform) {
			for (int i = 0; i < outputMD.size(); i++) {
				if (outputMD.get(i) == null) {
					continue;
				}
				String relevantPartReplacement = String.valueOf(i);
				String replaceString = OUT_PREFIX + relevantPartReplacement;
				if (replaceString.equals(prefix)) {
					continue;
				}
				Image icon = OUT_METADATA_ICON;
				
				if (replaceString.startsWith(prefix) || !haveDiscriminator && relevantPartReplacement.startsWith(prefixWithoutDollar) ) {
					result.add(createProposal(replaceString, prefix, offset, icon));
				}
			}
		}
		

		// record name frequencies - count the number of
		// records having the same name
		Map<String,Integer> inputNameFrequencies = new HashMap<String,Integer>();
		// Counts decide whether a name identifies one record; a name shared by two ports must be
		// written by index instead.
		Map<String,Integer> outputNameFrequencies = new HashMap<String,Integer>();
		for (DataRecordMetadata md : inputMD) {
			if (md == null) {
				continue;
			}
			String name = md.getName();
			Integer count = inputNameFrequencies.get(name);
			if (count == null) {
				count = 0;
			}
			count++;
			inputNameFrequencies.put(name, count);
		}
		for (DataRecordMetadata md : outputMD) {
			if (md == null) {
				continue;
			}
			String name = md.getName();
			Integer count = outputNameFrequencies.get(name);
			if (count == null) {
				count = 0;
			}
			count++;
			outputNameFrequencies.put(name, count);
		}
		
		// An empty relevantPart ("", "$", "$in.", "$out.") gets only the port-number proposals
		// built above.
		if (!relevantPart.isEmpty()) {
			char firstChar = relevantPart.charAt(0);
			// proposals of record names; only offered
			// if the first character looks like the start of a name
			boolean isLetter = firstChar == '_' || Character.isLetter(firstChar);
			// A leading digit means the user is writing a port number, which the loops above
			// already handle, so record names are skipped.
			if (isLetter) {
				for (int i = 0; i < inputMD.size(); i++) {
					DataRecordMetadata md = inputMD.get(i);
					if (md == null) {
						continue;
					}

					String name = md.getName();
					Integer count = inputNameFrequencies.get(name);
					String relevantPartReplacement = name;
					String replaceString = IN_PREFIX + relevantPartReplacement;
					Image icon = IN_METADATA_ICON;
					if (haveDiscriminator &&  replaceString.startsWith(prefix) || !haveDiscriminator && relevantPartReplacement.startsWith(prefixWithoutDollar)) {
						// check if the name is unique
						if (count != null && count > 1) {
							// With two input records named "Orders" at ports 0 and 2, the user is
							// offered "$in.0" and "$in.2" instead of an ambiguous "$in.Orders".
							replaceString = IN_PREFIX + String.valueOf(i);
						}
						// Within this block this only holds for "$i" and "$in", the partial forms
						// of "$in."; typing "$i" thus gets no input-name proposals, while
						// "$out.items" can still be offered since "$out." does not start with
						// "$i".
						if (!IN_PREFIX.startsWith(prefix)) { // we don't want to have the prefix shrunk
							if (!replaceString.equals(prefix)) {
								result.add(createProposal(replaceString, prefix, offset, icon));	
							}
						}
					}
				}
				if (fullTransform) {
					for (int i = 0; i < outputMD.size(); i++) {
						DataRecordMetadata md = outputMD.get(i);
						if (md == null) {
							continue;
						}

						String name = md.getName();
						Integer count = outputNameFrequencies.get(name);
						String relevantPartReplacement = name;
						String replaceString = OUT_PREFIX + relevantPartReplacement;
						Image icon = OUT_METADATA_ICON;
						
						if (haveDiscriminator && replaceString.startsWith(prefix) || !haveDiscriminator && relevantPartReplacement.startsWith(prefixWithoutDollar)) {
							// check if the name is unique
							if (count != null && count > 1) {
								replaceString = OUT_PREFIX + String.valueOf(i);
							}
							if (!OUT_PREFIX.startsWith(prefix)) { // we don't want to have the prefix shrunk
								if (!replaceString.equals(prefix)) {
									result.add(createProposal(replaceString, prefix, offset, icon));
								}
							}
						}
					}
				}
			}
			
			// "field fully qualified" proposals
			// like $metadata_name.fieldname or $0.fieldname
			int dotIndex = relevantPart.indexOf('.');
			if (dotIndex >= 0) {
				String recordIdentifier = relevantPart.substring(0, dotIndex);
				String fieldIdentifier = relevantPart.substring(dotIndex + 1);
				
				if (!StringUtils.isEmpty(recordIdentifier)) {

					// Looked up by the typed identifier, so for a numeric identifier such as "0"
					// this is normally null and the index form is kept unchanged.
					Integer inputCount = inputNameFrequencies.get(recordIdentifier);

					// loop over input ports (may be multiple)
					for (int i = 0; i < inputMD.size(); i++) {
						DataRecordMetadata currentMD = inputMD.get(i);
						if (currentMD == null) {
							continue;
						}
						
						// Compared by name when the identifier starts with a letter or '_', and by
						// port index otherwise; "$in.Customers.id" matches every input record
						// named Customers, each of which is then rewritten to its own index if the
						// name repeats.
						String currentId = isLetter ? currentMD.getName() : String.valueOf(i); 
						if (recordIdentifier.equals(currentId)) {
							for (int j = 0; j < currentMD.getNumFields(); j++) {
								String name = currentMD.getField(j).getName();
								if (name.startsWith(fieldIdentifier)) {
									String relevantPartReplacement = recordIdentifier + "." + name;  
									String replaceString = IN_PREFIX + relevantPartReplacement;
									Image icon = IN_FIELD_ICON;
									// "$0.na" has no direction, so "$in.0.name" fails the first
									// test, but "0.name".startsWith("0.na") passes and "$0.na" is
									// replaced by the full "$in.0.name".
									if (replaceString.startsWith(prefix) || !haveDiscriminator && relevantPartReplacement.startsWith(prefixWithoutDollar)) {
										// replace $name.field by $0.field if name is not unique
										if (inputCount != null && inputCount > 1) {
											replaceString = IN_PREFIX + String.valueOf(i) + "." + name;
										}
										if (!replaceString.equals(prefix)) { // don't return what user already typed
											result.add(createProposal(replaceString, prefix, offset, icon));
										}
									}
								}
							}
						}
					}

					if (fullTransform) {
						Integer outputCount = outputNameFrequencies.get(recordIdentifier);

						// loop over output ports (may be multiple)
						for (int i = 0; i < outputMD.size(); i++) {
							DataRecordMetadata currentMD = outputMD.get(i);
							if (currentMD == null) {
								continue;
							}
							
							String currentId = isLetter ? currentMD.getName() : String.valueOf(i); 
							if (recordIdentifier.equals(currentId)) {
								for (int j = 0; j < currentMD.getNumFields(); j++) {
									String name = currentMD.getField(j).getName();
									if (name.startsWith(fieldIdentifier)) {
										String relevantPartReplacement = recordIdentifier + "." + name;  
										String replaceString = OUT_PREFIX + relevantPartReplacement;
										Image icon = OUT_FIELD_ICON;
										if (replaceString.startsWith(prefix) || !haveDiscriminator && relevantPartReplacement.startsWith(prefixWithoutDollar)) {
											// replace $name.field by $0.field if name is not unique
											if (outputCount != null && outputCount > 1) {
												replaceString = OUT_PREFIX + String.valueOf(i) + "." + name;
											}
											if (!replaceString.equals(prefix)) { // don't return what user already typed
												result.add(createProposal(replaceString, prefix, offset, icon));
											}
										}
									}
								}
							}
						}	
					}
					
				}
			}
		}
		
		return result;
	}

	
	private List<DataRecordMetadata> getInputMetadata() {
		// Converts the provider's input metadata to the engine's record list; list positions are
		// taken as port numbers later on.
		return metadataProvider.getInMetadata().toEngineMetadataList();
	}

	private List<DataRecordMetadata> getOutputMetadata() {
		return metadataProvider.getOutMetadata().toEngineMetadataList();
	}

	
	private List<CompletionProposal> getAllProposals(IDocument document, int offset) {
		// Groups are gathered separately and concatenated at the end so that each group stays
		// together in the popup.
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();

		String source = document.get();
		/* we have to find the necessary prefix and  
		 * then, based on it decide which proposals to add */
		// find the longest run of identifier characters, '.' and '$'
		String prefix = null;
		// extract start of the identifier, if meant as such 
		int index = offset - 1;
		// Unlike extractTokenPrefix, this scan also steps over '$', so the prefix keeps a leading
		// dollar sign that decides the branch below.
		while (isIndexInRange(index,source) && 
				(isIdentifierChar(source.charAt(index)) || source.charAt(index) == '.' ||	source.charAt(index) == '$')
			) {
			
			index--;
		}
		if (index >= 0) { // then we have found the prefix
			prefix = source.substring(index + 1, offset);
		} else {
			// Reached when the scan runs past the start of the text, including offset 0, and
			// leaves every group matching an empty prefix.
			prefix = "";
		}
		
		// identify the type of proposals according to the prefix
		List<CompletionProposal> dictionaries = getDictionaryProposals(prefix, offset); Collections.sort(dictionaries, new ProposalComparator());
		if (prefix.startsWith(DICTIONARY_PREFIX)) {
			return dictionaries;
		}
		
		List<CompletionProposal> metadata = getMetadataProposals(document, offset);
		// Metadata proposals are returned unsorted, in the order getMetadataProposals built them:
		// port numbers, then names, then fields.
		if (prefix.startsWith("$")) {
			return metadata;
		}
		
		List<CompletionProposal> variables = getVariableProposals(document, offset); Collections.sort(variables, new ProposalComparator());
		List<CompletionProposal> functions = new ArrayList<CompletionProposal>();
		// Plugin functions, functions declared in the code and built-in functions are merged
		// before sorting, so they interleave alphabetically by signature.
		functions.addAll(getTlFunctionProposals(document, offset));
		functions.addAll(getFunctionProposals(document, offset));
		functions.addAll(getHardcodedFunctionProposals(document, offset));
		Collections.sort(functions, new ProposalComparator());
		List<CompletionProposal> constants = getConstantProposals(document, offset); Collections.sort(constants, new ProposalComparator());	
		
		// order: metadata, variables, functions, constants, dictionaries
		result.addAll(metadata);
		result.addAll(variables);
		result.addAll(functions);
		result.addAll(constants);
		result.addAll(dictionaries);
		
		return result;
	}

	/**
	 * Build proposal list for dictionary entries
	 * @param prefix
	 * @param offset
	 * @return
	 */
	private List<CompletionProposal> getDictionaryProposals(String prefix, int offset) {
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		
		// getAllProposals always passes a non-null prefix; the check only guards other callers.
		if (prefix == null){
			return result;
		}
		
		// show all entries for prefix "dictionary." or another matching prefix
		if (DICTIONARY_PREFIX.startsWith(prefix) || prefix.startsWith(DICTIONARY_PREFIX)) {
			if (graph != null && graph.getDictionary() != null) {
				for (GraphDictEntry dictEntry : graph.getDictionary()) {
					String hint = DICTIONARY_PREFIX + dictEntry.getName();
					if (hint.startsWith(prefix)) {
						result.add(new CompletionProposal(hint, offset - prefix.length(), prefix.length(), 
								hint.length(), DICTIONARY_ICON, null, null, null));	
					}
				}
			}
		}
		return result;
	}

	
	/**
	 * Build proposal list for function declarations in the parsed code
	 * 
	 * @param document
	 * @param offset
	 * @return
	 */
	private List<CompletionProposal> getFunctionProposals(IDocument document, int offset) {
		
		// Null when the caret is inside a "$" reference, so no functions are offered there.
		String prefix = extractIdentifierPrefix(document.get(), offset);
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		
		if (prefix == null) {
			return result;
		}

		if (rootNode != null) {
			CtlScanner.FunctionDeclarationCollector declarationScanner = new CtlScanner.FunctionDeclarationCollector();
			List<CLVFFunctionDeclaration> functions;

			// Only these two root node kinds are visited; any other root yields no declared
			// functions.
			if (rootNode instanceof CLVFStart) {
				declarationScanner.visit((CLVFStart) rootNode, null);
			} else if (rootNode instanceof CLVFStartExpression) {
				declarationScanner.visit((CLVFStartExpression) rootNode, null);
			} else {
				return result;
			}

			functions = declarationScanner.getDeclarations();

			// for each function in global scope check if it starts with the prefix
			for (CLVFFunctionDeclaration functionDeclaration : functions) {

				String name = functionDeclaration.getName();

				if (!startsWithPrefix(name, prefix)) {
					continue;
				}

				// saving signature
				int paramCount = functionDeclaration.getParamCount();
				String[] paramTypes = new String[paramCount];
				// Only the first paramCount formal types are read, which assumes the declaration
				// reports at least that many.
				TLType[] formalParams = functionDeclaration.getFormalParameters();
				for (int i = 0; i < paramCount; i++) {
					paramTypes[i] = formalParams[i].name();
				}
				// Declared functions carry no return type in their proposal and never take extra
				// arguments.
				result.add(createFunctionProposal(prefix, offset, name, null, paramTypes, false));
			}
		}

		return result;
	}

	/**
	 * Build proposal list for hardcoded functions.
	 * 
	 * @param document
	 * @param offset
	 * @return
	 */
	private List<CompletionProposal> getHardcodedFunctionProposals(IDocument document, int offset) {

		String prefix = extractIdentifierPrefix(document.get(), offset);
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();

		if (prefix == null) {
			return result;
		}

		BuiltinFunction[] hardcodedFunctions = BuiltinFunction.getAll();

		for (BuiltinFunction function : hardcodedFunctions) {
			
			// skip transform function
			if (function.getName().equals(BuiltinFunction.TRANSFORM.getName())) {
				continue;
			}
			
			if (startsWithPrefix(function.getName(), prefix)) {
				CompletionProposal proposal = createFunctionProposal(prefix, offset, function.getName(),
						function.getReturnType(), function.getParamTypes(), function.hasMoreParams());
				result.add(proposal);
			}
		}

		return result;
	}

	/**
	 * Build proposal list for functions from plugins.
	 * 
	 * @param document
	 * @param offset
	 * @return
	 */
	private List<CompletionProposal> getTlFunctionProposals(IDocument document, int offset) {
		
		String prefix = extractIdentifierPrefix(document.get(), offset);
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		
		if (prefix == null) {
			return result;
		}

		// Each name maps to a list of overloads, and one proposal is made per overload, so a name
		// with three signatures appears three times.
		Map<String, List<TLFunctionDescriptor>> allFunctions = TLFunctionPluginRepository.getAllFunctions();

		for (String name : allFunctions.keySet()) {

			if (!startsWithPrefix(name, prefix)) {
				continue;
			}

			for (TLFunctionDescriptor functionPrototype : allFunctions.get(name)) {

				TLType[] formal = functionPrototype.getFormalParameters();
				String[] paramTypes = new String[formal.length];
				for (int i = 0; i < paramTypes.length; i++) {
					paramTypes[i] = formal[i].name(); 
				}
				
				CompletionProposal proposal = createFunctionProposal(prefix, offset, name, functionPrototype
						.getReturnType().name().toLowerCase(), paramTypes, functionPrototype.isVarArg());
				result.add(proposal);
			}
		}

		return result;
	}

	/**
	 * Callers have checked that functionName starts with prefix; the substring below depends on
	 * it.
	 */
	private static CompletionProposal createFunctionProposal(String prefix, int offset, String functionName, String returnType,
			String[] paramTypes, boolean hasMoreParams) {
		
		// Only the rest of the name is inserted at the caret with length 0, so the typed prefix
		// stays. With name "concat", prefix "con" and two parameters the text is "cat(,)", one
		// comma fewer than the parameter count.
		StringBuilder builder = new StringBuilder(functionName.substring(prefix.length()));
		builder.append("(");
		for(int i = 1; i < paramTypes.length; i++) {
			builder.append(",");
		}
		builder.append(")");
		
		String replacement = builder.toString();
		// Puts the caret right after "(" for the first argument; for "concat" after "con" that is
		// 6 - 3 + 1 = 4. With no parameters it moves one further, past ")".
		int cursorPosition = functionName.length() - prefix.length() + 1;
		if(paramTypes.length == 0) {
			cursorPosition++;
		}
		
		CompletionProposal proposal = new CompletionProposal(replacement,
				offset, 0, cursorPosition, FUNCTION_ICON, CTLUtils.formatSignature(functionName, paramTypes, returnType, hasMoreParams), null, null);

		return proposal;
	}	
	

	private List<CompletionProposal> getVariableProposals(IDocument document, int offset) {
		String prefix = extractIdentifierPrefix(document.get(), offset);
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		
		if (prefix == null) {
			return result;
		}
		if (rootNode != null) {
			// Global declarations only; variables declared inside function bodies are not
			// collected.
			List<CLVFVariableDeclaration> globalVariables = findGlobalVariables(rootNode);

			// for each variable in global scope check if it starts with the prefix
			for (CLVFVariableDeclaration varDeclaration : globalVariables) {
				
				String name = varDeclaration.getName();
				
				if (!startsWithPrefix(name, prefix)) {
					continue;
				}
				
				CompletionProposal proposal = createVariableProposal(name,
						varDeclaration.getType() != null ? varDeclaration.getType().name() : null,
						prefix, offset);
				result.add(proposal);
			}
		}
		
		return result;
	}
	
	/* Collects global variable declarations, including those
	 * of imported sources.
	 */
	private List<CLVFVariableDeclaration> findGlobalVariables(SimpleNode rootNode) {

		List<CLVFVariableDeclaration> result = new ArrayList<CLVFVariableDeclaration>();
		int childrenCount = rootNode.jjtGetNumChildren();
		
		// Only direct children are examined, which limits the search to the global scope of this
		// source and of each imported one.
		for (int i = 0; i< childrenCount; i++) {
			Node child = rootNode.jjtGetChild(i);
			if (child instanceof CLVFVariableDeclaration) {
				result.add((CLVFVariableDeclaration) child);
			}
			if (child instanceof CLVFImportSource) {
				CLVFImportSource imp = (CLVFImportSource) child;
				int impChildCount = imp.jjtGetNumChildren();
				for (int j = 0 ; j < impChildCount; j++) {
					Node impChild = imp.jjtGetChild(j);
					// Imported code is reached through CLVFStart children of the import node, and
					// each is searched the same way recursively.
					if (impChild instanceof CLVFStart) {
						result.addAll(findGlobalVariables((CLVFStart) impChild));
					}
				}
			}
		}
		
		return result;
	}

	private CompletionProposal createVariableProposal(String name, String type, String prefix,
			int offset) {
		// The typed prefix stays in the document and only the remainder is inserted, with the
		// caret after it.
		String replacement = name.substring(prefix.length());
		StringBuilder text = new StringBuilder();
		text.append(name);
		if (type != null) {
			// Two spaces separate name and type in the popup, matching the field display text
			// built by createFieldProposals.
			text.append("  ");
			text.append(type);
		}
		CompletionProposal result = new CompletionProposal(replacement, offset, 0, replacement.length(),
				VARIABLE_ICON, text.toString(), null, null);
		return result;
	}

	private String extractTokenPrefix(String source, int lastIndex) {
		int index = lastIndex - 1;
		// Steps over identifier characters and dots but stops at '$', so the character where it
		// stops tells a "$" reference from plain text.
		while (isIndexInRange(index,source) && (isIdentifierChar(source.charAt(index)) 	|| source.charAt(index) == '.') ) {
			index--;
		}
		if (index < 0) {
			return null;
		}
		char character = source.charAt(index);
		if (character == '$') { 
			// "x = $in.0.na" with the caret at the end yields "$in.0.na", dollar sign included.
			return source.substring(index, lastIndex);
		}
		// No characters were stepped over, so the caret follows a space or operator and an empty
		// token is reported.
		if (index == lastIndex - 1) { // not preceded by a $
			return "";
		}
		// .. not preceded either by a
		// $ or by just letters
		return null;
	}

	private List<DataRecordMetadata> filterFakedRecords(List<DataRecordMetadata> metadatasWithFaked) {
		ArrayList<DataRecordMetadata> meta = new ArrayList<DataRecordMetadata>();
		
		for (DataRecordMetadata record : metadatasWithFaked) {
			if (record != null) {
				// if all fields are random fields, the record is faked
				boolean faked = true;
				// A record counts as faked only if every field is a RandomFieldMetadata; a record
				// with no fields at all also counts as faked and is dropped.
				for (DataFieldMetadata item : record.getFields()) {
					if (!(item instanceof FakedMetadata.RandomFieldMetadata)) {
						faked = false;
					}
				}
				if (!faked) {
					meta.add(record);
				}
			} else {
				// Nulls are copied through so the slot they fill keeps its index.
				meta.add(null);
			}
		}
		
		return meta;
	}
	
	public static CompletionProposal createRecordProposal(String prefix, int offset, DataRecordMetadata metadata, boolean inputMetadata, MetadataKind metadataKind, int metadataIndex) {
		String recordName = null;
		// GENERAL records are addressed by port index, every other kind by record name.
		if (metadataKind == MetadataKind.GENERAL) {
			recordName = String.valueOf(metadataIndex);
		} else {
			recordName = metadata.getName();
		}
		// Returns null when the prefix matches neither index nor name, so callers must check
		// before adding the result.
		if (prefix == null || matchesRecordName(prefix, metadataIndex, metadata, metadataKind)) {
			String replacement = null;
			if (prefix == null) {
				// With no prefix typed, the whole reference including '$' and the trailing dot is
				// inserted; with a prefix only the remainder plus "." is inserted.
				replacement = "$" + recordName + ".";
			} else {
				replacement = recordName.substring(prefix.length()) + ".";
			} 
			CompletionProposal proposal = new CompletionProposal(replacement,
					offset, 0, replacement.length(), 
					inputMetadata ? IN_METADATA_ICON : OUT_METADATA_ICON, "$" + recordName, null, null);
			
			return proposal;
		}
		return null;
	}
	

	public static List<CompletionProposal> createFieldProposals(String port, String fieldPrefix, int offset, DataRecordMetadata metadata, boolean inputMetadata, MetadataKind metadataKind, int metadataIndex) {
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();

		// fieldPrefix must not be null; an unknown port together with an empty field prefix gives
		// nothing to complete.
		if (port == null && fieldPrefix.equals("")) {
			return result;
		}
		
		String recordName = null;
		// SINGLE and GENERAL records are written by index and UNIQUE_NAMES by name; for EMPTY,
		// recordName stays null.
		if (metadataKind == MetadataKind.GENERAL || metadataKind == MetadataKind.SINGLE) {
			recordName = String.valueOf(metadataIndex);
		} else if (metadataKind == MetadataKind.UNIQUE_NAMES) {
			recordName = metadata.getName();
		}
		
		if (port == null || matchesPort(port, metadataIndex, metadata)) {
			//return field proposals
			DataFieldMetadata[] fields = metadata.getFields();
			for (DataFieldMetadata field : fields) {
				String fieldName = field.getName();
				if (startsWithPrefix(fieldName, fieldPrefix)) {
					String replacement = "";
					int replacementLength = 0;
					int replacementOffset = offset;
					if (port == null) {
						// Without a port the typed field prefix is replaced by a full
						// "record.field" text: port index 1, prefix "na" and field "name" turn
						// "na" into "1.name".
						replacement = recordName + "." + fieldPrefix;
						replacementLength = fieldPrefix.length();
						replacementOffset -= fieldPrefix.length();
					} 
					// With a known port only the rest of the field name is inserted at the caret
					// and nothing is replaced.
					replacement = replacement + fieldName.substring(fieldPrefix.length()); 
					CompletionProposal proposal = new CompletionProposal(replacement, replacementOffset,
							replacementLength, replacement.length(), inputMetadata ? IN_FIELD_ICON : OUT_FIELD_ICON, 
							"$" + recordName + "." + fieldName + "  " + field.getTypeAsString(), null, null);
					result.add(proposal);
				}
			}
		}
		return result;
	}
	

	private List<CompletionProposal> getConstantProposals(IDocument document, int offset) {
		
		String prefix = extractIdentifierPrefix(document.get(), offset);
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		
		if (prefix == null) {
			return result;
		}
		
		List<String> candidates = new ArrayList<String>();
		// A word present in more than one of these arrays is proposed once per array.
		candidates.addAll(Arrays.asList(CtlScanner.CONSTANTS));
		candidates.addAll(Arrays.asList(CtlScanner.KEYWORDS));
		candidates.addAll(Arrays.asList(CtlScanner.TYPES));
		for (String candidate : candidates) {
			if (!candidate.startsWith(prefix)) {
				continue;
			}
			// we have a match
			String replacement = candidate.substring(prefix.length());
			CompletionProposal proposal = new CompletionProposal(replacement, offset, 0, replacement.length(), 
					KEYWORD_ICON, candidate, null, null);
			result.add(proposal);		
		}
		
		return result;
	}
	
	private static boolean matchesRecordName(String prefix, int metadataIndex, DataRecordMetadata metadata, MetadataKind metadataKind) {
		// the condition will be satisfied if 
		//  * the prefix is a number and the metadata index can be completed from such prefix or
		//  * the prefix completes to metadata name for metadata other than GENERAL
		if (prefix != null && !prefix.equals("")) {
			// The index test runs only when StringUtils.isInteger returns something other than -1;
			// index 12 matches prefix "1" because "12" starts with "1".
			if (StringUtils.isInteger(prefix) != -1) {
				if (startsWithPrefix(String.valueOf(metadataIndex),prefix)) {
					return true;
				}
			}
			// GENERAL records are matched by index alone, never by name.
			if (metadataKind != MetadataKind.GENERAL) {
				if (startsWithPrefix(metadata.getName(), prefix)) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}
	
	private static boolean matchesPort(String port, int metadataIndex, DataRecordMetadata metadata) {
		
		// Integer.valueOf(port) is unboxed before the comparison, so the port number is compared
		// as a value.
		if (StringUtils.isInteger(port) != -1 && Integer.valueOf(port) == metadataIndex) {
			return true;
		}
		
		if (metadata.getName().equals(port)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Extracts the prefix of sequence of last java identifier characters that can be a valid prefix of
	 * a field reference. If the identifier is a more complex reference (like $in.0. or $out.name1.),
	 * does not return it!
	 * @param fullText
	 * @param offset
	 * @return
	 */
	private static final String extractIdentifierPrefix(String fullText, int offset) {
		
		ReferenceToken fieldPrefix = parseReference(fullText, offset);
		if(fieldPrefix != null) {  // either no reference or a complex reference
			// Any "$" reference with port or field text blocks identifier completion; "$", "$in."
			// and "$out." parse as blank tokens and fall through.
			if(!fieldPrefix.isBlank()) return null;
		}
		
		int i = offset - 1;
		// Character.isJavaIdentifierPart accepts '$', so a lone "$" before the caret is returned
		// as the prefix. After "a.b" the scan stops at the dot and returns "b".
		while(isIndexInRange(i,fullText) && Character.isJavaIdentifierPart(fullText.charAt(i))) {
			i--;
		}
		return fullText.substring(i + 1, offset);
	}
	
	private static boolean isIndexInRange(int i, String text) {
		return i >= 0 && i < text.length(); 
	}
	
	/**
	 * Parses a reference that is being edited at given position. Returns null
	 * if the position is preceded neither by a $ reference nor directly by
	 * identifier characters; returns a blank token if it is not preceded by a $.
	 * @param fullText
	 * @param offset
	 * @return
	 */
	public static final ReferenceToken parseReference(String fullText, int offset) {
		// With the caret at the start of the text nothing precedes it.
		if (offset == 0) {
			return null; // nothing to propose
		}
		int i = offset - 1;
		while (isIndexInRange(i,fullText) && (isIdentifierChar(fullText.charAt(i)) || fullText.charAt(i) == '.')) {
			i--;
		}
		if (i < 0) {
			return null;
		}

		char character = fullText.charAt(i);
		if (character == '$') {
			// direction is set directly because the constructor takes only port and field.
			ReferenceToken prefix = new ReferenceToken(null, null);
			
			String tmp  = fullText.substring(i + 1, offset);
			
			// "$out.cust" gives direction "out", no port and field "cust"; "$in.0.name" gives
			// direction "in", port "0" and field "name".
			if (tmp.startsWith("out.")) {
				prefix.direction = "out";
				tmp = tmp.substring(4);
			} else if (tmp.startsWith("in.")) {
				prefix.direction = "in";
				tmp = tmp.substring(3);
			}
			
			// The first remaining dot splits port from field, so "$a.b.c" gives port "a" and field
			// "b.c".
			if (tmp.contains(".")) {
				prefix.port = tmp.substring(0, tmp.indexOf("."));
				prefix.field = tmp.substring(tmp.indexOf(".") + 1);
			} else {
				prefix.field = tmp;
			}
			return prefix;
			
		} else if (i == offset - 1) {// not preceded by a $
			return new ReferenceToken(null, null);
		} else {
			// not preceded either by a
			// $ or by just letters
			return null;
		}
	}

	private static boolean isIdentifierChar(char ch) {
		// '$' is excluded because Java counts it as an identifier part, yet here it marks the
		// start of a reference.
		return (ch != '$') && (Character.isJavaIdentifierPart(ch));
	}
	
	private static boolean startsWithPrefix(String str, String prefix) {
		return str.startsWith(prefix);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeContextInformation(org.eclipse.jface.text.ITextViewer, int)
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		// No context information is offered, matching the null validator and null activation
		// characters below.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getCompletionProposalAutoActivationCharacters()
	 */
	public char[] getCompletionProposalAutoActivationCharacters() {
		return AUTO_ACTIVATION_CHARS;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationAutoActivationCharacters()
	 */
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationValidator()
	 */
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getErrorMessage()
	 */
	public String getErrorMessage() {
		return null;
	}

	
	private static final class ProposalComparator implements Comparator<CompletionProposal> {
		public int compare(CompletionProposal o1, CompletionProposal o2) {	
			// JFace returns the replacement string when a proposal has no display string, so such
			// proposals sort by their inserted text.
			return o1.getDisplayString().compareTo(o2.getDisplayString());	
		}
	}
	
	/**
	 * Reference parsed from a code position in CTL code
	 *
	 */
	public static class ReferenceToken {
		/**
		 * Holds "in", "out" or null when neither was written; it does not take part in isBlank.
		 */
		public String direction;
		private String port;
		private String field;
		
		public ReferenceToken(String port, String field) {
			this.port = port;
			this.field = field;
		}

		public String getPort() {
			return port;
		}

		public String getField() {
			return field;
		}

		@Override
		public String toString() {
			return "$" + port + "." + field;
		}
		
		public boolean isBlank() {
			// Blank when StringUtils.isEmpty holds for both port and field, as for a bare "$",
			// "$in." or a position with no reference.
			return StringUtils.isEmpty(port) && StringUtils.isEmpty(field);
		}
	}
	
	/**
	 * Classification of ports according to input/output as well as number of existence of metadata with the same name.
	 *
	 */
	public static enum MetadataKind {
		EMPTY, SINGLE, UNIQUE_NAMES, GENERAL;
		
		public static MetadataKind[] copyValues() {
			return values().clone();
		}
		
		public static MetadataKind parse(String s) {
			// Enum.valueOf throws IllegalArgumentException for a string that names no constant and
			// NullPointerException for null.
			return Enum.valueOf(MetadataKind.class, s);
		}
	}

	
}
