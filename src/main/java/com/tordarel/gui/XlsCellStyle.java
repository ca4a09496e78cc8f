/*
 * Implements POI's CellStyle over a single ExtendedFormatRecord and the WorkbookReader that
 * resolves fonts, format strings and the palette. Getters read record fields and translate codes
 * into enums, palette colours and signed rotation. Setters for alignment, borders, font, wrap,
 * hidden and locked first raise the matching not-parent flag in the record before storing the
 * value. Both fill-colour setters resync the foreground and background indices afterwards, and
 * rotation is converted between the -90..90 range and the record's encoding.
 */
package com.tordarel.gui;

import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class XlsCellStyle implements CellStyle {
	
	private short index = 0;
	private WorkbookReader styleTable;
	private ExtendedFormatRecord formatRecord;
	
	/**
	 * Both arguments are required; a null for either throws NullPointerException before any field
	 * is set.
	 */
	protected XlsCellStyle(WorkbookReader styleTable, ExtendedFormatRecord xfr) {
		if (styleTable == null || xfr == null) {
			throw new NullPointerException();
		}
		
		this.styleTable = styleTable;
		formatRecord = xfr;
	}
	
	/**
	 * Shares rather than copies the source's reader and record, so later setters on either style
	 * change the same record. Any other CellStyle implementation throws IllegalArgumentException.
	 */
	public void cloneStyleFrom(CellStyle source) {
		if (source instanceof XlsCellStyle) {
			XlsCellStyle xlssource = (XlsCellStyle) source;
			this.styleTable = xlssource.getStyleTable();
			this.formatRecord = xlssource.getFormatRecord();
		} else {
			throw new IllegalArgumentException("Can only clone from another XLSCellStyle");
		}
	}
	
	// keeps the background fill index consistent with an automatic foreground fill
	private void syncFillBackground() {
		// Keeps 0x41 and AUTOMATIC paired. An AUTOMATIC foreground forces the background to 0x41,
		// and a background of 0x41 under any other foreground is reset to AUTOMATIC. The reset
		// goes through setFillBackgroundColor, which calls this method again.
		if (formatRecord.getFillForeground() == HSSFColor.AUTOMATIC.index) {
			if (formatRecord.getFillBackground() != 0x41) {
				this.setFillBackgroundColor((short) 0x41);
			}
		} else if (formatRecord.getFillBackground() == 0x41) {
			if (formatRecord.getFillForeground() != HSSFColor.AUTOMATIC.index) {
				this.setFillBackgroundColor(HSSFColor.AUTOMATIC.index);
			}
		}		
	}
	
	@Override
	public short getAlignment() {
		return formatRecord.getAlignment();
	}

	@Override
	public short getBorderBottom() {
		return formatRecord.getBorderBottom();
	}

	@Override
	public short getBorderLeft() {
		return formatRecord.getBorderLeft();
	}

	@Override
	public short getBorderRight() {
		return formatRecord.getBorderRight();
	}

	@Override
	public short getBorderTop() {
		return formatRecord.getBorderTop();
	}

	@Override
	public HorizontalAlignment getAlignmentEnum() {
		return HorizontalAlignment.forInt(getAlignment());
	}

	@Override
	public VerticalAlignment getVerticalAlignmentEnum() {
		return VerticalAlignment.forInt(getVerticalAlignment());
	}

	@Override
	public BorderStyle getBorderBottomEnum() {
		return BorderStyle.valueOf(getBorderBottom());
	}

	@Override
	public BorderStyle getBorderLeftEnum() {
		return BorderStyle.valueOf(getBorderLeft());
	}

	@Override
	public BorderStyle getBorderRightEnum() {
		return BorderStyle.valueOf(getBorderRight());
	}

	@Override
	public BorderStyle getBorderTopEnum() {
		return BorderStyle.valueOf(getBorderTop());
	}

	@Override
	public FillPatternType getFillPatternEnum() {
		return FillPatternType.forInt(getFillPattern());
	}

	@Override
	public void setShrinkToFit(boolean shrinkToFit) {
		formatRecord.setShrinkToFit(shrinkToFit);
	}

	@Override
	public boolean getShrinkToFit() {
		return formatRecord.getShrinkToFit();
	}

	@Override
	public void setQuotePrefixed(boolean quotePrefix) {
		formatRecord.set123Prefix(quotePrefix);
	}

	@Override
	public boolean getQuotePrefixed() {
		return formatRecord.get123Prefix();
	}

	@Override
	public short getBottomBorderColor() {
		return formatRecord.getBottomBorderPaletteIdx();
	}
	
	/**
	 * AUTOMATIC bypasses the palette. Any other index is looked up in the reader's palette, and an
	 * index with no palette entry yields null.
	 */
	private HSSFColor paletteColor(short index) {
		if (index == HSSFColor.AUTOMATIC.index) {
			return HSSFColor.AUTOMATIC.getInstance();
		} else {
			PaletteRecord palette = styleTable.getPalette();
			byte[] colors = palette.getColor(index);
			if (colors != null) {
				return new PaletteColor(index, colors);
			}			
		}
		return null;		
	}

	@Override
	public short getDataFormat() {
		return formatRecord.getFormatIndex();
	}

	@Override
	public java.lang.String getDataFormatString() {
		// A format index of -1 reports "General" without asking the reader.
		return getDataFormat() == -1 ? "General" :
			styleTable.getFormatString(this.getDataFormat());
	}
	
	/**
	 * Returns the live record, so changes made through it show in every style that shares it.
	 */
	public ExtendedFormatRecord getFormatRecord() {
		return this.formatRecord;
	}

	@Override
	public short getFillBackgroundColor() {
		// The stored 0x41 is reported as the AUTOMATIC index, the reverse of the pairing kept by
		// syncFillBackground.
		short color = formatRecord.getFillBackground();
		if (color == 0x41) {
			return HSSFColor.AUTOMATIC.index;
		} else {
			return color;
		}
	}

	@Override
	public Color getFillBackgroundColorColor() {
		return paletteColor(getFillBackgroundColor());
	}

	@Override
	public short getFillForegroundColor() {
		return formatRecord.getFillForeground();
	}

	@Override
	public Color getFillForegroundColorColor() {
		return paletteColor(getFillForegroundColor());
	}

	@Override
	public short getFillPattern() {
		return formatRecord.getAdtlFillPattern();
	}

	/**
	 * Resolved through the reader using the record's font index.
	 */
	public Font getFont() {
		return styleTable.getFont(this.getFontIndex());
	}

	@Override
	public short getFontIndex() {
		return formatRecord.getFontIndex();
	}

	@Override
	public boolean getHidden() {
		return formatRecord.isHidden();
	}

	@Override
	public short getIndention() {
		return formatRecord.getIndent();
	}

	@Override
	public short getIndex() {
		return index;
	}

	@Override
	public short getLeftBorderColor() {
		return formatRecord.getLeftBorderPaletteIdx();
	}

	@Override
	public boolean getLocked() {
		return formatRecord.isLocked();
	}

	@Override
	public short getRightBorderColor() {
		return formatRecord.getRightBorderPaletteIdx();
	}

	@Override
	public short getRotation() {
		// The record stores 0..90 as is and -1..-90 as 91..180, while 255 passes through
		// unchanged. A stored 135 gives 90 - 135 = -45.
		short rotation = formatRecord.getRotation();
		if (rotation == 255) {
			return rotation;
		} else if(rotation > 90) {
			rotation = (short) (90 - rotation);
		}		
		return rotation;
	}
	
	public WorkbookReader getStyleTable() {
		return styleTable;
	}

	@Override
	public short getTopBorderColor() {
		return formatRecord.getTopBorderPaletteIdx();
	}

	@Override
	public short getVerticalAlignment() {
		return formatRecord.getVerticalAlignment();
	}

	@Override
	public boolean getWrapText() {
		return formatRecord.getWrapText();
	}

	@Override
	public void setAlignment(HorizontalAlignment align) {
		// Marks alignment as set on this format before storing the code. setWrapText raises the
		// same flag.
		formatRecord.setIndentNotParentAlignment(true);
		formatRecord.setAlignment(align.getCode());
	}

	@Override
	public void setBorderBottom(BorderStyle border) {
		// Each of the four border setters raises the shared border flag before writing its own
		// side.
		formatRecord.setIndentNotParentBorder(true);
		formatRecord.setBorderBottom(border.getCode());
	}

	@Override
	public void setBorderLeft(BorderStyle border) {
		formatRecord.setIndentNotParentBorder(true);
		formatRecord.setBorderLeft(border.getCode());
	}

	@Override
	public void setBorderRight(BorderStyle border) {
		formatRecord.setIndentNotParentBorder(true);
		formatRecord.setBorderRight(border.getCode());
	}

	@Override
	public void setBorderTop(BorderStyle border) {
		formatRecord.setIndentNotParentBorder(true);
		formatRecord.setBorderTop(border.getCode());
	}

	@Override
	public void setBottomBorderColor(short bcolor) {
		formatRecord.setBottomBorderPaletteIdx(bcolor);
	}

	@Override
	public void setDataFormat(short fidx) {
		formatRecord.setFormatIndex(fidx);
	}

	@Override
	public void setFillBackgroundColor(short bg) {
		// The index is stored first so that syncFillBackground sees the new value and can pair it
		// with the foreground.
		formatRecord.setFillBackground(bg);
		this.syncFillBackground();
	}

	@Override
	public void setFillForegroundColor(short fg) {
		formatRecord.setFillForeground(fg);
		this.syncFillBackground();
	}

	@Override
	public void setFillPattern(FillPatternType fp) {
		formatRecord.setAdtlFillPattern(fp.getCode());
	}

	@Override
	public void setFont(Font f) {
		// Only HSSFFont is accepted; any other Font fails this cast with ClassCastException. Only
		// the font's index is stored, not the font.
		HSSFFont hssfFont = (HSSFFont) f;
		formatRecord.setIndentNotParentFont(true);
		short fontIndex = hssfFont.getIndex();
		formatRecord.setFontIndex(fontIndex);
	}

	@Override
	public void setHidden(boolean hidden) {
		// Hidden and locked share the cell-options flag.
		formatRecord.setIndentNotParentCellOptions(true);
		formatRecord.setHidden(hidden);
	}

	@Override
	public void setIndention(short indent) {
		formatRecord.setIndent(indent);
	}

	@Override
	public void setLeftBorderColor(short lbcolor) {
		formatRecord.setLeftBorderPaletteIdx(lbcolor);
	}

	@Override
	public void setLocked(boolean locked) {
		formatRecord.setIndentNotParentCellOptions(true);
		formatRecord.setLocked(locked);
	}

	@Override
	public void setRightBorderColor(short rbcolor) {
		formatRecord.setRightBorderPaletteIdx(rbcolor);
	}

	@Override
	public void setRotation(short rotation) {
		// Negative angles are encoded as 90 - rotation, so -30 becomes 120. Values 0..90 are
		// stored unchanged, 255 is kept as is, and anything else throws before the record changes.
		if (rotation != 255) {
			if (rotation < 0 && rotation >= -90) {
				rotation = (short) (90 - rotation);
			} else if (rotation < -90 || rotation > 90){
				throw new IllegalArgumentException("The rotation must be between -90 and 90 degrees, or 0xff");
			}
		}
		formatRecord.setRotation(rotation);
	}

	@Override
	public void setTopBorderColor(short color) {
		formatRecord.setTopBorderPaletteIdx(color);
	}

	@Override
	public void setVerticalAlignment(VerticalAlignment align) {
		formatRecord.setVerticalAlignment(align.getCode());
	}

	@Override
	public void setWrapText(boolean wrapped) {
		formatRecord.setIndentNotParentAlignment(true);
		formatRecord.setWrapText(wrapped);
	}
	
	/**
	 * Colour built from one palette entry, holding the index and the three component bytes.
	 */
	private static final class PaletteColor extends HSSFColor {
		private short index;
		private byte red, green, blue;
		
		public PaletteColor(short byteOffset, byte[] colors) {
			// Expects at least three bytes, read in order as red, green and blue.
			this(byteOffset, colors[0], colors[1], colors[2]);
		}
		
		private PaletteColor(short byteOffset, byte red, byte green, byte blue) {
			super();
			this.index = byteOffset;
			this.red = red;
			this.green = green;
			this.blue = blue;
		}
		
		public short getIndex() {
			return this.index;
		}

		/**
		 * Masking with 0xFF turns the signed bytes into 0..255, so byte -1 becomes 255.
		 */
		public short[] getTriplet() {
			return new short[] {
					(short) (red & 0xFF), (short)(green & 0xFF), (short)(blue & 0xFF) };
		}

		/**
		 * Components are joined with colons. Red -1, green 0 and blue 0x80 give "FFFF:0:8080".
		 */
		public java.lang.String getHexString() {
			StringBuffer sb = new StringBuffer();
			sb.append(toHexComponent(red));
			sb.append(':');
			sb.append(toHexComponent(green));
			sb.append(':');
			sb.append(toHexComponent(blue));
			return sb.toString();
		}
		
		private java.lang.String toHexComponent(byte color) {
			// Zero is written as a bare "0". Any other byte is repeated into both halves of a
			// 16-bit value, so 0x0A becomes 0x0A0A, which is printed as "A0A" and padded to
			// "0A0A".
			if (color == 0) {
				return "0";
			} else {
				int c = color & 0xFF;
				// extend to two bytes
				c = (c << 8) | c;
				java.lang.String result = java.lang.Integer.toHexString(c).toUpperCase();
				// ensure it is 4 characters long
				while (result.length() < 4) {
					result = "0" + result;
				}
				return result; 
			}
		}
	}

}
