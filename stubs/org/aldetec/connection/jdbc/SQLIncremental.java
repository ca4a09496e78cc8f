// Stand-in for the engine's SQLIncremental: incremental reading: key placeholders #key in the query are bound to the last read position.
package org.aldetec.connection.jdbc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.database.sql.SqlConnection;
import org.aldetec.exception.ComponentNotReadyException;

public class SQLIncremental {
	private static final Pattern KEY = Pattern.compile("#(\\w+)");
	private final Properties key;
	private final Properties position;
	private String query;

	public SQLIncremental(Properties key, String query, Properties position) throws ComponentNotReadyException {
		this.key = key;
		this.query = query;
		this.position = position != null ? position : new Properties();
	}
	public SQLIncremental(Properties key, String query, String incrementalFile, JdbcSpecific jdbcSpecific) throws ComponentNotReadyException {
		this(key, query, load(incrementalFile));
	}
	private static Properties load(String incrementalFile) throws ComponentNotReadyException {
		Properties p = new Properties();
		if (incrementalFile != null) {
			try (InputStream in = new FileInputStream(incrementalFile)) {
				p.load(in);
			} catch (IOException e) {
				throw new ComponentNotReadyException("Cannot read incremental file " + incrementalFile, e);
			}
		}
		return p;
	}
	public Properties getKey() { return key; }
	public Object getPosition() { return position; }
	public void setQuery(String query) { this.query = query; }
	public String getQuery() { return query; }

	/** The statement with each #key replaced by a parameter holding the key's position, or its initial value ("MAX(field)!initial"). */
	public PreparedStatement updateQuery(SqlConnection connection) throws ComponentNotReadyException {
		List<String> values = new ArrayList<String>();
		Matcher m = KEY.matcher(query);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String def = key.getProperty(m.group(1));
			if (def == null) throw new ComponentNotReadyException("Incremental key " + m.group(1) + " is not defined");
			values.add(position.getProperty(m.group(1), def.contains("!") ? def.substring(def.indexOf('!') + 1) : null));
			m.appendReplacement(sb, "?");
		}
		m.appendTail(sb);
		try {
			PreparedStatement st = connection.prepareStatement(sb.toString());
			for (int i = 0; i < values.size(); i++) st.setString(i + 1, values.get(i));
			return st;
		} catch (SQLException e) {
			throw new ComponentNotReadyException(e.getMessage(), e);
		}
	}
}
