// Stand-in for the engine's S3InputStream: reads an Amazon S3 object through jets3t; the URL's user info holds "key:secret".
package org.aldetec.util.protocols.amazon;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;

import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.security.AWSCredentials;

public class S3InputStream extends FilterInputStream {

	public S3InputStream(URL url, Proxy proxy) throws IOException {
		super(open(url, proxy));
	}

	private static java.io.InputStream open(URL url, Proxy proxy) throws IOException {
		String[] credentials = url.getUserInfo().split(":");
		Jets3tProperties properties = new Jets3tProperties();
		if (proxy != null && proxy.address() instanceof InetSocketAddress) {
			InetSocketAddress a = (InetSocketAddress) proxy.address();
			properties.setProperty("httpclient.proxy-autodetect", "false");
			properties.setProperty("httpclient.proxy-host", a.getHostString());
			properties.setProperty("httpclient.proxy-port", Integer.toString(a.getPort()));
		}
		String path = url.getPath().substring(1);
		int slash = path.indexOf('/');
		try {
			RestS3Service s3 = new RestS3Service(new AWSCredentials(URLDecoder.decode(credentials[0], "UTF-8"), URLDecoder.decode(credentials[1], "UTF-8")), null, null, properties);
			return s3.getObject(path.substring(0, slash), path.substring(slash + 1)).getDataInputStream();
		} catch (ServiceException e) {
			throw new IOException(e);
		}
	}

	/** An http(s) URL of an Amazon S3 host. */
	public static boolean isS3File(URL url) {
		return url.getProtocol().startsWith("http") && url.getHost().endsWith("amazonaws.com");
	}
}
