package com.tordarel.gui.editors.metadata.flat.heuristic;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.MetadataField;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Metadata model used for importing a flat file.
 */
public class FlatFileMetadataModel implements Cloneable {
	
	public static final int FIELD_COUNT_UNSPECIFIED = -1;
	
    /**
     * Not set by the constructor without arguments; the metadata model must be set before charset
     * or skip-row access.
     */
    private char metadataType = '?'; // type of the metadata, '?' if not specified
    private ExString originName = null; // name of the input file
    private String delimiter = null; // string field delimiter for delimited inputFile
    private Integer[] fieldCounts = null; // sizes of the fields of a fixed-length input file
    private String[] proposedTypes = null; // proposed field types
    private String[] proposedFormats = null; // proposed field formats, null for a field without one
    private List<MetadataField> problematicFields; // fields having malformed content
    private GraphMetadata metadataModel;
    private DataRecordMetadata recordMetadata; // record metadata obtained from the metadata model
    private boolean normalizeNames = true;
    
    private static final Object FORMAT_PROPERTY = "format";
    
    private static final TextResource MISMATCH_MESSAGE = GraphEditor.getResources().createText("FlatFileMetadataModel.DoesntMatchErrorMessage","doesn't match type");
    private static final TextResource MISMATCH_FORMAT_MESSAGE = GraphEditor.getResources().createText("FlatFileMetadataModel.DoesntMatchFormatErrorMessage","or doesn't match format");
    
    public FlatFileMetadataModel() {
    };

    public FlatFileMetadataModel(char metadataType, ExString originName, String delimiter, Integer[] fieldCounts, String[] proposedTypes, GraphMetadata metadataModel, int skipSourceRows) {
        this.metadataType = metadataType;
        this.originName = originName;
        this.delimiter = delimiter;
        this.fieldCounts = fieldCounts;
        this.proposedTypes = proposedTypes;
        this.metadataModel = metadataModel;
        this.problematicFields = new ArrayList<MetadataField>();
        this.setSkipSourceRows(skipSourceRows);
    }
    
    /**
	 * @return the metadata type
	 */
	public char getMetadataType() {
		return metadataType;
	}

	/**
	 * @param metadataType the metadata type to set
	 */
	public void setMetadataType(char metadataType) {
		this.metadataType = metadataType;
	}

	/**
	 * @return the name of the input file
	 */
	public ExString getOriginName() {
		return originName;
	}

	/**
	 * @param originName the name of the input file
	 */
	public void setOriginName(ExString originName) {
		this.originName = originName;
	}

	/**
	 * @return the recordCharsetName
	 */
	public String getRecordCharsetName() {
		// The charset is kept on the graph metadata's preview attachment, not on this object.
		ExString charset = metadataModel.getPreviewAttachmentCharset();
		if (charset != null) {
			return charset.toString();
		}
		return null;
	}

	/**
	 * @param recordCharsetName
	 */
	public void setRecordCharsetName(String recordCharsetName) {
		metadataModel.setPreviewAttachmentCharset(new ExString(recordCharsetName));
	}

	/**
	 * @return the delimiter
	 */
	public String getDelimiter() {
		return delimiter;
	}

	/**
	 * @param delimiter the delimiter to set
	 */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * @return quote character to be used to enclose the strings which contain delimiter (or quote char)
	 */
	public Character getQuoteChar() {
		// On the first call this only builds the record metadata and returns null, even if a quote
		// char is set.
		if (!ensureRecordMetadata()) {
			return null;
		}
		// prepare for a box for nullable Character
		ExString quoteCharString = metadataModel.getQuoteChar();
		if (quoteCharString == null) {
			return null;
		}
		String quoteChar = quoteCharString.getValue();
		if (quoteChar.equals("both")) {
			return null;
		}
		return quoteChar.charAt(0);
	}

	/**
	 * @param quoteChar quote character to be used to enclose the strings which contain delimiter (or quote char)
	 */
	public void setQuoteChar(Character quoteChar) {
		if (!ensureRecordMetadata()) {
			return;
		}
		if (quoteChar != null) {
			recordMetadata.setQuoteChar(quoteChar);
		}
		// the Graph GUI model specifies quote char as String
		ExString guiValue = quoteChar == null ? new ExString("both") : new ExString(String.valueOf(quoteChar));
		metadataModel.setQuoteChar(guiValue);
	}

	/**
	 * @return state of specifying, whether strings are enclosed in quotes or not
	 */
	public boolean isQuotedStrings() {
		if (!ensureRecordMetadata()) {
			return false;
		}
		return recordMetadata.isQuotedStrings();
	}

	/**
	 * @param quotedStrings state of specifying, whether strings are enclosed in quotes or not
	 */
	public void setQuotedStrings(boolean quotedStrings) {
		if (!ensureRecordMetadata()) {
			return;
		}
		recordMetadata.setQuotedStrings(quotedStrings);
		// the Graph GUI model specifies this attribute as String
		metadataModel.setQuotedStrings(new ExString(String.valueOf(quotedStrings)));
		if (! quotedStrings) {
			// Turning quoting off also clears the quote char in the graph model.
			metadataModel.setQuoteChar(null);
		}
	}

	public boolean isNormalizeNames() {
		return normalizeNames;
	}

	public void setNormalizeNames(boolean normalizeNames) {
		this.normalizeNames = normalizeNames;
	}

	/**
	 * @return number of fields in the fixed length record or FIELD_COUNT_UNSPECIFIED if field sizes are not specified
	 */
	public int getFieldCount() {
		if (fieldCounts == null) {
			return FIELD_COUNT_UNSPECIFIED;
		}
		return fieldCounts.length;
	}

	/**
	 * @return field sizes for the fixed format input file
	 */
	public Integer[] getFieldCounts() {
		return fieldCounts;
	}

	/**
	 * @param fieldCounts field sizes for the fixed format input file
	 */
	public void setFieldCounts(Integer[] fieldCounts) {
		this.fieldCounts = fieldCounts;
	}

	/**
	 * @return proposed types of the fields
	 */
	public String[] getProposedTypes() {
		return proposedTypes;
	}

	/**
	 * @param proposedTypes proposed types of the fields
	 */
	public void setProposedTypes(String[] proposedTypes) {
		this.proposedTypes = proposedTypes;
	}

	public String[] getProposedFormats() {
		return proposedFormats;
	}

	public void setProposedFormats(String[] proposedFormats) {
		this.proposedFormats = proposedFormats;
	}

	/**
	 * @param metadataModel model of the pre-edit imported metadata within a data flow
	 */
	public void setMetadataModel(GraphMetadata metadataModel) {
		this.metadataModel = metadataModel;
	}
	
	/**
	 * @return model of the pre-edit imported metadata within a data flow
	 */
	public GraphMetadata getMetadataModel() {
		return metadataModel;
	}

	/**
	 * If the DataRecordMetadata has been already instantiated, just return true.
	 * Otherwise instantiate it from the metadata model and return false.
	 * @return if the DataRecordMetadata has been already instantiated
	 */
	private boolean ensureRecordMetadata() {
		if (recordMetadata == null) {
			try {
				recordMetadata = metadataModel.getMetadata(); // throws exception
			} catch (MetadataException mdex) {
		    	GuiPlugin.getDefault().getLog().log(new Status(Status.ERROR, GuiPlugin.getID(), "Metadata exception", mdex));
			}
			return false; // the model must be used for the first time
		}
		return true;
	}

    /**
     * Gets number of rows to skip, when parsing the input file for metadata guessing
     * @return number of rows to skip
     */
    public int getSkipSourceRows() {
		if (!ensureRecordMetadata()) {
			return 0;
		}
		return recordMetadata.getSkipSourceRows();
    }
    
    /**
     * Sets number of rows to skip, when parsing the input file for metadata guessing
     * @param skipSourceRows number of rows to skip
     */
    public void setSkipSourceRows(int skipSourceRows) {
    	// The skip count is written to the graph model only when it already has fields; the record
    	// metadata copy is updated only after it exists.
    	if (metadataModel.getFields() != null && metadataModel.getFields().size()>0) {
    		metadataModel.setSkipSourceRows(new ExString(String.valueOf(skipSourceRows)));
    	}
		if (!ensureRecordMetadata()) {
			return;
		}
		recordMetadata.setSkipSourceRows(skipSourceRows);
    }
	
	/**
	 * Clears the problematicFields collection. This method should be called before
	 * another parsing of the data.
	 */
	public void resetProblematicFields() {
		problematicFields = new ArrayList<MetadataField>();
	}

	/**
	 * Adds given field to the collection of fields containing data
	 * not matching their declared types or formats.
	 * @param field
	 */
	public void addProblematicField(MetadataField field) {
		problematicFields.add(field);
	}
	
	/**
	 * Adds all given fields to the collection of fields containing data
	 * not matching their declared types or formats.
	 * @param fields
	 */
	public void addAllProblematicFields(Collection<? extends MetadataField> fields) {
		problematicFields.addAll(fields);
	}
	
	/**
	 * Returns error message with given position.
	 * For use with custom validation of delimited files.
	 * @param row number
	 * @param column number
	 * @return error message for position specified by row and column
	 */
	public String getErrorMessage(int row, int column) {
		
		// Column indexes the child fields of the first top-level field; an index past their count
		// throws.
		FieldMetadata fieldMeta = getMetadataModel().getFields().get(0).getChildFields().get(column);
		String errMessage = "Field '" + fieldMeta.getName() + "', record #" + row + " - " + MISMATCH_MESSAGE.toString() + " '" + fieldMeta.getType().toString() + "'";
		Object propertyValue = fieldMeta.getPropertyValue(FORMAT_PROPERTY);
		// The format note is added only for a non-null, non-empty ExString format.
		if ((propertyValue instanceof ExString) && (! ((ExString)propertyValue).isNull()) && !propertyValue.toString().equals("")) {
			errMessage += " " + MISMATCH_FORMAT_MESSAGE.toString() + " '" + propertyValue.toString() + "'";
		}
		return errMessage;
	
	}
	
	/**
	 * Creates a copy of this model, used when guessing the header row.
	 */
	@Override
	public FlatFileMetadataModel clone() {
		// Requires originName, fieldCounts and proposedTypes to be non-null, otherwise this throws
		// NullPointerException.
		return new FlatFileMetadataModel(
				this.metadataType,
				new ExString(this.originName.toString(), this.originName.getElementBase()),
				this.delimiter,
				this.fieldCounts.clone(),
				this.proposedTypes.clone(),
				this.metadataModel.createCopy(),
				this.getSkipSourceRows());
	}
	
    public InputStream getInputStream() throws Exception {
    	ETLGraph graph = metadataModel == null ? null : metadataModel.getGraph();
    	ICommonResource resource = ResourceUtil.getResource(graph, originName.getValue());
    	return resource.getInputStream();
	}

    public Reader getReader() throws IOException  {
    	ETLGraph graph = metadataModel == null ? null : metadataModel.getGraph();
    	ICommonResource resource = ResourceUtil.getResource(graph, originName.getValue());
		try {
			return new InputStreamReader(resource.getInputStream(), getRecordCharsetName());
		} catch (Exception e) {
			// Any failure, including an unknown charset, is wrapped as IOException.
			throw new IOException(e);
		}
    }

    /**
     * Fills buf from the start of the source, looping because read may return fewer chars; returns
     * the count read, less than buf.length only at end of input. E.g. a 4096-char buffer on a
     * 1000-char file returns 1000.
     */
    public int readSource(char[] buf) throws IOException {
    	BufferedReader reader = null;
    	int len = buf.length;
    	try {
    		reader = new BufferedReader(getReader());
    		while (len > 0) {
    			int off = buf.length - len;
    			int read = reader.read(buf, off , len);
    			if (read < 0) {
    				break;
    			}
    			len -= read;
    		}
    	} finally {
    		if (reader != null) {
    			reader.close();
    		}
    	}
   		return buf.length - len;
    }
    
}
