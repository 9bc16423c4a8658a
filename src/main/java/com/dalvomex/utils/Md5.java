/*
 * Computes the MD5 digest of a string's UTF-8 bytes or of every byte of a stream, returned as 32
 * lower-case hex characters. Both public methods get a fresh MessageDigest from newDigest on each
 * call and format the 16-byte result through toHex.
 */
package com.dalvomex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex MD5. A null input gives "", never null.
 */
public final class Md5 {

    private Md5() {
    }

    public static String encode(String input) {
        if (input == null) {
            return "";
        }
        try {
            MessageDigest digest = newDigest();
            // The string is first encoded as UTF-8, so a non-ASCII character adds two to four
            // bytes to the digest input.
            return toHex(digest.digest(input.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // Wraps the checked exception so callers see only unchecked failures.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static String encode(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        MessageDigest digest = newDigest();
        // The stream is hashed in chunks of at most 8 KB, so the whole stream is never held in
        // memory.
        byte[] buffer = new byte[8192];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                // A read can fill only part of the buffer, so only the first len bytes are added
                // to the digest.
                digest.update(buffer, 0, len);
            }
        } finally {
            // Closes the stream even when a read throws, so the caller never closes it.
            in.close();
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        // Two hex characters per byte, so 16 digest bytes give 32 characters.
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff makes the byte an int from 0 to 255, so byte -1 formats as "ff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
