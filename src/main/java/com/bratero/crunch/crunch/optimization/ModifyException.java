/*
 * An IOException subtype, so code that already catches IOException also catches it.
 */
package com.bratero.crunch.crunch.optimization;

import java.io.IOException;

public class ModifyException extends IOException {
	private static final long serialVersionUID = 4446158819165550992L;

	public ModifyException() { }

	
	public ModifyException(String detailMessage) {
		super(detailMessage);
	}

	public ModifyException(Throwable cause) {
		super(cause);
	}

	public ModifyException(String message, Throwable cause) {
		super(message, cause);
	}
}
