// Stand-in for the engine's JmsConnection: a JMS connection opened through JNDI (initial context factory, provider URL, connection factory, destination), with extra libraries for the provider's classes.
package org.aldetec.connection.jms;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.aldetec.database.IConnection;
import org.aldetec.exception.ComponentNotReadyException;

public class JmsConnection implements IConnection {
	private final String id, iniCtxFactory, providerUrl, connectionFactory, user, password, destination, libraries;
	private URL contextURL;
	private Connection connection;
	private Session session;
	private Destination dest;

	public JmsConnection(String id, String iniCtxFactory, String providerUrl, String connectionFactory, String user, String password,
			String destination, boolean passwordEncrypted, String libraries) {
		this.id = id;
		this.iniCtxFactory = iniCtxFactory;
		this.providerUrl = providerUrl;
		this.connectionFactory = connectionFactory;
		this.user = user;
		this.password = password;
		this.destination = destination;
		this.libraries = libraries;
	}
	public static String[] getLibraries(String libraries) {
		return libraries == null || libraries.isEmpty() ? new String[0] : libraries.split(";");
	}
	public static String getLibrariesString(String[] libraries) { return String.join(";", libraries); }
	public String getId() { return id; }
	public void setContextURL(URL contextURL) { this.contextURL = contextURL; }

	/** Looks up the connection factory and the destination through JNDI. */
	public void init() throws ComponentNotReadyException {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		try {
			List<URL> urls = new ArrayList<URL>();
			for (String lib : getLibraries(libraries)) urls.add(new URL(contextURL, lib));
			thread.setContextClassLoader(new URLClassLoader(urls.toArray(new URL[urls.size()]), JmsConnection.class.getClassLoader()));
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, iniCtxFactory);
			env.put(Context.PROVIDER_URL, providerUrl);
			InitialContext ctx = new InitialContext(env);
			ConnectionFactory factory = (ConnectionFactory) ctx.lookup(connectionFactory);
			dest = (Destination) ctx.lookup(destination);
			connection = user == null || user.isEmpty() ? factory.createConnection() : factory.createConnection(user, password);
		} catch (MalformedURLException e) {
			throw new ComponentNotReadyException("Invalid library URL: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new ComponentNotReadyException("Cannot connect to JMS: " + e.getMessage(), e);
		} finally {
			thread.setContextClassLoader(old);
		}
	}
	public void initConnection() throws JMSException { connection.start(); }
	public void initSession() throws JMSException { session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE); }
	public Session getSession() { return session; }
	public MessageProducer createProducer() throws JMSException { return session.createProducer(dest); }
	public MessageConsumer createConsumer(String messageSelector) throws JMSException { return session.createConsumer(dest, messageSelector); }
	public void free() {
		try {
			if (connection != null) connection.close();
		} catch (JMSException e) {
			// already closed by the provider
		}
	}
}
