// Stand-in for the engine's InsufficientLicenseException: the engine refusing work for lack of a licence.
package org.aldetec.exception;

public class InsufficientLicenseException extends AldetecException {
	public InsufficientLicenseException(String message) { super(message); }
}
