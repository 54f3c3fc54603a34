/*
 * Static helpers that render bytes as lowercase hex, two digits per byte, and produce a hex MD5
 * digest of a string's UTF-8 bytes. md5Hex and toHexRange reach the same format by different
 * routes. nullToEmpty maps null to "".
 */
package com.soldelix.tonot.sdk.log;

import android.support.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HexUtils {
    private static final Charset UTF8 = Charset.forName("utf-8");

    @NonNull
    public static String md5Hex(String key) {
        byte[] digest;
        try {
            // An MD5 digest is 16 bytes, so the result is always 32 characters.
            digest = MessageDigest.getInstance("MD5").digest(key.getBytes(UTF8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        }

        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (byte d : digest) {
            // The mask turns a signed byte such as -13 into 243, giving "f3". Padding gives "05"
            // rather than "5" for 0x05.
            int b = d & 0xFF;
            if (b < 0x10) {
                builder.append("0");
            }
            builder.append(Integer.toHexString(b));
        }
        return builder.toString();
    }

    public static String toHex(byte[] data){
        return toHexRange(data, 0, data.length);
    }

    public static String toHexRange(byte[] data, int offset, int size){
        // Null data yields "" whatever offset and size are.
        if(data == null) {
            return "";
        }

        // A size of 0 passes this check and yields "".
        if (offset < 0 || ((offset + size) > data.length)) {
            throw new IndexOutOfBoundsException("");
        }

        StringBuilder strBuilder = new StringBuilder();
        for(int i = offset; i < offset + size; i++) {
            int value = data[i] & 0xff;
            // For example 0xA7 = 167: 167 / 16 = 10 gives 'a' and 167 % 16 = 7 gives '7'.
            strBuilder.append(nibbleToHexChar((byte) (value / 16)));
            strBuilder.append(nibbleToHexChar((byte) (value % 16)));
        }
        return strBuilder.toString();
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static char nibbleToHexChar(byte data) {
        // Expects 0..15. For example 10 maps to 'a' and 15 maps to 'f'.
        return (char) (data <= 9 ? '0' + data : 'a' + data - 10);
    }
}
