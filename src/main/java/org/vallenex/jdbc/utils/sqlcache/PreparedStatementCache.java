/*
 * Turns a key and its names into SQL text and hands out prepared statements for that text,
 * preferring ones handed back earlier. texts remembers each statement's SQL so that
 * returnPreparedSQLStatement can file it under that text in free. A statement that is not returned
 * is never handed out again.
 */
package org.vallenex.jdbc.utils.sqlcache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Prepares the statements named by keys on one connection and keeps them for reuse. The text of
 * each key may hold %1$s, %2$s, ... which are filled, through String.format, with the names handed
 * beside the key, in their order. Values stay ? placeholders.
 */
public class PreparedStatementCache {

	private final Connection connection;

	private final Properties statements;

	/**
	 * The SQL text that each statement was prepared from.
	 */
	private final Map<PreparedStatement, String> texts = new IdentityHashMap<>();

	/**
	 * Statements handed back and free for reuse, by SQL text.
	 */
	private final Map<String, Deque<PreparedStatement>> free = new HashMap<>();

	public PreparedStatementCache(Connection connection, Properties statements) {
		this.connection = connection;
		this.statements = statements;
	}

	/**
	 * A free statement for the text of key with names filled in, else a new one prepared on the
	 * connection.
	 */
	public PreparedStatement getPreparedSQLStatement(String key, String[] names) throws SQLException {
		String text = statements.getProperty(key);
		if (text == null) {
			throw new SQLException("No statement for key " + key);
		}
		// The cast spreads names as the format arguments: text "DELETE FROM %1$s" with names
		// {"nodes"} gives "DELETE FROM nodes".
		String sql = String.format(text, (Object[]) names);
		// free is keyed by the filled-in SQL, so the same key with other names gets its own
		// statements. Because return pushes onto the same end that poll reads, the most recently
		// returned statement is handed out first.
		PreparedStatement ps = free.computeIfAbsent(sql, k -> new ArrayDeque<>()).poll();
		if (ps == null) {
			ps = connection.prepareStatement(sql);
			texts.put(ps, sql);
		}
		return ps;
	}

	/**
	 * Takes the statement back, so that the next get of the same text reuses it.
	 */
	public void returnPreparedSQLStatement(PreparedStatement ps) throws SQLException {
		free.computeIfAbsent(texts.get(ps), k -> new ArrayDeque<>()).push(ps);
	}
}
