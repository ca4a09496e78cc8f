package com.tordarel.gui.editors.transform.model;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.util.string.StringUtils;

/**
 * Class representing one transformation variable produced by 
 * transformation parser.
 */
public class TransformVariable {
  
    /** Clover data type names. */
    private static final String[] CLOVER_TYPE_NAMES = {
        "string","integer","number","long","decimal","date","byte","cbyte","boolean"
    };
    
    /** Java data types corresponding to Clover types. */
    private static final String[] JAVA_TYPE_NAMES = {
        "String","int","double","long","Decimal","Date","byte[]","byte[]","boolean"
    };
    
    /** Clover transform data types. */
    private static final String[] CTL_TYPE_NAMES = {
        "integer","long","decimal","number","string","date","byte","cbyte","boolean"
    };
    
    /**
     * @param isCTL 
     * @return An array of CTL data types, or Java data types if not CTL.
     */
    public static String[] getCloverTypeNames(boolean isCTL) {
        // The CTL list is ordered differently from the other two, so an index is only valid
        // between the Java and Clover lists, which share one order.
        if (isCTL) return CTL_TYPE_NAMES;
        return JAVA_TYPE_NAMES;
    }
    
    /**
     * @param isCTL
     * @return An array of CTL data types, or Clover data types if not CTL.
     */
    public static String[] getTypeNames(boolean isCTL) {
        if (isCTL) return CTL_TYPE_NAMES;
        return CLOVER_TYPE_NAMES;
    }
    
    /** Name of variable. */
    private String name;
    
    /** Mapping transformation of variable. */
    private StringBuffer transform;
    
    /** Fields that are used in transformation of this variable. */
    private List<FieldTE> fields;
    
    /** Variables that are used in transformation of this variable. */
    private List<TransformVariable> usedVariables;
    
    /** Parser used for parsing transformation of this variable. */
    private ExpressionParser parser;
    
    /** Determines which transformation language does this variable use. */
    private boolean ctl;
    
    /** Model transformation variable belongs to. */
    private TransformMappingModelTE model;
    
    /** True if there is no semicolon in the variable declaration. */
    private boolean noSemicolon;
    
    /** Type name of this variable. */
    private String typeName;

    /**
     * Creates new variable.
     * 
     * @param parser
     * @param variableString
     * @param vars
     * @param isCTL
     * @param model
     */
    public TransformVariable(ExpressionParser parser, String variableString, TransformVariable[] vars, boolean isCTL, TransformMappingModelTE model) {
        this.parser = parser;
        this.ctl = isCTL;
        this.model = model;
        // The model is checked before parsing because parseDeclaration reads the variable list
        // from it when no variables are passed.
        if (this.model == null) throw new NullPointerException();
        parseDeclaration(parser, variableString, vars);
    }
    
    /**
     * Creates new variable.
     * 
     * @param parser
     * @param name
     * @param variableTypeName
     * @param transform
     * @param isCTL
     * @param model
     */
    public TransformVariable(ExpressionParser parser, String name, String variableTypeName, String transform, 
            boolean isCTL, TransformMappingModelTE model) {
        this.name = name;
        this.typeName = variableTypeName;
        this.transform = new StringBuffer(transform);
        fields = new ArrayList<FieldTE>();
        usedVariables = new ArrayList<TransformVariable>();
        this.parser = parser;
        this.ctl = isCTL;
        this.model = model;
    }
    
    /**
     * Updates this variable according to variable declaration string.
     * 
     * @param parser
     * @param variableString
     * @param vars
     */
    public void parseDeclaration(ExpressionParser parser, String variableString, TransformVariable[] vars) {
        // With null vars, the lookup uses every variable currently in the model, which may include
        // this one.
        if (vars == null) vars = model.getVariables().getVariableArray();
        if (variableString == null) variableString = "";
        // Recorded before the semicolons are stripped so getDeclaration can decide whether to put
        // one back.
        noSemicolon = variableString.indexOf(";") == -1;  // there is no semicolon in variable declaration
        // Removes every semicolon, including any inside string literals or comments, not only the
        // terminating one.
        variableString = variableString.replaceAll(";", "");
        this.parser = parser;
        transform = new StringBuffer(parser.getExpression(variableString, false));
        // String.valueOf turns a null first word into the text "null" instead of leaving the type
        // name null.
        typeName = String.valueOf(parser.getDeclarationPrefix(variableString));
        name = parser.getDeclaredName(variableString);
        String[] nameUncommented = splitComment(name);
        name = nameUncommented[0].trim();
        // A comment that follows the name is moved to the end of the transform, so it survives
        // the round trip through getDeclaration.
        String nameComment = nameUncommented[1].trim();
        if (nameComment.length() > 0) transform.append(transform.length() > 0 ? " " : "").append(nameComment);
        this.fields = parser.getInputFields(variableString);
        // This constructor leaves fields and usedVariables exactly as the parser returns them,
        // whereas the other constructor always starts them as empty lists.
        this.usedVariables = parser.findVariables(variableString, vars, true);
    }
    
    /**
     * @return Variable's name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets name of this variable.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return Variable's transformation.
     */
    public StringBuffer getTransform() {
        return transform;
    }
    
    /**
     * Sets new transformation of this variable.
     * @param s
     */
    public void setTransform(String s) {
        // The buffer is cleared in place, so callers that hold the StringBuffer from getTransform
        // see the new text.
        transform.setLength(0);
        transform.append(s);
        // The declaration is rebuilt and parsed again so that name, type, fields and used
        // variables stay consistent with the new text.
        parseDeclaration(parser, getDeclaration(), null);
    }
    
    /**
     * Appends string to variable's transformation.
     * @param s
     */
    public void appendTransform(String s) {
        // Unlike setTransform, appending does not parse again, so fields and usedVariables may no
        // longer match the text.
        transform.append(s);
    }
    
    /**
     * Adds new field to list of fields used in variable's transformation.
     * @param field
     */
    public void addField(FieldTE field) {
        if (field != null && !fields.contains(field)) {
            fields.add(field);
        }
    }
    
    /**
     * @return Array of fields used in this variable's transformation.
     */
    public FieldTE[] getFieldArray() {
        return fields.toArray(new FieldTE[0]);
    }
    
    /**
     * @return List of fields used in this variable's transformation.
     */
    public List<FieldTE> getFields() {
        return fields;
    }
    
    /**
     * Adds variable to list of variables used in this variable's transformation.
     * @param var
     */
    public void addUsedVariable(TransformVariable var) {
        if (var != null && !usedVariables.contains(var)) {
            usedVariables.add(var);
        }
    }
    
    /**
     * @return List of variables used in this variable's transformation.
     */
    public List<TransformVariable> getUsedVariables() {
        return usedVariables;
    }
    
    /**
     * @return Name of this variable.
     */
    @Override
    public String toString() {
        return name;
    }
    
    /**
     * @return String containing whole definition of this variable in Clover
     * format (type + name = transformation).
     */
    public String getDeclaration() {
        String transform = getTransform().toString();
        String transformWithSemicolon = transform;
        int beginOfComment = -1;
        int beginOfComment1 = transform.indexOf("//");
        int beginOfComment2 = transformWithSemicolon.indexOf("/*");
        // The earlier of the two comment markers wins; when only one is found, max picks it
        // because the other is -1.
        if (beginOfComment1 > -1 && beginOfComment2 > -1) {
            beginOfComment = Math.min(beginOfComment1, beginOfComment2);
        } else beginOfComment = Math.max(beginOfComment1, beginOfComment2);
        // The semicolon goes before any trailing comment. For "x + 1 // c" the result is "x + 1 ;
        // // c".
        if (beginOfComment == -1) transformWithSemicolon = transform + (noSemicolon ? "" : ";");
        else transformWithSemicolon = transform.substring(0, beginOfComment) + (noSemicolon ? "" : ";") + transform.substring(beginOfComment); 
        
        // " = " is left out when the transform is empty or holds only a comment, giving for
        // example "int a// c".
        return getTypeName() + " " + getName() 
                + (!StringUtils.isEmpty(transform) && (beginOfComment <= -1 || !StringUtils.isEmpty(transform.substring(0, beginOfComment))) ? " = " : "") 
                + transformWithSemicolon;
    }
    
    /**
     * @return Java or CTL data type name of this variable.
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Sets type of this variable.
     * @param typeName
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * @return Transformation language of this variable.
     */
    public boolean isCTL() {
        return ctl;
    }
    
    /**
     * Splits comment from string.
     * 
     * @param input
     * @return An array of two elements: String without comment and the comment.
     */
    private String[] splitComment(String input) { 
        int beginOfComment = -1;
        int beginOfComment1 = input.indexOf("//");
        int beginOfComment2 = input.indexOf("/*");
        // Uses the same rule as getDeclaration for finding the first comment marker; the two must
        // agree for a declaration to survive a round trip.
        if (beginOfComment1 > -1 && beginOfComment2 > -1) {
            beginOfComment = Math.min(beginOfComment1, beginOfComment2);
        } else beginOfComment = Math.max(beginOfComment1, beginOfComment2);
        if (beginOfComment == -1) {
            return new String[] {input, ""};
        }
        return new String[] {input.substring(0, beginOfComment), input.substring(beginOfComment)};
    }
}
