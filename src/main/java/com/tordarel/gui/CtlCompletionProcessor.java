package com.tordarel.gui;

import com.tordarel.gui.editors.ctl.FakedMetadata.RandomFieldMetadata;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;
import org.aldetec.interpreter.ASTnode.CLVFFunctionDeclaration;
import org.aldetec.interpreter.ParserHelper;
import org.aldetec.interpreter.TransformLangParser;
import org.aldetec.interpreter.extensions.TLFunctionPluginRepository;
import org.aldetec.interpreter.extensions.TLFunctionPrototype;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * Completion processor for the CTL transform editor.
 *
 */
public class CtlCompletionProcessor implements IContentAssistProcessor {
	
	/**
	 * Shared across all instances; the icons are loaded once when the class is first used.
	 */
	private static final Image FUNCTION_ICON = IconRegistry.getImage("icons/ctl/function.gif");
	private static final Image VARIABLE_ICON = IconRegistry.getImage("icons/ctl/variable.gif");
	private static final Image KEYWORD_ICON = IconRegistry.getImage("icons/ctl/keyword.gif");
	private static final Image IN_METADATA_ICON = IconRegistry.getImage("icons/ctl/in_metadata.png");
	private static final Image OUT_METADATA_ICON = IconRegistry.getImage("icons/ctl/out_metadata.png");
	private static final Image IN_FIELD_ICON = IconRegistry.getImage("icons/ctl/in_field.gif");
	private static final Image OUT_FIELD_ICON = IconRegistry.getImage("icons/ctl/out_field.gif");

	private static final String INDENT = "  ";

	/**
	 * '$' starts a field or record reference and '.' separates record from field; both are the
	 * cases parseQualifiedPrefix recognises.
	 */
	private static final char[] AUTO_ACTIVATION_CHARS= { '$', '.' };

    private TransformLangParser parser;
	private IMetadataProvider metadataProvider;
	
	private boolean fullTransform;
	
	/**
	 * Creates new {@link CtlCompletionProcessor}.
	 * @param metadataProvider metadata provider in the current host
	 * @param fullTransform <code>true</code> if provider supports output metadatas
	 */
	public CtlCompletionProcessor(IMetadataProvider metadataProvider, boolean fullTransform) {
		this.metadataProvider = metadataProvider;
		this.fullTransform = fullTransform;
	}

	/**
	 * Set parser to this object. It is assumed that this parser is already parsed.
	 * @param parser parser with parsed CTL
	 */
	public void setParser(TransformLangParser parser) {
		// A null parser is ignored, so proposals keep coming from the last parser that was set.
		if (parser != null) {
			this.parser = parser;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeCompletionProposals(org.eclipse.jface.text.ITextViewer, int)
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer,	int offset) {
		IDocument document = viewer.getDocument();
		// Order of the result is the order shown in the popup: variables, functions, metadata,
		// then constants.
		List<CompletionProposal> proposals = collectProposals(document, offset);
		
		return proposals.toArray(new CompletionProposal[proposals.size()]);
	}

	/**
	 * Create and return list of proposals for specified word in specified document
	 * at specified position
	 * @param document document to find proposal for
	 * @param offset offset of the last invoice from beginning of the document
	 * @return list of completion proposals
	 */
	private List<CompletionProposal> collectProposals(IDocument document, int offset) {
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		
		// first get all user defined variables
		List<CompletionProposal> variables = collectVariableProposals(document, offset);
		// sort them by name
		Collections.sort(variables, new ProposalComparator());
		// Variables come first in the list, sorted among themselves only.
		result.addAll(variables);
		
		// then get all metadata functions/user defined functions/hard coded functions
		List<CompletionProposal> functions = new ArrayList<CompletionProposal>();
		// Plugin, user and built-in functions are merged before sorting, so they appear
		// interleaved by name.
		functions.addAll(collectPluginFunctionProposals(document, offset));
		functions.addAll(collectFunctionProposals(document, offset));
		functions.addAll(collectHardcodedProposals(document, offset));

		
		// sort them by name
		Collections.sort(functions, new ProposalComparator());
		result.addAll(functions);
		
		// and then get records and fields
		result.addAll(collectMetadataProposals(document, offset));

		// and finally constants/keywords/data types:
		List<CompletionProposal> constants = collectConstantProposals(document, offset);
		// sort them by name:
		Collections.sort(constants, new ProposalComparator());
		result.addAll(constants);
		
		return result;
	}
	
	/**
	 * Collect all functions from currently compiled code, which start with specified prefix.
	 * @param document
	 * @param offset
	 * @return list of found proposals
	 */
	private List<CompletionProposal> collectFunctionProposals(IDocument document, int offset) {

		// Null means the cursor is inside a "$..." reference, where functions are not offered.
		String prefix = extractIdentifierBefore(document.get(), offset);
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();

		// An empty prefix is not null, so after whitespace every function matches.
		if (prefix == null) {
			return result;
		}

		if (parser != null) {
			Map<String, CLVFFunctionDeclaration> functions = parser.getFunctions();
			for (CLVFFunctionDeclaration functionDeclaration : functions.values()) {
				String name = functionDeclaration.name;
				if (!hasPrefix(name, prefix)) {
					continue;
				}
				int paramCount = functionDeclaration.numParams;
				// One slot per declared parameter; when varTypes is absent every slot is shown as
				// "object".
				String[] paramTypes = new String[paramCount];
				if (functionDeclaration.varTypes != null) {
					for (int i = 0; i < paramCount && i < functionDeclaration.varTypes.length; i++) {
						paramTypes[i] = TypeNames.typeName(functionDeclaration.varTypes[i]);
					}
				} else {
					for (int i = 0; i < paramTypes.length; i++) {
						paramTypes[i] = "object";
					}
				}
				result.add(createFunctionProposal(prefix, offset, name, null, paramTypes, false));
			}
		}
		return result;
	}
	
	/**
	 * Collects builtin hard coded functions defined in {@link BuiltinFunction}
	 * @param document
	 * @param offset
	 * @return list of hard coded functions, that match prefix at given position
	 */
	private List<CompletionProposal> collectHardcodedProposals(IDocument document, int offset) {
		String prefix = extractIdentifierBefore(document.get(), offset);
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();

		if (prefix == null) {
			return result;
		}

		BuiltinFunction[] hardcodedFunctions = BuiltinFunction.getAll();
		for (BuiltinFunction function : hardcodedFunctions) {
			// TRANSFORM is never proposed.
			if (!function.getName().equals(BuiltinFunction.TRANSFORM.getName()) && hasPrefix(function.getName(), prefix)) {
				result.add(createFunctionProposal(prefix, offset, function.getName(), function.getReturnType(), function.getParamTypes(), function.hasMoreParams()));
			}
		}
		
		return result;
	}
	
	/**
	 * Collects plugin functions defined in {@link TLFunctionPrototype}
	 * @param document
	 * @param offset
	 * @return list of prototype functions, that match prefix at given position
	 */
	private List<CompletionProposal> collectPluginFunctionProposals(IDocument document, int offset) {
		String prefix = extractIdentifierBefore(document.get(), offset);
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();

		if (prefix == null) {
			return result;
		}

		List<TLFunctionPrototype> allFunctions = TLFunctionPluginRepository.getAllFunctions();
		String[] paramTypes;
		for (TLFunctionPrototype functionPrototype : allFunctions) {
			String name = functionPrototype.getName();
			if (!hasPrefix(name, prefix))
				continue;
			// Only the first min(parameter types, minParams) parameters get placeholders. For
			// example, minParams 1, three parameter types and maxParams 3 gives one placeholder
			// and the signature "name(string, ...)".
			int typeCount = functionPrototype.getParameterTypes().length < functionPrototype.getMinParams() ? functionPrototype
					.getParameterTypes().length
					: functionPrototype.getMinParams();
			paramTypes = new String[typeCount];
			for (int i = 0; i < paramTypes.length; i++) {
				paramTypes[i] = functionPrototype.getParameterTypes()[i].getName().toLowerCase();
			}
			// The "..." marker is shown whenever the function accepts more arguments than the
			// placeholders cover.
			result.add(createFunctionProposal(prefix, offset, name, functionPrototype.getReturnType().getName().toLowerCase(), paramTypes, typeCount < functionPrototype.getMaxParams()));
		}

		return result;

	}

	/**
	 * Creates a function for code completion dialog
	 * @param prefix
	 * @param offset
	 * @param functionName
	 * @param paramTypes
	 * @param returnType
	 */
	private static CompletionProposal createFunctionProposal(String prefix, int offset, String functionName, String returnType, String[] paramTypes,
			boolean hasMoreParams) {
		// The proposal inserts at offset without deleting anything, so the replacement holds only
		// the untyped rest of the name. For example, prefix "str" and "strlen" with one parameter
		// gives "len()".
		StringBuilder builder = new StringBuilder(functionName.substring(prefix.length()));
		// we have to format the function text specially, so that it offers
		// appropriate parameters for current function
		builder.append("(");
		// Starts at 1 so that n parameters get n-1 commas, e.g. three parameters give "(,,)".
		for (int i = 1; i < paramTypes.length; i++) {
			builder.append(",");
		}
		builder.append(")");
		String replacement = builder.toString();
		// The cursor position is relative to the replacement start. For "strlen" after "str" it is
		// 6-3+1=4, just inside the parenthesis.
		int cursorPosition = functionName.length() - prefix.length() + 1;
		if (paramTypes.length == 0) {
			// if we want to have no parameters, then show the cursor at the end
			cursorPosition++;
		}
		CompletionProposal proposal = new CompletionProposal(
				replacement, offset, 0, cursorPosition,
				FUNCTION_ICON, functionSignature(functionName, paramTypes, returnType, hasMoreParams), null, null);
		return proposal;
	}

	/**
	 * Builds the display signature of a function.
	 * @param functionName
	 * @param returnType
	 * @return function name with parameter types and return type
	 */
	private static String functionSignature(String functionName, String[] paramTypes, String returnType, boolean hasMoreParams) {
		// Example result: "substring(string, integer, ...)  string".
		StringBuilder builder = new StringBuilder();
		builder.append(functionName);
		// append signature
		builder.append("(");
		for (int i = 0; i < paramTypes.length; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(paramTypes[i]);
		}
		if (hasMoreParams) {
			// No leading comma when "..." is the only parameter, giving "name(...)".
			if (paramTypes.length >= 1) {
				builder.append(", ");
			}
			builder.append("...");
		}
		builder.append(")");
		// append return value
		if (returnType != null) {
			builder.append(INDENT); // some formatting
			builder.append(returnType);
		}
		
		return builder.toString();
	}		

	/**
	 * Collect global variables and return those whose name matches
	 * the prefix at specified position
	 * 
	 * @param document
	 * @param offset
	 * @return list of variable completion proposals
	 */
	private List<CompletionProposal> collectVariableProposals(IDocument document, int offset) {
		String prefix = extractIdentifierBefore(document.get(), offset);
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		if (prefix == null) {
			return result;
		}
		
		if (parser != null) {
			Map<String, ParserHelper.VarDeclaration> globalVariables = parser.getGlobalVariables();
			for (ParserHelper.VarDeclaration varDeclaration : globalVariables.values()) {
				String name = varDeclaration.name;
				if (!hasPrefix(name, prefix)) {
					continue;
				}
				int type = varDeclaration.type;
				result.add(createVariableProposal(name, TypeNames.typeName(type), prefix, offset));
			}
		}
		return result;
	}
	
	/**
	 * Document variable name and type into completion proposal
	 * @param name
	 * @param type
	 * @return
	 */
	private CompletionProposal createVariableProposal(String name, String type, String prefix, int offset) {
		// Only the untyped rest of the name is inserted, since nothing before offset is replaced.
		String replacement = name.substring(prefix.length());
		return new CompletionProposal(replacement, offset, 0, replacement.length(), VARIABLE_ICON, name + INDENT + type, null, null);
	}

	/**
	 * Collect all records records and fields allowed for code template at
	 * specified position in specified document
	 * 
	 * @param document
	 * @param offset
	 * @return list of field proposals
	 */
	private List<CompletionProposal> collectMetadataProposals(IDocument document, int offset) {
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		String text = document.get();
		// May be null; collectRecordProposals then returns nothing.
		ParsedPrefix prefix = parseQualifiedPrefix(text, offset);

		// get input metadata
		result.addAll(collectRecordProposals(prefix, offset, filterFakedRecords(metadataProvider.getInMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0])), true));

		if (fullTransform) {
			// get output metadata if allowed
			result.addAll(collectRecordProposals(prefix, offset, filterFakedRecords(metadataProvider.getOutMetadata().toEngineMetadataList().toArray(new DataRecordMetadata[0])), false));
		}

		return result;
	}
	
	/**
	 * Returns filtered array of metadatas. Faked metadatas are removed
	 * @returns array without records consisting from completely faked fields
	 */
	private DataRecordMetadata[] filterFakedRecords(DataRecordMetadata[] metadatasWithFaked) {
		ArrayList<DataRecordMetadata> meta = new ArrayList<DataRecordMetadata>();
		for(DataRecordMetadata record : metadatasWithFaked) {
			// A record is dropped only when every field is a RandomFieldMetadata, so a record with
			// no fields is dropped as well.
			boolean faked = true;
			for(DataFieldMetadata item : record.getFields()) {
				if (!(item instanceof RandomFieldMetadata)) {
					faked = false;
				}
			}
			if (!faked) {
				meta.add(record);
			}
		}
		return meta.toArray(new DataRecordMetadata[0]);
	}
	
	/**
	 * Create record proposals and field proposals based on given information
	 * @param prefix
	 * @param offset
	 * @param metadatas metadata from which we want to create proposals
	 * @param inputMetadata <code>true</code> if <code>metadatas</code> are of input nature,
	 * <code>false</code> if they are output metadata
	 */
	private List<CompletionProposal> collectRecordProposals(ParsedPrefix prefix, int offset, DataRecordMetadata[] metadatas, boolean inputMetadata) {
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		// Null means a plain word, or an unrecognised prefix before the cursor; no metadata
		// applies there.
		if (prefix == null) {
			// we are at nested field, or unknown prefix
			return result;
		}

		MetadataKind metadataKind = classifyMetadata(metadatas);
		if (metadataKind == MetadataKind.EMPTY) {
			return result;
		}
		
		if (metadataKind == MetadataKind.SINGLE) {
			// we do not need to create record proposal and directly create field proposal
			if (StringUtils.isEmpty(prefix.port)) {
				result.addAll(createFieldProposals(prefix.field, offset, metadatas[0], inputMetadata));
			} else {
				// we refer to this particular record
				List<CompletionProposal> fieldProposals = createPortFieldProposals(prefix.port, prefix.field, offset, metadatas[0], inputMetadata, metadataKind, 0);
				result.addAll(fieldProposals);
			}
		} else {
			// there are proposals from which one needs to be selected
			List<CompletionProposal> fieldProposals = new ArrayList<CompletionProposal>();
			List<CompletionProposal> recordProposals = new ArrayList<CompletionProposal>();
			for (int i = 0; i < metadatas.length; i++) {
				DataRecordMetadata metadata = metadatas[i];
				if (metadata != null) {
					// Field proposals need something typed after "$"; with nothing typed only
					// records are listed.
					if (!prefix.isEmptyPrefix()) {
						// there is some port prefix, add some field proposals
						fieldProposals.addAll(createPortFieldProposals(prefix.port, prefix.field, offset, metadata, inputMetadata, metadataKind, i));
					}
					// create record proposal anyway
					CompletionProposal recordProposal = createRecordProposal(prefix.field, offset, metadata, inputMetadata, metadataKind, i);
					if (recordProposal != null) {
						recordProposals.add(recordProposal);
					}
				}
			}
			// add field proposals first, then record proposals
			result.addAll(fieldProposals);
			result.addAll(recordProposals);
		}
		
		return result;
	}
	
	/**
	 * Find out the situation about metadata sequence. Proposes whether all metadatas are the same,
	 * record names are unique in the sequence, or if we need to specify ports.
	 * @param metadatas metadata sequence to be classified
	 * @return type of the sequence
	 */
	private MetadataKind classifyMetadata(DataRecordMetadata[] metadatas) {
		// first do the classification based on names
		Set<String> recordNames = new HashSet<String>();
		for (DataRecordMetadata metadata : metadatas) {
			if (metadata != null) {
				String recordName = metadata.getName();
				// A repeated name makes names ambiguous, so the search stops and selection must
				// use indexes.
				if (recordNames.contains(recordName)) {
					// if we have two metadata with the same name, general solution -> return
					return MetadataKind.GENERAL;
				} else {
					recordNames.add(recordName);
				}
			}
		}
		// now check, what we have obtained from the names:
		if (recordNames.size() > 1) {
			// we have unique records names, return this information
			return MetadataKind.UNIQUE_NAMES;
		} else if (recordNames.size() == 1 && metadatas[0] != null) {
			return MetadataKind.SINGLE;
		} else {
			return MetadataKind.EMPTY;
		}
	}
	
	/**
	 * Create individual field completion proposals from specified metadata,
	 * whose fields match specified prefix.
	 * @param prefix 
	 * @param offset
	 * @param metadata
	 * @param inputMetadata
	 * @return list of proposals
	 */
	private List<CompletionProposal> createFieldProposals(String prefix, int offset, DataRecordMetadata metadata, boolean inputMetadata) {
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		DataFieldMetadata[] fields = metadata.getFields();

		for (DataFieldMetadata field : fields) {
			String fieldName = field.getName();
			// A null prefix means nothing was typed; every field matches and the replacement gets
			// a leading "$".
			String fieldPrefix = prefix == null ? "" : prefix;
			if (hasPrefix(fieldName, fieldPrefix)) {
				String replacement = (prefix == null ? "$" : "") + fieldName.substring(fieldPrefix.length());
				CompletionProposal proposal = new CompletionProposal(
						// replace rest of the field name with full name
						replacement,
						// starting from the current offset
						offset, 
						// we are not deleting any text
						0, 
						// cursor at the end of the name
						replacement.length(),
						// and icon
						inputMetadata ? IN_FIELD_ICON : OUT_FIELD_ICON,
						// and display name
						"$" + fieldName + INDENT + field.getTypeAsString(), null, null);
				result.add(proposal);
			}
		}
		return result;
	}
	
	/**
	 * Create a metadata proposal for specified (input or output) metadata.
	 * @param prefix (may be <code>null</code> if there is no prefix at all)
	 * @param offset
	 * @param metadata
	 * @param inputMetadata information if metadata are of input or output type (for icon fetching)
	 * @param metadataKind if {@link MetadataKind#GENERAL}, the index of array will be used for the proposal,
	 * otherwise the metadata name
	 * @param metadataIndex index of metadata in array. We need it to get appropriate prefix
	 * @return completion proposal, or <code>null</code> if this proposal can not match with
	 * specified prefix and metadata.
	 */
	private CompletionProposal createRecordProposal(String prefix, int offset, DataRecordMetadata metadata, boolean inputMetadata, MetadataKind metadataKind, int metadataIndex) {
		String recordName = null;
		
		// With duplicate names the record is identified by its array index, e.g. "$1.".
		if (metadataKind == MetadataKind.GENERAL) {
			recordName = String.valueOf(metadataIndex);
		} else {
			recordName = metadata.getName();
		}
		
		// Records that match neither by index nor by name yield null and are skipped by the
		// caller.
		if (prefix != null && !matchesRecordPrefix(prefix, metadataIndex, metadata, metadataKind)) {
			return null;
		}
		// A prefix that matched by index rather than by name completes the index.
		if (prefix != null && !hasPrefix(recordName, prefix)) {
			recordName = String.valueOf(metadataIndex);
		}
		
		String replacement = null;
		if (prefix == null) {
			// include dolar sign at the beginning, and dot at the end
			replacement = "$" + recordName + ".";
		} else {
			replacement = recordName.substring(prefix.length()) + ".";
		}
		CompletionProposal proposal = new CompletionProposal(
				// replace rest of the record name with full name
				replacement, 
				// starting from the current offset
				offset,
				// we are not deleting any text
				0,
				// cursor at the end of the name
				replacement.length(), 
				// and icon:
				inputMetadata ? IN_METADATA_ICON : OUT_METADATA_ICON, 
				// and display name
				"$" + recordName, null, null);
		return proposal;
	}
	
	/**
	 * Create field proposals with port on metadata side. So this includes additional modifications to
	 * create fields properly:
	 * <ul>
	 * <li> add port name as prefix to the replacement
	 * <li> while the replacement is like "0.name", the text to be replaced with this is "name".
	 * </ul>
	 * @param port prefix without leading dolar sign (e.g. '0' or 'person')
	 * @param fieldPrefix prefix of the fields
	 * @param offset position at which the completion processor was included
	 * @param metadata source metadata
	 * @param inputMetadata <code>true</code> iff the metadata are input metadata
	 * @param metadataKind if {@link MetadataKind#UNIQUE_NAMES}, the proposal will be given using the metadata name,
	 * otherwise the index of array will be used instead
	 * @param metadataIndex index of metadata in array. Used to get appropriate prefix
	 * @return list of completion proposals appropriate for given information
	 */
	private List<CompletionProposal> createPortFieldProposals(String port, String fieldPrefix, int offset, DataRecordMetadata metadata, boolean inputMetadata, MetadataKind metadataKind, int metadataIndex) {
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		// A bare "$" gives nothing to narrow fields by, so no field proposals are made.
		if (port == null && fieldPrefix.equals("")) {
			// we have to specify something
			return result;
		}
		
		String recordName = null;
		
		// SINGLE also uses the index, so a lone record is shown as "$0.field".
		if (metadataKind == MetadataKind.GENERAL || metadataKind == MetadataKind.SINGLE) {
			recordName = String.valueOf(metadataIndex);
		} else if (metadataKind == MetadataKind.UNIQUE_NAMES) {
			recordName = metadata.getName();
		}

		// A typed port must name this record by index or exact name.
		if (port != null && !matchesPort(port, metadataIndex, metadata)) {
			return result;
		}

		// all necessary checks are done
		DataFieldMetadata[] fields = metadata.getFields();
		for (DataFieldMetadata field : fields) {
			String fieldName = field.getName();
			if (hasPrefix(fieldName, fieldPrefix)) {
				String replacement = "";
				int replacementLength = 0;
				int replacementOffset = offset;
				// Without a port the typed "$na" is rewritten. The replacement starts
				// fieldPrefix.length() back and replaces those characters with "0.name", giving
				// "$0.name".
				if (port == null) {
					replacement = recordName + "." + fieldPrefix;
					replacementLength = fieldPrefix.length();
					replacementOffset -= fieldPrefix.length();
				}
				replacement += fieldName.substring(fieldPrefix.length());
				CompletionProposal proposal = new CompletionProposal(
						// replace rest of the field name with full name
						replacement, 
						// starting from the current offset
						replacementOffset, 
						// delete already typed port
						replacementLength, 
						// cursor at the end of the name
						replacement.length(),
						// and icon
						inputMetadata ? IN_FIELD_ICON : OUT_FIELD_ICON,
						// and display name
						"$" + recordName + "." + fieldName, null, null);
				result.add(proposal);
			}
		}
		return result;
	}

	/**
	 * Collect CTL constants, types and keywords mathing the prefix before offset
	 * in document
	 * 
	 * @param document
	 * @param offset
	 * @return list of constant proposals
	 */
	private List<CompletionProposal> collectConstantProposals(IDocument document, int offset) {
		String prefix = extractIdentifierBefore(document.get(), offset);
		List<CompletionProposal> result = new ArrayList<CompletionProposal>();
		
		if (prefix == null) {
			return result;
		}
		
		List<String> candidates = new ArrayList<String>();
		candidates.addAll(Arrays.asList(CtlSyntaxScanner.constants));
		candidates.addAll(Arrays.asList(CtlSyntaxScanner.keywords));
		candidates.addAll(Arrays.asList(CtlSyntaxScanner.types));
				
		for (String candidate : candidates) {
			// A case-sensitive match, as for all other proposals.
			if (!candidate.startsWith(prefix)) {
				continue;
			}
			String replacement = candidate.substring(prefix.length());			
			CompletionProposal proposal = new CompletionProposal(
					// replace part of candidate with the full name
					replacement, 
					// starting from the offset
					offset, 
					// we are not deleting any text
					0, 
					// cursor at the end of the name
					replacement.length(), 
					// and icon:
					KEYWORD_ICON, candidate, null, null);
			result.add(proposal);
		}

		return result;
	}
	
	/**
	 * Check whether the given metadata (and its index and type) is matching record prefix.
	 * @param prefix record prefix without leading dolar sign
	 * @param metadataIndex index of metadata in array
	 * @param metadata proposed metadata
	 * @param metadataKind record proposals are based on their indexes. Unless it is
	 * {@link MetadataKind#GENERAL}, proposals may also be based on the record name.
	 * @return <code>true</code> iff record prefix matches given metadata
	 */
	private boolean matchesRecordPrefix(String prefix, int metadataIndex, DataRecordMetadata metadata, MetadataKind metadataKind) {
		// An empty record prefix matches every record.
		if (prefix == null || prefix.equals("")) {
			return true;
		}
		// first test if we are not matching by index
		if (StringUtils.isInteger(prefix) != -1) {
			// we are trying to match by index
			if (hasPrefix(String.valueOf(metadataIndex), prefix)) {
				return true;
			}
		}
		// now test by record name
		if (metadataKind != MetadataKind.GENERAL) {
			if (hasPrefix(metadata.getName(), prefix)) {
				return true;
			}
		}
		// we had no success
		return false;
	}
	
	/**
	 * Check whether the given metadata (and its index) are matching given string
	 * @param port
	 * @param metadataIndex
	 * @param metadata
	 * @return <code>true</code> if given port matches given metadata
	 */
	private boolean matchesPort(String port, int metadataIndex, DataRecordMetadata metadata) {
		// we want to match by index
		if (StringUtils.isInteger(port) != -1 && Integer.valueOf(port).intValue() == metadataIndex) {
			return true;
		}
		if (metadata.getName().equals(port)) {
			return true;
		}
		return false;
	}

	
	/**
	 * Extract word that precedes specified position in given text.<br>
	 * If the last word is actually metadata port (ending with '$'), then
	 * the <code>null</code> is returned as well.
	 * 
	 * @param text
	 * @param lastIndex
	 * @return Word that locally ends at specified position or <code>null</code>
	 * if there is no word preceding position
	 */
	private static final String extractIdentifierBefore(String text, int lastIndex) {
		// Any typed text after "$" or "$port." suppresses plain identifier proposals.
		ParsedPrefix fieldPrefix = parseQualifiedPrefix(text, lastIndex);
		if (fieldPrefix != null && !fieldPrefix.isEmptyPrefix()) {
			return null;
		}
		int index = lastIndex - 1;
		// '$' counts as an identifier part here, so a bare "$" becomes the prefix itself.
		while (isIndexInRange(index, text) && Character.isJavaIdentifierPart(text.charAt(index))) {
			index--;
		}
		
		// This returns an empty string when the character before the cursor is not an identifier
		// part, which matches every candidate.
		return text.substring(index + 1, lastIndex);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeContextInformation(org.eclipse.jface.text.ITextViewer, int)
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer,
			int offset) {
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

	/**
	 * Check whether the given index is in range of specified text.
	 * @param index
	 * @param text
	 * @return <code>true</code> iff the index is in range.
	 */
	private static boolean isIndexInRange(int index, String text) {
		return index >= 0 && index < text.length();
	}
	
	/**
	 * This method will parse out everything before the dollar sign (according to
	 * {@link CtlCompletionProcessor#extractIdentifierBefore(String, int)})
	 * @param text
	 * @param lastIndex
	 * @return
	 */
	private static final ParsedPrefix parseQualifiedPrefix(String text, int lastIndex) {
		// At the start of the document there is nothing to parse.
		if (lastIndex == 0) {
			// nothing special here
			return null;
		}
		int index = lastIndex - 1;
		// Skips back over the field part; isFieldNameChar stops at '$'.
		while (isIndexInRange(index, text) && isFieldNameChar(text.charAt(index))) {
			index--;
		}
		// now index points to next in string which may be dolar or dot
		if (index < 0) {
			return null;
		}
		char character = text.charAt(index);
		if (character == '.') {
			// remember where the dot is
			int dotIndex = index;
			String field = text.substring(index + 1, lastIndex);
			// we found dot -> continue searching
			index--;
			while (isIndexInRange(index, text) && isFieldNameChar(text.charAt(index))) {
				index--;
			}
			
			// Only "$port.field" qualifies. For example "$in.na" gives port "in" and field "na",
			// and "$0." gives port "0" and field "".
			if (index >= 0 && text.charAt(index) == '$') {
				// construct result
				String port = text.substring(index + 1, dotIndex);
				return new ParsedPrefix(port, field);
			}
		} else if (character == '$') {
			// we found simple prefix with only field name
			String field = text.substring(index + 1, lastIndex);
			return new ParsedPrefix(null, field);
		} else if (index == lastIndex - 1) {
			// the whole expression is composed of word constants (neural sequence)
			return new ParsedPrefix(null, null);
		}
		
		// if nothing of the above applies, just return null
		return null;
	}
	
	/**
	 * Is character acceptable as part of field name
	 * @param character
	 * @return
	 */
	private static boolean isFieldNameChar(char character) {
		// Unlike isJavaIdentifierPart alone, '$' ends the scan so the reference start can be
		// found.
		return character != '$' && Character.isJavaIdentifierPart(character);
	}
	
	private static boolean hasPrefix(String str, String prefix) {
		return str.startsWith(prefix);
	}

	/**
	 * Comparator used to sort completion proposals by name
	 *
	 */
	private static final class ProposalComparator implements Comparator<CompletionProposal> {

		public int compare(CompletionProposal o1, CompletionProposal o2) {
			// Display strings include the type or signature suffix and are compared
			// case-sensitively, so uppercase names sort before lowercase.
			return o1.getDisplayString().compareTo(o2.getDisplayString());
		}
		
	}

	/**
	 * Class used to pre-parse the document and know more about the current
	 * state.
	 * 
	 */
	private static class ParsedPrefix {
		private String port;
		private String field;
		
		public ParsedPrefix(String port, String field) {
			this.port = port;
			this.field = field;
		}

		/**
		 * @return the port
		 */
		public String getPort() {
			return port;
		}

		/**
		 * @return the field
		 */
		public String getField() {
			return field;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "$" + port + "." + field;
		}
		
		/**
		 * @return <code>true</code> if both port and filed names are empty string or <code>null</code>.
		 * It is something like the previous character is an empty white space.
		 */
		public boolean isEmptyPrefix() {
			// True after whitespace or a bare "$". It returns false once a port or field character
			// is typed.
			return StringUtils.isEmpty(port) && StringUtils.isEmpty(field);
		}
	}
	
	/**
	 * Identifies which rule can be used to select metadata records in given execution.
	 * Is either
	 * <ul>
	 * <li> {@link #EMPTY} - there are no records for selection
	 * <li> {@link #SINGLE} - there is one record for selection.
	 * There is alternative when a record is <code>null</code> in metadata array which can be omitted.
	 * <li> {@link #UNIQUE_NAMES} - all names of metadatas are unique in sequence.
	 *  We can then use both record indexes and names to select the proper record
	 * <li> {@link #GENERAL} - the generic situation when there are more records 
	 * than one with identical name
	 * </ul>
	 */
	private enum MetadataKind {
		EMPTY,
		SINGLE,
		UNIQUE_NAMES,
		GENERAL;
	}
}
