/*
 * Holds the JDBC calls that insert node and literal rows without binding an id, and that read a
 * node id, using statements looked up by key in a PreparedStatementCache. Each insert statement
 * receives a table name and a sequence name as arguments. Each insert has a direct method that
 * fetches the statement, binds it through a shared prepare method and executes it, plus a
 * BatchOperation subclass that stores the same values and binds them through that prepare method
 * in addBatch. Insert methods that take a params object read every getter before fetching the
 * statement. SQL errors surface as RdbException, and every statement obtained is returned to the
 * cache in a finally block.
 */
package org.vallenex.common.rdb.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.vallenex.jdbc.utils.RdbException;
import org.vallenex.jdbc.utils.batchable.Batchable;
import org.vallenex.jdbc.utils.sqlcache.PreparedStatementCache;

public class SequencesSQL {

	static final long CUTOFF = 5L;

	/**
	 * Keys for the cached statements; every insert pairs its key with both the table name and the
	 * sequence name, in that order, while getNodeID passes the sequence name alone.
	 */
	public static final String insertNode = "with-sequences.insertNode";

	public static final String insertLongNode = "with-sequences.insertLongNode";

	public static final String insertLiteral = "with-sequences.insertLiteral";

	public static final String insertLongLiteral = "with-sequences.insertLongLiteral";

	public static final String getNodeID = "with-sequences.getNodeID";

	/**
	 * Only the value is bound and no id is supplied; there is no params variant, so callers pass
	 * the value directly.
	 */
	public static void insertNode(PreparedStatementCache sqlCache, String value, String nodeTableName, String sequenceName) throws RdbException {
		PreparedStatement ps = null;
		try {
			// The array order, table then sequence, is the same one BatchInsertNode passes for
			// this key.
			ps = sqlCache.getPreparedSQLStatement(insertNode, new String[] { nodeTableName, sequenceName });
			prepareInsertNode(ps, value);
			ps.execute();
		} catch (SQLException e) {
			throw new RdbException("SQL Exception: " + e.getMessage(), e);
		} finally {
			if (ps != null) {
				try {
					// Errors from returning the statement are swallowed so that an RdbException
					// from the try block is not replaced.
					sqlCache.returnPreparedSQLStatement(ps);
				} catch (Throwable t) {
					/* Just In Case */
				}
			}
		}

	}

	/**
	 * value is parameter 1 and the only one.
	 */
	public static void prepareInsertNode(PreparedStatement ps, String value) throws SQLException {
		int argc = 1;

		ps.setString(argc++, value);
	}

	/**
	 * Captures value when it is built; addBatch clears earlier bindings before binding it, so a
	 * reused statement carries no values from the previous row.
	 */
	public static class BatchInsertNode extends Batchable.BatchOperation {
		private String value;

		public BatchInsertNode(String value, String nodeTableName, String sequenceName) {
			super(insertNode, new String[] { nodeTableName, sequenceName });
			this.value = value;

		}

		public void addBatch(PreparedStatement ps) throws SQLException {
			ps.clearParameters();
			prepareInsertNode(ps, value);
			ps.addBatch();
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public interface InsertLongNodeParams {

		long getHash() throws RdbException;

		String getValue() throws RdbException;
	}

	public static void insertLongNode(PreparedStatementCache sqlCache, InsertLongNodeParams params, String nodeTableName, String sequenceName) throws RdbException {
		// Reads hash, then value, before the statement is fetched; a getter's RdbException
		// propagates unchanged.
		insertLongNode(sqlCache, params.getHash(), params.getValue(), nodeTableName, sequenceName);
	}

	public static void insertLongNode(PreparedStatementCache sqlCache, long hash, String value, String nodeTableName, String sequenceName) throws RdbException {
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(insertLongNode, new String[] { nodeTableName, sequenceName });
			prepareInsertLongNode(ps, hash, value);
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
	 * Binds hash to 1 and value to 2, the reverse of the value-first order that the literal
	 * inserts below use.
	 */
	public static void prepareInsertLongNode(PreparedStatement ps, long hash, String value) throws SQLException {
		int argc = 1;

		ps.setLong(argc++, hash);

		ps.setString(argc++, value);
	}

	public static class BatchInsertLongNode extends Batchable.BatchOperation {
		private long hash;

		private String value;

		public BatchInsertLongNode(InsertLongNodeParams params, String nodeTableName, String sequenceName) {
			super(insertLongNode, new String[] { nodeTableName, sequenceName });
			try {
				this.hash = params.getHash();

				this.value = params.getValue();
			} catch (RdbException e) {
				// The constructor declares no checked exceptions, so a getter's RdbException is
				// rethrown as IllegalArgumentException carrying its message.
				throw new IllegalArgumentException("Argument getter throw exception: " + e.getMessage());
			}
		}

		public BatchInsertLongNode(long hash, String value, String nodeTableName, String sequenceName) {
			super(insertLongNode, new String[] { nodeTableName, sequenceName });
			this.hash = hash;

			this.value = value;
		}

		public void addBatch(PreparedStatement ps) throws SQLException {
			ps.clearParameters();
			prepareInsertLongNode(ps, hash, value);
			ps.addBatch();
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public static class InsertLongNodeParamsImpl implements InsertLongNodeParams {
		/**
		 * Package-private fields without setters; an unset hash reads as 0 and an unset value as
		 * null.
		 */
		long hash;

		String value;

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

		String getValue() throws RdbException;

		long getModifier_id() throws RdbException;
	}

	public static void insertLiteral(PreparedStatementCache sqlCache, InsertLiteralParams params, String literalNodeTableName, String sequenceName) throws RdbException {
		// Getters run value, then modifier_id, before the statement is fetched.
		insertLiteral(sqlCache, params.getValue(), params.getModifier_id(), literalNodeTableName, sequenceName);
	}

	public static void insertLiteral(PreparedStatementCache sqlCache, String value, long modifier_id, String literalNodeTableName, String sequenceName) throws RdbException {
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(insertLiteral, new String[] { literalNodeTableName, sequenceName });
			prepareInsertLiteral(ps, value, modifier_id);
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
	 * Binds value at 1 and modifier_id at 2.
	 */
	public static void prepareInsertLiteral(PreparedStatement ps, String value, long modifier_id) throws SQLException {
		int argc = 1;

		ps.setString(argc++, value);

		ps.setLong(argc++, modifier_id);
	}

	/**
	 * Batch form of insertLiteral, with the same capture-then-bind pattern as BatchInsertNode.
	 */
	public static class BatchInsertLiteral extends Batchable.BatchOperation {
		private String value;

		private long modifier_id;

		public BatchInsertLiteral(InsertLiteralParams params, String literalNodeTableName, String sequenceName) {
			super(insertLiteral, new String[] { literalNodeTableName, sequenceName });
			try {
				this.value = params.getValue();

				this.modifier_id = params.getModifier_id();
			} catch (RdbException e) {
				throw new IllegalArgumentException("Argument getter throw exception: " + e.getMessage());
			}
		}

		public BatchInsertLiteral(String value, long modifier_id, String literalNodeTableName, String sequenceName) {
			super(insertLiteral, new String[] { literalNodeTableName, sequenceName });
			this.value = value;

			this.modifier_id = modifier_id;
		}

		public void addBatch(PreparedStatement ps) throws SQLException {
			ps.clearParameters();
			prepareInsertLiteral(ps, value, modifier_id);
			ps.addBatch();
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public static class InsertLiteralParamsImpl implements InsertLiteralParams {
		String value;

		long modifier_id;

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

		String getValue() throws RdbException;

		long getHash() throws RdbException;

		long getModifier_id() throws RdbException;
	}

	public static void insertLongLiteral(PreparedStatementCache sqlCache, InsertLongLiteralParams params, String longLiteralNodeTableName, String sequenceName) throws RdbException {
		// Getters run in the order value, hash, modifier_id, matching the direct method's
		// parameter order.
		insertLongLiteral(sqlCache, params.getValue(), params.getHash(), params.getModifier_id(), longLiteralNodeTableName, sequenceName);
	}

	public static void insertLongLiteral(PreparedStatementCache sqlCache, String value, long hash, long modifier_id, String longLiteralNodeTableName, String sequenceName) throws RdbException {
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(insertLongLiteral, new String[] { longLiteralNodeTableName, sequenceName });
			prepareInsertLongLiteral(ps, value, hash, modifier_id);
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
	 * Example: value "a", hash 9 and modifier_id 3 bind as 1="a", 2=9, 3=3; here the value comes
	 * before the hash, while prepareInsertLongNode puts the hash first.
	 */
	public static void prepareInsertLongLiteral(PreparedStatement ps, String value, long hash, long modifier_id) throws SQLException {
		int argc = 1;

		ps.setString(argc++, value);

		ps.setLong(argc++, hash);

		ps.setLong(argc++, modifier_id);
	}

	/**
	 * Batch form of insertLongLiteral; the constructor that takes params turns getter failures
	 * into IllegalArgumentException.
	 */
	public static class BatchInsertLongLiteral extends Batchable.BatchOperation {
		private String value;

		private long hash;

		private long modifier_id;

		public BatchInsertLongLiteral(InsertLongLiteralParams params, String longLiteralNodeTableName, String sequenceName) {
			super(insertLongLiteral, new String[] { longLiteralNodeTableName, sequenceName });
			try {
				this.value = params.getValue();

				this.hash = params.getHash();

				this.modifier_id = params.getModifier_id();
			} catch (RdbException e) {
				throw new IllegalArgumentException("Argument getter throw exception: " + e.getMessage());
			}
		}

		public BatchInsertLongLiteral(String value, long hash, long modifier_id, String longLiteralNodeTableName, String sequenceName) {
			super(insertLongLiteral, new String[] { longLiteralNodeTableName, sequenceName });
			this.value = value;

			this.hash = hash;

			this.modifier_id = modifier_id;
		}

		public void addBatch(PreparedStatement ps) throws SQLException {
			ps.clearParameters();
			prepareInsertLongLiteral(ps, value, hash, modifier_id);
			ps.addBatch();
		}
	}

	/**
	 * Insert params
	 * 
	 */
	public static class InsertLongLiteralParamsImpl implements InsertLongLiteralParams {
		/**
		 * Package-private fields without setters, filled by code in this package.
		 */
		String value;

		long hash;

		long modifier_id;

		public String getValue() {
			return value;
		}

		public long getHash() {
			return hash;
		}

		public long getModifier_id() {
			return modifier_id;
		}
	}

	/**
	 * Returns the first column of the first row as a Long, or null when the query yields no row;
	 * an SQL NULL in that column reads as 0 through getLong.
	 */
	public static Long getNodeID(PreparedStatementCache sqlCache, String sequenceName) throws RdbException {
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(getNodeID, new String[] { sequenceName });
			prepareGetNodeID(ps);
			// Closed in an inner finally so the result set is released before the statement goes
			// back to the cache.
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
	 * Sets no parameters; getNodeID still calls it between fetching the statement and running the
	 * query.
	 */
	public static void prepareGetNodeID(PreparedStatement ps) throws SQLException {
	}
}
