package com.tordarel.gui.model;

import com.tordarel.gui.model.descriptors.PropertiesDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Properties;

import org.aldetec.database.IConnection;
import org.aldetec.exception.AldetecException;
import org.aldetec.util.crypto.Enigma;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;

/**
 * Connection of a type no connection plug-in handles: all its attributes are kept as properties so
 * the graph is written back unchanged; it cannot be used, externalized or internalized.
 */
public class UnknownConnection extends Connection {

	private static final long serialVersionUID = 1L;

	public UnknownConnection(String id, Properties properties) {
		// The descriptor is built from the same properties, so every attribute is a described
		// property.
		this(id, new PropertiesDescriptor(properties), properties);
	}

	/** The attributes are set after the element's defaults, into its own map. */
	private UnknownConnection(String id, PropertiesDescriptor descriptor, Properties properties) {
		super(id, descriptor);
		setPropertiesFromProperties(properties);
	}

	@Override
	public UnknownConnection createCopy() {
		// Unlike the other copies, this one keeps the id and shares the descriptor.
		return new UnknownConnection(getId(), (PropertiesDescriptor) getDescriptor(), getPropertiesAsProperties());
	}

	/** The type written in the connection's type attribute. */
	@Override
	public String getType() {
		// Returns null when there is no type attribute.
		return getPropertiesAsProperties().getProperty("type");
	}

	@Override
	public boolean isExternalizable() {
		return false;
	}

	@Override
	public boolean isInternalizable() {
		return false;
	}

	@Override
	public Connection getExternalInstance(IFile file) {
		throw new UnsupportedOperationException("Unknown connection type " + getType());
	}

	@Override
	public Connection getInternalInstance() {
		throw new UnsupportedOperationException("Unknown connection type " + getType());
	}

	@Override
	public IConnection getEngineConnection() throws ConnectionException {
		throw new ConnectionException("Unknown connection type " + getType());
	}

	/** Turns an encrypted password (passwordEncrypted is true) into plain text, asking for the encryption password. */
	public void decryptPassword() {
		crypt(false);
	}

	/** Encrypts the plain password in place when passwordEncrypted is true, asking for the encryption password. */
	public void encryptPassword() {
		crypt(true);
	}

	private void crypt(boolean encrypt) {
		Properties props = getPropertiesAsProperties();
		String password = props.getProperty("password");
		// parseBoolean takes only "true", in any case, as true; with no password, or with any
		// other flag value, nothing is asked or changed.
		if (password == null || !Boolean.parseBoolean(props.getProperty("passwordEncrypted"))) {
			return;
		}
		// Both directions use the same dialog text.
		InputDialog dialog = new InputDialog(null, "Encrypt password", "Enter password", null, null);
		// Cancelling leaves the password unchanged.
		if (dialog.open() == Window.OK) {
			try {
				// The entered text is the encryption key; if the call throws, an error dialog is
				// shown and the password stays as it was.
				Enigma enigma = new Enigma(dialog.getValue());
				setPropertyValue("password", new ExString(encrypt ? enigma.encrypt(password) : enigma.decrypt(password)));
			} catch (AldetecException e) {
				MessageDialog.openError(null, "Encrypt error", "Invalid encrypt/decrypt password.");
			}
		}
	}
}
