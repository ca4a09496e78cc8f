package com.tordarel.gui.model.descriptors;

import java.util.Properties;

		public class BasicTypeDescriptor   {
			
			public final static String INPUT_PORT_NAME = "inputPortName";
			public final static String OUTPUT_PORT_NAME = "outputPortName";

			public final static String KEY_TYPE = "keyType";
			
			public final static String MIN = "min";
			public final static String MAX = "max";
			public final static String TYPE = "type";
			public final static String DEFAULT = "default";
			
			public final static String TITLE = "title";

			public final static String LEFT_LABEL="leftLabel";
			public final static String RIGHT_LABEL="rightLabel";
			
			public final static String KEY_SIZE = "size";
			
			public final static String LABELS = "labels";
			
			public final static String FILE_FIELDS = "fields";
			public final static String FILE_DICTIONARY = "dictionary";
			public final static String FILE_SELECTION_MODE = "selectionMode";
			public final static String FILE_SINGLE_URL="single_url";
			public final static String FILE_MANDATORY_FILE = "mandatory_existing_file";			
			public final static String XML_SCHEMA_FILE_UPDATE_NS_BINDING = "updateNamespaceBinding";
			public final static String XML_SCHEMA_FILE_NS_BINDING_PROPERTY = "namespaceBindingProperty";
			
			public final static String KEY_DUPLICATES = "keyDuplicates";
			public final static String LOOKUP_METADATA_PROP = "lookupMatadataProp";
			public final static String MULTISELECT = "multiselect";
			public final static String EXTENDED = "extended";
			public final static String ORDER = "order";
			public final static String XML_MAPPING = "xmlMapping";
			
			public final static String XML_MAPPING_URL = "xmlMappingUrl";
			public final static String CHARSET_ATTRIBUTE_NAME = "charsetAttributeName";
			public final static String SHIFT_PORT_INDEXING = "shiftPortIndexing";
			
			
			
			private final Class type;
			private final String name;
			private boolean storeAsCDATA;
			//attributes may be interpreted differently according to the name of the type
			private Properties properties;
			
			/**
			 * Shorthand for
			 * {@link #BasicTypeDescriptor(String, Class)} with the type used
			 * as the name
			 * 
			 * @param type
			 */
			public BasicTypeDescriptor(Class type) {
				// The class name of the type becomes the descriptor name, e.g. java.lang.Integer.
				this(type.getName(), type);
			}

            /**
             * Shorthand for
             * {@link #BasicTypeDescriptor(String, Class, boolean, Properties)} with the type used
             * as the name
             * 
             * @param type
             */
            public BasicTypeDescriptor(Class type, Properties properties) {
                this(type.getName(), type, false, properties);
            }

			/**
			 * Constructs descriptor for a basic data type, the name of the type
			 * is defined by the parameter
			 * 
			 * @param name
			 * @param type
			 */
            public BasicTypeDescriptor(String name, Class type) {
                this(name, type, false, null);
            }
            
            /**
             * Constructs descriptor for a basic data type, the name of the type
             * is defined by the parameter
             * 
             * @param name
             * @param type
             * @param storeAsCDATA  true if values should be stored as CDATA in the XML, false otherwise
             */
            public BasicTypeDescriptor(String name, Class type, boolean storeAsCDATA) {
                this(name, type, storeAsCDATA, null);
            }
            
            /**
             * Constructs descriptor for a basic data type, the name of the type
             * is defined by the parameter
             * 
             * @param name
             * @param type
             * @param properties  Additional attributes
             */
            public BasicTypeDescriptor(String name, Class type, Properties properties) {
                this(name, type, false, properties);
            }
            
            /**
             * Constructs descriptor for a basic data type, the name of the type
             * is defined by the parameter
             * 
             * @param name
             * @param type
             * @param storeAsCDATA  true if values should be stored as CDATA in the XML, false otherwise
             * @param properties  Additional attributes
             */
            public BasicTypeDescriptor(String name, Class type, boolean storeAsCDATA, Properties properties) {
                this.type = type;
                this.name = name;
                this.storeAsCDATA = storeAsCDATA;
                // A null argument becomes an empty Properties, so the attribute getters never see
                // a null map.
                this.properties = properties != null ? properties : new Properties();
            }

			/**
			 * @return type of values
			 */
			public Class getType() {
				return type;
			}

			/**
			 * 
			 * @return String that represent the data type
			 */
			public String getName() {
				return name;
			}
			
			public boolean isStoreAsCDATA() {
			    return storeAsCDATA;
			}

			/**
			 * The methods to be used to create the result from string.
			 */

			public java.lang.Object valueFromString(String s) {
				// if the type has constructor with the single string parameter,
				// we return an instance of the type created using that
				// constructor
				try {
					// Works only for types with a constructor taking one String; any other type,
					// or a constructor that throws, prints the trace and returns null.
					return type.getDeclaredConstructor(String.class).newInstance(
							s);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			
			/**
			 * Additional attributes
			 */
			public Properties getProperties() {
			    return properties;
			}
			
			/**
			 * Gets value of attribute with given name from instance properties.
			 * @param attributeName 
			 */
			public String getStringAttribute(String attributeName) {
                return properties.getProperty(attributeName);
			}
			
            /**
             * Gets value of attribute with given name from instance properties.
             * Returns defaultValue if the attribute is missing (doesn't exists). 
             * @param attributeName 
             */
            public String getStringAttribute(String attributeName, String defaultValue) {
                return properties.getProperty(attributeName, defaultValue);
            }

            /**
             * Gets value of attribute with given name from instance properties.
             * Throws IllegalArgumentException if the attribute is missing (doesn't exists). 
             * @param attributeName 
             */
            public int getIntAttribute(String attributeName) {
                // A missing attribute throws IllegalArgumentException; a present but non-numeric
                // value throws NumberFormatException from parseInt.
                String attr = properties.getProperty(attributeName);
                if (attr == null) {
                    throw new IllegalArgumentException("Attribute " + attributeName + " of type descriptor does not exists.");
                }
                return Integer.parseInt(attr);
            }
            
            /**
             * Gets value of attribute with given name from instance properties.
             * Returns defaultValue if the attribute is missing (doesn't exists). 
             * @param attributeName 
             */
            public int getIntAttribute(String attributeName, int defaultValue) {
                // Both a missing attribute and an unparsable value fall back to defaultValue, e.g.
                // "abc" with default 5 gives 5.
                String attr = properties.getProperty(attributeName);
                if (attr == null) {
                    return defaultValue;
                }
                try {
                    return Integer.parseInt(attr);
                } catch (NumberFormatException nfe) {
                    return defaultValue;
                }
            }
            
            /**
             * Gets value of attribute with given name from instance properties.
             * Throws IllegalArgumentException if the attribute is missing (doesn't exists). 
             * @param attributeName 
             */
            public long getLongAttribute(String attributeName) {
                String attr = properties.getProperty(attributeName);
                if (attr == null) {
                    throw new IllegalArgumentException("Attribute " + attributeName + " of type descriptor does not exists.");
                }
                return Long.parseLong(attr);
            }
            
            /**
             * Gets value of attribute with given name from instance properties.
             * Returns defaultValue if the attribute is missing (doesn't exists). 
             * @param attributeName 
             */
            public long getLongAttribute(String attributeName, long defaultValue) {
                // Missing or unparsable values give defaultValue; values beyond the long range
                // also fail parsing and give the default.
                String attr = properties.getProperty(attributeName);
                if (attr == null) {
                    return defaultValue;
                }
                try {
                    return Long.parseLong(attr);
                } catch (NumberFormatException nfe) {
                    return defaultValue;
                }
            }

            /**
             * Gets value of attribute with given name from instance properties.
             * Throws IllegalArgumentException if the attribute is missing (doesn't exists). 
             * @param attributeName 
             */
            public double getDoubleAttribute(String attributeName) {
                // Missing attribute throws IllegalArgumentException; a malformed number throws
                // NumberFormatException from parseDouble.
                String attr = properties.getProperty(attributeName);
                if (attr == null) {
                    throw new IllegalArgumentException("Attribute " + attributeName + " of type descriptor does not exists.");
                }
                return Double.parseDouble(attr);
            }
            
            /**
             * Gets value of attribute with given name from instance properties.
             * Returns defaultValue if the attribute is missing (doesn't exists). 
             * @param attributeName 
             */
            public double getDoubleAttribute(String attributeName, double defaultValue) {
                // Missing or unparsable values give defaultValue, e.g. "1,5" with default 0.0
                // gives 0.0.
                String attr = properties.getProperty(attributeName);
                if (attr == null) {
                    return defaultValue;
                }
                try {
                    return Double.parseDouble(attr);
                } catch (NumberFormatException nfe) {
                    return defaultValue;
                }
            }
            
            /**
             * Gets value of attribute with given name from instance properties.
             * Throws IllegalArgumentException if the attribute is missing (doesn't exists). 
             * @param attributeName 
             */
            public boolean getBooleanAttribute(String attributeName) {
                // Missing attribute throws; any value other than "true" (ignoring case) gives
                // false.
                String attr = properties.getProperty(attributeName);
                if (attr == null) {
                    throw new IllegalArgumentException("Attribute " + attributeName + " of type descriptor does not exists.");
                }
                return Boolean.parseBoolean(attr);
            }
            
            /**
             * Gets value of attribute with given name from instance properties.
             * Returns defaultValue if the attribute is missing (doesn't exists). 
             * @param attributeName 
             */
            public boolean getBooleanAttribute(String attributeName, boolean defaultValue) {
                // parseBoolean never throws, so the catch is never reached; only a missing
                // attribute gives defaultValue, and any text but "true" gives false, e.g. "yes"
                // gives false even when the default is true.
                String attr = properties.getProperty(attributeName);
                if (attr == null) {
                    return defaultValue;
                }
                try {
                    return Boolean.parseBoolean(attr);
                } catch (NumberFormatException nfe) {
                    return defaultValue;
                }
            }

            /**
             * Returns true, if the named attribute exists, false otherwise.
             * @param attributeName
             */
            public boolean existAttribute(String attributeName) {
                // An attribute stored with an empty value still counts as existing.
                return properties.getProperty(attributeName) != null;
            }
		}
