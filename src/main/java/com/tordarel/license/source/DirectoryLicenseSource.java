/*
 * Keeps the licenses read from one directory, with a map from each license number to its file that
 * ties the inherited license list to files. storeLicense parses the key text, writes it to
 * <number>.dat and registers it; removeLicense deletes the file before dropping the license.
 */
package com.tordarel.license.source;

import com.tordarel.license.CloverLicense;
import com.tordarel.license.LicenseParser;
import com.tordarel.license.LicenseStorage;
import com.tordarel.license.descriptor.LicenseDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * License source and storage on a directory: every file in it is a license; new licenses are
 * stored as files named by their license number and removed by deleting the file.
 */
public class DirectoryLicenseSource extends SingleLicenseSource implements LicenseStorage {

	private final File directory;
	private final Map<String, File> files = new HashMap<String, File>();

	public DirectoryLicenseSource(String directory) {
		super("License directory (" + directory + ")");
		this.directory = new File(directory);
		File[] list = this.directory.listFiles();
		// listFiles gives null for a missing or unreadable directory, which leaves the source
		// empty; a file that fails to parse is reported on standard error and skipped.
		for (int i = 0; list != null && i < list.length; i++) {
			try {
				add(LicenseParser.parseLicense(new FileInputStream(list[i])), list[i]);
			} catch (Exception e) {
				System.err.println("File " + list[i] + " is not a valid license: " + e.getMessage());
			}
		}
	}

	private void add(CloverLicense license, File file) {
		licenses.add(license);
		files.put(license.getLicenseNo(), file);
	}

	public CloverLicense storeLicense(LicenseDescriptor licenseDescriptor, boolean replace) throws IOException, ParseException {
		byte[] key = licenseDescriptor.getLicenseKey().getBytes();
		CloverLicense license = LicenseParser.parseLicense(new ByteArrayInputStream(key));
		File file = new File(directory, license.getLicenseNo() + ".dat");
		// Parsing comes first, so a key that does not parse throws and nothing is written; an
		// existing file without replace gives null.
		if (file.exists() && !replace) return null;
		Files.write(file.toPath(), key);
		add(license, file);
		return license;
	}

	@Override
	public List<LicenseDescriptor> getAllLicenses() {
		List<LicenseDescriptor> ret = super.getAllLicenses();
		for (LicenseDescriptor descriptor : ret) descriptor.setRemovable(true);
		return ret;
	}

	@Override
	public boolean removeLicense(String licenseNo) {
		File file = files.remove(licenseNo);
		// The list changes only after the file is deleted; an unknown number or a failed delete
		// returns false and changes nothing.
		if (file == null || !file.delete()) return false;
		licenses.removeIf(l -> licenseNo.equals(l.getLicenseNo()));
		return true;
	}
}
