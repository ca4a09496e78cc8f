// Stand-in for the engine's JAXBContextProvider: one JAXB context per set of classes.
package org.aldetec.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class JAXBContextProvider {

	private static final JAXBContextProvider INSTANCE = new JAXBContextProvider();
	private final Map<List<Class<?>>, JAXBContext> contexts = new ConcurrentHashMap<List<Class<?>>, JAXBContext>();

	public static JAXBContextProvider getInstance() {
		return INSTANCE;
	}

	public synchronized JAXBContext getContext(Class<?>[] classes) throws JAXBException {
		JAXBContext c = contexts.get(Arrays.asList(classes));
		if (c == null) contexts.put(Arrays.asList(classes), c = JAXBContext.newInstance(classes));
		return c;
	}
}
