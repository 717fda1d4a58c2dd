package com.android.gallery3d.data;

import java.util.ArrayList;

/**
 * Names a media object or a set of them by a slash-separated string, such as
 * "/local/image/item/12", "/local/callimages/" or "/combo/item/{/local/image/item/1,/local/video/item/2}".
 * A segment in braces is a comma-separated list of paths and is never split at its slashes.
 * {@link #toString()} gives a string that {@link #fromString(String)} reads back to the same path.
 */
public class Path {
    private final String[] mSegments;

    private Path(String[] segments) {
        mSegments = segments;
    }

    public static Path fromString(String path) {
        return new Path(split(path, '/').toArray(new String[0]));
    }

    /**
     * The segments of this path, e.g. {"local", "image", "item", "12"}.
     */
    String[] getSegments() {
        return mSegments.clone();
    }

    /**
     * The paths listed in a brace segment: "{/a/b,/c/d}" gives "/a/b" and "/c/d".
     */
    static ArrayList<String> splitList(String segment) {
        String inner = segment.startsWith("{") && segment.endsWith("}")
                ? segment.substring(1, segment.length() - 1) : segment;
        return split(inner, ',');
    }

    /**
     * Splits at the separator outside braces and drops empty parts.
     */
    private static ArrayList<String> split(String s, char separator) {
        ArrayList<String> parts = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : separator;
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == separator && depth == 0) {
                if (i > start) parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        return parts;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : mSegments) {
            sb.append('/').append(segment);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }
}
