/*
 * Browses S3 through a jets3t S3Service. A ConnectionResource holds the service, with the bucket
 * name in its server-path slot and the object key in its path slot. An empty bucket means the
 * account root, where buckets are listed, and an empty key means a whole bucket. Listing a bucket
 * returns every object in it, preceded by a ".." entry that always leads back to the account root.
 * Each entry's path is a URL rebuilt from the stored protocol and credentials.
 */
package com.tordarel.gui.dialog.url.resource.model;

import com.tordarel.commons.utils.StringUtils;

import java.io.IOException;

import org.jets3t.service.Constants;
import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;

public class URLS3Model implements IResourceModel {

	private ConnectionResource<S3Service> connectionResource;
    private String protocol;
    /**
     * Placed before "@" in every URL this model builds.
     */
    private String credentials;
	
	public URLS3Model(S3Service connection, String protocol, String credentials, String host, String path) throws IOException {
    	String bucket = getBucketName(host);
        this.protocol = protocol;
        this.credentials = credentials;
		this.connectionResource = new ConnectionResource<S3Service>(connection, bucket, path);
	}

    /**
     * Takes the host part before ".<S3_DEFAULT_HOSTNAME>", so "b." followed by that hostname gives
     * "b". A null host, a host lacking the hostname, or one equal to it makes the call throw, and
     * the resulting empty name means the root.
     */
    private String getBucketName(String host) {
        try {
            return host.substring(0, host.indexOf(Constants.S3_DEFAULT_HOSTNAME) - 1);
        } catch (Exception ex) {
        	return "";
        }
    }

	@Override
	public boolean canRead() {
		return true;
	}
	@Override
	public boolean exists() {
		return true;
	}

	/**
	 * The bucket name, which is empty at the root.
	 */
	@Override
	public String getCurrentDirectory() {
		return connectionResource.getServerPath();
	}

	/**
	 * Each call asks the service for the object's details, and any ServiceException gives -1.
	 */
	@Override
	public long getLastModified() {
		try {
			return connectionResource.getConnection().getObjectDetails(connectionResource.getServerPath(), connectionResource.getPathFile()).getLastModifiedDate().getTime();
        } catch (ServiceException e) {
        	return -1;
        }
	}

	@Override
	public long getLength() {
		try {
			return connectionResource.getConnection().getObjectDetails(connectionResource.getServerPath(), connectionResource.getPathFile()).getContentLength();
        } catch (ServiceException e) {
        	return -1;
        }
	}

	@Override
	public Object getResource() {
		return connectionResource;
	}

	/**
	 * Only an empty key counts as a directory, which covers both the root and a bucket.
	 */
	@Override
	public boolean isDirectory() {
    	if (StringUtils.isEmpty(connectionResource.getPathFile())) {
    		return true;
    	}
		return false;
	}
	@Override
	public boolean isRoot() {
    	if (StringUtils.isEmpty(connectionResource.getServerPath())) {
    		return true;
    	}
		return false;
	}

	@Override
	public URLResource[] listURLResources() throws IOException {
		try {
			URLResource[] urlSources;
			if (isRoot()) {
				// At the root each bucket becomes a directory entry, and the path of every entry
				// is the service URL with the bucket name as host prefix.
				S3Bucket[] buckets = connectionResource.getConnection().listAllBuckets();
				urlSources = new URLResource[buckets.length];
				for (int i = 0; i < buckets.length; i++) {
					urlSources[i] = new URLResource( new ConnectionResource<S3Service>(connectionResource.getConnection(), buckets[i].getName(), ""), 
							                        String.format("%s://%s@%s.%s/", protocol, credentials, buckets[i].getName(), Constants.S3_DEFAULT_HOSTNAME), true);
					urlSources[i].setFileSize(0);
					// Buckets use their creation date as modification time.
					urlSources[i].setLastModified(buckets[i].getCreationDate().getTime());
					urlSources[i].setName(buckets[i].getName());
				}
			} else {
				// Lists all keys in the bucket with no prefix, so keys containing "/" appear as
				// flat file entries, not folders.
				S3Object[] files = connectionResource.getConnection().listObjects(connectionResource.getServerPath());
				// Slot 0 is the ".." entry, so n objects give n + 1 entries.
				urlSources = new URLResource[files.length + 1];
				urlSources[0] = getParent();
				int i = 1;
				for (S3Object file : files) {
					urlSources[i] = new URLResource( new ConnectionResource<S3Service>(connectionResource.getConnection(), connectionResource.getServerPath(), file.getName()), 
							                        String.format("%s://%s@%s.%s/%s", protocol, credentials, file.getBucketName(), Constants.S3_DEFAULT_HOSTNAME, file.getName()), false);
					urlSources[i].setFileSize(file.getContentLength());
					urlSources[i].setLastModified(file.getLastModifiedDate().getTime());
					urlSources[i].setName(file.getName());
					i++;
				}
			}
			return urlSources;
		}  catch (S3ServiceException ex) {
			// Service failures reach callers as an IOException with the original as cause.
			throw new IOException(ex); 
		}
	}

	private String getParentPath(String listPath) {
		String parent = listPath.substring(0,listPath.lastIndexOf("/"));
		return parent.length() == 0? "/" : parent;
	}

	/**
	 * After release the model holds no ConnectionResource, so setResource must supply one before
	 * other methods are used. Shutdown failures are ignored.
	 */
	@Override
	public void release() {
		try {
			if (connectionResource != null && connectionResource.getConnection() != null) {
				connectionResource.getConnection().shutdown();
			}
			connectionResource = null;
		} catch (ServiceException ex) {
		}
	}

	@Override
	public void setResource(Object resource) {
		this.connectionResource = (ConnectionResource<S3Service>) resource;
	}

	/**
	 * Joins the bucket name and key directly, with no separator added.
	 */
	@Override
	public String getResourceString() {
		return connectionResource.getServerPath() + connectionResource.getPathFile();
	}

	@Override
	public boolean mkDir(String directory) {
		return true;
	}
	/**
	 * Always points to the account root, whatever the depth. Once this entry is set as the
	 * resource, its empty bucket and key make isRoot and isDirectory true.
	 */
	@Override
	public URLResource getParent() {
		URLResource resource = new URLResource( new ConnectionResource<S3Service>(connectionResource.getConnection(), "", ""), 
                                                String.format("%s://%s@%s/", protocol, credentials, Constants.S3_DEFAULT_HOSTNAME), true);
		resource.setName("..");
		resource.setFileSize(0);
		return resource;
	}


	@Override
	public void validateConnection() throws Exception {
        connectionResource.getConnection().isShutdown();
	}

	@Override
	public boolean createFile() {
		return false;
	}

	@Override
	public boolean createFileSupported() {
		return false;
	}
	


}
