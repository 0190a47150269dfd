/*
 * Collects BatchOperation rows and, on executeBatch, splits the queue into runs of neighbours that
 * share key and names. Each run borrows one statement from the PreparedStatementCache, binds every
 * row on it, sends it as one JDBC batch and then returns it. The queue belongs to one Batchable
 * and is emptied by every executeBatch, whether it succeeds or fails.
 */
package org.vallenex.jdbc.utils.batchable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.vallenex.jdbc.utils.RdbException;
import org.vallenex.jdbc.utils.sqlcache.PreparedStatementCache;

/**
 * Queues batch operations and runs them together. Each run of consecutive operations under the
 * same key and names shares one statement from the cache and one executeBatch.
 */
public class Batchable {

	/**
	 * One queued row: the key and names select its statement, addBatch binds and queues the row on
	 * it.
	 */
	public abstract static class BatchOperation {
		private final String key;

		private final String[] names;

		public BatchOperation(String key, String[] names) {
			this.key = key;
			this.names = names;
		}

		public abstract void addBatch(PreparedStatement ps) throws SQLException;

		/**
		 * The key is compared by equals and the names by content, so two separately built arrays
		 * with the same names still share a run.
		 */
		boolean sameStatement(BatchOperation other) {
			return key.equals(other.key) && Arrays.equals(names, other.names);
		}
	}

	private final PreparedStatementCache sqlCache;

	private final List<BatchOperation> operations = new ArrayList<>();

	public Batchable(PreparedStatementCache sqlCache) {
		this.sqlCache = sqlCache;
	}

	public void add(BatchOperation operation) {
		operations.add(operation);
	}

	/**
	 * Runs the queued operations in the order added and empties the queue. An SQLException is
	 * rethrown as RdbException with the original as cause.
	 */
	public void executeBatch() throws RdbException {
		try {
			int start = 0;
			while (start < operations.size()) {
				BatchOperation first = operations.get(start);
				int end = start;
				// Only neighbours are grouped: operations A, B, A give three runs, not two, so the
				// rows reach the database in the order they were added.
				while (end < operations.size() && first.sameStatement(operations.get(end))) {
					end++;
				}
				executeRun(first, operations.subList(start, end));
				start = end;
			}
		} finally {
			// Clearing in finally drops the unrun operations after a failure as well, while runs
			// before the failing one have already been executed.
			operations.clear();
		}
	}

	private void executeRun(BatchOperation first, List<BatchOperation> run) throws RdbException {
		PreparedStatement ps = null;
		try {
			ps = sqlCache.getPreparedSQLStatement(first.key, first.names);
			for (BatchOperation operation : run) {
				operation.addBatch(ps);
			}
			ps.executeBatch();
		} catch (SQLException e) {
			throw new RdbException("SQL Exception: " + e.getMessage(), e);
		} finally {
			// The statement goes back to the cache even when binding or executing failed, so the
			// next get of the same text can reuse it.
			if (ps != null) {
				try {
					sqlCache.returnPreparedSQLStatement(ps);
				} catch (Throwable t) {
					/* Just In Case */
				}
			}
		}
	}
}
