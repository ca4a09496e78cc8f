/*
 * Holds the single installed product license, read either from a signed binary blob or from an
 * ASCII block between BEGIN LICENSE and END LICENSE lines. It exposes the license fields and
 * checks for expiry, version match, features and license type. install parses a buffer into a new
 * instance and replaces the static one, while installDefault replaces it with an unparsed
 * instance. Parsing verifies an SHA1withRSA signature over the payload, then reads the fields from
 * a Java object stream in a fixed order. Any failure either shows a warning dialog or stores the
 * error message, and then resets the fields to their defaults.
 */
package com.tordarel.gui;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.PublicKey;
import java.security.Signature;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.aldetec.util.crypto.AsymKeyManager;
import org.aldetec.util.crypto.Base64;

public class License {

	/**
	 * When false, errors go to errorMessage instead of a dialog; set it before install so that
	 * parsing errors are captured.
	 */
	public static boolean showDialogs = true;

	private static final String readErrorTitle = "License reading error";
	private static final String decryptorInitError = "Cannot intialize license decryptor: ";
	private static final String publicKeyError = "Cannot open public key for license decrypting: ";
	private static final String invalidFormatMessage = "License has invalid format.";
	
	private static final String evaluationType = "Evaluation";
	private static final String communityType = "Community";
	private static final String customizedType = "Customized";
	
	/**
	 * Multiline pattern whose group 1 captures the Base64 body (word characters, whitespace, plus,
	 * equals and slash) between the dashed BEGIN and END lines.
	 */
	private static final String licensePattern = "^-+\\ BEGIN\\ LICENSE\\ -+$[\\s]*([\\w\\s+=/]*)[\\s]*^-+\\ END\\ LICENSE\\ -+$";

	private static License instance = new License();

	// placeholder for the DER-encoded RSA public key used to verify license signatures
	private static byte[] publicKeyBytes = { };
	/**
	 * The leading bytes of the payload are taken as the signature, and the rest is the signed
	 * data.
	 */
	private static int signatureLength = 128;
	/**
	 * The features string is split on this, so "a,b" gives two features.
	 */
	private static String featureSeparator = ",";
	
	// license data
	private long issueTime;	
	private long expiryTime;
	private int majorVersion;
	private int minorVersion;
	private String licenseType = null;
	private String customerName;
	private String companyName;
	private String licensee;
	private String product;
	private long startTime;
	private long maintenanceExpiry;
	private int maxUsers;
	private String edition;
	private String[] features;
	private String extraData;
	private String rawLicense;

	private boolean valid = false;	
	private String errorMessage = null;
	
	/**
	 * Starts from the reset defaults: zero times, version 0.0, no features and a null licenseType.
	 */
	private License() {
		errorMessage = null;
		reset();
	}
	
	private License(ByteBuffer license) {
		this();
		valid = false;
		loadLicense(license);
	}
	
	/**
	 * Restores the defaults after a failed load; licenseType and rawLicense are not touched here.
	 */
	private void reset() {
		issueTime = 0;
		expiryTime = 0;
		majorVersion = 0;
		minorVersion = 0;
		customerName = "";
		companyName = "Unknown company";
		licensee = null;
		product = null;
		startTime = 0;
		maintenanceExpiry = 0;
		maxUsers = 0;
		edition = "none";
		features = new String[] {};
		extraData = null;
		valid = true;
	}

	public static void install(ByteBuffer license) {
		instance = new License(license);
	}
	
	public static void installDefault() {
		instance = new License();
	}

	public static License getInstance() {
		return instance;
	}
	
	public boolean isValid() {
		return valid;
	}

	/**
	 * Counts as expired when now is past expiryTime, before startTime, or the running version is
	 * newer than the licensed one; with the default zero times, any current clock counts as
	 * expired.
	 */
	public boolean isExpired() {
		long currentTime = System.currentTimeMillis();
		return (currentTime > expiryTime)
				|| (currentTime < startTime)
				|| isVersionMismatch();
	}
	
	/**
	 * A mismatch occurs only when the running plugin is newer: licensed 3.2 mismatches a running
	 * 3.4 or 4.0, but not a running 3.1 or 3.2.
	 */
	public boolean isVersionMismatch() {
		return (GuiPlugin.getMajorVersion() > majorVersion)
				|| ( (GuiPlugin.getMajorVersion() == majorVersion)
				&& (GuiPlugin.getMinorVersion() > minorVersion) );
	}
	
	/**
	 * Requires an exact, case-sensitive match against the split names; spaces kept by the split
	 * mean " b" does not match "b".
	 */
	public boolean hasFeature(String featureId) {
		for (int i = 0; i < features.length; i++) {
			if (features[i].equals(featureId)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A null licenseType is reported as "Unlicensed".
	 */
	public String getLicenseType() {
		if(licenseType == null) {
			return "Unlicensed"; //$NON-NLS-1$
		}
		return licenseType;
	}
	
	public String getCompanyName() {
		return companyName;
	}
	
	public String getLicensee() {
		return licensee;
	}
	
	public long getExpiryTime() {
		return expiryTime;
	}
	
	public String getCustomerName(){
		return customerName;
	}
	
	public String getProduct() {
		return product;
	}
		
	public long getStartTime() {
		return startTime;
	}
	
	public long getMaintenanceExpiry() {
		return maintenanceExpiry;
	}
	
	public int getMaxUsers() {
		return maxUsers;
	}
	
	public String getEdition() {
		return edition;
	}
	
	public String[] getFeatures() {
		return features;
	}
	
	public String getExtraData() {
		return extraData;
	}
	
	public String getRawLicense() {
		return rawLicense;
	}
	
	/**
	 * When no armored block is found, the whole buffer is treated as the payload, and its data
	 * part is Base64-decoded only after the signature has been checked.
	 */
	private void loadLicense(ByteBuffer license) {
		ByteBuffer base64License;
		try {
			base64License = extractLicenseText(license);
		} catch (CharacterCodingException e1) {
			showError(readErrorTitle.toString(), invalidFormatMessage.toString());
			return;
		}

		if (base64License != null) {
			license = base64License;
		} else {
			/* license in ascii format was not found */
			rawLicense = "";
		}

		// For example, a 300-byte payload gives 128 signature bytes and 172 data bytes; a payload
		// shorter than 128 bytes gives a short signature and empty data, and verification then
		// fails or throws, leading to the error path.
		byte[] signature = new byte[license.limit() >= signatureLength ? signatureLength
				: license.limit()];
		int dataLength = license.limit() - signatureLength;
		byte[] data = new byte[dataLength >= 0 ? dataLength : 0];
		license.get(signature);
		license.get(data);
		
		try {
			Signature rsa = Signature.getInstance("SHA1withRSA");
			PublicKey publicKey = AsymKeyManager.readPublic(new ByteArrayInputStream(publicKeyBytes));
			rsa.initVerify(publicKey);
			rsa.update(data);
			
			if (!rsa.verify(signature)) {
				showError(readErrorTitle.toString(), invalidFormatMessage.toString());
				return;
			}
			
			if (base64License == null) {
				data = Base64.decode(data, 0, data.length);
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream objectInputStream = new ObjectInputStream(bais);
			
			// The read order must match the writer exactly. The "EOF" string must follow the first
			// eight fields, and any other value, or any read error, ends the load through
			// showError.
			issueTime = objectInputStream.readLong();
			expiryTime = objectInputStream.readLong();
			majorVersion = objectInputStream.readInt();
			minorVersion = objectInputStream.readInt();
			licenseType = (String) objectInputStream.readObject();
			customerName = (String) objectInputStream.readObject();
			companyName = (String) objectInputStream.readObject();
			licensee = (String) objectInputStream.readObject();

			String eof = (String) objectInputStream.readObject();
			if (!eof.equals("EOF")) {
				showError(readErrorTitle.toString(), invalidFormatMessage.toString());
				return;
			}

			product = (String) objectInputStream.readObject();
			startTime = objectInputStream.readLong();
			maintenanceExpiry = objectInputStream.readLong();
			maxUsers = objectInputStream.readInt();
			edition = (String) objectInputStream.readObject();
			
			String featuresList = (String) objectInputStream.readObject();
			features = featuresList.split(featureSeparator);
			
			extraData = (String) objectInputStream.readObject();
			
		} catch (Exception e) {
			showError(readErrorTitle.toString(), invalidFormatMessage.toString());
			return;
		}
	}

	/**
	 * syncExec runs the dialog on the display thread and blocks the caller until the dialog is
	 * closed; in both branches the fields are reset afterwards.
	 */
	private void showError(final String title, final String message) {
		if (showDialogs) {
			Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					MessageDialog.openWarning(null, title, message);
				}
			});
		} else {
			errorMessage = message;
		}

		reset();
	}

	/**
	 * Decodes a duplicate, so the caller's buffer keeps its position and limit. Strict ASCII
	 * decoding is tried first; if it fails, a second pass replaces bad bytes instead of throwing,
	 * so rawLicense still gets text for a binary license.
	 */
	private ByteBuffer extractLicenseText(ByteBuffer license) throws CharacterCodingException {
		ByteBuffer base64License = license.duplicate();
		CharsetDecoder decoder = Charset.forName("US-ASCII").newDecoder();
		
		try {
			rawLicense = decoder.decode(base64License).toString();
		} catch(CharacterCodingException e) {
			decoder.reset();
			base64License.flip();
			decoder.onMalformedInput(CodingErrorAction.REPLACE);
			decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			
			try {
				rawLicense = decoder.decode(base64License).toString();
			} catch (CharacterCodingException e1) {
				throw e1;
			}			
		}

		Pattern pattern = Pattern.compile(licensePattern, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(rawLicense);

		// Only the first armored block is used; it is Base64-decoded with commons-codec and
		// returned rewound, while null tells the caller to treat the input as a raw signed blob.
		if (matcher.find() && (matcher.groupCount() > 0)) {
			String encodedLicense = matcher.group(1);
			byte[] decodedLicense = org.apache.commons.codec.binary.Base64
					.decodeBase64(encodedLicense);
			ByteBuffer result = ByteBuffer.wrap(decodedLicense);
			result.rewind();
			return result;
		} else {
			return null;
		}
	}
	
	/**
	 * Compares against fixed type names; an unlicensed instance matches none of them.
	 */
	public boolean isEvaluation() {
		return getLicenseType().equals(evaluationType);
	}
	
	public boolean isCommunity() {
		return getLicenseType().equals(communityType);
	}
	
	public boolean isCustomized() {
		return getLicenseType().equals(customizedType);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
}
