/*
 * Integer result codes: zero is success and each other value is a failure kind.
 */
package com.bratero.crunch.crunch.optimization;

public interface OptimizationErrorCodes {
	int OPTIMIZATION_OK = 0;
	int BACK_UP_ERROR = 1;
	int TRANSCODE_ERROR = 2;
	int REPLACE_ERROR = 3;
	int FILE_NOT_EXIST = 4; 
	int INSUFFICIENT_STORAGE_SPACE = 5;
	int UNSUPPORTED_FORMAT_ERROR = 6;
}
