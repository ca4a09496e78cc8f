package com.tordarel.gui.license;

/**
 * Feedback data structure for invalid license admission check situation.   
 *  
 */
public class LicenseCheckInfo {
	
	/**
	 * Product Id of the product whose license is compared 
	 */
	private String productId = null;
	/**
	 * Product name to be presented to user
	 */
	private String productName = null;

	/**
	 * Compared product feature ID
	 */
	private String featureId = null;
	/**
	 * Compared product minor version 
	 */
	private int minorVersion = -1;
	/**
	 * Compared product major version
	 */
	private int majorVersion = -1;
	
	/**
	 * Expected value of some feature in check comparison or null when not applicable. 
	 */
	private Object requiredValue = null;
	
	/**
	 * Evaluation type of the invalidation rule that failed
	 */
	private LicenseCheckEvaluationType evalType = null;

	/**
	 * Constructor
	 */
	public LicenseCheckInfo() {
		super();
	}

	/**
     * @return the productId
     */
    public String getProductId() {
    	return this.productId;
    }

	/**
     * @param productId the productId to set
     */
    public void setProductId(String productId) {
    	this.productId = productId;
    }

	/**
     * @return the productName
     */
    public String getProductName() {
    	return this.productName;
    }

	/**
     * @param productName the productName to set
     */
    public void setProductName(String productName) {
    	this.productName = productName;
    }

	/**
     * @return the featureId
     */
    public String getFeatureId() {
    	return this.featureId;
    }

	/**
     * @param featureId the featureId to set
     */
    public void setFeatureId(String featureId) {
    	this.featureId = featureId;
    }

	/**
     * @return the minorVersion
     */
    public int getMinorVersion() {
    	return this.minorVersion;
    }

	/**
     * @param releaseLevel the minorVersion to set
     */
    public void setMinorVersion(int releaseLevel) {
    	this.minorVersion = releaseLevel;
    }

	/**
     * @return the majorVersion
     */
    public int getMajorVersion() {
    	return this.majorVersion;
    }

	/**
     * @param productVersion the majorVersion to set
     */
    public void setMajorVersion(int productVersion) {
    	this.majorVersion = productVersion;
    }

	/**
     * @return the requiredValue
     */
    public Object getRequiredValue() {
    	return this.requiredValue;
    }

	/**
     * @param requiredValue the requiredValue to set
     */
    public void setRequiredValue(Object requiredValue) {
    	this.requiredValue = requiredValue;
    }

	/**
     * @return the evalType
     */
    public LicenseCheckEvaluationType getEvalType() {
    	return this.evalType;
    }

	/**
     * @param evalType the evalType to set
     */
    public void setEvalType(LicenseCheckEvaluationType evalType) {
    	this.evalType = evalType;
    }
	
	
}
