// Stand-in for the engine's DBFAnalyzer: reads a DBF header: type, code page, record count and size, field descriptors.
package org.aldetec.database.dbf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;

public class DBFAnalyzer {
	private byte type, codePage;
	private int numRows, dataOffset, recSize;
	private DBFFieldMetadata[] fields = new DBFFieldMetadata[0];
	private Charset currentCharset;
	private String name, warning;

	public void analyze(ReadableByteChannel channel, String name) throws IOException, DBFErrorException {
		analyze(channel, name, null);
	}
	public void analyze(ReadableByteChannel channel, String name, Charset charset) throws IOException, DBFErrorException {
		ByteBuffer head = read(channel, 32);
		type = head.get(0);
		numRows = head.getInt(4);
		dataOffset = head.getShort(8) & 0xFFFF;
		recSize = head.getShort(10) & 0xFFFF;
		codePage = head.get(29);
		if (dataOffset < 33) throw new DBFErrorException("Not a DBF file: header length " + dataOffset);
		currentCharset = charset != null ? charset : Charset.forName(DBFTypes.dbfCodepage2Java(codePage));
		this.name = name;
		ByteBuffer desc = read(channel, dataOffset - 32);
		List<DBFFieldMetadata> list = new ArrayList<DBFFieldMetadata>();
		for (int pos = 0; pos + 32 <= desc.limit() && desc.get(pos) != 0x0D; pos += 32) {
			DBFFieldMetadata f = new DBFFieldMetadata();
			int len = 0;
			while (len < 11 && desc.get(pos + len) != 0) len++;
			byte[] n = new byte[len];
			desc.position(pos);
			desc.get(n);
			f.name = new String(n, StandardCharsets.ISO_8859_1);
			f.type = (char) desc.get(pos + 11);
			f.length = desc.get(pos + 16) & 0xFF;
			f.decimals = desc.get(pos + 17) & 0xFF;
			list.add(f);
		}
		fields = list.toArray(new DBFFieldMetadata[list.size()]);
		int sum = 1;
		for (DBFFieldMetadata f : fields) sum += f.length;
		warning = sum != recSize ? "Record size " + recSize + " does not match the field lengths (" + sum + ")" : null;
	}
	private static ByteBuffer read(ReadableByteChannel channel, int size) throws IOException, DBFErrorException {
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) < 0) throw new DBFErrorException("Unexpected end of DBF header");
		}
		buffer.flip();
		return buffer;
	}

	public byte getDBFType() { return type; }
	public String getDBFTypeName(byte type) { return DBFTypes.dbfType2Name(type); }
	public byte getDBFCodePage() { return codePage; }
	public Charset getCurrentCharset() { return currentCharset; }
	public DBFFieldMetadata[] getFields() { return fields; }
	public int getNumFields() { return fields.length; }
	public int getNumRows() { return numRows; }
	public int getDBFDataOffset() { return dataOffset; }
	public int getRecSize() { return recSize; }
	public String getWarning() { return warning; }

	/** Fixed-length record metadata with one field per DBF field, named after the file. */
	public DataRecordMetadata getCloverMetadata() {
		String base = name == null ? "DBF" : name.replaceFirst("\\.[^.]*$", "").replaceAll("\\W", "_");
		DataRecordMetadata metadata = new DataRecordMetadata(base, DataRecordMetadata.FIXEDLEN_RECORD);
		for (DBFFieldMetadata f : fields) {
			DataFieldType t;
			switch (f.type) {
			case 'N': case 'F': t = f.decimals > 0 ? DataFieldType.DECIMAL : f.length > 9 ? DataFieldType.LONG : DataFieldType.INTEGER; break;
			case 'D': t = DataFieldType.DATE; break;
			case 'L': t = DataFieldType.BOOLEAN; break;
			default: t = DataFieldType.STRING;
			}
			DataFieldMetadata field = new DataFieldMetadata(f.name, t, f.length);
			if (t == DataFieldType.DATE) field.setFormatStr("yyyyMMdd");
			metadata.addField(field);
		}
		return metadata;
	}
}
