/*
 * Singleton set of property descriptors for a Hadoop connection stored in the graph. The
 * descriptors give each attribute's key, label and value type. HadoopConnectionPage uses them to
 * convert typed text to each attribute's type, and the external descriptor reuses ID and TYPE.
 */
package com.tordarel.gui.hadoop;

import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.descriptors.TypeDescriptors;
import com.tordarel.gui.model.primitive.ExString;

/**
 * Descriptors of the attributes of a Hadoop connection defined in the graph.
 */
public class HadoopConnectionDescriptor extends DescriptorBase {
	private static final long serialVersionUID = 1L;

	/**
	 * ID has the ID type, while the ports are integers, the parameters multiline text and the rest
	 * plain strings.
	 */
	public static final PropertyDescriptor ID = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true);
	/**
	 * TYPE is the only descriptor here with a default value, the Hadoop type constant, and both of
	 * its flags are false, unlike every other descriptor in this class.
	 */
	public static final PropertyDescriptor TYPE = new PropertyDescriptor("type", "Type", TypeDescriptors.STRING_TYPE, false, false, new ExString(HadoopConnectionModel.HADOOP_TYPE));
	public static final PropertyDescriptor NAME = new PropertyDescriptor("name", "Name", TypeDescriptors.STRING_TYPE, true, true);
	public static final PropertyDescriptor HDFS_HOST = new PropertyDescriptor("hdfsHost", "HDFS host", TypeDescriptors.STRING_TYPE, true, true);
	public static final PropertyDescriptor HDFS_PORT = new PropertyDescriptor("hdfsPort", "HDFS port", TypeDescriptors.INT_TYPE, true, true);
	public static final PropertyDescriptor MAPRED_HOST = new PropertyDescriptor("mapredHost", "MapReduce host", TypeDescriptors.STRING_TYPE, true, true);
	public static final PropertyDescriptor MAPRED_PORT = new PropertyDescriptor("mapredPort", "MapReduce port", TypeDescriptors.INT_TYPE, true, true);
	public static final PropertyDescriptor USER = new PropertyDescriptor("user", "User", TypeDescriptors.STRING_TYPE, true, true);
	public static final PropertyDescriptor HADOOPJAR = new PropertyDescriptor("hadoopJar", "Hadoop libraries", TypeDescriptors.STRING_TYPE, true, true);
	/**
	 * Parameters are kept as one multiline text of key=value lines, not as separate properties.
	 */
	public static final PropertyDescriptor HADOOPPARAMS = new PropertyDescriptor("hadoopParams", "Hadoop parameters", TypeDescriptors.MULTILINE_TEXT_TYPE, true, true);

	/**
	 * A single shared instance is created eagerly, and the private constructor keeps it the only
	 * one.
	 */
	private static final HadoopConnectionDescriptor instance = new HadoopConnectionDescriptor();

	public static HadoopConnectionDescriptor getDescriptor() {
		return instance;
	}

	private HadoopConnectionDescriptor() {
		// This array sets the order of the descriptor's properties.
		setProperties(new PropertyDescriptor[] { ID, TYPE, NAME, HDFS_HOST, HDFS_PORT, MAPRED_HOST, MAPRED_PORT, USER, HADOOPJAR, HADOOPPARAMS });
	}
}
