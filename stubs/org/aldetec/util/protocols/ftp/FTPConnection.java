// Stand-in for the engine's FTPConnection: an ftp URL connection served by commons-net's FTPClient; through the HTTP proxy that
// the http.proxyHost/http.proxyPort properties name (with the "Proxy-Authorization" request property's "Basic user:password").
package org.aldetec.util.protocols.ftp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;

public class FTPConnection extends URLConnection {

	private FTPClient client = new FTPClient();

	public FTPConnection(URL url) {
		super(url);
	}

	@Override
	public void connect() throws IOException {
		if (connected) return;
		String proxyHost = System.getProperty("http.proxyHost"), auth = getRequestProperty("Proxy-Authorization");
		if (proxyHost != null && !proxyHost.isEmpty()) {
			String[] proxyUser = auth == null ? new String[] { null, null } : (auth.replaceFirst("^Basic ", "") + ":").split(":", 3);
			int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "-1"));
			client = new FTPHTTPClient(proxyHost, proxyPort < 0 ? 3128 : proxyPort, proxyUser[0], proxyUser[1]); // FileUtils.getProxy's HTTP default
		}
		client.connect(url.getHost(), url.getPort() < 0 ? FTP.DEFAULT_PORT : url.getPort());
		String[] user = url.getUserInfo() == null ? new String[] { "anonymous", "" } : url.getUserInfo().split(":", 2);
		if (!client.login(URLDecoder.decode(user[0], "UTF-8"), user.length > 1 ? URLDecoder.decode(user[1], "UTF-8") : "")) {
			throw new IOException("FTP login failed: " + client.getReplyString());
		}
		client.enterLocalPassiveMode();
		connected = true;
	}

	public void cd(String path) throws IOException {
		connect();
		if (!client.changeWorkingDirectory(path)) throw new IOException("Cannot change directory to " + path);
	}

	public String pwd() throws IOException {
		connect();
		return client.printWorkingDirectory();
	}

	public FTPFile[] ls(String path) throws IOException {
		connect();
		return client.listFiles(path);
	}

	@Override
	public long getLastModified() {
		try {
			connect();
			FTPFile f = client.mdtmFile(url.getPath());
			return f == null ? 0 : f.getTimestamp().getTimeInMillis();
		} catch (IOException e) {
			return 0;
		}
	}

	public void disconnect() throws IOException {
		if (client.isConnected()) client.disconnect();
		connected = false;
	}
}
