/*
 * Checks NoSequencesSQL, SequencesSQL, Batchable and PreparedStatementCache against live tables.
 * All tests share one connection and one cache, switched to manual commit once. Before each test a
 * fresh Batchable is made. Rows are compared as text through rows(). Sequence ids are compared as
 * offsets from an id read in the same test, because PostgreSQL does not undo sequence values on
 * rollback.
 */
package org.vallenex.common.rdb.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.vallenex.jdbc.utils.RdbException;
import org.vallenex.jdbc.utils.batchable.Batchable;
import org.vallenex.jdbc.utils.sqlcache.PreparedStatementCache;

/**
 * Runs every operation against the PostgreSQL server that Example connects to. Each
 * test works in a transaction on emptied tables that is rolled back afterwards.
 */
class RdbSqlTest {

	static Connection connection;

	static PreparedStatementCache cache;

	Batchable batch;

	@BeforeAll
	static void connect() throws Exception {
		connection = Example.connect();
		cache = Example.cache(connection);
		// This is set after connect and cache, so schema.sql already ran under auto-commit and
		// stays. From here on, every test's statements wait for the rollback in rollback().
		connection.setAutoCommit(false);
	}

	@BeforeEach
	void emptyTables() throws SQLException {
		try (Statement st = connection.createStatement()) {
			// The deletes run inside the test's transaction, so the rollback restores the rows
			// they removed.
			st.execute("DELETE FROM nodes; DELETE FROM long_nodes; DELETE FROM literals; DELETE FROM long_literals");
		}
		batch = new Batchable(cache);
	}

	@AfterEach
	void rollback() throws SQLException {
		connection.rollback();
	}

	@AfterAll
	static void close() throws SQLException {
		connection.close();
	}

	/**
	 * The rows of a query, each as its columns joined by '|'.
	 */
	static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				List<String> columns = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					columns.add(rs.getString(i));
				}
				// A SQL NULL column shows as "null" here, because String.join writes null elements
				// that way.
				rows.add(String.join("|", columns));
			}
		}
		return rows;
	}

	@Test
	void noSequencesInsertNode() throws Exception {
		NoSequencesSQL.insertNode(cache, 1, "a", "nodes");
		NoSequencesSQL.InsertNodeParamsImpl params = new NoSequencesSQL.InsertNodeParamsImpl();
		params.id = 2;
		params.value = "b";
		NoSequencesSQL.insertNode(cache, params, "nodes");
		batch.add(new NoSequencesSQL.BatchInsertNode(3, "c", "nodes"));
		// The same params object is written directly and again through the batch, so id 2 appears
		// twice. Both batched rows share key and names and go out as one run.
		batch.add(new NoSequencesSQL.BatchInsertNode(params, "nodes"));
		batch.executeBatch();
		assertEquals(List.of("1|a", "2|b", "2|b", "3|c"), rows("SELECT id, value FROM nodes ORDER BY id"));
	}

	@Test
	void noSequencesInsertLongNode() throws Exception {
		NoSequencesSQL.insertLongNode(cache, 1, 11, "a", "long_nodes");
		NoSequencesSQL.InsertLongNodeParamsImpl params = new NoSequencesSQL.InsertLongNodeParamsImpl();
		params.id = 2;
		params.hash = 22;
		params.value = "b";
		NoSequencesSQL.insertLongNode(cache, params, "long_nodes");
		// The params object is reused here too, which gives the duplicated 2|22|b row.
		batch.add(new NoSequencesSQL.BatchInsertLongNode(params, "long_nodes"));
		batch.executeBatch();
		assertEquals(List.of("1|11|a", "2|22|b", "2|22|b"), rows("SELECT id, hash, value FROM long_nodes ORDER BY id"));
	}

	@Test
	void noSequencesInsertLiteral() throws Exception {
		NoSequencesSQL.insertLiteral(cache, 1, "a", 7, "literals");
		NoSequencesSQL.InsertLiteralParamsImpl params = new NoSequencesSQL.InsertLiteralParamsImpl();
		params.id = 2;
		params.value = "b";
		params.modifier_id = 8;
		NoSequencesSQL.insertLiteral(cache, params, "literals");
		batch.add(new NoSequencesSQL.BatchInsertLiteral(params, "literals"));
		batch.executeBatch();
		assertEquals(List.of("1|a|7", "2|b|8", "2|b|8"), rows("SELECT id, value, modifier_id FROM literals ORDER BY id"));
	}

	@Test
	void noSequencesInsertLongLiteral() throws Exception {
		NoSequencesSQL.insertLongLiteral(cache, 1, 11, "a", 7, "long_literals");
		NoSequencesSQL.InsertLongLiteralParamsImpl params = new NoSequencesSQL.InsertLongLiteralParamsImpl();
		params.id = 2;
		params.hash = 22;
		params.value = "b";
		params.modifier_id = 8;
		NoSequencesSQL.insertLongLiteral(cache, params, "long_literals");
		batch.add(new NoSequencesSQL.BatchInsertLongLiteral(params, "long_literals"));
		batch.executeBatch();
		assertEquals(List.of("1|11|a|7", "2|22|b|8", "2|22|b|8"),
				rows("SELECT id, hash, value, modifier_id FROM long_literals ORDER BY id"));
	}

	@Test
	void noSequencesSelectAndUpdateNodeID() throws Exception {
		// This round-trips the counter row through updateNodeID and selectNodeID, and then through
		// a batched update.
		NoSequencesSQL.updateNodeID(cache, 42, "node_ids");
		assertEquals(42L, NoSequencesSQL.selectNodeID(cache, "node_ids"));
		batch.add(new NoSequencesSQL.BatchUpdateNodeID(43, "node_ids"));
		batch.executeBatch();
		assertEquals(43L, NoSequencesSQL.selectNodeID(cache, "node_ids"));
		connection.createStatement().execute("DELETE FROM node_ids");
		// With the counter row deleted, selectNodeID gives null rather than a number.
		assertNull(NoSequencesSQL.selectNodeID(cache, "node_ids"));
	}

	@Test
	void sequencesInsertNodeAndGetNodeID() throws Exception {
		SequencesSQL.insertNode(cache, "a", "nodes", "node_id_seq");
		long first = SequencesSQL.getNodeID(cache, "node_id_seq");
		batch.add(new SequencesSQL.BatchInsertNode("b", "nodes", "node_id_seq"));
		batch.executeBatch();
		// a sits at offset 0 and b at offset 1: the batched insert takes the next sequence value,
		// and getNodeID afterwards reports it.
		assertEquals(List.of("0|a", "1|b"), rows("SELECT id - " + first + ", value FROM nodes ORDER BY id"));
		assertEquals(first + 1, SequencesSQL.getNodeID(cache, "node_id_seq"));
	}

	@Test
	void sequencesInsertLongNode() throws Exception {
		SequencesSQL.insertLongNode(cache, 11, "a", "long_nodes", "node_id_seq");
		// first is read after the direct insert, so the direct, params and batched rows take
		// offsets 0, 1 and 2.
		long first = SequencesSQL.getNodeID(cache, "node_id_seq");
		SequencesSQL.InsertLongNodeParamsImpl params = new SequencesSQL.InsertLongNodeParamsImpl();
		params.hash = 22;
		params.value = "b";
		SequencesSQL.insertLongNode(cache, params, "long_nodes", "node_id_seq");
		batch.add(new SequencesSQL.BatchInsertLongNode(params, "long_nodes", "node_id_seq"));
		batch.executeBatch();
		assertEquals(List.of("0|11|a", "1|22|b", "2|22|b"),
				rows("SELECT id - " + first + ", hash, value FROM long_nodes ORDER BY id"));
	}

	@Test
	void sequencesInsertLiteral() throws Exception {
		SequencesSQL.insertLiteral(cache, "a", 7, "literals", "node_id_seq");
		long first = SequencesSQL.getNodeID(cache, "node_id_seq");
		SequencesSQL.InsertLiteralParamsImpl params = new SequencesSQL.InsertLiteralParamsImpl();
		params.value = "b";
		params.modifier_id = 8;
		SequencesSQL.insertLiteral(cache, params, "literals", "node_id_seq");
		batch.add(new SequencesSQL.BatchInsertLiteral(params, "literals", "node_id_seq"));
		batch.executeBatch();
		assertEquals(List.of("0|a|7", "1|b|8", "2|b|8"),
				rows("SELECT id - " + first + ", value, modifier_id FROM literals ORDER BY id"));
	}

	@Test
	void sequencesInsertLongLiteral() throws Exception {
		SequencesSQL.insertLongLiteral(cache, "a", 11, 7, "long_literals", "node_id_seq");
		long first = SequencesSQL.getNodeID(cache, "node_id_seq");
		SequencesSQL.InsertLongLiteralParamsImpl params = new SequencesSQL.InsertLongLiteralParamsImpl();
		params.value = "b";
		params.hash = 22;
		params.modifier_id = 8;
		SequencesSQL.insertLongLiteral(cache, params, "long_literals", "node_id_seq");
		batch.add(new SequencesSQL.BatchInsertLongLiteral(params, "long_literals", "node_id_seq"));
		batch.executeBatch();
		assertEquals(List.of("0|11|a|7", "1|22|b|8", "2|22|b|8"),
				rows("SELECT id - " + first + ", hash, value, modifier_id FROM long_literals ORDER BY id"));
	}

	@Test
	void batchableRunsInOrderAddedAndEmptiesItsQueue() throws Exception {
		batch.add(new SequencesSQL.BatchInsertNode("a", "nodes", "node_id_seq"));
		batch.add(new SequencesSQL.BatchInsertLongNode(1, "b", "long_nodes", "node_id_seq"));
		batch.add(new SequencesSQL.BatchInsertNode("c", "nodes", "node_id_seq"));
		connection.createStatement().execute("CREATE TEMP TABLE other_nodes (id BIGINT, value TEXT)");
		// other_nodes shares the key of nodes but not the names, so it gets its own statement. The
		// table is created inside the test's transaction, so the rollback drops it again.
		batch.add(new SequencesSQL.BatchInsertNode("d", "other_nodes", "node_id_seq"));
		// The queue of nodes, long_nodes, nodes and other_nodes gives four runs. The offsets -3,
		// -2, -1 and 0 from the last sequence value show each row took its id in the order added.
		batch.executeBatch();
		// The second call finds the queue empty and sends nothing; otherwise every table would
		// hold its rows twice.
		batch.executeBatch();
		long last = SequencesSQL.getNodeID(cache, "node_id_seq");
		assertEquals(List.of("-3|a", "-1|c"), rows("SELECT id - " + last + ", value FROM nodes ORDER BY id"));
		assertEquals(List.of("-2|b"), rows("SELECT id - " + last + ", value FROM long_nodes"));
		assertEquals(List.of("0|d"), rows("SELECT id - " + last + ", value FROM other_nodes"));
	}

	@Test
	void cacheReusesReturnedStatementsByTextAndNamesUnknownKeys() throws Exception {
		PreparedStatement ps = cache.getPreparedSQLStatement(NoSequencesSQL.insertNode, new String[] { "nodes" });
		// ps is still out, so the cache prepares a second statement for the same text.
		assertNotSame(ps, cache.getPreparedSQLStatement(NoSequencesSQL.insertNode, new String[] { "nodes" }));
		cache.returnPreparedSQLStatement(ps);
		// Same key, other names: the SQL text differs, so ps, now free under the nodes text, is
		// not handed out.
		assertNotSame(ps, cache.getPreparedSQLStatement(NoSequencesSQL.insertNode, new String[] { "literals" }));
		// The nodes text gets back the very statement that was returned.
		assertSame(ps, cache.getPreparedSQLStatement(NoSequencesSQL.insertNode, new String[] { "nodes" }));
		// An unknown key fails before anything is prepared, and the message carries the key.
		SQLException e = assertThrows(SQLException.class, () -> cache.getPreparedSQLStatement("no-such.key", new String[0]));
		assertTrue(e.getMessage().contains("no-such.key"));
	}

	@Test
	void failingStatementThrowsRdbExceptionAndReturnsItsStatement() throws Exception {
		String[] names = { "missing_table" };
		// Getting and then returning ps makes it the free statement for this text, so insertNode
		// borrows it.
		PreparedStatement ps = cache.getPreparedSQLStatement(NoSequencesSQL.insertNode, names);
		cache.returnPreparedSQLStatement(ps);
		RdbException e = assertThrows(RdbException.class, () -> NoSequencesSQL.insertNode(cache, 1, "a", "missing_table"));
		assertInstanceOf(SQLException.class, e.getCause());
		// Getting ps again shows that insertNode handed its statement back even though the insert
		// failed.
		assertSame(ps, cache.getPreparedSQLStatement(NoSequencesSQL.insertNode, names));
		// After a failed statement PostgreSQL rejects further commands in the transaction until
		// rollback, so the batch half starts from a rollback.
		connection.rollback();

		names = new String[] { "missing_table", "node_id_seq" };
		ps = cache.getPreparedSQLStatement(SequencesSQL.insertNode, names);
		cache.returnPreparedSQLStatement(ps);
		batch.add(new SequencesSQL.BatchInsertNode("a", "missing_table", "node_id_seq"));
		// The same check for the batch path: executeRun's finally must return the run's statement.
		e = assertThrows(RdbException.class, () -> batch.executeBatch());
		assertInstanceOf(SQLException.class, e.getCause());
		assertSame(ps, cache.getPreparedSQLStatement(SequencesSQL.insertNode, names));
	}

	@Test
	void throwingParamsGetterFailsBatchConstructor() {
		NoSequencesSQL.InsertNodeParams params = new NoSequencesSQL.InsertNodeParams() {
			public long getId() throws RdbException {
				throw new RdbException("no id", null);
			}

			public String getValue() {
				return "a";
			}
		};
		// The constructor reads the getters at once, and an RdbException thrown by one must
		// surface as an IllegalArgumentException that keeps its message.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new NoSequencesSQL.BatchInsertNode(params, "nodes"));
		assertTrue(e.getMessage().contains("no id"));
	}
}
