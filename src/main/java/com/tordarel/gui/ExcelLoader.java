/*
 * Opens a spreadsheet at a URL and returns a reader, choosing the binary or the XML reader from
 * the detected stream format. Server and archive URLs are first copied to a temporary file, so
 * every later step works on a local file URL. The stream is read once to detect the type and is
 * then closed. The chosen reader then reopens the file by its name or reads from a decrypted
 * stream.
 */
package com.tordarel.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.IOUtils;
import org.aldetec.util.ExcelUtils;
import org.aldetec.util.ExcelUtils.ExcelType;
import org.aldetec.util.file.FileUtils;

/**
 * This class contains methods for loading MS Excel documents.
 */
public final class ExcelLoader {
	
	private static final String TEMP_FILE_PREFIX = "excel_tmp"; //$NON-NLS-1$
	
	private ExcelLoader() {}
	
	private static StreamingXlsxReader openXlsx(String fileURL, InputStream inputStream) throws IOException {
		StreamingXlsxReader xlsxParser = new StreamingXlsxReader();
		try {
			if (inputStream == null) {
				xlsxParser.open(fileURL);
			} else {
				xlsxParser.open(inputStream);
			}
		} catch (InvalidFormatException e) {
			throw new IOException(e.getMessage(), e);
		}
		return xlsxParser;
	}

	public static SpreadsheetViewerAccess openWorkbook(URL url, String password) throws IOException {
		if (url == null) {
    		throw new NullPointerException();
    	}

    	InputStream inputStream = null;
    	
		// The temporary copy is removed when the JVM exits; from here on, url points at that local
		// copy.
		if (FileUtils.isServerURL(url) || FileUtils.isArchiveURL(url)) {
			inputStream = url.openStream();
    		File tmpFile = File.createTempFile(TEMP_FILE_PREFIX, null);
    		tmpFile.deleteOnExit();
    		FileOutputStream fos = new FileOutputStream(tmpFile);
			IOUtils.copy(inputStream, fos);
			fos.close();
			inputStream.close();
    		url = tmpFile.toURI().toURL();
    	}
    	
    	// detect directories
    	checkNotDirectory(url);

		inputStream = url.openStream();
    	
		// Streams without mark support are wrapped in a PushbackInputStream with an 8-byte buffer,
		// so bytes read while checking the header can be unread.
		if (!inputStream.markSupported()) {
			inputStream = new PushbackInputStream(inputStream, 8);
		}
		
		InputStream decryptedStream = null;

		ExcelType documentType = ExcelUtils.getStreamType(inputStream);
		
		if (documentType == ExcelType.XLS) {
		    decryptedStream = ExcelUtils.getDecryptedXLSXStream(inputStream, password);
	        inputStream.close();
	        // A null result means no decrypted XLSX came out of the OLE2 stream, so the file is
	        // opened as a binary XLS with the password.
	        if(decryptedStream == null) {
	            SpreadsheetFileReader xlsParser = new SpreadsheetFileReader();
	            xlsParser.openFile(getFileName(url), password);
	            return xlsParser;
	        } else {
	            return openXlsx(getFileName(url), decryptedStream);
	        }
		} else if (documentType == ExcelType.XLSX) {
		    // the XLSX reader opens the file by its name
		    inputStream.close();
		    return openXlsx(getFileName(url), null);
		} else {
			inputStream.close();
			throw new IllegalArgumentException("Your InputStream was neither an OLE2 stream, nor an OOXML stream");
		}
	}

	private static String getFileName(URL url) {
		try {
			// The URI path is decoded, so file:/tmp/My%20Book.xlsx gives /tmp/My Book.xlsx, where
			// getFile would keep the %20. An opaque URI has a null path and also falls back to
			// getFile.
			String path = url.toURI().getPath();
			if (path != null) {
				return path;
			}
		} catch (URISyntaxException e) {
			// fall back to the raw file part below
		}
		return url.getFile();
	}

	private static void checkNotDirectory(URL url) throws IOException {
        if ("file".equals(url.getProtocol())) { //$NON-NLS-1$
            if (new File(getFileName(url)).isDirectory()) {
                throw new IOException("Cannot read from directory " + url); //$NON-NLS-1$
            }
        }
    }

}
