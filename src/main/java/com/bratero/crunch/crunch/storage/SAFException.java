package com.bratero.crunch.crunch.storage;

/**
 * A file can not be reached through the Storage Access Framework (no granted tree Uri covers it).
 * Deliberately not an IOException: callers catch IOException before it.
 */
public class SAFException extends Exception {

    public SAFException(String message) {
        super(message);
    }
}
