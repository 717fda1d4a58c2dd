/*
 * A checked exception, not an IOException; its constructors pass an optional message and cause to
 * Exception.
 */
package com.bratero.crunch.crunch.optimization;

public class OptimizationException extends Exception {

	private static final long serialVersionUID = 4453934920458625922L;

	public OptimizationException() { }

	
	public OptimizationException(String detailMessage) {
		super(detailMessage);
	}

	public OptimizationException(Throwable throwable) {
		super(throwable);
	}

	public OptimizationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
