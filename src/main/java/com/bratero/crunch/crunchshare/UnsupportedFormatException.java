/*
 * Checked exception that carries an optional message and cause through the four standard Exception
 * constructors.
 */
package com.bratero.crunch.crunchshare;

public class UnsupportedFormatException extends Exception {


	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the class's
	 * serialized shape does not change.
	 */
	private static final long serialVersionUID = 7039531933662372119L;

	public UnsupportedFormatException() {
    }

    public UnsupportedFormatException(final String detailMessage) {
        super(detailMessage);
    }

    public UnsupportedFormatException(final Throwable throwable) {
        super(throwable);
    }

    public UnsupportedFormatException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

}
