// Stand-in for the engine's ExcelUtils: tells XLS from XLSX by the file header and decrypts password protected XLSX files, through POI.
package org.aldetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.GeneralSecurityException;

import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;

public class ExcelUtils {

	public enum ExcelType {
		XLS, XLSX, INVALID
	}

	/** Reads the 8 byte header and puts it back (the stream must support mark or be a PushbackInputStream of 8 bytes). */
	public static ExcelType getStreamType(InputStream is) throws IOException {
		byte[] header = new byte[8];
		int n;
		if (is instanceof PushbackInputStream) {
			n = is.readNBytes(header, 0, 8);
			((PushbackInputStream) is).unread(header, 0, n);
		} else {
			is.mark(8);
			n = is.readNBytes(header, 0, 8);
			is.reset();
		}
		FileMagic magic = n < 8 ? FileMagic.UNKNOWN : FileMagic.valueOf(header);
		return magic == FileMagic.OLE2 ? ExcelType.XLS : magic == FileMagic.OOXML ? ExcelType.XLSX : ExcelType.INVALID;
	}

	/** The decrypted XLSX inside an OLE2 stream, or null when the stream holds a plain XLS workbook. */
	public static InputStream getDecryptedXLSXStream(InputStream is, String password) throws IOException {
		NPOIFSFileSystem fs = new NPOIFSFileSystem(is);
		if (!fs.getRoot().hasEntry("EncryptionInfo")) return null;
		try {
			Decryptor decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
			if (!decryptor.verifyPassword(password != null ? password : Decryptor.DEFAULT_PASSWORD)) throw new IOException("Wrong password");
			return decryptor.getDataStream(fs);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
