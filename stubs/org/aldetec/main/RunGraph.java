// Stand-in for the engine's run-graph entry point (started by the graph launch delegate in its own Java process):
// reads the graph file, the parameters and the options it is given and prints them; no engine is present, so the
// graph is not run and the process exits with an error code.
package org.aldetec.main;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.TransformationGraphXMLReaderWriter;

public class RunGraph {
	/** Options followed by a value; every other argument starting with '-' is a flag. */
	private static final List<String> VALUE_OPTIONS = List.of("-cfg", "-tracking", "-pass", "-loghost", "-loglevel");

	public static void main(String[] args) throws Exception {
		List<String> options = new ArrayList<String>();
		Properties parameters = new Properties();
		String graphFile = null;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("-P:") && arg.indexOf('=') > 0) {
				parameters.setProperty(arg.substring(3, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			} else if (VALUE_OPTIONS.contains(arg) && i + 1 < args.length) {
				String value = args[++i];
				options.add(arg + " " + (arg.equals("-pass") ? "***" : value));
				if (arg.equals("-cfg")) {
					try (InputStream in = new FileInputStream(value)) {
						Properties fromFile = new Properties();
						fromFile.load(in);
						for (String name : fromFile.stringPropertyNames()) {
							if (!parameters.containsKey(name)) parameters.setProperty(name, fromFile.getProperty(name));
						}
					}
				}
			} else if (arg.startsWith("-")) {
				options.add(arg);
			} else {
				graphFile = arg;
			}
		}
		if (graphFile == null) {
			System.err.println("No graph file given.");
			System.exit(2);
		}
		TransformationGraph graph;
		try (InputStream in = new FileInputStream(graphFile)) {
			graph = TransformationGraphXMLReaderWriter.loadGraph(in, null);
		}
		System.out.println("Graph to run: " + graphFile + " (id \"" + graph.getId() + "\", name \"" + graph.getName() + "\")");
		System.out.println("Options: " + (options.isEmpty() ? "none" : String.join(" ", options)));
		System.out.println("Parameters:" + (parameters.isEmpty() ? " none" : ""));
		for (String name : new java.util.TreeSet<String>(parameters.stringPropertyNames())) {
			System.out.println("  " + name + "=" + parameters.getProperty(name));
		}
		System.err.println("No graph engine is present: the graph was not run.");
		System.exit(1);
	}
}
