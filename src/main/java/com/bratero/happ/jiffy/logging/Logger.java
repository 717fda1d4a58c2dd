/*
 * Receives log messages at three severity levels: debug, warning and error.
 */
package com.bratero.happ.jiffy.logging;

public interface Logger {

	void debug(String message);

	void warn(String message);

	void error(String message);
}
