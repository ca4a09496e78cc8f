/*
 * Validates cell editor input as a long and returns null when the input is acceptable or an error
 * message otherwise. Null and empty input are accepted. When a resolver is set, references are
 * resolved first. The literal names MIN_LONG and MAX_LONG are accepted as they are. Any other
 * value is parsed and checked against the bound fields and against the min and max attributes of
 * the type descriptor.
 */
package com.tordarel.gui;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.aldetec.util.property.PropertyRefResolver;

/**
 * Simple validator which ensures, that user enters parsable long
 * number.
 *
 */
public class LongValueValidator implements ICellEditorValidator {
   	  
   	  /**
   	   * The descriptor constructor leaves both bound fields null, so only the descriptor's bounds
   	   * apply unless the setters are used.
   	   */
   	  private BasicTypeDescriptor typeDescriptor;
   	  private PropertyRefResolver refResolver = null;
   	  private Long minValue, maxValue;
   	  
   	  public LongValueValidator() {
   	     this(null, null);
   	  }
   	  
   	  /**
   	   * A null bound leaves that side unchecked; the no-argument constructor gives no bounds at
   	   * all.
   	   */
   	  public LongValueValidator(Long minValue, Long maxValue) {
   	     this.minValue = minValue;
   	     this.maxValue = maxValue;
   	  }
   	  
   	  public LongValueValidator(BasicTypeDescriptor typeDescriptor) {
   	     this.typeDescriptor = typeDescriptor;
   	  }

    
   	  public String isValid(Object value) {
	         if (value == null) return null;
	         
	         String s = value.toString();
	         // An empty string counts as valid, just like null.
	         if (StringUtils.isEmpty(s)) return null;
	         
	         // References are resolved before the special names are checked, so a reference that
	         // resolves to MIN_LONG is accepted.
	         if (getRefResolver() != null) {
	            //resolve references
	            s = getRefResolver().resolveRef(s);
	         }
	         
	         //check special values
	         if (s.equals("MIN_LONG")) return null;
	         if (s.equals("MAX_LONG")) return null;
	         
	         try {
	            // Text that does not parse, including values beyond the long range such as
	            // 9223372036854775808, lands in the NumberFormatException branch.
	            long d = Long.parseLong(s);
	            // Either the field bound or the descriptor bound can reject the value. For
	            // example, with minValue 0 the input -5 gives Long is too small; the lower bound
	            // is checked before the upper bound.
	            if ((minValue != null && d < minValue)
	                    || (typeDescriptor != null && typeDescriptor.existAttribute("min") && 
	                          typeDescriptor.getLongAttribute("min") > d)) {
	               return "Long is too small.";
	            }
	            if ((maxValue != null && d > maxValue) 
	                  || (typeDescriptor != null && typeDescriptor.existAttribute("max") && 
	                          typeDescriptor.getLongAttribute("max") < d)) {
	               return "Long is too big.";
	            }
	            return null;
	         } catch (NumberFormatException  nfe) {
	            return "Not a long number.";
	         }
	  }


      public Long getMinValue() {
         return minValue;
      }


      public void setMinValue(Long minValue) {
         this.minValue = minValue;
      }


      public Long getMaxValue() {
         return maxValue;
      }


      public void setMaxValue(Long maxValue) {
         this.maxValue = maxValue;
      }


      public PropertyRefResolver getRefResolver() {
         return refResolver;
      }


      /**
       * Can be set after construction; it is read on every isValid call.
       */
      public void setRefResolver(PropertyRefResolver propertyRefResolver) {
         this.refResolver = propertyRefResolver;
      }

}
