/*
 * Builds resource models for remote locations. After wildcard expansion and the archive check,
 * createRemoteModel chooses FTP, SFTP, S3 or WebDAV by the URL's protocol and wraps a connection
 * or client in the matching model. Every model returned, archive ones included, has
 * validateConnection called before it is handed back. The FTP branch sets the http.proxyHost and
 * http.proxyPort system properties, which are global to the whole JVM.
 */
package com.tordarel.gui.dialog.url.resource.handler;

import com.tordarel.gui.dialog.url.exception.ProtocolNotSupportedException;
import com.tordarel.gui.dialog.url.resource.data.ProtocolEnum;
import com.tordarel.gui.dialog.url.resource.model.IResourceModel;
import com.tordarel.gui.dialog.url.resource.model.URLFTPModel;
import com.tordarel.gui.dialog.url.resource.model.URLS3Model;
import com.tordarel.gui.dialog.url.resource.model.URLSFTPModel;
import com.tordarel.gui.dialog.url.resource.model.URLWebDAVModel;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.github.sardine.impl.SardineException;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLDecoder;

import org.aldetec.util.file.FileURLParser;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.protocols.amazon.S3InputStream;
import org.aldetec.util.protocols.ftp.FTPConnection;
import org.aldetec.util.protocols.sftp.SFTPConnection;
import org.jets3t.service.S3Service;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.security.AWSCredentials;

/***
 * Resource handler specialized for remote resources (eg. via SFTP).
 * 
 */
public class RemoteResourceHandler extends StdResourceHandler implements ResourceHandler {

	public RemoteResourceHandler() {
	}

	public IResourceModel createResourceModel(URL contextURL, String fileURL) throws Exception {
		// if URL is with wild cards, returns URL without wildcards for return an URLxxxModel
		fileURL = getFirstFileNameWitoutWildCards(contextURL, fileURL);
		IResourceModel urlSourceModel = createArchiveModel(contextURL, fileURL);
		if (urlSourceModel == null) {
			urlSourceModel = createRemoteModel(contextURL, fileURL);
		}
		if(urlSourceModel == null) {
			throw new ProtocolNotSupportedException(fileURL);
		}
		
		urlSourceModel.validateConnection();
		
		return urlSourceModel;
	}
	
	/**
	 * 
	 * @param fileURL
	 * @return
	 * @throws Exception
	 */
	private static final IResourceModel createRemoteModel(URL contextURL, String fileURL) throws Exception { 
		URL url;
		url = FileUtils.getFileURL(contextURL, fileURL);
		ProtocolEnum protocol = ProtocolEnum.fromString(url.getProtocol());
		if (protocol == ProtocolEnum.FTP) {
			String proxyString = FileURLParser.getMostInnerAddress(fileURL);
			URL proxy = null;
			// The innermost address serves as a proxy only when FileUtils.getProxy accepts it;
			// otherwise FTP connects without one.
			if (proxyString != null && FileUtils.getProxy(proxyString) == null) {
				proxyString = null;
			}
			if (proxyString != null) {
				try {
					proxy = FileUtils.getFileURL(proxyString);
				} catch (MalformedURLException e) {
					throw e;
				}
				System.setProperty("http.proxyHost", proxy.getHost());
				// URL.getPort returns -1 when the proxy address has no explicit port, and that
				// value is stored unchanged.
				System.setProperty("http.proxyPort", Integer.toString(proxy.getPort()));
			}
			// The server URL is the outer address of the path, resolved against the context with
			// the FTP stream handler, so openConnection yields an FTPConnection.
			String sServerURL = FileURLParser.getOuterAddress(FileURLParser.getSimplePathOrServer(fileURL));
			URL serverURL = new URL(contextURL, sServerURL, FileUtils.ftpStreamHandler);
			FTPConnection connection = (FTPConnection) serverURL.openConnection();
			if (proxy != null && proxy.getUserInfo() != null && proxy.getUserInfo().length() > 0) {
				// The proxy user info is appended to "Basic " exactly as it appears in the URL.
				connection.setRequestProperty("Proxy-Authorization", "Basic " + proxy.getUserInfo());
			}
			return new URLFTPModel(connection, proxyString);
		}
		if (protocol == ProtocolEnum.SFTP) {
			String proxyString = FileURLParser.getMostInnerAddress(fileURL);
			Proxy proxy = null;
			if (proxyString != null) {
				proxy = FileUtils.getProxy(proxyString);
			}
			if (proxy == null) { // no proxy URL or other reasons
				proxyString = null;
			}
			String sServerURL = FileURLParser.getOuterAddress(FileURLParser.getSimplePathOrServer(fileURL));
			url = new URL(contextURL, sServerURL, FileUtils.sFtpStreamHandler);
			// Opens through the proxy only when one was resolved, and directly otherwise.
			SFTPConnection connection = (proxy == null) ?
					(SFTPConnection) url.openConnection() :
						(SFTPConnection) url.openConnection(proxy);
			return new URLSFTPModel(connection, proxyString);
		}
		// S3 URLs carry http or https schemes, so this test has to come before the HTTP branch, or
		// they would be treated as WebDAV.
		if (S3InputStream.isS3File(url)) {
			// User info is split on ':' before decoding, so for "a%3Ab:c" the access key becomes
			// "a:b" and the secret becomes "c".
			String[] credentials = url.getUserInfo().split(":");
			AWSCredentials awsCredentials = new AWSCredentials(URLDecoder.decode(credentials[0], "UTF-8"),
					URLDecoder.decode(credentials[1], "UTF-8"));
			S3Service s3Service = new RestS3Service(awsCredentials);
			return new URLS3Model(s3Service, url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPath());
		}
		if ((protocol == ProtocolEnum.HTTP) || (protocol == ProtocolEnum.HTTPS)) {
			// The default ProxySelector is used only together with credentials; without user info
			// the client is created with no credentials.
			ProxySelector proxy = ProxySelector.getDefault();
			String[] credentials = url.getUserInfo() != null ? url.getUserInfo().split(":") : null;
			Sardine sardine;
			if (credentials != null) {
				if (proxy != null) {
					sardine = SardineFactory.begin(credentials[0], credentials[1], proxy);
				} else {
					sardine = SardineFactory.begin(credentials[0], credentials[1]);
				}
			} else {
				sardine = SardineFactory.begin();
			}
			try {
				// Listing the URL once checks reachability and credentials up front, so a failure
				// surfaces as SardineException before any model exists.
				sardine.list(url.toString());
			} catch (SardineException ex) {
				throw ex;
			}
			return new URLWebDAVModel(sardine, url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath());
		}
		// Other protocols, such as FILE or ZIP, fall through to null, which createResourceModel
		// reports as ProtocolNotSupportedException.
		return null;
	}
	
}
