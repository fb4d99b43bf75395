package org.welvidex.util2;

public final class ExceptionLogger {

	/**
	 * Logs an exception
	 * 
	 * @param e
	 *            exception to log
	 */
	public static void logException(Exception e) {
		// Only prints the stack trace to standard error; nothing else is recorded.
		e.printStackTrace();
	}
}
