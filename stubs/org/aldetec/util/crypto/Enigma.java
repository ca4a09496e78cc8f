// Stand-in for the engine's Enigma: password based encryption of stored passwords (AES from a PBKDF2 key, Base64 text).
package org.aldetec.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.aldetec.exception.AldetecException;

public class Enigma {

	private final String password;

	public Enigma(String password) {
		this.password = password;
	}

	private Cipher cipher(int mode, byte[] salt) throws GeneralSecurityException {
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 128)).getEncoded();
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, salt));
		return c;
	}

	/** Base64 of a random 12 byte salt (also the nonce) followed by the cipher text. */
	public String encrypt(String text) throws AldetecException {
		try {
			byte[] salt = new byte[12];
			new SecureRandom().nextBytes(salt);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, salt).doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(salt, salt.length + data.length);
			System.arraycopy(data, 0, out, salt.length, data.length);
			return java.util.Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new AldetecException("Encryption failed", e);
		}
	}

	public String decrypt(String text) throws AldetecException {
		try {
			byte[] in = java.util.Base64.getDecoder().decode(text);
			return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 12)).doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new AldetecException("Decryption failed (wrong password?)", e);
		}
	}
}
