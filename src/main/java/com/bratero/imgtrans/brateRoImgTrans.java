package com.bratero.imgtrans;

import android.graphics.Bitmap;
import android.util.Log;

import com.bratero.happ.jiffy.TranscodingException;

/**
 * class for accessing libjpeg-turbo and libyuv from Java
 * 
 * it handles conversion between jpg and jp2 files
 * 
 *         
 */
public class brateRoImgTrans {
	public static final int ICIT_DEFAULT_JPG_COMPRESS_RATE = 90;
	public static final int ICIT_DEFAULT_JP2_COMPRESS_RATE = 524388;
	public static final String ICIT_FORMAT_JPG = "jpg";
	public static final String ICIT_FORMAT_JP2 = "jp2";

	/**
	 * tag for logging
	 */
	private static final String TAG = "brateRoImgTrans";

	/**
	 * flag for native library initialisation
	 */
	private static int nativeInit = 0;
	/**
	 * One bit per native library; nativeInit holds the bits of the ones that loaded.
	 */
	private static int LOAD_LIB_YUV = 1;
	private static int LOAD_LIB_JPG = 2;
	private static int LOAD_LIB_IMGTRANS = 4;
	/**
	 * All three bits, 1 | 2 | 4 = 7. The entry points run only when every library has loaded.
	 */
	private static int LOAD_LIB_MASK = LOAD_LIB_YUV | LOAD_LIB_JPG | LOAD_LIB_IMGTRANS; 


	/**
	 * class initialization
	 */
	public static void init() {
		// Must run before any entry point, otherwise nativeInit stays 0 and they throw
		// IllegalStateException.
		loadLibraries();
	}

	/**
	 * loading native libraries
	 */
	private static void loadLibraries() {
		// Each library is loaded in its own try, so one failure still records the others; the
		// error is logged, not thrown.
		try {
			System.loadLibrary("yuv");
			nativeInit |= LOAD_LIB_YUV;
		}
		catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "Unable to load yuv");
			nativeInit &= ~LOAD_LIB_YUV;
			ule.printStackTrace();
		}
		try {
			System.loadLibrary("jpeg-turbo");
			nativeInit |= LOAD_LIB_JPG;
		}
		catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "Unable to load jpeg-turbo");
			nativeInit &= ~LOAD_LIB_JPG;
			ule.printStackTrace();
		}
		try {
			System.loadLibrary("iceleroimgtrans");
			nativeInit |= LOAD_LIB_IMGTRANS;
		}
		catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "Unable to load iceleroimgtrans");
			nativeInit &= ~LOAD_LIB_IMGTRANS;
			ule.printStackTrace();
		}
	}
	
	/**
	 * encoding method accessing the native library
	 * 
	 * @param inBitmap input Bitmap object
	 * @param outFilename output file name
	 * @param outputOption output file format
	 * @param rate compression rate
	 * @param tranopt compression option
	 * @throws IllegalStateException when native library did not load properly
	 * @return result of the native encoder
	 */
	public static int brateroEncodeBitmapJava(Bitmap inBitmap, String outFilename, String outputOption, int rate, String tranopt, String logFilename) throws IllegalStateException {
		// Checked on every call, because init may not have run or a library may have failed to
		// load.
		if (nativeInit != LOAD_LIB_MASK) {
			throw new IllegalStateException("Library did not load properly");
		}
		int res = 0;
		// The native result is returned as is; unlike the transcode methods, a negative value does
		// not raise an exception here.
		res = brateroEncodeBitmap(inBitmap, outFilename, outputOption, rate, tranopt, logFilename);
		return res;
	}


	/**
	 * encodes the bitmap into the given file; the encoder result is ignored
	 *
	 * @return always 0
	 */
	public static int compress(Bitmap layerBmp, String format,
			int image_compression_rate, String chch_filename) {
		Log.d(TAG, "brateroEncodeBitmap file " + chch_filename);
		// An IllegalStateException from a library that did not load still propagates out of
		// compress.
		brateroEncodeBitmapJava(layerBmp, chch_filename, format,
				image_compression_rate, null, null);
		return 0;
	}

	/**
	 * transcoding method accessing the native library
	 *
	 * @return non-negative value on success
	 * @throws IllegalStateException when native library did not load properly
	 * @throws TranscodingException on transcoding errors
	 */
	public static int brateroTranscodeImageJava(String pStrInFilename,
												String pStrOutFilename, String strLogFilename,
												String strInputOption, String strOutputOption, int rate, String tranopt)
			throws IllegalStateException, TranscodingException {
		if (nativeInit != LOAD_LIB_MASK) {
			throw new IllegalStateException("Library did not load properly");
		}
		int res = 0;
		res = brateroTranscodeImage(pStrInFilename, pStrOutFilename,
				strLogFilename, strInputOption, strOutputOption, rate, tranopt);
		// Any negative native result becomes NATIVE_DECODE_EXCEPTION; zero and positive values go
		// back to the caller.
		if (res < 0) {
			throw new TranscodingException(
					TranscodingException.Type.NATIVE_DECODE_EXCEPTION);
		}
		return res;
	}

	/**
	 * transcoding method writing two output files
	 *
	 * @return non-negative value on success
	 * @throws IllegalStateException when native library did not load properly
	 * @throws TranscodingException on transcoding errors
	 */
	public static int brateroTranscodeImageDualOutputJava(
			String pStrInFilename, String strInputOption,
			String pStrOutFilename1, String strOutputOption1, int rate1,
			String tranopt1,
			String pStrOutFilename2, String strOutputOption2, int rate2,
			String tranopt2, String strLogFilename)
			throws IllegalStateException, TranscodingException {
		if (nativeInit != LOAD_LIB_MASK) {
			throw new IllegalStateException("Library did not load properly");
		}
		int res = 0;
		res = brateroTranscodeImageDualOutput(pStrInFilename, strInputOption,
				pStrOutFilename1, strOutputOption1, rate1, tranopt1,
				pStrOutFilename2, strOutputOption2, rate2, tranopt2,
				strLogFilename);
		// Same rule as the single-output transcode: a negative native result throws.
		if (res < 0) {
			throw new TranscodingException(
					TranscodingException.Type.NATIVE_DECODE_EXCEPTION);
		}
		return res;
	}

	/**
	 * native encoding method
	 * 
	 * @param inBitmap input Bitmap object
	 * @param outFilename output file name
	 * @param outputOption output file format
	 * @param rate compression rate
	 */
	private static native int brateroEncodeBitmap(Bitmap inBitmap, String outFilename, String outputOption, int rate, String tranopt, String logFilename);

	private static native int brateroTranscodeImage(String pStrInFilename,
			String pStrOutFilename, String strLogFilename,
			String strInputOption, String strOutputOption, int rate, String tranopt);

	private static native int brateroTranscodeImageDualOutput(
			String pStrInFilename, String strInputOption,
			String pStrOutFilename1, String strOutputOption1, int rate1,
			String tranopt1, 
			String pStrOutFilename2, String strOutputOption2, int rate2,
			String tranopt2, String strLogFilename);
}
