/*
 * Builds a JMS connection whose password property holds an encrypted value and a flag saying it is
 * encrypted. It attaches the connection to an opened graph and has getExternalInstance write it
 * into an empty .cfg file. The test then loads that file as properties and decrypts the password
 * with an Enigma built on the same key. It expects "pw", so the stored value must be written
 * unchanged, neither decrypted nor encrypted again.
 */
package com.tordarel.gui.jms;

import static com.tordarel.gui.WorkbenchFixture.*;
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.aldetec.util.crypto.Enigma;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

/** Externalizing a JMS connection whose password is encrypted: the connection file keeps the stored password. */
public class ExternalizeJmsConnectionWorkbenchTest {

	@Test
	public void encryptedPasswordIsExportedAsStored() throws Exception {
		IProject p = project("jmsexport");
		IFile f = file(p, "graph/jms.grf", GRAPH);
		Properties props = new Properties();
		props.setProperty(JmsConnectionModel.NAME_PROPERTY, "orders");
		props.setProperty(JmsConnectionModel.PASSWORD_PROPERTY, new Enigma("secret").encrypt("pw"));
		props.setProperty(JmsConnectionModel.PASSWORD_ENCRYPTED_PROPERTY, "true");
		JmsConnectionModel c = new JmsConnectionModel("JMS0", props, null);
		c.setGraph(openGraph(f).getModel());
		// Creates the target file empty so it exists in the workspace before the connection writes
		// into it.
		IFile cfg = file(p, "conn/orders.cfg", "");
		c.getExternalInstance(cfg);
		Properties saved = new Properties();
		// Reads the file from its file-system location, so the test sees exactly what was written
		// to disk.
		try (InputStream in = new FileInputStream(cfg.getLocation().toFile())) {
			saved.load(in);
		}
		assertEquals("pw", new Enigma("secret").decrypt(saved.getProperty(JmsConnectionModel.PASSWORD_PROPERTY)));
	}
}
