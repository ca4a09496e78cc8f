/*
 * Gives a resource its URL and its identity from its absolute path. toURL adds a trailing slash
 * for directories before conversion. equals and hashCode both compare only that path, so two
 * ICommonResource objects with equal paths are equal even when they are different implementations.
 */
package com.tordarel.gui.model;

import java.net.MalformedURLException;
import java.net.URL;

import org.aldetec.util.file.FileUtils;

public abstract class CommonResourceBase implements ICommonResource {

    public URL toURL() throws MalformedURLException {
        // For a directory, "/data/in" becomes "/data/in/", so that relative URLs resolved against
        // it land inside the directory and not beside it.
        String sURL = isDirectory() ? withTrailingSlash(toAbsolutePath()) : toAbsolutePath();
        return FileUtils.getFileURL(sURL);
    }

    @Override
    public int hashCode() {
        return toAbsolutePath().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ICommonResource)) {
            return false;
        }
        return toAbsolutePath().equals(((ICommonResource)obj).toAbsolutePath());
    }

    private static String withTrailingSlash(String projectPath) {
        // Either separator counts as already terminated, so "C:\dir\" stays unchanged and "C:\dir"
        // gets "/" appended.
        if (!projectPath.endsWith("/") && !projectPath.endsWith("\\")) {
            projectPath += "/";
        }
        return projectPath;
    }

    public URL toClassLoaderURL() throws MalformedURLException {
        return toURL();
    }

}
