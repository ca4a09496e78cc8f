/*
 * Wraps a string attribute value of a model element and can rewrite it so that literal text equal
 * to a graph parameter's value becomes a ${name} reference. getValue resolves substitutions
 * through the inherited ExType machinery. The raw text lives only in the inherited value field,
 * since setValue and getRawValue hold nothing here. inferAllParameters picks one of two shared
 * static strategies. StandardInferring replaces any substring equal to a graph parameter value,
 * while FileInferring reads the value as a path or URL, uses only directory parameters and infers
 * only in the segments marked for it.
 */
package com.tordarel.gui.model.primitive;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphParameter;
import com.tordarel.gui.utils.FileUtils;

import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.property.RefResFlag;

/**
 * Extended attribute type
 */
public class ExString extends ExType implements Comparable<ExString> {

    /**
     * Stateless strategies shared by every instance; initInferring creates them on the first
     * construction, so they are never null once any ExString exists.
     */
    private static StandardInferring standardInferring;
    private static FileInferring fileInferring;

    public ExString() {
        initInferring();
    }

    public ExString(String value) {
        super(value);
        initInferring();
    }

    public ExString(String value, ElementBase elementBase) {
        super(value, elementBase);
        initInferring();
    }

    /**
     * Delegating to the String constructor already runs initInferring; the second call finds both
     * fields set and does nothing.
     */
    public ExString(CharSequence value) {
        this(value.toString());
        initInferring();
    }

    public ExString(CharSequence value, ElementBase elementBase) {
        this(value.toString(), elementBase);
        initInferring();
    }

    private void initInferring() {
        if (standardInferring == null) {
            standardInferring = new StandardInferring();
        }

        if (fileInferring == null) {
            fileInferring = new FileInferring();
        }
    }

    /**
     * @return the field value (or the default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    @Override
    public String getValue() {
        return getResolvedValue();
    }

    /**
     * @return the field value (or the default value if this value is null). Substitutions are
     * resolved according to the referrer
     */
    @Override
    public String getValue(RefResFlag refResFlag) {
        return getResolvedValue(refResFlag);
    }

    /**
     * @return true if this object represents the same value as the given object.
     */
    @Override
    public boolean equals(Object obj) {
        // Two instances are equal only when neither is null and their string forms match, so two
        // null ExStrings are never equal, even to themselves.
        return !isNull() && obj != null && (obj instanceof ExString) && !((ExString) obj).isNull() && toString().equals(obj.toString());
    }

    @Override
    public int compareTo(ExString o) {
        // Orders by string form, so it works on the inherited string representation and not on
        // resolved parameter values.
        return toString().compareTo(o.toString());
    }

    /**
     * Intentionally empty: the string is held by the inherited value field, so there is no
     * separate parsed value to store or return.
     */
    @Override
    protected void setValue(Object privateValue) {
    }

    @Override
    protected Object getRawValue() {
        return null;
    }

    /**
     * Every string is accepted, so no validation message is ever produced.
     */
    @Override
    public String isValid() {
        return null;
    }

    @Override
    public ExString reparent(ElementBase elementBase) {
        // Copies the raw unresolved text together with the null flag and format, then attaches the
        // copy to the given element instead of the current one.
        ExString ret = new ExString(value);
        ret.setNull(isNull());
        ret.setFormat(format);
        ret.setElementBase(elementBase);
        return ret;
    }

    /**
     * With path true the value is treated as a file path or URL and only directory parameters are
     * considered; otherwise any graph parameter may replace any substring. Special-character
     * handling is switched off when reading the value, so the inferred text keeps the raw form.
     */
    public ExString inferAllParameters(boolean path) {
        // Without an element there is no graph to take parameters from, so an unattached copy of
        // the value is returned with nothing inferred.
        if (elementBase == null) {
            return new ExString(getValue(RefResFlag.SPEC_CHARACTERS_OFF), elementBase);
        }

        ParameterInferring parameterInferring = path ? fileInferring : standardInferring;

        String resulValue = parameterInferring.inferParameters(getValue(RefResFlag.SPEC_CHARACTERS_OFF), elementBase.getGraph());

        return new ExString(resulValue, elementBase);
    }

    private static abstract class ParameterInferring {

        public abstract String inferParameters(String inputValue, ETLGraph graph);

        protected abstract boolean matchesProperty(String inputValue, String sPropertyValue);

        // note: current limitation - finds first occurence of sPropertyValue
        protected String findLongestProperty(String inputValue, Properties props) {
            // Chooses the matching property with the longest value, so with A="/data" and
            // B="/data/in", input "/data/in/f.txt" becomes "${B}/f.txt". On equal lengths the
            // first entry in iteration order wins.
            int longest = 0;
            String sPropertyName = null;
            String sPropertyValue = null;
            for (Map.Entry<?, ?> entry : props.entrySet()) {
                String sPropertyValueTmp = (String) entry.getValue();
                if (matchesProperty(inputValue, sPropertyValueTmp)) {
                    if (sPropertyValueTmp.length() > longest) {
                        longest = sPropertyValueTmp.length();
                        sPropertyName = (String) entry.getKey();
                        sPropertyValue = sPropertyValueTmp;
                    }
                }
            }
            // Properties with empty values can never beat a length of 0, so an empty value never
            // gets replaced; null means nothing matched.
            if (longest == 0)
                return null;
            // Only the first occurrence of the chosen value is replaced; further occurrences wait
            // for the next pass of inferFixedPoint.
            String s1 = inputValue.substring(0, inputValue.indexOf(sPropertyValue));
            String s2 = inputValue.substring(inputValue.indexOf(sPropertyValue) + sPropertyValue.length(), inputValue.length());
            return s1 + parameterStart + sPropertyName + parameterEnd + s2;
        }

        /**
         * Applies one replacement per pass until no property matches or a result comes back that
         * was already produced, which stops replacements from cycling.
         */
        protected String inferFixedPoint(String inputValue, Properties props) {
            Set<String> inferredKeys = new HashSet<String>();
            String inferredValueTmp;
            for (;;) {
                inferredValueTmp = findLongestProperty(inputValue, props);

                if (inferredValueTmp == null) {
                    break;
                }

                // The set holds whole intermediate strings, not parameter names.
                if (inferredKeys.contains(inferredValueTmp)) {
                    break;
                }
                inferredKeys.add(inferredValueTmp);
                inputValue = inferredValueTmp;
            }

            return inputValue;
        }
    }

    private static class StandardInferring extends ParameterInferring {

        @Override
        public String inferParameters(String inputValue, ETLGraph graph) {
            Properties props = graph.getGraphParametersAsProperties();
            return inferFixedPoint(inputValue, props);
        }

        @Override
        protected boolean matchesProperty(String inputValue, String sPropertyValue) {
            return inputValue.contains(sPropertyValue);
        }
    }

    private static class FileInferring extends ParameterInferring {

        private static final String SCHEME_FILE = "file";
        private static final String FILE_PREFIX = SCHEME_FILE + ":";
        private static final String SCHEME_SEPARATOR = "://";
        private static final String ANCHOR_SEPARATOR = ")#";

        @Override
        public String inferParameters(String inputValue, ETLGraph graph) {
            // Only directory parameters take part, keyed by name with their current value.
            Properties props = new Properties();
            List<GraphParameter> graphParameters = graph.getGraph().getGraphParameters();
            for (GraphParameter graphParameter : graphParameters) {
                if (graphParameter.isDirectoryParameter()) {
                    props.setProperty(graphParameter.getName().toString(), graphParameter.getValue().toString());
                }
            }

            String filePrefix = null;
            // A leading "file:" is cut off so path detection sees the bare path, and it is put
            // back unchanged on return.
            if (inputValue.startsWith(FILE_PREFIX)) {
                // can strip it off and perform inferring on the rest
                filePrefix = FILE_PREFIX;
                inputValue = inputValue.substring(FILE_PREFIX.length());
            }

            String projectPathValue = (String) props.get(ProjectDirs.PROJECT_DIR.getPropertyName());

            String sPath = FileURLParser.getSimplePathOrServer(inputValue).trim();
            // Splits the input around the first occurrence of the detected path, so text before
            // and after it is kept as is.
            String sPathPrefix = inputValue.substring(0, inputValue.indexOf(sPath));
            String sPathSuffix = inputValue.substring(sPathPrefix.length() + sPath.length());
            URL projectURL = graph.getProjectURL();

            String innerFile = sPath;
            // A relative path maps its leading dot onto the project directory: "./data/in.txt"
            // becomes "${PROJECT_DIR}/data/in.txt". This happens only if that parameter is defined
            // among the directory parameters.
            if (sPath.startsWith("./") || sPath.equals(".")) {
                if (projectPathValue != null) {
                    innerFile = parameterStart + ProjectDirs.PROJECT_DIR.getPropertyName() + parameterEnd + sPath.substring(1);
                    inputValue = sPathPrefix + innerFile + sPathSuffix;
                }

                // ./ or . is in fact the project dir parameter => remove it from the properties
                props.remove(ProjectDirs.PROJECT_DIR.getPropertyName());
            } else {
                // For a sandbox project the project URL minus its last character becomes the value
                // of the project directory parameter, and a fixed-point pass over the whole input
                // runs before the segment pass below.
                if (projectURL != null && projectURL.toString().startsWith("sandbox://")) {
                    String projectString = projectURL.toString();

                    props.put(ProjectDirs.PROJECT_DIR.getPropertyName(), projectString.substring(0, projectString.length() - 1));

                    // the properties were extended, so the fixpoint inferring is repeated
                    inputValue = inferFixedPoint(inputValue, props);
                } else if (projectURL != null && projectPathValue != null && projectPathValue.trim().equals(".")) {
                    // When the project directory is defined as ".", its effective absolute
                    // location (a normalized path for file URLs, the full URL otherwise) is used
                    // as its value. Absolute paths inside the project can then be turned into
                    // ${PROJECT_DIR} references.
                    String projectContext = projectURL.getProtocol().equals("file") ? FileUtils.normalizeFilePath(projectURL.getPath()) : projectURL.toString();
                    props.put(ProjectDirs.PROJECT_DIR.getPropertyName(), stripTrailingSlash(projectContext));
                }
            }

            List<URLElement> urlElemets = splitUrl(inputValue);
            StringBuilder sb = new StringBuilder();
            for (URLElement element : urlElemets) {
                // Segments not marked for inferring, such as schemes and separators, are copied
                // literally, so parameter values can never be matched across them.
                sb.append(element.inferring ? inferFixedPoint(element.text, props) : element.text);
            }
            return filePrefix == null ? sb.toString() : filePrefix + sb.toString();
        }

        @Override
        protected boolean matchesProperty(String inputValue, String sPropertyValue) {
            // The value must be a prefix followed by the end of input or by /, \, : or ;. With
            // "/data", the input "/data/x" matches but "/database" does not.
            boolean result = inputValue.startsWith(sPropertyValue);

            if (result && inputValue.length() > sPropertyValue.length()) {
                Character character = inputValue.charAt(sPropertyValue.length());
                result = character.equals(slash) || character.equals(backslash) || character.equals(colon) || character.equals(semicolon);
            }

            return result;
        }

        private String stripTrailingSlash(String sPath) {
            // Removes at most one trailing slash.
            if (sPath.endsWith("/")) {
                sPath = sPath.substring(0, sPath.length() - 1);
            }

            return sPath;
        }

        /**
         * Cuts a path or URL into ordered segments that concatenate back to the input, each
         * flagged for whether parameter inference may touch it.
         */
        private List<URLElement> splitUrl(String sFileURL) {
            List<URLElement> urlElements = new LinkedList<>();

            String sInnerFileURL = FileURLParser.getInnerAddress(sFileURL);

            // For a nested address the inner part is split recursively. After ")#" the anchor text
            // is inferred, while any other remainder is kept literally.
            if (sInnerFileURL != null) {
                // anchor: e.g. (link.ljson)#id
                int startIdx = sFileURL.indexOf(sInnerFileURL);
                urlElements.add(new URLElement(sFileURL.substring(0, startIdx), false));
                urlElements.addAll(splitUrl(sInnerFileURL));
                startIdx += sInnerFileURL.length();

                if (sFileURL.startsWith(ANCHOR_SEPARATOR, startIdx)) {
                    urlElements.add(new URLElement(ANCHOR_SEPARATOR, false));
                    urlElements.add(new URLElement(sFileURL.substring(startIdx + ANCHOR_SEPARATOR.length()), true));
                } else {
                    urlElements.add(new URLElement(sFileURL.substring(startIdx), false));
                }
            } else if (sFileURL.startsWith(FILE_PREFIX)) {
                // file:path
                urlElements.add(new URLElement(FILE_PREFIX, false));

                String sPath = sFileURL.substring(FILE_PREFIX.length());

                urlElements.add(new URLElement(sPath, true));
            } else if (sFileURL.contains(SCHEME_SEPARATOR)) {
                // normal URL: scheme://...
                int idxStart = sFileURL.indexOf(SCHEME_SEPARATOR);
                int idxEnd = idxStart + SCHEME_SEPARATOR.length();

                // scheme://
                urlElements.add(new URLElement(sFileURL.substring(0, idxEnd), false));

                idxStart = idxEnd;
                idxEnd = sFileURL.indexOf("@", idxStart);

                if (idxEnd != -1) {
                    // user:pass
                    urlElements.add(new URLElement(sFileURL.substring(idxStart, idxEnd), true));
                    urlElements.add(new URLElement("@", false));

                    idxEnd += "@".length();
                } else {
                    idxEnd = idxStart;
                }

                idxStart = idxEnd;
                idxEnd = sFileURL.indexOf("/", idxStart);

                // With no slash after the server, the server text is kept literally and nothing in
                // it is inferred.
                if (idxEnd == -1) {
                    // server
                    urlElements.add(new URLElement(sFileURL.substring(idxStart), false));
                } else {
                    // server
                    urlElements.add(new URLElement(sFileURL.substring(idxStart, idxEnd + 1), true));

                    // path
                    urlElements.add(new URLElement(sFileURL.substring(idxEnd + 1), true));
                }
            } else {
                // treat it as plain path
                urlElements.add(new URLElement(sFileURL, true));
            }

            return urlElements;
        }

        private static class URLElement {
            String text;
            boolean inferring;

            public URLElement(String value, boolean doInferring) {
                this.text = value;
                this.inferring = doInferring;
            }

            @Override
            public String toString() {
                return text;
            }
        }
    }

    /**
     * Reference syntax written around an inferred parameter name, giving "${name}".
     */
    private static final String parameterStart = "${";
    private static final String parameterEnd = "}";
    /**
     * Characters accepted right after a matched directory value in FileInferring.matchesProperty.
     */
    private static final Character slash = '/';
    private static final Character backslash = '\\';
    private static final Character colon = ':';
    private static final Character semicolon = ';';
}
