/*
 * Carries one module message in two encodings: a module name, a Bundle of typed extras and an
 * optional byte payload. writeToParcel, the private Parcel constructor and CREATOR move it across
 * binder calls. toBytes and deserialize write and read the byte form, and both use the same
 * writeString and readString helpers, so strings are framed the same way in both directions. Typed
 * put and get methods wrap the Bundle, and copyEntry goes through put so a copied value keeps its
 * type.
 */
package com.soldelix.tonot.sdk.framework;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.soldelix.tonot.sdk.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Set;

/**
 * The message of every module: the module name, typed extras and an optional payload.
 * <p>
 * Parcelable for the binder. toBytes() is the form sent to the glass, read back by deserialize():
 * the string "syncdata", the module string, an int32 count of extras, each extra as key string,
 * one type byte (1 int32, 2 int64, 3 string, 4 boolean) and its value, then the payload as an
 * int32 length (-1 for none) and its bytes. A string is an int32 byte count (-1 for null) and its
 * UTF-8 bytes, so the form starts with 00 00 00 08 "syncdata". Numbers are big-endian.
 */
public class SyncData implements Parcelable {

    private static final String MAGIC = "syncdata";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final int TYPE_INT = 1;
    private static final int TYPE_LONG = 2;
    private static final int TYPE_STRING = 3;
    private static final int TYPE_BOOLEAN = 4;

    private String module;
    /**
     * Starts as an empty Bundle so puts work on a new object. The Parcel constructor, setExtras
     * and deserialize replace it, and getExtras hands out this same Bundle.
     */
    private Bundle extras = new Bundle();
    /**
     * null means no payload and is written as length -1. An empty array is different: it is
     * written as length 0 and reads back as an empty array.
     */
    private byte[] payload;

    public SyncData() {
    }

    private SyncData(Parcel in) {
        module = in.readString();
        // The class's own loader is what readBundle uses when it unparcels values.
        extras = in.readBundle(getClass().getClassLoader());
        // createByteArray gives null for an array that writeByteArray wrote as null, so the
        // difference between null and empty survives the trip.
        payload = in.createByteArray();
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void putInt(String key, int value) {
        extras.putInt(key, value);
    }

    public void putLong(String key, long value) {
        extras.putLong(key, value);
    }

    public void putString(String key, String value) {
        extras.putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        extras.putBoolean(key, value);
    }

    /**
     * Returns 0 when the key is missing or holds another type, as Bundle.getInt does.
     */
    public int getInt(String key) {
        return extras.getInt(key);
    }

    public int getInt(String key, int defaultValue) {
        return extras.getInt(key, defaultValue);
    }

    public long getLong(String key) {
        return extras.getLong(key);
    }

    public long getLong(String key, long defaultValue) {
        return extras.getLong(key, defaultValue);
    }

    public String getString(String key) {
        return extras.getString(key);
    }

    public String getString(String key, String defaultValue) {
        return extras.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return extras.getBoolean(key, defaultValue);
    }

    public Set<String> keySet() {
        return extras.keySet();
    }

    /**
     * Copies one extra, with its type, from another SyncData; nothing when it has no such key.
     */
    public void copyEntry(SyncData from, String key) {
        if (from.extras.containsKey(key)) {
            // extras.get returns the boxed value, so put can choose the matching typed setter. A
            // key that maps to null goes through putString as null.
            put(key, from.extras.get(key));
        }
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        // A copy of the Bundle is stored, so later puts on the caller's Bundle do not reach this
        // SyncData.
        this.extras = new Bundle(extras);
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        // The array is kept by reference, not copied.
        this.payload = payload;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Example: module "cam" with no extras and no payload encodes as 00000008 "syncdata",
            // 00000003 "cam", 00000000, FFFFFFFF, which is 27 bytes.
            writeString(out, MAGIC);
            writeString(out, module);
            // Keys are written in whatever order the Bundle gives, and deserialize does not depend
            // on that order.
            Set<String> keys = extras.keySet();
            out.writeInt(keys.size());
            for (String key : keys) {
                writeString(out, key);
                Object value = extras.get(key);
                if (value instanceof Integer) {
                    out.writeByte(TYPE_INT);
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeByte(TYPE_LONG);
                    out.writeLong((Long) value);
                } else if (value instanceof Boolean) {
                    out.writeByte(TYPE_BOOLEAN);
                    out.writeBoolean((Boolean) value);
                } else {
                    out.writeByte(TYPE_STRING);
                    writeString(out, (String) value);
                }
            }
            out.writeInt(payload == null ? -1 : payload.length);
            if (payload != null) {
                out.write(payload);
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads what toBytes() wrote into this SyncData, replacing its content.
     *
     * @return false when the bytes are not a whole SyncData
     */
    public boolean deserialize(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // Bytes that start with any other string are rejected here. A header that is too short
            // makes a read throw EOFException, which is caught below.
            if (!MAGIC.equals(readString(in))) {
                Logger.error("SyncData", "not a syncdata message");
                return false;
            }
            module = readString(in);
            extras = new Bundle();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = readString(in);
                // readByte is signed, but the type codes 1 to 4 are positive, so the comparisons
                // hold; any unknown code is read as a string.
                int type = in.readByte();
                if (type == TYPE_INT) {
                    extras.putInt(key, in.readInt());
                } else if (type == TYPE_LONG) {
                    extras.putLong(key, in.readLong());
                } else if (type == TYPE_BOOLEAN) {
                    extras.putBoolean(key, in.readBoolean());
                } else {
                    extras.putString(key, readString(in));
                }
            }
            int length = in.readInt();
            // Any negative length, not just -1, gives a null payload.
            payload = length < 0 ? null : new byte[length];
            if (payload != null) {
                // readFully throws EOFException when fewer than length bytes remain, so a cut-off
                // payload returns false; bytes after the payload are ignored.
                in.readFully(payload);
            }
            return true;
        } catch (IOException e) {
            Logger.error("SyncData", "deserialize failed", e);
            return false;
        }
    }

    /**
     * Keeps this data beyond the buffer it was read from. deserialize() already copies
     * everything out of it, so nothing is left to do.
     */
    public void retain() {
    }

    private void put(String key, Object value) {
        if (value instanceof Integer) {
            extras.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            extras.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            extras.putBoolean(key, (Boolean) value);
        } else {
            extras.putString(key, (String) value);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        // The length is the UTF-8 byte count, not the char count: "é" writes length 2.
        byte[] bytes = value.getBytes(UTF8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, UTF8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(module);
        // writeBundle and writeByteArray accept null, and the Parcel constructor reads the three
        // fields back in this same order.
        dest.writeBundle(extras);
        dest.writeByteArray(payload);
    }

    public static final Creator<SyncData> CREATOR = new Creator<SyncData>() {
        @Override
        public SyncData createFromParcel(Parcel in) {
            return new SyncData(in);
        }

        @Override
        public SyncData[] newArray(int size) {
            return new SyncData[size];
        }
    };
}
