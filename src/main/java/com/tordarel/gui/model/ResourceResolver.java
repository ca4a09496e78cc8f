/*
 * Maps Eclipse resources to resource and location URLs, and resolves a path against a context URL,
 * a loader and a graph into an ICommonResource.
 */
package com.tordarel.gui.model;

import java.net.URL;

import org.eclipse.core.resources.IResource;

public interface ResourceResolver {
    public URL getResourceUrl(IResource eclipseResource);
    
    public URL getLocationUrl(IResource eclipseResource);
    
    public ICommonResource resolve(URL contextUrl, String path, ResourceLoader projectRoot, ETLGraph graph);
}
