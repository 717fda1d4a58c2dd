/*
 * Checked exception that carries a Type error code alongside the usual message and cause.
 */
package com.bratero.happ.jiffy;

/**
 * Exceptions thrown by Jiffy to client. Contains instance of {@link com.bratero.happ.jiffy.TranscodingException.Type}
 * which helps to define exception reason.
 */
public class TranscodingException extends Exception {

    private static final long serialVersionUID = 1139884352667626323L;
    /**
     * May be null, since no constructor checks it; toString then leaves out the type prefix.
     */
    private final Type mType;

    public TranscodingException(Type type) {
        super();
        mType = type;
    }

    public TranscodingException(String detailMessage, Throwable throwable, Type type) {
        super(detailMessage, throwable);
        mType = type;
    }

    public TranscodingException(String detailMessage, Type type) {
        super(detailMessage);
        mType = type;
    }

    /**
     * Here getMessage comes from the cause's toString, as Throwable(Throwable) sets it.
     */
    public TranscodingException(Throwable throwable, Type type) {
        super(throwable);
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    /**
     * Error types
     */
    public enum Type{
        /**
         * Numeric codes come from the constructor argument, not from declaration order;
         * getErrorCode returns them and fromInt looks them up.
         */
        INVALID_INPUT_FILE(1),
        INVALID_OUTPUT_FILE(2),
        INSUFFICIENT_STORAGE_SPACE(4),
        FAILS_ON_MIN_VIDEO_RESOLUTION_SUPPORT(5),
        FAILS_ON_MIN_BITRATE_SUPPORT(6),
        FAILS_ON_MIN_FRAMERATE_SUPPORT(7),
        VIDEO_ONLY_STREAM_NOT_SUPPORTED(8),
        FAILS_ON_MAX_FRAMERATE_SUPPORT(9),
        ALREADY_TRANSCODED_FILE(11),
        INVALID_TRANSCODED_FILE(12),
        SOFTWARE_TRANSCODE_NOT_SUPPORTED(13),
        SOURCE_FILE_NAME_IS_NIL_OR_EMPTY(14),
        SOURCE_FILE_NOT_FOUND(15),
        SOURCE_FILE_NOTSUPPORTED_EXTENTION(16),
        SOURCE_FILE_NOT_VALID_RESOLUTION(17),
        CANT_DECODE_FILE_SIZE(18),
        NATIVE_DECODE_EXCEPTION(19),
        UNKNOWN_EXCEPTION(20),
        INVALID_AUDIO_CODEC(21),
        ZERO_INPUT_FILE_SIZE(22),
        TOO_BIG_INPUT_FILE_SIZE(23),
        BIGGER_THEN_ORIGINAL_FILE_SIZE(24),
        ZERO_OUTPUT_FILE_SIZE(25),
        FAILS_ON_MAX_VIDEO_RESOLUTION_SUPPORT(160);

        private final int error;

        private Type(int error) {
            this.error = error;
        }

        public int getErrorCode() {
            return error;
        }

        /**
         * Linear search over values(); codes are sparse (no 3 or 10, and 160 last), so fromInt(3)
         * throws IllegalArgumentException rather than returning null.
         */
        public static Type fromInt(int error){
            for (Type t : Type.values()){
                if (t.error == error){
                    return t;
                }
            }
            throw new IllegalArgumentException("No constant with error code " + error + " found");
        }
    }

    @Override
    public String toString() {
        // Example: type SOURCE_FILE_NOT_FOUND with message "a.mp4" gives "SOURCE_FILE_NOT_FOUND
        // a.mp4"; with the Type-only constructor getMessage is null, giving "SOURCE_FILE_NOT_FOUND
        // null".
        return (mType != null ? mType.toString() + " " : "") + getMessage();
    }
}
