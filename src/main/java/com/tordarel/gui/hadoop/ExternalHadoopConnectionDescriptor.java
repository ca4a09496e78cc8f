package com.tordarel.gui.hadoop;

import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.descriptors.TypeDescriptors;

/**
 * Descriptors of a Hadoop connection defined in a config file: only the ID, the type and the file;
 * the other values come from that file.
 */
public class ExternalHadoopConnectionDescriptor extends DescriptorBase {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored under the attribute "dbConfig"; it holds the path of the file the other values come
	 * from.
	 */
	public static final PropertyDescriptor FILE_URL = new PropertyDescriptor("dbConfig", "Config file", TypeDescriptors.STRING_TYPE, true, true);

	/**
	 * Shared single instance; the constructor is private.
	 */
	private static final ExternalHadoopConnectionDescriptor instance = new ExternalHadoopConnectionDescriptor();

	public static ExternalHadoopConnectionDescriptor getDescriptor() {
		return instance;
	}

	private ExternalHadoopConnectionDescriptor() {
		// ID and TYPE are the same descriptor objects as in HadoopConnectionDescriptor.
		setProperties(new PropertyDescriptor[] { HadoopConnectionDescriptor.ID, HadoopConnectionDescriptor.TYPE, FILE_URL });
	}
}
