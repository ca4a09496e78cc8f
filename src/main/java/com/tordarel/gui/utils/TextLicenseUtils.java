package com.tordarel.gui.utils;

import com.tordarel.gui.License;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;

/**
 * Utils methods for loading and saving license key to local file.
 */
public class TextLicenseUtils{

	/**
	 * Install license from file.
	 * If file does not exists or is empty, installs default license.
	 * 
	 * @param licenseFile
	 * @throws IOException
	 */
	public static void loadLicense(File licenseFile) throws IOException {
		// The default license is installed first, so a non-empty file then overrides it.
		if (!licenseFile.exists() || licenseFile.length() == 0) {
			License.installDefault();
		}
		// An existing empty file is still read, and an empty buffer is installed over the default.
		if (licenseFile.exists()) {
			FileInputStream licenseStream = new FileInputStream(licenseFile);
			
			// At most 4096 bytes are read in one call; anything longer is cut off, and the stream
			// is never closed.
			ByteBuffer licenseKey = ByteBuffer.allocate(4096);
			Channels.newChannel(licenseStream).read(licenseKey);
			
			// ByteBuffer is filled after read method, we must flip it before reading its content
			licenseKey.flip();
	
			License.install(licenseKey);
		}
	}
	

	/**
	 * Save license key to file as text.
	 * @param licenseKey
	 * @param licenseFile
	 * @throws IOException
	 */
	public static void saveLicense(String licenseKey, File licenseFile) throws IOException {
		// PrintWriter creates or truncates the file and uses the platform default charset.
		PrintWriter writer = new PrintWriter(licenseFile);
		writer.write(licenseKey);
		writer.close();
	}
	

	public static boolean isLicenseKeyEmpty(File licenseFile)
	{
		// A null file counts as empty.
		return (licenseFile == null || !licenseFile.exists() || licenseFile.length() == 0);
	}
	

}
