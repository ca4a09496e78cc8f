// Stand-in for the engine's SFTPConnection: an sftp URL connection served by jsch; the URL's user info holds "user:password".
// It lists, stats, and reads and writes the URL's path; closing the stream ends the session.
package org.aldetec.util.protocols.sftp;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

public class SFTPConnection extends URLConnection {

	private final Proxy proxy;
	private Session session;
	private ChannelSftp channel;

	public SFTPConnection(URL url, Proxy proxy) {
		super(url);
		this.proxy = proxy;
	}

	@Override
	public void connect() throws IOException {
		if (connected) return;
		try {
			String[] user = url.getUserInfo() == null ? new String[] { System.getProperty("user.name") } : url.getUserInfo().split(":", 2);
			JSch jsch = new JSch();
			java.io.File knownHosts = new java.io.File(System.getProperty("user.home"), ".ssh/known_hosts");
			if (knownHosts.isFile()) jsch.setKnownHosts(knownHosts.getPath());
			session = jsch.getSession(URLDecoder.decode(user[0], "UTF-8"), url.getHost(), url.getPort() < 0 ? 22 : url.getPort());
			if (user.length > 1) session.setPassword(URLDecoder.decode(user[1], "UTF-8"));
			if (proxy != null && proxy.type() != Proxy.Type.DIRECT) {
				InetSocketAddress a = (InetSocketAddress) proxy.address();
				session.setProxy(proxy.type() == Proxy.Type.HTTP ? new ProxyHTTP(a.getHostString(), a.getPort()) : new ProxySOCKS5(a.getHostString(), a.getPort()));
			}
			session.connect();
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect();
			connected = true;
		} catch (JSchException e) {
			throw new IOException(e);
		}
	}

	public String pwd() throws IOException {
		connect();
		try {
			return channel.pwd();
		} catch (SftpException e) {
			throw new IOException(e);
		}
	}

	public Vector<?> ls(String path) throws IOException {
		connect();
		try {
			return channel.ls(path);
		} catch (SftpException e) {
			throw new IOException(e);
		}
	}

	public SftpATTRS stat(String path) throws IOException {
		connect();
		try {
			return channel.stat(path);
		} catch (SftpException e) {
			throw new IOException(e);
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		connect();
		try {
			return new FilterInputStream(channel.get(URLDecoder.decode(url.getPath(), "UTF-8"))) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						disconnect();
					}
				}
			};
		} catch (SftpException e) {
			throw new IOException(e);
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		connect();
		try {
			return new FilterOutputStream(channel.put(URLDecoder.decode(url.getPath(), "UTF-8"), ChannelSftp.OVERWRITE)) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						disconnect();
					}
				}
			};
		} catch (SftpException e) {
			throw new IOException(e);
		}
	}

	private void disconnect() {
		channel.disconnect();
		session.disconnect();
		connected = false;
	}
}
