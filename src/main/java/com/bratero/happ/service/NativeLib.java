/*
 * Loads the native "jiffy" library once when the class initializes. It exposes a NEON support
 * query that throws instead of calling native code if loading failed.
 */
package com.bratero.happ.service;

public class NativeLib {
	static boolean nativeInit = false;

	static {
		try {
			System.loadLibrary("jiffy");
			nativeInit = true;
		}
		catch (UnsatisfiedLinkError ule) {
			nativeInit = false;
			ule.printStackTrace();
		}
	}
	
	public static int jiffyIsNeonSupported() throws IllegalStateException {
		if (nativeInit == false) {
			throw new IllegalStateException("Library did not load properly");
		}
		return jiffyIsNeonSupportedN();
	}

	
	private static native int jiffyIsNeonSupportedN();
}
