// Stand-in for the engine's GraphRuntimeContext: the settings a graph runs with.
package org.aldetec.graph.runtime;

import java.net.URL;

import org.aldetec.graph.JobType;

public class GraphRuntimeContext {
	private URL contextURL;
	private URL[] runtimeClassPath = new URL[0], compileClassPath = new URL[0];
	private boolean useJMX = true;
	private JobType jobType = JobType.ETL_GRAPH;
	private PrimitiveAuthorityProxy authorityProxy = new PrimitiveAuthorityProxy();

	public URL getContextURL() { return contextURL; }
	public void setContextURL(URL contextURL) { this.contextURL = contextURL; }
	public URL[] getRuntimeClassPath() { return runtimeClassPath; }
	public void setRuntimeClassPath(URL[] runtimeClassPath) { this.runtimeClassPath = runtimeClassPath; }
	public URL[] getCompileClassPath() { return compileClassPath; }
	public void setCompileClassPath(URL[] compileClassPath) { this.compileClassPath = compileClassPath; }
	public boolean useJMX() { return useJMX; }
	public void setUseJMX(boolean useJMX) { this.useJMX = useJMX; }
	public JobType getJobType() { return jobType; }
	public void setJobType(JobType jobType) { this.jobType = jobType; }
	public PrimitiveAuthorityProxy getAuthorityProxy() { return authorityProxy; }
	public void setAuthorityProxy(PrimitiveAuthorityProxy authorityProxy) { this.authorityProxy = authorityProxy; }
}
