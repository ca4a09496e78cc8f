// Stand-in for the engine's FileUtils: resolves file URLs against a context URL and opens them.
package org.aldetec.util.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import org.aldetec.enums.ArchiveType;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.util.protocols.ftp.FTPConnection;
import org.aldetec.util.protocols.proxy.ProxyProtocolEnum;
import org.aldetec.util.protocols.sftp.SFTPConnection;

public class FileUtils {

	/** Opens ftp URLs as {@link FTPConnection}s (commons-net). */
	public static final URLStreamHandler ftpStreamHandler = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL u) {
			return new FTPConnection(u);
		}
	};

	/** Opens sftp URLs as {@link SFTPConnection}s (jsch). */
	public static final URLStreamHandler sFtpStreamHandler = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL u) {
			return new SFTPConnection(u, null);
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy p) {
			return new SFTPConnection(u, p);
		}
	};

	/** Handler for URLs opened only by getInputStream (archives) or only by the engine (sandboxes, ...). */
	private static final URLStreamHandler ENGINE_ONLY = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			throw new IOException("No engine is present to open " + u);
		}
	};

	/** Resolves url (a URL, an absolute path or a path relative to context) to a URL. */
	public static URL getFileURL(URL context, String url) throws MalformedURLException {
		if (url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
			String protocol = url.substring(0, url.indexOf(':')).toLowerCase();
			URLStreamHandler h = protocol.equals("sftp") ? sFtpStreamHandler
					: protocol.matches("file|http|https|ftp|jar") ? null : ENGINE_ONLY;
			return new URL(context != null && protocol.equals(context.getProtocol()) ? context : null, url, h);
		}
		File file = new File(url);
		if (file.isAbsolute() || url.startsWith("/") || context == null) {
			String path = file.getAbsolutePath().replace('\\', '/');
			if (url.matches("(?s).*[/\\\\]") && !path.endsWith("/")) path += "/"; // a folder URL keeps its slash
			return new URL("file", null, (path.startsWith("/") ? "" : "/") + path); // not %-encoded, as the plug-in reads getFile()
		}
		return new URL(context, url.replace('\\', '/'));
	}

	public static URL getFileURL(URL context, String url, boolean unused) throws MalformedURLException {
		return getFileURL(context, url);
	}

	public static URL getFileURL(String url) throws MalformedURLException {
		return getFileURL((URL) null, url);
	}

	public static URL getFileURL(String context, String url) throws MalformedURLException {
		return getFileURL(getFileURL(context), url);
	}

	public static URL[] getFileUrls(URL context, String[] urls) throws MalformedURLException {
		URL[] result = new URL[urls.length];
		for (int i = 0; i < urls.length; i++) result[i] = getFileURL(context, urls[i]);
		return result;
	}

	/** The local file of a file URL. */
	public static File convertUrlToFile(URL url) {
		try {
			return new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return new File(url.getPath());
		}
	}

	/** The path of a file URL, the URL text otherwise. */
	public static String convertUrlToString(URL url) {
		if (!"file".equals(url.getProtocol())) return url.toString();
		String path = convertUrlToFile(url).getPath();
		return url.getPath().endsWith("/") && !path.endsWith(File.separator) ? path + File.separator : path; // a folder keeps its slash
	}

	public static String getFile(URL context, String url) throws MalformedURLException {
		return convertUrlToFile(getFileURL(context, url)).getPath();
	}

	public static File getJavaFile(URL context, String url) throws MalformedURLException {
		return convertUrlToFile(getFileURL(context, url));
	}

	public static boolean isLocalFile(URL context, String url) {
		try {
			return "file".equals(getFileURL(context, url).getProtocol());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	public static boolean isArchiveURL(URL url) {
		return url.getProtocol().matches("zip|gzip|tar|tgz");
	}

	public static boolean isServerURL(URL url) {
		return !url.getProtocol().matches("file|zip|gzip|tar|tgz|jar");
	}

	public static boolean isRemoteFile(String url) {
		return url.matches("(?si)(https?|s?ftp|scp|s3|smb|hdfs|sandbox):.*");
	}

	/** Opens url; in an archive url ("zip:(inner)#entry", gzip, tar, tgz) the inner address is opened and the entry looked up. */
	public static InputStream getInputStream(URL context, String url) throws IOException {
		StringBuilder inner = new StringBuilder(), entry = new StringBuilder();
		ArchiveType type = FileURLParser.getArchiveType(url, inner, entry);
		if (type == null) return getFileURL(context, url).openStream();
		InputStream in = getInputStream(context, inner.toString());
		if (type == ArchiveType.GZIP) return new GZIPInputStream(in);
		if (type == ArchiveType.ZIP) {
			ZipInputStream zip = new ZipInputStream(in);
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) if (e.getName().equals(entry.toString())) return zip;
		} else {
			TarInputStream tar = new TarInputStream(type == ArchiveType.TGZ ? new GZIPInputStream(in) : in);
			for (TarEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) if (e.getName().equals(entry.toString())) return tar;
		}
		in.close();
		throw new FileNotFoundException(url);
	}

	public static ReadableByteChannel getReadableChannel(URL context, String url) throws IOException {
		return Channels.newChannel(getInputStream(context, url));
	}

	public static String getStringFromURL(URL context, String url, String charset) {
		try (InputStream is = getInputStream(context, url)) {
			return new String(is.readAllBytes(), charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static OutputStream getOutputStream(URL context, String url, boolean append, int compressLevel) throws IOException {
		URL u = getFileURL(context, url);
		if ("file".equals(u.getProtocol())) return new FileOutputStream(convertUrlToFile(u), append);
		URLConnection c = u.openConnection();
		c.setDoOutput(true);
		return c.getOutputStream();
	}

	/** A connection with the URL's user info sent as basic authorization. */
	public static URLConnection getAuthorizedConnection(URL url) throws IOException {
		return authorize(url, url.openConnection());
	}

	public static URLConnection getAuthorizedConnection(URL url, Proxy proxy) throws IOException {
		return authorize(url, url.openConnection(proxy));
	}

	private static URLConnection authorize(URL url, URLConnection c) {
		if (url.getUserInfo() != null) c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(url.getUserInfo().getBytes()));
		return c;
	}

	/** The proxy of a proxy URL ("proxy://host:port", "proxysocks://host:port", "direct:"), null for anything else. */
	public static Proxy getProxy(String proxyUrl) {
		int colon = proxyUrl.indexOf(':');
		ProxyProtocolEnum type = colon < 0 ? null : ProxyProtocolEnum.fromString(proxyUrl.substring(0, colon));
		if (type == null) return null;
		if (type == ProxyProtocolEnum.NO_PROXY) return Proxy.NO_PROXY;
		URI uri = URI.create(proxyUrl);
		if (uri.getHost() == null) return null;
		return new Proxy(type == ProxyProtocolEnum.PROXY_HTTP ? Proxy.Type.HTTP : Proxy.Type.SOCKS,
				InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort() < 0 ? (type == ProxyProtocolEnum.PROXY_HTTP ? 3128 : 1080) : uri.getPort()));
	}

	/** Creates the directory url (resolved against context) with its parents. */
	public static boolean makeDirs(URL context, String url) throws ComponentNotReadyException {
		try {
			File dir = getJavaFile(context, url);
			return dir.isDirectory() || dir.mkdirs();
		} catch (MalformedURLException e) {
			throw new ComponentNotReadyException(e);
		}
	}

	public static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File c : children) if (!deleteRecursively(c)) return false;
		return file.delete();
	}

	public static String appendSlash(String path) {
		return path.endsWith("/") || path.endsWith("\\") ? path : path + "/";
	}

	public static String normalizeFilePath(String path) {
		return path == null ? null : path.replace('\\', '/');
	}
}
