/*
 * Carries the rdb helpers' failures as a checked exception, passing message and cause unchanged to
 * Exception.
 */
package org.vallenex.jdbc.utils;

/**
 * Checked exception of the rdb helpers. An SQLException is wrapped in it with the original as
 * cause.
 */
public class RdbException extends Exception {

	private static final long serialVersionUID = 1L;

	public RdbException(String message, Throwable cause) {
		super(message, cause);
	}
}
