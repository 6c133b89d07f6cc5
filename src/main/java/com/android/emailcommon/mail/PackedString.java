/*
 * Keeps string pairs in one string and reads them back: Builder escapes and joins each pair, and a
 * PackedString holds such a string and builds its map on the first get or unpack, then caches it.
 * For example put("a", "x").put("b", "y") yields a, DELIMITER_TAG, x, DELIMITER_ELEMENT, b,
 * DELIMITER_TAG, y, which explodes to {a=x, b=y}.
 */
package com.android.emailcommon.mail;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of key/value strings kept in one string (such as a message's meeting info).
 * Pairs are separated by DELIMITER_ELEMENT, key and value by DELIMITER_TAG; a backslash
 * escapes either delimiter or itself.
 */
public class PackedString {
    private static final char DELIMITER_ELEMENT = '\1';
    private static final char DELIMITER_TAG = '\2';
    private static final char ESCAPE = '\\';

    private final String mString;
    /**
     * Filled from mString on the first unpack and returned as is afterwards, so changes made to
     * the returned map are seen by later get calls.
     */
    private Map<String, String> mExploded;

    public PackedString(String string) {
        mString = string;
    }

    public String get(String key) {
        return unpack().get(key);
    }

    public Map<String, String> unpack() {
        if (mExploded == null) {
            mExploded = explode(mString);
        }
        return mExploded;
    }

    @Override
    public String toString() {
        return mString;
    }

    private static Map<String, String> explode(String string) {
        HashMap<String, String> map = new HashMap<String, String>();
        // A null string gives an empty map, so get returns null for every key.
        if (string == null) {
            return map;
        }
        StringBuilder sb = new StringBuilder();
        String key = null;
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            // The character after a backslash is taken literally, so an escaped delimiter joins
            // the current key or value; a backslash as the last character has no follower and is
            // kept as itself.
            if (c == ESCAPE && i + 1 < length) {
                sb.append(string.charAt(++i));
            } else if (c == DELIMITER_TAG && key == null) {
                key = sb.toString();
                sb.setLength(0);
            } else if (c == DELIMITER_ELEMENT) {
                // A piece with no tag separator has no key and is dropped; a repeated key keeps
                // its last value.
                if (key != null) {
                    map.put(key, sb.toString());
                }
                key = null;
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last pair has no trailing element delimiter, so it is stored here.
        if (key != null) {
            map.put(key, sb.toString());
        }
        return map;
    }

    /** Builds a packed string from pairs. */
    public static class Builder {
        private final StringBuilder mBuilder = new StringBuilder();

        public Builder put(String key, String value) {
            // A null value leaves no trace of the pair, so get later returns null for that key
            // just as for an absent one.
            if (value == null) {
                return this;
            }
            if (mBuilder.length() > 0) {
                mBuilder.append(DELIMITER_ELEMENT);
            }
            escape(key);
            mBuilder.append(DELIMITER_TAG);
            escape(value);
            return this;
        }

        private void escape(String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Example: the value p\q is written as p\\q and explode reads it back as p\q.
                if (c == ESCAPE || c == DELIMITER_ELEMENT || c == DELIMITER_TAG) {
                    mBuilder.append(ESCAPE);
                }
                mBuilder.append(c);
            }
        }

        @Override
        public String toString() {
            return mBuilder.toString();
        }
    }
}
