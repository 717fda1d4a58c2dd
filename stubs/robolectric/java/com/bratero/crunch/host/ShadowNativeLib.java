package com.bratero.crunch.host;

import com.bratero.happ.service.NativeLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the native library libjiffy, which the host JVM cannot load. The class load sets
 * the load flag as a successful System.loadLibrary("jiffy") would, and the NEON probe reports
 * support, because the JVM stand-ins of the transcoders need no ARM instructions.
 */
@Implements(NativeLib.class)
public class ShadowNativeLib {

	@Implementation
	protected static void __staticInitializer__() {
		ReflectionHelpers.setStaticField(NativeLib.class, "nativeInit", true);
	}

	@Implementation
	protected static int jiffyIsNeonSupportedN() {
		return 1;
	}
}
