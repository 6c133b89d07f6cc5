// Stand-in for Google Play services' com.google.android.gms.wearable.DataMap: typed key/value pairs
// of a data item; a missing key reads as 0 or null.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Only int, long and String values are kept here, unlike the real DataMap, which also holds
 * booleans, floats, doubles, byte arrays, string lists, assets and nested DataMaps.
 */
public class DataMap {
    private static final byte TYPE_INT = 1;
    private static final byte TYPE_LONG = 2;
    private static final byte TYPE_STRING = 3;

    private final Map<String, Object> mValues = new TreeMap<String, Object>();

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putLong(String key, long value) {
        mValues.put(key, value);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public int getInt(String key) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public long getLong(String key) {
        Object value = mValues.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Package-private in this stub, where the real DataMap's toByteArray is public; the bytes use
     * this stub's own layout (entry count, then key, type tag and value for each entry), not the
     * real encoding.
     */
    byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int count = 0;
            for (Object value : mValues.values()) {
                if (value != null) {
                    count++;
                }
            }
            out.writeInt(count);
            for (Map.Entry<String, Object> entry : mValues.entrySet()) {
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }
                out.writeUTF(entry.getKey());
                if (value instanceof Integer) {
                    out.writeByte(TYPE_INT);
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeByte(TYPE_LONG);
                    out.writeLong((Long) value);
                } else {
                    out.writeByte(TYPE_STRING);
                    out.writeUTF((String) value);
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static DataMap fromByteArray(byte[] data) {
        DataMap map = new DataMap();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                byte type = in.readByte();
                if (type == TYPE_INT) {
                    map.mValues.put(key, in.readInt());
                } else if (type == TYPE_LONG) {
                    map.mValues.put(key, in.readLong());
                } else if (type == TYPE_STRING) {
                    map.mValues.put(key, in.readUTF());
                } else {
                    throw new IllegalArgumentException("Unknown DataMap value type " + type);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a DataMap", e);
        }
        return map;
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
