/*
 * Runs both id schemes on a PostgreSQL database set up from schema.sql. In the first, a counter
 * row is read once and incremented in memory for every row. Nodes are inserted at once, the other
 * three tables are queued on one Batchable and sent together, and the highest id is written back.
 * In the second, each insert takes its id from node_id_seq and rows are written one at a time.
 * After each value its rows are read back and printed.
 */
package org.vallenex.common.rdb.sql;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.vallenex.jdbc.utils.batchable.Batchable;
import org.vallenex.jdbc.utils.sqlcache.PreparedStatementCache;

/**
 * Example caller: writes each value given as arguments in all four tables under both id modes,
 * then prints each row read back. Connects through RDB_URL, RDB_USER and RDB_PASSWORD.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With no arguments, the three fallback values are written.
		String[] values = args.length > 0 ? args : new String[] { "red", "green", "blue" };
		try (Connection connection = connect()) {
			PreparedStatementCache cache = cache(connection);

			System.out.println("no-sequences:");
			long id = NoSequencesSQL.selectNodeID(cache, "node_ids");
			Batchable batch = new Batchable(cache);
			long[] nodeIds = new long[values.length];
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				// Each value uses four consecutive ids: with a counter of 10, red takes 11 for
				// nodes and 12, 13 and 14 for the other tables, and green starts at 15.
				nodeIds[i] = ++id;
				NoSequencesSQL.insertNode(cache, nodeIds[i], value, "nodes");
				batch.add(new NoSequencesSQL.BatchInsertLongNode(++id, value.hashCode(), value, "long_nodes"));
				batch.add(new NoSequencesSQL.BatchInsertLiteral(++id, value, nodeIds[i], "literals"));
				batch.add(new NoSequencesSQL.BatchInsertLongLiteral(++id, value.hashCode(), value, nodeIds[i], "long_literals"));
			}
			// The queue alternates long_nodes, literals and long_literals, so with three values it
			// splits into nine runs of one row each.
			batch.executeBatch();
			// id now holds the highest id handed out, so the next run starts above it.
			NoSequencesSQL.updateNodeID(cache, id, "node_ids");
			for (int i = 0; i < values.length; i++) {
				// nodeIds[i] + 3 is the long_literals id of the same value, the last of its four
				// ids.
				printRows(connection, nodeIds[i], nodeIds[i] + 3, values[i]);
			}

			System.out.println("with-sequences:");
			for (String value : values) {
				SequencesSQL.insertNode(cache, value, "nodes", "node_id_seq");
				long nodeId = SequencesSQL.getNodeID(cache, "node_id_seq");
				SequencesSQL.insertLongNode(cache, value.hashCode(), value, "long_nodes", "node_id_seq");
				SequencesSQL.insertLiteral(cache, value, nodeId, "literals", "node_id_seq");
				SequencesSQL.insertLongLiteral(cache, value, value.hashCode(), nodeId, "long_literals", "node_id_seq");
				// Read after the four inserts, getNodeID gives the id of the last one, so the
				// range covers all four rows of this value.
				printRows(connection, nodeId, SequencesSQL.getNodeID(cache, "node_id_seq"), value);
			}
		}
	}

	/**
	 * Opens the connection of RDB_URL, RDB_USER and RDB_PASSWORD and runs schema.sql on it.
	 */
	static Connection connect() throws Exception {
		Connection connection = DriverManager.getConnection(setting("RDB_URL", "jdbc:postgresql://localhost:5432/rdb"),
				setting("RDB_USER", "rdb"), setting("RDB_PASSWORD", "rdb"));
		try (InputStream schema = NoSequencesSQL.class.getResourceAsStream("schema.sql")) {
			// The whole of schema.sql is sent as a single execute.
			connection.createStatement().execute(new String(schema.readAllBytes(), "UTF-8"));
		}
		return connection;
	}

	/**
	 * A cache of the statements of statements.properties on the connection.
	 */
	static PreparedStatementCache cache(Connection connection) throws Exception {
		Properties statements = new Properties();
		try (InputStream in = NoSequencesSQL.class.getResourceAsStream("statements.properties")) {
			statements.load(in);
		}
		return new PreparedStatementCache(connection, statements);
	}

	static String setting(String name, String fallback) {
		String value = System.getenv(name);
		return value == null ? fallback : value;
	}

	/**
	 * Prints the rows of value with ids from first to last in each of the four tables.
	 */
	static void printRows(Connection connection, long first, long last, String value) throws SQLException {
		for (String table : new String[] { "nodes", "long_nodes", "literals", "long_literals" }) {
			// Table names come only from the fixed list above, and the bounds and value are bound.
			// BETWEEN includes both ends, and the value filter keeps out other values' rows that
			// fall inside the range.
			try (PreparedStatement ps = connection.prepareStatement("SELECT DISTINCT * FROM " + table + " WHERE id BETWEEN ? AND ? AND value = ? ORDER BY id")) {
				ps.setLong(1, first);
				ps.setLong(2, last);
				ps.setString(3, value);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					StringBuilder row = new StringBuilder("  " + table + ":");
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.append(' ').append(rs.getMetaData().getColumnName(i)).append('=').append(rs.getString(i));
					}
					System.out.println(row);
				}
			}
		}
	}
}
