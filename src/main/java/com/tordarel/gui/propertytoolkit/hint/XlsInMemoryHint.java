/*
 * Decides the in-memory property's default hint from the component's formatter type and file URL.
 * XLSX output gets no hint, and any other output gets "false".
 */
package com.tordarel.gui.propertytoolkit.hint;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.hint.DefaultHintProvider;

import org.aldetec.data.formatter.XLSFormatter;

public class XlsInMemoryHint implements DefaultHintProvider {

	@Override
	public String getDefaultHint(ETLComponent component) {
		String xlsType = ((ExString) component.getPropertyValue("formatter")).getValue();
		XLSFormatter.XLSType formatter = XLSFormatter.XLSType.valueOfIgnoreCase(xlsType);
		
		String fileURL = ((ExString) component.getPropertyValue("fileURL")).getValue();
		
		
		// && binds tighter than ||, so this means XLSX, or AUTO with a URL ending in .xlsx in any
		// letter case. AUTO with out.XLSX counts, AUTO with out.xls does not, and an empty URL
		// never counts.
		boolean isXLSX = !StringUtils.isEmpty(fileURL) && (formatter == XLSFormatter.XLSType.XLSX
										|| formatter == XLSFormatter.XLSType.AUTO &&
										fileURL.matches("^.*\\.[Xx][Ll][Ss][Xx]$"));
		
		// XLSX output gets no hint, any other output shows "false"
		return isXLSX? null : "false";
	}
}
