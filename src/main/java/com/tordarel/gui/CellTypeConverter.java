package com.tordarel.gui;

import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BLANK;
import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BOOLEAN;
import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_ERROR;
import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_FORMULA;
import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC;
import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.aldetec.data.DataField;
import org.aldetec.data.DataRecord;

import com.tordarel.gui.editors.spreadsheet.viewer.Cell;

public class CellTypeConverter {
	private DataFormatter formatter = new DataFormatter();
	private Method createFormatMethod;
	private NumberFormat numberFormat = NumberFormat.getInstance();
	
	private static String decimalSeparator;
	
	private static final Pattern numericPattern = Pattern.compile("\\d+[[, ]\\d+]*[\\.\\d+]?"); //$NON-NLS-1$
	private static final Pattern fractionPattern = Pattern.compile("\\?+/[\\d+|\\?+]"); //$NON-NLS-1$
	private static final Pattern leadingCurrencyPattern = Pattern.compile("^(?!\\+|-)\\D+?"); //$NON-NLS-1$
	private static final Pattern trailingCurrencyPattern = Pattern.compile("\\D+$"); //$NON-NLS-1$
	
	public CellTypeConverter() {
		// The separator is static, so every converter instance shares it and each constructor or
		// setLocale call overwrites it for all of them.
		decimalSeparator = String.valueOf(new DecimalFormatSymbols().getDecimalSeparator());
		try {
			// The private DataFormatter.createFormat is looked up reflectively; if it is not found
			// the field stays null and getJavaFormatString fails on invoke.
			createFormatMethod = DataFormatter.class.getDeclaredMethod(
					"createFormat", double.class, int.class, String.class); //$NON-NLS-1$
			createFormatMethod.setAccessible(true);
		} catch (SecurityException | NoSuchMethodException ignore) {}
	}
	
	/** 
	 * Set Locale to be used in {@link #getCloverType(Cell)} method for parsing float numbers. Default locale is
	 * set by operating system.
	 * 
	 * @param locale
	 * @throws NullPointerException
	 */
	public void setLocale(Locale locale) {
		if (locale == null) {
			throw new NullPointerException();
		}
		
		numberFormat = NumberFormat.getInstance(locale);
		decimalSeparator = String.valueOf(new DecimalFormatSymbols(locale).getDecimalSeparator());
	}
	
	/**
	 * Distinguishes between long and float and decimal types of numerical cell values based on {@link NumberFormat}
	* selected by {@link #setLocale(Locale)}. The <i>decimal type</i> is handled as float type. 
	 *  
	 * @param fValue String representation of cell value
	 * @return "long" or "number"
	 * @throws NullPointerException
	 * @throws ParseException
	 */
	private String parseNumericType(String fValue) throws ParseException {
		if (fValue == null) {
			throw new NullPointerException();
		}
		
		Matcher m = numericPattern.matcher(fValue);
		// A value that holds no digits gives no numeric part, so it is treated as a float.
		if (!m.find()) {
			return "number"; //$NON-NLS-1$
		}
		String numericPart = m.group();
		Number parsedNumber = numberFormat.parse(numericPart);
		
		// Either test is enough for "number": "1.000" parses to a Long but still contains the
		// separator, so it is treated as a float.
		if (parsedNumber instanceof Double || numericPart.contains(decimalSeparator)) {
			//double for decimal types with not null fraction => number (float)
			//double or non-Double for floater, e.g. 1.123, 1.000 => number
			
			return "number"; //$NON-NLS-1$
		}
		else {
			//non-Double, integer without decimal part, e.g. 1, 3 => long 
			
			return "long"; //$NON-NLS-1$
		}		
	}
	
	/**
	 * Returns corresponding Clover field type according to type of cell value.
	 * Cell types: 0 numeric, 1 string, 2 formula, 3 blank, 4 boolean, 5 error.
	 *  
	 * @param cell
	 * @return corresponding Clover field type as string or <i>null</i> for other cell types
	 * @throws ParseException
	 */
	public String getCloverType(Cell cell) throws ParseException {
		String cloverType = null;
		CellStyle style = null;
		// A missing cell is typed as "string", so an empty position still gets a field.
		if(cell == null) {
			cloverType = "string"; //$NON-NLS-1$
		} else {
			switch(cell.getCellType()) {
			case CELL_TYPE_FORMULA: // formula
				// A formula is typed by its cached result, using the same rules as a plain cell of
				// that type.
				switch(cell.getCachedFormulaResultType()) {
				case CELL_TYPE_NUMERIC: // numeric
					style = cell.getCellStyle();
					// Dates are stored as numeric cells, so only the data format tells a date
					// apart from a number.
					if (DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())) {
						cloverType = "date"; //$NON-NLS-1$
					} else {
						cloverType = parseNumericType(cell.getFormattedValue());
					}
					break;
				case CELL_TYPE_STRING: // string
					// String results become "long" only when Long.parseLong accepts them, e.g.
					// "42" but not "4.2" or "9999999999999999999".
					cloverType = parseLongType(cell.getValue());
					break;
				case CELL_TYPE_BOOLEAN: // boolean
					cloverType = "boolean"; //$NON-NLS-1$
					break;
				case CELL_TYPE_BLANK: // blank
				case CELL_TYPE_ERROR: // error
					cloverType = "string"; //$NON-NLS-1$
					break;
				}
				break;
			case CELL_TYPE_BLANK: // blank
			case CELL_TYPE_ERROR: // error
				cloverType = "string"; //$NON-NLS-1$
				break;
			case CELL_TYPE_NUMERIC: // numeric
				style = cell.getCellStyle();
				if (DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())) {
					cloverType = "date"; //$NON-NLS-1$
				} else {
					cloverType = parseNumericType(cell.getFormattedValue());
				}
				break;
			case CELL_TYPE_BOOLEAN: // boolean
				cloverType = "boolean"; //$NON-NLS-1$
				break;
			case CELL_TYPE_STRING: // string
				cloverType = parseLongType(cell.getValue());
				break;
			}
		}
		return cloverType;
	}
	
	/**
	 * Distinguishes between long and other types of string representation of cell values. 
	 *  
	 * @param value
	 * @return "long" or "string"
	 */
	private static String parseLongType(String value) {
		try {
			//integer =>long
			Long.parseLong(value);
			return "long"; //$NON-NLS-1$
		} catch (NumberFormatException e) {
			//string that represents integer too big => string
			//string that represents decimal or scientific notation or float => string
			return "string"; //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns corresponding type of XLS, XLSX and XLSM cells according to given Clover field.
	 * 
	 * @param field
	 * @return type of XLS, XLSX and XLSM cell as integer
	 */
	public int getExcelType(DataField field) {
		// Metadata types not listed below map to CELL_TYPE_BLANK, the same code getCloverType reads as blank.
		int cellType = CELL_TYPE_BLANK;
		
		switch (field.getMetadata().getType()){
		case ' ':
		case 'S':
			cellType = CELL_TYPE_STRING;
			break;
		case 'D':
		case 'N':
		case 'T':
		case 'd':
		case 'i':
		case 'l':
			cellType = CELL_TYPE_NUMERIC;
			break;
		case 'b':
			cellType = CELL_TYPE_BOOLEAN;
			break;
		}
		return cellType;
	}
	
	/**
	 * Returns array of corresponding types of XLS, XLSX and XLSM cells according to given Clover record.
	 * 
	 * @param record
	 * @return array of corresponding types of XLS, XLSX and XLSM cells as integers
	 */
	public int[] getExcelTypes(DataRecord record) {
		int fieldsNum = record.getNumFields();
		int[] excelTypes = new int[fieldsNum];
		
		for (int i = 0; i < fieldsNum; i++) {
			excelTypes[i] = getExcelType(record.getField(i));
		}
		return excelTypes;
	}
	
	/**
	 * Returns corresponding Java Format string of cell value defined by its style attribute.
	 * 
	 * @param cell
	 * @return Java format string of cell value
	 */
	public String getJavaFormatString(Cell cell) {
		if(cell != null && cell.getCellType() == CELL_TYPE_NUMERIC) {
			CellStyle style = cell.getCellStyle();
			
			//fraction patterns are handled as plain decimal numbers
			String formatStr = style.getDataFormatString();
			// A fraction format such as "# ?/?" is replaced by "0.00" before the format is built.
			Matcher fracMatcher = fractionPattern.matcher(formatStr);
			if (fracMatcher.find()) {
				formatStr = "0.00";
			}
		
			//get format string according to data format from style and formatted content from cell 
			Format format = null;
			try {
				format = (Format) createFormatMethod.invoke(formatter, 
						Double.parseDouble(cell.getValue()), style.getDataFormat(), formatStr);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
			
			String javaFormatStr = null;
			if(format instanceof DecimalFormat) {
				javaFormatStr = ((DecimalFormat) format).toPattern(); //get Java format string
			} else if (format instanceof SimpleDateFormat) {
				javaFormatStr = ((SimpleDateFormat) format).toPattern(); //get Java format string
			}
			
			//in case of currency cell, prepend or append currency sign from cell value
			try {
				// Currency text is taken only for non-date cells; for dates the pattern from the
				// style is returned unchanged.
				if (!"date".equals(getCloverType(cell))) { //$NON-NLS-1$
					Matcher startCurrMatcher = leadingCurrencyPattern.matcher(cell.getFormattedValue());
					Matcher endCurrMatcher = trailingCurrencyPattern.matcher(cell.getFormattedValue());
					
					// The sign is added only when the pattern lacks it, so a format that already
					// shows it is not given a second copy.
					if(startCurrMatcher.find() && !(javaFormatStr.contains(startCurrMatcher.group()))) {
						javaFormatStr = startCurrMatcher.group() + javaFormatStr;
					}
					if(endCurrMatcher.find() && !(javaFormatStr.contains(endCurrMatcher.group()))) {
						javaFormatStr =  javaFormatStr + endCurrMatcher.group();
					}
				}
			} catch (ParseException e) {
			}
			
			return javaFormatStr;
		} else {
			return null;
		}
	}
}
