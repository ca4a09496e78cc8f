/*
 * Points the shared LicenseManager at a temporary licence directory, as both source and storage.
 * The directory holds one plain key file. The test checks that no licence comes from that file and
 * that parsing or storing further plain keys throws ParseException. It also checks that the
 * directory gains no file.
 */
package com.tordarel.license;

import static org.junit.Assert.*;

import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.license.source.DirectoryLicenseSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;

import org.junit.After;
import org.junit.Test;

/** The licence manager, set up over a licence directory as the plug-in does, refuses every key. */
public class LicenseActivationRefusedTest {

	/**
	 * One shared instance, so the changes a test makes stay on it.
	 */
	private final LicenseManager manager = LicenseManager.getInstance();

	@After
	public void reset() {
		// Runs after every test, because the manager this test changes is shared.
		manager.reinit();
	}

	@Test
	public void activationWithoutVendorKeyIsRefused() throws Exception {
		File dir = Files.createTempDirectory("lic").toFile();
		Files.write(new File(dir, "L-1.dat").toPath(), "licenseNo=L-1\nproduct=com.tordarel.gui\ncom.tordarel.gui=true\n".getBytes());
		DirectoryLicenseSource source = new DirectoryLicenseSource(dir.getAbsolutePath());
		manager.addLicenseSource(source);
		manager.setLicenseStorage(source);
		CloverProduct product = new CloverProduct(null, "com.tordarel.gui", 4, 1);

		// L-1.dat is in the directory, yet it yields no licence.
		assertTrue(manager.getAllLicenses().isEmpty());
		assertFalse(manager.isLicensed(product, "com.tordarel.gui"));
		try {
			manager.parseLicense(new ByteArrayInputStream("licenseNo=L-2".getBytes()));
			fail("key parsed");
		} catch (ParseException expected) {
		}
		LicenseDescriptor descriptor = new LicenseDescriptor();
		descriptor.setLicenseKey("licenseNo=L-3");
		try {
			manager.storeLicense(descriptor, true);
			fail("key stored");
		} catch (ParseException expected) {
		}
		// Only L-1.dat is still there, so the refused store wrote nothing.
		assertEquals(1, dir.list().length);
		assertFalse(manager.isLicensed(product, "com.tordarel.gui"));
	}
}
