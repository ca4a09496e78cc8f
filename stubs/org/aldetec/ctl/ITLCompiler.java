// Stand-in for the engine's CTL compiler interface.
package org.aldetec.ctl;

public interface ITLCompiler {

	String convertToJava(String ctlCode, Class<?> targetClass, String componentId) throws ErrorMessageException;
}
