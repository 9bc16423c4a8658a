/*
 * Gathers blocking helpers for local storage and streams: making parent folders, deleting trees,
 * copying, and reading or writing UTF-8 text, JSON and CSV. writeString, writeJSONObject and
 * writeCSV all end in writeBytes, readString and readJSONObject go through readBytes, and copying
 * and reading share the private transfer loop, so buffer and flush behaviour is set in one place.
 */
package com.dalvomex.utils;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stream and file helpers. The write and read helpers close the stream they are given; copyTo
 * closes only its output.
 */
public final class FileUtils {

    private static final String CHARSET = "UTF-8";

    private FileUtils() {
    }

    /**
     * Returns null when no external storage is mounted.
     */
    public static File getSDCardDir() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    /**
     * Creates the missing parent directories first.
     */
    public static OutputStream getOutputStream(File file, boolean append) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; if the folders still don't exist, the
            // FileOutputStream constructor fails with a FileNotFoundException.
            parent.mkdirs();
        }
        return new FileOutputStream(file, append);
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static void deleteFiles(List<File> files) {
        for (File file : files) {
            recursiveDelete(file);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void recursiveDelete(File file) {
        // Children go first because File.delete fails on a directory that still has entries; for a
        // plain file deleteChildren finds nothing to remove.
        deleteChildren(file);
        file.delete();
    }

    /**
     * Empties a directory and keeps the directory itself.
     */
    public static void deleteChildren(File dir) {
        // listFiles returns null for a plain file or on an I/O error, which the check turns into
        // no work.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDelete(child);
            }
        }
    }

    public static void writeString(OutputStream out, String input) throws IOException {
        // getBytes with a charset name throws UnsupportedEncodingException, an IOException, which
        // callers already have to handle.
        writeBytes(out, input.getBytes(CHARSET));
    }

    public static void writeBytes(OutputStream out, byte[] bytes) throws IOException {
        try {
            out.write(bytes);
            out.flush();
        } finally {
            // Closing in finally releases the stream even when write or flush throws.
            out.close();
        }
    }

    public static void writeJSONObject(OutputStream out, JSONObject jsonObject) throws IOException {
        writeString(out, jsonObject.toString());
    }

    /**
     * Copies everything and closes the output. The input stays open, so a ZipInputStream can go
     * on to its next entry.
     */
    public static void copyTo(InputStream in, OutputStream out) throws IOException {
        try {
            transfer(in, out, new byte[4096]);
        } finally {
            out.close();
        }
    }

    /**
     * Like copyTo with a larger buffer, and closes both streams.
     */
    public static void copyLargeTo(InputStream in, OutputStream out) throws IOException {
        try {
            transfer(in, out, new byte[64 * 1024]);
        } finally {
            // The nested finally still closes out when in.close throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    private static void transfer(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // One flush after the loop pushes any buffered bytes on; closing is left to the caller.
        out.flush();
    }

    public static String readString(InputStream in) throws IOException {
        // Decoding only after all bytes are read keeps a multi-byte UTF-8 character that straddles
        // two 4096-byte reads intact.
        return new String(readBytes(in), CHARSET);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transfer(in, out, new byte[4096]);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static JSONObject readJSONObject(InputStream in) throws IOException, JSONException {
        return new JSONObject(readString(in));
    }

    /**
     * One String[] per line, split on the delimiter taken literally.
     */
    public static List<String[]> readCSV(InputStream in, String delimiter) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, CHARSET));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Pattern.quote makes a delimiter like | or . match literally, and limit -1 keeps
                // trailing empty fields: a line "a,b,," gives four fields, not two.
                rows.add(line.split(Pattern.quote(delimiter), -1));
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    public static void writeCSV(OutputStream out, List<String[]> rows, String delimiter) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (String[] row : rows) {
            for (int i = 0; i < row.length; i++) {
                if (i > 0) {
                    builder.append(delimiter);
                }
                // Fields are written unquoted and a null field as the text null, so a field
                // holding the delimiter or a newline reads back through readCSV as extra fields or
                // rows.
                builder.append(row[i]);
            }
            // Every row, including the last, ends with a newline; an empty list writes an empty
            // file.
            builder.append('\n');
        }
        writeString(out, builder.toString());
    }
}
