/*
 * Holds the JDBC calls that insert node and literal rows with an id the caller supplies, and that
 * read and update a node id, using statements looked up by key in a PreparedStatementCache. Most
 * operations come in layers: a params interface with a plain Impl, a direct method, a prepare
 * method that binds the values, and a BatchOperation subclass. The direct method fetches the
 * statement for the given table or sequence name, binds it through the prepare method and executes
 * it. The batch class stores the same values and binds them through that same prepare method in
 * addBatch, so each bind order is defined in one place. SQL errors surface as RdbException, and
 * every statement obtained is handed back to the cache in a finally block.
 */
package org.vallenex.common.rdb.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.vallenex.jdbc.utils.RdbException;
import org.vallenex.jdbc.utils.batchable.Batchable;
import org.vallenex.jdbc.utils.sqlcache.PreparedStatementCache;

public class NoSequencesSQL {

	static final long CUTOFF = 5L;

	/**
	 * Keys for the cached statements; each call pairs its key with a one-element argument array
	 * holding a table name or a sequence name.
	 */
	public static final String insertNode = "no-sequences.insertNode";

	public static final String insertLongNode = "no-sequences.insertLongNode";

	public static final String insertLiteral = "no-sequences.insertLiteral";

	public static final String insertLongLiteral = "no-sequences.insertLongLiteral";

	public static final String selectNodeID = "no-sequences.selectNodeID";

	public static final String updateNodeID = "no-sequences.updateNodeID";

	/**
	 * Insert params
	 * 
	 */
	public interface InsertNodeParams {

		/**
		 * Getters may throw RdbException; the direct insertNode lets it propagate, while
		 * BatchInsertNode turns it into IllegalArgumentException.
		 */
		long getId() throws RdbException;

		String getValue() throws RdbException;
	}

	/**
	 * Both getters run, id first, before any statement is fetched, so a getter failure never takes
	 * a statement from the cache.
	 */
	public static void insertNode(PreparedStatementCache sqlCache, InsertNodeParams params, String nodeTableName) throws RdbException {
		insertNode(sqlCache, params.getId(), params.getValue(), nodeTableName);
	}

	public static void insertNode(PreparedStatementCache sqlCache, long id, String value, String nodeTableName) throws RdbException {
		// Stays null until the cache hands out a statement, so the finally block returns only a
		// statement that was actually obtained.
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(insertNode, new String[] { nodeTableName });
			prepareInsertNode(ps, id, value);
			ps.execute();
		} catch (SQLException e) {
			// The driver error is kept as the cause, and its message is repeated after a fixed
			// prefix.
			throw new RdbException("SQL Exception: " + e.getMessage(), e);
		} finally {
			if (ps != null) {
				try {
					// Any error while returning the statement is swallowed so that it cannot
					// replace an RdbException already thrown from the try block.
					sqlCache.returnPreparedSQLStatement(ps);
				} catch (Throwable t) {
					/* Just In Case */
				}
			}
		}

	}

	/**
	 * Binds by 1-based JDBC index, and argc moves up once per call: id goes to 1 and value to 2.
	 * insertNode and BatchInsertNode both bind through here, so this order must match the
	 * statement the cache returns for insertNode.
	 */
	public static void prepareInsertNode(PreparedStatement ps, long id, String value) throws SQLException {
		int argc = 1;

		ps.setLong(argc++, id);

		ps.setString(argc++, value);
	}

	/**
	 * Batch form of insertNode: it captures the values when it is built and binds them later, in
	 * addBatch, on a statement passed in by the caller.
	 */
	public static class BatchInsertNode extends Batchable.BatchOperation {
		private long id;

		private String value;

		public BatchInsertNode(InsertNodeParams params, String nodeTableName) {
			// Passes the same key and table argument that the direct insertNode uses.
			super(insertNode, new String[] { nodeTableName });
			try {
				this.id = params.getId();

				this.value = params.getValue();
			} catch (RdbException e) {
				// The constructor declares no checked exceptions, so a getter failure is rethrown
				// unchecked, and the RdbException's message is copied into it.
				throw new IllegalArgumentException("Argument getter throw exception: " + e.getMessage());
			}
		}

		public BatchInsertNode(long id, String value, String nodeTableName) {
			super(insertNode, new String[] { nodeTableName });
			this.id = id;

			this.value = value;
		}

		public void addBatch(PreparedStatement ps) throws SQLException {
			// Clears bindings left by an earlier row on the same statement before this row's
			// values are bound and queued.
			ps.clearParameters();
			prepareInsertNode(ps, id, value);
			ps.addBatch();
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public static class InsertNodeParamsImpl implements InsertNodeParams {
		/**
		 * Package-private with no setters, so only code in this package can fill these fields; an
		 * unset id reads as 0 and an unset value as null.
		 */
		long id;

		String value;

		public long getId() {
			return id;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public interface InsertLongNodeParams {

		long getId() throws RdbException;

		long getHash() throws RdbException;

		String getValue() throws RdbException;
	}

	public static void insertLongNode(PreparedStatementCache sqlCache, InsertLongNodeParams params, String nodeTableName) throws RdbException {
		// Getters run in the order id, hash, value before the statement is fetched.
		insertLongNode(sqlCache, params.getId(), params.getHash(), params.getValue(), nodeTableName);
	}

	public static void insertLongNode(PreparedStatementCache sqlCache, long id, long hash, String value, String nodeTableName) throws RdbException {
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(insertLongNode, new String[] { nodeTableName });
			prepareInsertLongNode(ps, id, hash, value);
			ps.execute();
		} catch (SQLException e) {
			throw new RdbException("SQL Exception: " + e.getMessage(), e);
		} finally {
			if (ps != null) {
				try {
					sqlCache.returnPreparedSQLStatement(ps);
				} catch (Throwable t) {
					/* Just In Case */
				}
			}
		}

	}

	/**
	 * Example: id 7, hash 42 and value "x" bind as 1=7, 2=42, 3="x"; the hash sits between id and
	 * value.
	 */
	public static void prepareInsertLongNode(PreparedStatement ps, long id, long hash, String value) throws SQLException {
		int argc = 1;

		ps.setLong(argc++, id);

		ps.setLong(argc++, hash);

		ps.setString(argc++, value);
	}

	/**
	 * Batch form of insertLongNode, with the same capture-then-bind pattern as BatchInsertNode.
	 */
	public static class BatchInsertLongNode extends Batchable.BatchOperation {
		private long id;

		private long hash;

		private String value;

		public BatchInsertLongNode(InsertLongNodeParams params, String nodeTableName) {
			super(insertLongNode, new String[] { nodeTableName });
			try {
				this.id = params.getId();

				this.hash = params.getHash();

				this.value = params.getValue();
			} catch (RdbException e) {
				throw new IllegalArgumentException("Argument getter throw exception: " + e.getMessage());
			}
		}

		public BatchInsertLongNode(long id, long hash, String value, String nodeTableName) {
			super(insertLongNode, new String[] { nodeTableName });
			this.id = id;

			this.hash = hash;

			this.value = value;
		}

		public void addBatch(PreparedStatement ps) throws SQLException {
			ps.clearParameters();
			prepareInsertLongNode(ps, id, hash, value);
			ps.addBatch();
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public static class InsertLongNodeParamsImpl implements InsertLongNodeParams {
		/**
		 * Filled directly by package code, the same way as InsertNodeParamsImpl.
		 */
		long id;

		long hash;

		String value;

		public long getId() {
			return id;
		}

		public long getHash() {
			return hash;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public interface InsertLiteralParams {

		long getId() throws RdbException;

		String getValue() throws RdbException;

		long getModifier_id() throws RdbException;
	}

	/**
	 * Getters run in the order id, value, modifier_id before the statement is fetched.
	 */
	public static void insertLiteral(PreparedStatementCache sqlCache, InsertLiteralParams params, String literalNodeTableName) throws RdbException {
		insertLiteral(sqlCache, params.getId(), params.getValue(), params.getModifier_id(), literalNodeTableName);
	}

	public static void insertLiteral(PreparedStatementCache sqlCache, long id, String value, long modifier_id, String literalNodeTableName) throws RdbException {
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(insertLiteral, new String[] { literalNodeTableName });
			prepareInsertLiteral(ps, id, value, modifier_id);
			ps.execute();
		} catch (SQLException e) {
			throw new RdbException("SQL Exception: " + e.getMessage(), e);
		} finally {
			if (ps != null) {
				try {
					sqlCache.returnPreparedSQLStatement(ps);
				} catch (Throwable t) {
					/* Just In Case */
				}
			}
		}

	}

	/**
	 * Binds id to 1, value to 2 and modifier_id to 3; the string comes between the two longs.
	 */
	public static void prepareInsertLiteral(PreparedStatement ps, long id, String value, long modifier_id) throws SQLException {
		int argc = 1;

		ps.setLong(argc++, id);

		ps.setString(argc++, value);

		ps.setLong(argc++, modifier_id);
	}

	/**
	 * Batch form of insertLiteral; clearParameters in addBatch keeps each queued row independent
	 * of the one before it.
	 */
	public static class BatchInsertLiteral extends Batchable.BatchOperation {
		private long id;

		private String value;

		private long modifier_id;

		public BatchInsertLiteral(InsertLiteralParams params, String literalNodeTableName) {
			super(insertLiteral, new String[] { literalNodeTableName });
			try {
				this.id = params.getId();

				this.value = params.getValue();

				this.modifier_id = params.getModifier_id();
			} catch (RdbException e) {
				throw new IllegalArgumentException("Argument getter throw exception: " + e.getMessage());
			}
		}

		public BatchInsertLiteral(long id, String value, long modifier_id, String literalNodeTableName) {
			super(insertLiteral, new String[] { literalNodeTableName });
			this.id = id;

			this.value = value;

			this.modifier_id = modifier_id;
		}

		public void addBatch(PreparedStatement ps) throws SQLException {
			ps.clearParameters();
			prepareInsertLiteral(ps, id, value, modifier_id);
			ps.addBatch();
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public static class InsertLiteralParamsImpl implements InsertLiteralParams {
		long id;

		String value;

		long modifier_id;

		public long getId() {
			return id;
		}

		public String getValue() {
			return value;
		}

		public long getModifier_id() {
			return modifier_id;
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public interface InsertLongLiteralParams {

		long getId() throws RdbException;

		long getHash() throws RdbException;

		String getValue() throws RdbException;

		long getModifier_id() throws RdbException;
	}

	public static void insertLongLiteral(PreparedStatementCache sqlCache, InsertLongLiteralParams params, String longLiteralNodeTableName) throws RdbException {
		// Getters run in the order id, hash, value, modifier_id, matching the direct method's
		// parameter order.
		insertLongLiteral(sqlCache, params.getId(), params.getHash(), params.getValue(), params.getModifier_id(), longLiteralNodeTableName);
	}

	public static void insertLongLiteral(PreparedStatementCache sqlCache, long id, long hash, String value, long modifier_id, String longLiteralNodeTableName) throws RdbException {
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(insertLongLiteral, new String[] { longLiteralNodeTableName });
			prepareInsertLongLiteral(ps, id, hash, value, modifier_id);
			ps.execute();
		} catch (SQLException e) {
			throw new RdbException("SQL Exception: " + e.getMessage(), e);
		} finally {
			if (ps != null) {
				try {
					sqlCache.returnPreparedSQLStatement(ps);
				} catch (Throwable t) {
					/* Just In Case */
				}
			}
		}

	}

	/**
	 * Four parameters: id, hash, value and modifier_id at indexes 1 to 4.
	 */
	public static void prepareInsertLongLiteral(PreparedStatement ps, long id, long hash, String value, long modifier_id) throws SQLException {
		int argc = 1;

		ps.setLong(argc++, id);

		ps.setLong(argc++, hash);

		ps.setString(argc++, value);

		ps.setLong(argc++, modifier_id);
	}

	public static class BatchInsertLongLiteral extends Batchable.BatchOperation {
		private long id;

		private long hash;

		private String value;

		private long modifier_id;

		public BatchInsertLongLiteral(InsertLongLiteralParams params, String longLiteralNodeTableName) {
			super(insertLongLiteral, new String[] { longLiteralNodeTableName });
			try {
				this.id = params.getId();

				this.hash = params.getHash();

				this.value = params.getValue();

				this.modifier_id = params.getModifier_id();
			} catch (RdbException e) {
				throw new IllegalArgumentException("Argument getter throw exception: " + e.getMessage());
			}
		}

		public BatchInsertLongLiteral(long id, long hash, String value, long modifier_id, String longLiteralNodeTableName) {
			super(insertLongLiteral, new String[] { longLiteralNodeTableName });
			this.id = id;

			this.hash = hash;

			this.value = value;

			this.modifier_id = modifier_id;
		}

		public void addBatch(PreparedStatement ps) throws SQLException {
			ps.clearParameters();
			prepareInsertLongLiteral(ps, id, hash, value, modifier_id);
			ps.addBatch();
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public static class InsertLongLiteralParamsImpl implements InsertLongLiteralParams {
		long id;

		long hash;

		String value;

		long modifier_id;

		public long getId() {
			return id;
		}

		public long getHash() {
			return hash;
		}

		public String getValue() {
			return value;
		}

		public long getModifier_id() {
			return modifier_id;
		}
	}

	/**
	 * Runs the query for the given sequence name and returns the first column of the first row, or
	 * null when no row comes back; any further rows are ignored. ResultSet.getLong gives 0 for an
	 * SQL NULL, so a null column yields 0, not null.
	 */
	public static Long selectNodeID(PreparedStatementCache sqlCache, String sequenceName) throws RdbException {
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(selectNodeID, new String[] { sequenceName });
			prepareSelectNodeID(ps);
			// The result set is closed in its own finally before the outer finally returns the
			// statement, on both the return and the exception paths.
			ResultSet rs = null;
			try {
				rs = ps.executeQuery();
				if (!rs.next()) {
					return null;
				}
				return rs.getLong(1);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Throwable t) {
						/* Just in case */
					}
				}
			}
		} catch (SQLException e) {
			throw new RdbException("SQL Exception: " + e.getMessage(), e);
		} finally {
			if (ps != null) {
				try {
					sqlCache.returnPreparedSQLStatement(ps);
				} catch (Throwable t) {
					/* Just In Case */
				}
			}
		}
	}

	/**
	 * Sets no parameters; selectNodeID still calls it between fetching the statement and running
	 * the query.
	 */
	public static void prepareSelectNodeID(PreparedStatement ps) throws SQLException {
	}

	/**
	 * Binds id as the only parameter of the statement found under updateNodeID for this sequence
	 * name; the update count is not read, so zero affected rows raises no error.
	 */
	public static void updateNodeID(PreparedStatementCache sqlCache, long id, String sequenceName) throws RdbException {
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(updateNodeID, new String[] { sequenceName });
			prepareUpdateNodeID(ps, id);
			ps.execute();
		} catch (SQLException e) {
			throw new RdbException("SQL Exception: " + e.getMessage(), e);
		} finally {
			if (ps != null) {
				try {
					sqlCache.returnPreparedSQLStatement(ps);
				} catch (Throwable t) {
					/* Just In Case */
				}
			}
		}

	}

	public static void prepareUpdateNodeID(PreparedStatement ps, long id) throws SQLException {
		int argc = 1;

		ps.setLong(argc++, id);
	}

	/**
	 * Batch form of updateNodeID; it has no params interface, so the id is passed in directly.
	 */
	public static class BatchUpdateNodeID extends Batchable.BatchOperation {
		private long id;

		public BatchUpdateNodeID(long id, String sequenceName) {
			super(updateNodeID, new String[] { sequenceName });
			this.id = id;

		}

		public void addBatch(PreparedStatement ps) throws SQLException {
			ps.clearParameters();
			prepareUpdateNodeID(ps, id);
			ps.addBatch();
		}
	}
}
