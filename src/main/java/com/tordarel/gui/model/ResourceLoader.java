/*
 * Resolves a path string, possibly relative to a context URL, to an Eclipse workspace resource.
 * getEclipseResource tries three ways in turn: the path as a project-relative path, the file part
 * of the resolved URL when it shares the context's protocol, and a workspace container whose
 * location matches the URL's URI. findResource refreshes a file from disk, then looks in the
 * project root before the workspace root. A null project makes the whole workspace the root.
 */
package com.tordarel.gui.model;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.aldetec.util.file.FileUtils;

public class ResourceLoader {

    /**
     * Read from the workspace once, when the class is initialised, and shared by all loaders.
     */
    private static IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

    protected IContainer projectRoot;


    public ResourceLoader(IProject rootProject) {
        if (rootProject == null) {
            projectRoot = workspaceRoot;
        } else {
            projectRoot = rootProject;
        }
    }

    public EclipseIResource getEclipseResource(URL contextURL, String sPath) {
        // for cases like "file:a/b"
        if (sPath.startsWith("file:")) {
            // "file:a/b" becomes "a/b" so that it can be treated as a workspace path.
            sPath = sPath.substring(5);
        }

        // try project relative resource path
        IPath path = new Path(sPath).makeRelative();

        // makeRelative drops a leading separator, so "/proj/x" is searched under the root. An
        // empty path such as "file:" skips this attempt.
        if (path.segmentCount() > 0) {
            IResource resource = findResource(path);
            if (resource != null) {
                return new EclipseIResource(projectRoot, resource);
            }
        }
        
        URL url = resolveUrl(contextURL, sPath);
        
        if (url == null) {
        	return null;
        }

        // Only when the protocols match is the URL's file part tried as a workspace path.
        if (contextURL != null && contextURL.getProtocol().equals(url.getProtocol())) {
        	// try to find via partial path
        	String sRefPath = url.getRef() != null ? url.getFile() + "#" + url.getRef() : url.getFile(); 
            // getFile leaves out the "#" part, so it is appended again to keep a name that
            // contains "#" whole.
            path = new Path(sRefPath).makeRelative();
            
            if (path.segmentCount() > 0) {
                IResource resource = findResource(path);
                
                if (resource != null) {
                    return new EclipseIResource(projectRoot, resource);
                }
            }
        }
        
        // A URL that cannot become a URI ends the search with null.
        URI uri = toUri(url);
        
        if (uri == null) {
        	return null;
        }
        
        IContainer[] containers = null;
        
        try {
            // fails when no file system is available for the URI scheme
            EFS.getFileSystem(uri.getScheme());
            
        	// EFS.getFileSystem throws CoreException for a scheme without a file system, which
        	// skips this lookup and leaves containers null.
        	containers = workspaceRoot.findContainersForLocationURI(uri);
        }
        catch (CoreException ex) {
        	// no container found, the exception is ignored
        }

        // Only the first matching container is used.
        if (containers == null || containers.length == 0) {
            return null;
        } else {
            try {
                // update Eclipse Resource
                containers[0].refreshLocal(IResource.DEPTH_ZERO, null);
            } catch (CoreException e) {
                e.printStackTrace();
            }

            // Prefers the workspace member at the container's full path and falls back to the
            // container itself.
            IResource resource = workspaceRoot.findMember(containers[0].getFullPath());

            return new EclipseIResource(projectRoot, resource != null ? resource : containers[0]);
        }
    }

    private IResource findResource(IPath relativePath) {
        // check if file exists in filesystem (not only in projectExplorer window)
        try {
        	// A failed refresh is only printed; the lookup below still runs.
        	if (relativePath.segmentCount() >= 2) { // only paths with at least two segments are refreshed
        		projectRoot.getFile(relativePath).refreshLocal(IResource.DEPTH_ZERO, null);
        	}
        } catch (CoreException e) {
            e.printStackTrace();
        }

        // A project-relative match wins. Failing that, the workspace root lets
        // "otherProject/a.txt" reach a file in another project.
        IResource resource = projectRoot.findMember(relativePath);
        if (resource != null) {
            return resource;
        }
        return workspaceRoot.findMember(relativePath);
    }


    private URL resolveUrl(URL context, String fileURL) {
        try {
            // "rse:" strings get their own handler so that URL does not reject the protocol. Other
            // strings go through FileUtils, and a malformed result is rethrown unchecked.
            if (fileURL.startsWith("rse:")) {
				return new URL(context, fileURL, new ResourceStreamHandler());
            } else {
                return FileUtils.getFileURL(context, fileURL);
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private URI toUri(URL url) {
    	try {
    		// A bare "file:" is mapped to the current directory "file:.".
    		if(url.toString().equals("file:")) {
    			return new URL("file:.").toURI();
    		} else {
    			// Spaces are encoded because URI rejects them. Any other illegal character makes
    			// the URI constructor throw, and null is returned.
    			String urlString = url.toString().replaceAll(" ", "%20");
    			URI uri = new URI(urlString);
    			if (url.getPath().startsWith("/")) { // fix for URIs without starting '/' on file's path
    				return uri; // default case 
    			} else {
    				// A path without a leading slash gets one: "file:C:/x" with path "C:/x"
    				// becomes path "/C:/x". The other URI parts are kept as they were.
    				return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), "/" + url.getPath(), uri.getQuery(), uri.getFragment());
    			}
    		}
    	} catch (Exception e) {
    		return null;
    	}
    }

    public IContainer getProjectContainer() {
        return projectRoot;
    }
    
    public static IContainer getWorkspaceContainer() {
    	return workspaceRoot;
    }

    /**
     * Used only so that URL construction accepts "rse:" specs in resolveUrl.
     */
    private static class ResourceStreamHandler extends URLStreamHandler {
        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return null;
        }

        @Override
        protected void parseURL(URL u, String spec, int start, int limit) {
            super.parseURL(u, spec, start, limit);
        }
    }
    
    /**
     * Applies the same null-means-workspace rule as the constructor.
     */
    @Deprecated
    public void setRootProject(IProject rootProject) {
        if (rootProject == null) {
            projectRoot = workspaceRoot;
        } else {
            projectRoot = rootProject;
        }
    }
    
}
