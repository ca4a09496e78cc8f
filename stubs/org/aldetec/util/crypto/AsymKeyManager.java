// Stand-in for the engine's AsymKeyManager: reads an X.509 encoded RSA public key.
package org.aldetec.util.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class AsymKeyManager {

	public static PublicKey readPublic(InputStream is) throws IOException, GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(is.readAllBytes()));
	}
}
