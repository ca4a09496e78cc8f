package com.tordarel.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.FormatRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.MergeCellsRecord;
import org.apache.poi.hssf.record.MulBlankRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactoryInputStream;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Reads the workbook-global records of an XLS stream once, at construction, and keeps sheet names,
 * BOF offsets, fonts, cell formats, shared strings, palette and per-sheet merged regions for later
 * lookup.
 */
public class WorkbookReader {

	/**
	 * Cap on cell records scanned while collecting merged regions; once reached, all merged
	 * regions are dropped rather than kept partial.
	 */
	private static final int MAX_CELLS = 30000;
	
	
	private List<String> sheetNames = new ArrayList<String>();
	private List<Integer> sheetOffsets = new ArrayList<Integer>();
	private String[] formatStrings;
	private SSTRecord sharedStrings;
	private List<ExtendedFormatRecord> extendedFormats = new ArrayList<ExtendedFormatRecord>();
	private List<FontRecord> fonts = new ArrayList<FontRecord>();
	private PaletteRecord palette;
	
	/**
	 * One list per BoundSheetRecord, in sheet order; readMergedCells relies on this size matching
	 * the number of sheet BOF records that follow.
	 */
	private List<List<CellRangeAddress>> mergedRegions = new ArrayList<List<CellRangeAddress>>();
	

	public WorkbookReader(RecordFactoryInputStream recordFactory) throws IOException {
		if (recordFactory == null) {
			throw new NullPointerException();
		}
		readRecords(recordFactory);
	}
	
	/**
	 * Table size is the larger of the built-in count and maxIdx + 1, so every FormatRecord index
	 * code fits. An index code of 200 with fewer built-ins gives 201 slots, with the gaps left
	 * null.
	 */
	private void buildFormatTable(List<FormatRecord> formatRecords, int maxIdx) {
        
        String[] builtins = BuiltinFormats.getAll();
        
        this.formatStrings = new String[maxIdx + 1 > builtins.length ? maxIdx + 1 : builtins.length];
        
        System.arraycopy(builtins, 0, formatStrings, 0, builtins.length);
        // this may overwrite built-in formats
        for(FormatRecord rec : formatRecords){
        	// A workbook format with a built-in index code replaces the built-in string at that
        	// slot.
        	formatStrings[rec.getIndexCode()] = rec.getFormatString();
        }
    }

	
	/**
	 * Continues on the same stream after the global EOF, so it must run after readRecords has
	 * filled mergedRegions with one list per sheet.
	 */
	private void readMergedCells(RecordFactoryInputStream recordFactory) {
		
		List<CellRangeAddress> mergedCellsBlock = null;
		int curSheet = -1;
		Record record;
		int cellsRead = 0;
		// The cap is checked before each record, so a sheet holding more cells than MAX_CELLS
		// stops the scan early.
		while ( (record = recordFactory.nextRecord()) != null && cellsRead < MAX_CELLS) {
			switch (record.getSid()) {
				case MulBlankRecord.sid:
					// A MulBlankRecord stands for several blank cells, so it adds its column count
					// rather than one.
					cellsRead += ((MulBlankRecord) record).getNumColumns();
					break;
				case BlankRecord.sid:
				case LabelSSTRecord.sid:
				case NumberRecord.sid:
				case FormulaRecord.sid:
				case LabelRecord.sid:
				case BoolErrRecord.sid:
					cellsRead++;
					break;
				case BOFRecord.sid:
					curSheet++;
					// Each BOF after the global section starts the next sheet; a BOF beyond the
					// sheet count makes get throw IndexOutOfBoundsException.
					mergedCellsBlock = mergedRegions.get(curSheet);
					break;
				case MergeCellsRecord.sid:
					MergeCellsRecord mcr = (MergeCellsRecord) record;
					for (int i = 0; i < mcr.getNumAreas(); i++) {
						// A MergeCellsRecord met before any sheet BOF would reach a null block
						// here.
						mergedCellsBlock.add(mcr.getAreaAt(i));
					}
					break;
				default:
					break;
			}
		}
		// Hitting the cap drops every sheet's regions, so callers see either all merged regions or
		// none.
		if (cellsRead >= MAX_CELLS) {
			for (List<CellRangeAddress> mergeBlock : mergedRegions) {
				mergeBlock.clear();
			}
		}
	}
	
	/**
	 * Reads global Excel Workbook elements (before EOF record):
	 * <ul>
	 * <li> BoundSheetRecord -> sheet names and offsets
	 * <li> FontRecord -> fonts
	 * <li> ExtendedFormatRecord and FormatRecord -> cell styles
	 * <li> SSTRecord -> shared strings
	 * <li> PaletteRecord -> color palette
	 * </ul>
	 * 
	 * <p>Parsing of global records stops after EOFRecord has been encountered;
	 * merged cell regions are then collected from the sheet streams.
	 */
	private void readRecords(RecordFactoryInputStream recordFactory) throws IOException {
		// Highest FormatRecord index code seen; it sizes the format table.
		int maxFIdx=0;		
		  
		Record record = null;
		sharedStrings = null;
		List<FormatRecord> formatRecords = new ArrayList<FormatRecord>();
		boolean eof = false;
		while (!eof && (record = recordFactory.nextRecord()) != null) {
			switch (record.getSid()) {
				case EOFRecord.sid:
					// Only the first EOF ends the global section; sheet streams are left to
					// readMergedCells.
					eof = true;
					break;
				case BoundSheetRecord.sid:
					BoundSheetRecord sheet = (BoundSheetRecord) record;
					sheetNames.add(sheet.getSheetname());
					sheetOffsets.add(sheet.getPositionOfBof());
					mergedRegions.add(new ArrayList<CellRangeAddress>());
					break;
				case PaletteRecord.sid:
					palette = (PaletteRecord) record;
					break;
				case ExtendedFormatRecord.sid:
					ExtendedFormatRecord xf = (ExtendedFormatRecord) record;
					extendedFormats.add(xf);
					break;
				case FontRecord.sid:
					FontRecord font = (FontRecord) record;
					fonts.add(font);
					break;
				case FormatRecord.sid:
					FormatRecord format = ((FormatRecord) record);
					formatRecords.add(format);
					int formatCode = format.getIndexCode();
	                if (formatCode > maxFIdx){
	                        maxFIdx = formatCode;
	                }
					break;
				case SSTRecord.sid:
					sharedStrings = (SSTRecord) record;
					break;
			}
		}
		if (palette == null) {
			// A default palette is substituted so getPalette never returns null.
			palette = new PaletteRecord();
		}
		buildFormatTable(formatRecords, maxFIdx);
		
		readMergedCells(recordFactory);
	}

	/**
	 * Returns list of sheet names in workbook
	 */
	public List<String> getSheetNames() {
		return sheetNames;
	}
	
	/**
	 * Returns number of sheets in workbook
	 */
	public int getSheetCount() {
		return sheetNames.size();
	}

	public Iterator<CellRangeAddress> getMergedRegions(int sheetNum) {
		if (sheetNum < 0 || sheetNum >= mergedRegions.size()) {
			throw new IllegalArgumentException("Invalid sheet index");
		}
		return mergedRegions.get(sheetNum).iterator();
	}
	
	public long getSheetOffset(int index) {
		// Throws IndexOutOfBoundsException for an index outside the BoundSheetRecord count.
		return sheetOffsets.get(index);
	}
	
	public Iterator<Integer> getSheetOffsets() {
		return sheetOffsets.iterator();
	}
	
	public int getSheetOffsetCount() {
		return sheetOffsets.size();
	}
	
	public PaletteRecord getPalette() {
		return palette;
	}
	
	public SSTRecord getSharedStringTable() {
		// Null when the workbook has no SSTRecord.
		return sharedStrings;
	}
	
	public XlsCellStyle getCellStyle(short xfindex) {
		// The XF index must be below the number of ExtendedFormatRecords read, or get throws.
		return new XlsCellStyle(this, extendedFormats.get(xfindex));
	}
	
	protected String getFormatString(short index){
	     if(index == -1)
	            return null;
	      // Indexes past the table, and -1, give null; other negative indexes throw.
	      return index < formatStrings.length ? formatStrings[index] : null;
	}
	
	 protected FontWrapper getFont(short index){
		 int fontcount = this.fonts.size();
		 
		 //POI libraries seems to think that there is no fonts[4] as
		 // they are indexed from zero.  So for fonts[5] and above we need to
		 // give up count
		 if(index > 4)
			 index--;
		 
		 // Checked after the shift, so asking for index 6 with 6 records reads record 5.
		 if(index > fontcount-1)
			throw new ArrayIndexOutOfBoundsException("There are only " +
		     		fontcount + " font records, you asked for " + index);

		return new FontWrapper(index, this.fonts.get(index));
	 }


	/**
	 * This class wraps the low level FontRecord class to provide 
	 * the nice user font objects that can be set like the other font HSSF
	 * objects.
	 *
	 */
	public static final class FontWrapper implements Font {

		public static final String DEFAULT_FONT_NAME = "Arial";

		private FontRecord fontRecord;

		private short fontIndex;

		public FontWrapper(short index, FontRecord rec){
			this.fontRecord = rec;
			fontIndex = index;
		}

		/**
		 * Set the font name
		 * @param name fontname
		 */
		public void setFontName(String name){
			this.fontRecord.setFontName(name);
		}

		public String getFontName(){
			return this.fontRecord.getFontName();
		}

		public short getIndex(){
			return this.fontIndex;
		}

		/**
		 * @param height measured in 20ths of a point  
		 */
		public void setFontHeight(short height){
			fontRecord.setFontHeight(height);
		}

		/**
		 * @param height measured in point size.
		 */
		public void setFontHeightInPoints(short height){
			// Converts points to twentieths of a point: 12 pt is stored as 240.
			fontRecord.setFontHeight((short)(height * 20));
		}

		/**
		 * get the height in 20ths of a point
		 * @return height
		 */
		public short getFontHeight(){
			return fontRecord.getFontHeight();
		}

		/**
		 * get the height in whole points.
		 * @return height
		 */
		public short getFontHeightInPoints(){
			// Integer division truncates: 250 twentieths gives 12 points.
			return (short) (fontRecord.getFontHeight() / 20);
		}

		/**
		 * set oblique style?
		 * @param italic or not.
		 */
		public void setItalic(boolean italic){
			this.fontRecord.setItalic(italic);
		}

		public boolean getItalic(){
			return this.fontRecord.isItalic();
		}

		/**
		 * set the stikeout style.
		 * @param strikeout or not
		 */
		public void setStrikeout(boolean strikeout){
			this.fontRecord.setStrikeout(strikeout);
		}

		public boolean getStrikeout(){
			return this.fontRecord.isStruckout();
		}

		/**
		 * set font color palette index
		 */

		public void setColor(short color){
			this.fontRecord.setColorPaletteIndex(color);
		}

		public short getColor(){
			return this.fontRecord.getColorPaletteIndex();
		}


		public void setBoldweight(short boldweight){
			this.fontRecord.setBoldWeight(boldweight);
		}

		public short getBoldweight(){
			return this.fontRecord.getBoldWeight();
		}

		// 0x2bc is the bold weight and 0x190 the normal one
		public void setBold(boolean bold){
			this.fontRecord.setBoldWeight((short) (bold ? 0x2bc : 0x190));
		}

		public boolean getBold(){
			return this.fontRecord.getBoldWeight() == 0x2bc;
		}


		/**
		 * 0x0 - normal, 0x1 - super, 0x02 - subscript
		 * @param typeset the offset type to use.
		 */
		public void setTypeOffset(short typeset){
			this.fontRecord.setSuperSubScript(typeset);
		}

		public short getTypeOffset(){
			return this.fontRecord.getSuperSubScript();
		}

		/**
		 * set the underline type
		 * @param underline - set to HSSFFont.U_NONE,  HSSFFont.U_SINGLE, etc...
		 */
		public void setUnderline(byte underline){
			this.fontRecord.setUnderline(underline);
		}

		public byte getUnderline(){
			return this.fontRecord.getUnderline();
		}


		public int getCharSet(){
			byte CharSet;
			CharSet = this.fontRecord.getCharset();

			// The charset byte is signed; negative values are mapped to 128..255, so -52 reads as
			// 204.
			if(CharSet >= 0)
				return CharSet;
			else
				return CharSet + 256;
		}


		public void setCharSet(int charset){
			byte cs = (byte)charset;
			// Values 128..255 are folded to their signed byte form, so 204 is stored as -52.
			if (charset > Byte.MAX_VALUE)
				cs  = (byte)(charset - 256);
			setCharSet(cs);
		}

		public void setCharSet(byte charset){
			this.fontRecord.setCharset(charset);
		}

		@Override
		public String toString(){
			return "org.apache.poi.hssf.usermodel.HSSFFont{" +
			this.fontRecord + "}";
		}


		@Override
		public int hashCode(){
			final int prime = 31;
			int result = 1;
			result = prime * result
			+ ((fontRecord == null) ? 0 : fontRecord.hashCode());
			result = prime * result + fontIndex;
			return result;
		}


		@Override
		public boolean equals(Object obj){
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(obj instanceof FontWrapper){
				FontWrapper other = (FontWrapper)obj;
				if(fontRecord == null){
					if(other.fontRecord != null)
						return false;
				} else
					if(!fontRecord.equals(other.fontRecord))
						return false;
					if(fontIndex != other.fontIndex)
						return false;
					return true;
			}else{
				return false;
			}
		}


	}

}
