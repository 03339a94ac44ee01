/*
 * Static byte-decoding helper; the private constructor stops instances.
 */
package com.jalmelor.NfcTagData.Utils;

import java.nio.charset.Charset;

public final class StringUtils {

    private StringUtils() {
    }

    /** The bytes as ASCII text, one character a byte, e.g. an NDEF record type "T" or "U". */
    public static String convertByteArrayToASCIIString(byte[] bytes) {
        // Bytes above 0x7F become the replacement character.
        return new String(bytes, Charset.forName("US-ASCII"));
    }
}
