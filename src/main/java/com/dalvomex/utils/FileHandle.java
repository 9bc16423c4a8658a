/*
 * Wraps a java.io.File together with a storage kind (assets, SD card, app files dir, app cache dir
 * or plain path) and routes reads, writes, copies, moves and deletes through FileUtils streams.
 * The kind picks the base directory at construction and decides the stream source: assets are
 * opened through the AssetManager and refuse writing and deleting. A Base64 flag set by
 * setBase64Type makes string, byte and JSON writes encode and reads decode, while -1 means plain
 * content. The nested ConcurrentFileHandle wraps another handle and runs each delegated call under
 * a read-write lock, also taking the target's write lock for copies, moves and renames.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.util.Base64;

import com.dalvomex.MLLog;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHandle extends SourceHandle {

    /**
     * Captured once when the class loads and used to resolve the files and cache directories and
     * to open assets.
     */
    private static final Context sContext = DalvoMex.getApplicationContext();
    private static final String TAG = "DalvoMex[FileHandle]";

    private File                 file;
    private FileHandles.FileType type;
    /**
     * -1 means no encoding; any other value is passed unchanged as the flags argument of
     * android.util.Base64 encode and decode.
     */
    private int                  base64Type;

    /**
     * Leaves file null; ConcurrentFileHandle fills it in right after calling this.
     */
    protected FileHandle(FileHandles.FileType type) {
        this.base64Type = -1;
        this.type = type;
    }

    /**
     * Resolves path against the base directory for the kind, e.g. files("a/b.txt") becomes
     * getFilesDir()/a/b.txt. ASSETS and ABSOLUTE reach the last branch and keep path as given.
     */
    FileHandle(String path, FileHandles.FileType type) {
        this.base64Type = -1;
        this.type = type;

        this.resetBase64Type();
        if (type == FileHandles.FileType.SDCARD) {
            File sdCardDir = FileUtils.getSDCardDir();

            if (sdCardDir != null) {
                this.file = new File(sdCardDir, path);
            } else {

                // Unchecked, so FileHandles.sdcard fails at construction when
                // FileUtils.getSDCardDir returns null.
                throw new RuntimeException("Cannot found any sd card for using");
            }
        } else if (type == FileHandles.FileType.FILES) {
            this.file = new File(sContext.getFilesDir(), path);
        } else if (type == FileHandles.FileType.CACHE) {
            this.file = new File(sContext.getCacheDir(), path);
        } else {
            // For ASSETS the File is only a carrier for the asset name, which getInputStream
            // derives from it.
            this.file = new File(path);
        }

    }

    FileHandle(File file, FileHandles.FileType type) {
        this.file = file;
        this.type = type;
        resetBase64Type();
    }

    public void setBase64Type(int base64Type) {
        this.base64Type = base64Type;
    }

    public void resetBase64Type() {
        this.base64Type = -1;
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    /**
     * Assets always count as existing because they are not on the file system, so reading a
     * missing asset proceeds to AssetManager.open and fails there with an IOException.
     */
    public boolean exist() {

        return type == FileHandles.FileType.ASSETS || file.exists();
    }

    public boolean notExist() {
        return !exist();
    }

    public File getFile() {
        return file;
    }

    public File[] listFiles() {
        return file.listFiles();
    }

    /**
     * Every child is wrapped as ABSOLUTE whatever this handle's kind is. Returns null when
     * listFiles does (not a directory or an I/O error) and an empty array for an empty directory.
     */
    public FileHandle[] listHandles() {
        File[] files = listFiles();
        if (files != null) {
            FileHandle[] fileHandles = new FileHandle[files.length];

            int i    = 0;
            int size = files.length;
            while (i < size) {
                fileHandles[i] = FileHandles.absolute(files[i]);
                i++;
            }
            return fileHandles;
        } else {
            return null;
        }
    }

    public InputStream getInputStream() throws IOException {
        switch (type) {
            case ASSETS:
                // The canonical path resolves the relative name against the process working
                // directory and normalises it; with a root working directory,
                // assets("img/./a.png") gives "/img/a.png" and then the asset name "img/a.png".
                return sContext.getAssets().open(this.file.getCanonicalPath().replaceFirst("/", ""));
            case SDCARD:
            case FILES:
            case ABSOLUTE:
            case CACHE:
                return new FileInputStream(this.file);
            // Only a FileType with no case above lands here; all five current kinds are listed.
            default:
                return null;
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return getOutputStream(false);
    }

    /**
     * Writing to ASSETS throws an unchecked RuntimeException rather than IOException, so the
     * tryWrite methods do not catch it.
     */
    public OutputStream getOutputStream(boolean append) throws IOException {

        switch (type) {
            case ASSETS:
                throw new RuntimeException("No permission for writing");
            case SDCARD:
            case FILES:
            case ABSOLUTE:
            case CACHE:
                return FileUtils.getOutputStream(this.file, append);
            default:
                return null;
        }
    }

    /**
     * As with writing, ASSETS throws unchecked; the other kinds report FileUtils.deleteFile's
     * result.
     */
    public boolean delete() {
        switch (type) {
            case ASSETS:
                throw new RuntimeException("No permission for deleting");
            case SDCARD:
            case FILES:
            case ABSOLUTE:
            case CACHE:
                return FileUtils.deleteFile(file);
            default:
                return false;
        }
    }

    public void deleteDirectory() {
        FileUtils.recursiveDelete(this.file);
    }

    public void deleteChildren() {
        FileUtils.deleteChildren(this.file);
    }

    public void writeString(String input) throws IOException {
        writeString(input, false);
    }

    /**
     * Only IOException turns into false; a RuntimeException, such as the one for assets, still
     * propagates.
     */
    public boolean tryWriteString(String input) {
        try {
            writeString(input);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);

        }
        return false;
    }

    /**
     * In encoded mode the string becomes bytes in the platform default charset and the Base64 text
     * is written, e.g. "hi" with Base64.NO_WRAP is stored as "aGk=".
     */
    public void writeString(String input, boolean append) throws IOException {

        if (base64Type == -1) {
            FileUtils.writeString(getOutputStream(append), input);
        } else {
            byte[] data = input.getBytes();
            String encode = Base64.encodeToString(data, base64Type);
            FileUtils.writeString(getOutputStream(append), encode);
        }
    }

    public boolean tryWriteString(String input, boolean append) {
        try {
            writeString(input, append);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);

        }
        return false;
    }

    public void writeBytes(byte[] bytes) throws IOException {
        writeBytes(bytes, false);
    }

    public boolean tryWriteBytes(byte[] bytes) {
        try {
            writeBytes(bytes);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);

        }
        return false;
    }

    /**
     * Encoded mode writes Base64 characters instead of raw bytes, so 3 input bytes become 4 stored
     * bytes.
     */
    public void writeBytes(byte[] bytes, boolean append) throws IOException {
        if (base64Type == -1) {
            FileUtils.writeBytes(getOutputStream(append), bytes);
        } else {
            byte[] encode = Base64.encode(bytes, base64Type);
            FileUtils.writeBytes(getOutputStream(append), encode);
        }
    }

    public boolean tryWriteBytes(byte[] bytes, boolean append) {
        try {
            writeBytes(bytes, append);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);

        }
        return false;
    }

    public void writeJSONObject(JSONObject jsonObject) throws IOException {
        writeJSONObject(jsonObject, false);
    }

    public boolean tryWriteJSONObject(JSONObject jsonObject) {
        try {
            writeJSONObject(jsonObject);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);

        }
        return false;
    }

    /**
     * The encoded branch serialises with toString and writes through writeString, so the file can
     * only be read back by readJSONObject with the same base64Type set.
     */
    public void writeJSONObject(JSONObject jsonObject, boolean append) throws IOException {
        if (base64Type == -1) {
            FileUtils.writeJSONObject(getOutputStream(append), jsonObject);
        } else {
            String encode = Base64.encodeToString(jsonObject.toString().getBytes(), base64Type);
            FileUtils.writeString(getOutputStream(append), encode);
        }
    }

    public boolean tryWriteJSONObject(JSONObject jsonObject, boolean append) {
        try {
            writeJSONObject(jsonObject, append);
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);

        }
        return false;
    }

    /**
     * Returns false for an existing target instead of throwing like copyTo. Works as
     * copy-then-delete, and on success repoints this handle at the target's File while keeping its
     * own kind.
     */
    public boolean moveTo(FileHandle target) {
        if (target.exist()) {
            return false;
        }
        boolean done = copyTo(target);
        if (done) {
            this.delete();
            this.file = target.file;
        }
        return done;
    }

    public boolean moveDirectoryTo(FileHandle target) {
        if (target.exist()) {
            return false;
        }
        boolean done = copyDirectoryTo(target);
        if (done) {
            this.deleteDirectory();
            this.file = target.file;
        }
        return done;
    }

    /**
     * Unlike moveTo, an existing target raises an unchecked exception. The target stream is opened
     * without append; the source stream is closed by try-with-resources.
     */
    public boolean copyTo(FileHandle target) {

        if (target.exist()) {
            throw new RuntimeException("File already exist");
        }
        try (InputStream in = this.getInputStream()) {
            FileUtils.copyTo(in, target.getOutputStream());
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);

        }
        return false;
    }

    /**
     * Returns false unless this is an existing directory, then creates the target and copies each
     * child under the same name, recursing into subdirectories. The returned value comes only from
     * that first check.
     */
    public boolean copyDirectoryTo(FileHandle target) {
        if (!(isDirectory() && exist())) {
            return false;
        }

        target.mkDirs();

        FileHandle[] handles    = this.listHandles();
        int          i          = 0;
        int          handlesLen = handles.length;

        while (i < handlesLen) {
            FileHandle handle       = handles[i];
            // The child target is an ABSOLUTE handle under the target directory, named like the
            // source child.
            FileHandle targetHandle = FileHandles.absolute(target, handle.file.getName());
            if (handle.isDirectory()) {
                handle.copyDirectoryTo(targetHandle);

            } else {
                // A child whose target already exists makes copyTo throw, which ends the walk with
                // the remaining children uncopied.
                handle.copyTo(targetHandle);
            }
            i++;
        }
        return true;
    }

    /**
     * Same contract as copyTo, including the exception for an existing target, but streams through
     * FileUtils.copyLargeTo.
     */
    public boolean copyLargeTo(FileHandle target) {

        if (target.exist()) {
            throw new RuntimeException("File already exist");
        }

        try (InputStream in = this.getInputStream()) {
            FileUtils.copyLargeTo(in, target.getOutputStream());
            return true;
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }

        return false;
    }

    /**
     * Uses File.renameTo directly, so no kind checks apply and success depends on the platform
     * rename. On success this handle takes the target's File.
     */
    public boolean renameTo(FileHandle target) {

        boolean flag = this.file.renameTo(target.getFile());
        if (flag) {
            this.file = target.file;
        }
        return flag;
    }

    /**
     * Returns null for a missing file or an IOException. Content is parsed as stored; base64Type
     * is not applied to CSV.
     */
    public List<String[]> readCSV(String delimiter) {
        if (notExist()) {
            return null;
        }

        try {
            return FileUtils.readCSV(this.getInputStream(), delimiter);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Wraps the single row in a one-element list so it goes through the list overload.
     */
    public void writeCSV(String[] contents, String delimiter, boolean append) {
        List<String[]> data = new ArrayList<String[]>();
        data.add(contents);
        writeCSV(data, delimiter, append);
    }

    public void writeCSV(List<String[]> csv, String delimiter) {
        writeCSV(csv, delimiter, false);
    }

    /**
     * CSV is written without Base64 even when base64Type is set; an IOException is logged and
     * swallowed, so callers get no failure signal.
     */
    public void writeCSV(List<String[]> csv, String delimiter, boolean append) {
        try {
            FileUtils.writeCSV(getOutputStream(append), csv, delimiter);
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
    }

    /**
     * Missing files give null. In encoded mode the whole text is decoded and the bytes become a
     * string in the default charset, so "aGk=" reads back as "hi".
     */
    @Override
    public String readString() throws MLException, IOException {
        if (notExist()) {
            return null;
        }
        if (base64Type == -1) {
            return FileUtils.readString(getInputStream());
        } else {
            byte[] decode = Base64.decode(FileUtils.readString(getInputStream()), base64Type);

            return new String(decode);
        }
    }

    @Override
    public String tryReadString() {
        try {
            return readString();
        } catch (Exception e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Goes through readBytes, so Base64 decoding still applies before the bytes are decoded with
     * the given charset. The checked UnsupportedEncodingException is rethrown unchecked.
     */
    public String readString(Charset charset) throws MLException, IOException {
        if (notExist()) {
            return null;
        }
        byte[] data = this.readBytes();
        try {
            return new String(data, charset.displayName());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String tryReadString(Charset charset) {
        try {
            return readString(charset);
        } catch (Exception e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * In encoded mode the stored bytes are the Base64 text and are decoded back to the original
     * bytes.
     */
    @Override
    public byte[] readBytes() throws MLException, IOException {
        if (notExist()) {
            return null;
        }
        if (base64Type == -1) {
            return FileUtils.readBytes(getInputStream());
        } else {
            return Base64.decode(FileUtils.readBytes(getInputStream()), base64Type);
        }
    }

    @Override
    public byte[] tryReadBytes() {
        try {
            return readBytes();
        } catch (Exception e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * The encoded branch reuses readString for decoding; text that is not valid JSON throws
     * JSONException.
     */
    public JSONObject readJSONObject() throws IOException, MLException, JSONException {
        if (notExist()) {
            return null;
        }
        if (base64Type == -1) {
            return FileUtils.readJSONObject(getInputStream());
        } else {

            String data = this.readString();
            return new JSONObject(data);
        }

    }

    /**
     * Unlike the tryWrite methods, the tryRead methods catch every Exception, including
     * JSONException and unchecked ones, and return null.
     */
    public JSONObject tryReadJSONObject() {
        try {
            return readJSONObject();
        } catch (Exception e) {
            MLLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Returns false whenever something exists at the path, which for ASSETS is always, and
     * otherwise returns File.mkdirs' result.
     */
    public boolean mkDirs() {
        return !exist() && file.mkdirs();
    }

    /**
     * Creates missing parent directories first. Returns false when the file already exists, since
     * File.createNewFile does, or when an IOException is logged.
     */
    public boolean createNewFile() {
        try {
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            return file.createNewFile();
        } catch (IOException e) {
            MLLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Every wrapper has its own lock, so exclusion holds only among callers using the same wrapper
     * object. Reads share the lock and writes are exclusive. Methods not overridden here, such as
     * exist, isFile and getInputStream, run on this object's own file field without locking.
     */
    public static class ConcurrentFileHandle extends FileHandle {

        /**
         * The delegate that does the real I/O; each locked method forwards to it.
         */
        private FileHandle            handle;
        /**
         * Read lock for reads, listing and copy sources; write lock for writes, deletes, and both
         * ends of moves and renames.
         */
        private ReentrantReadWriteLock lock;

        ConcurrentFileHandle(FileHandle handle) {
            super(handle.type);
            this.handle = handle;
            this.lock = new ReentrantReadWriteLock();
            // The path is copied here, and again after a rename or move through this wrapper; a
            // rename of the wrapped handle alone is not followed.
            super.file = handle.getFile();

        }

        /**
         * Keeps the encoding flag equal in the wrapper and the delegate, because delegated calls
         * use the delegate's flag.
         */
        @Override
        public void setBase64Type(int base64Type) {
            super.setBase64Type(base64Type);
            handle.setBase64Type(base64Type);
        }

        @Override
        public void resetBase64Type() {
            super.resetBase64Type();
            handle.resetBase64Type();
        }

        /**
         * Exclusive, so no reader or other writer on this wrapper sees a partly written file.
         */
        @Override
        public void writeString(String input) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeString(input);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeString(String input, boolean append) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeString(input, append);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeBytes(byte[] bytes) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeBytes(bytes);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeBytes(byte[] bytes, boolean append) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeBytes(bytes, append);
            } finally {
                lock.writeLock().unlock();
            }
        }

        public void writeCSV(List<String[]> csv, String delimiter) {
            lock.writeLock().lock();
            try {
                handle.writeCSV(csv, delimiter);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeCSV(List<String[]> csv, String delimiter, boolean append) {
            lock.writeLock().lock();
            try {
                handle.writeCSV(csv, delimiter, append);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeJSONObject(JSONObject jsonObject) throws IOException {

            lock.writeLock().lock();
            try {
                handle.writeJSONObject(jsonObject);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeJSONObject(JSONObject jsonObject, boolean append) throws IOException {
            lock.writeLock().lock();
            try {
                handle.writeJSONObject(jsonObject, append);
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Shared lock: any number of readers may proceed together, but not while a writer holds
         * the lock.
         */
        @Override
        public String readString() throws MLException, IOException {
            lock.readLock().lock();
            try {
                return handle.readString();
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public String readString(Charset charset) throws MLException, IOException {
            lock.readLock().lock();
            try {
                return handle.readString(charset);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public byte[] readBytes() throws MLException, IOException {
            lock.readLock().lock();
            try {
                return handle.readBytes();
            } finally {
                lock.readLock().unlock();
            }
        }

        public List<String[]> readCSV(String delimiter) {
            lock.readLock().lock();
            try {
                return handle.readCSV(delimiter);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public JSONObject readJSONObject() throws MLException, JSONException, IOException {
            lock.readLock().lock();
            try {
                return handle.readJSONObject();
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * The target must also be a wrapper so its write lock can be held; locks are taken on this
         * handle first, then the target. The finally block copies the delegate's File back, which
         * changes it only if the rename succeeded.
         */
        public boolean renameTo(FileHandle target) {

            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");

            }

            ConcurrentFileHandle targetHandle = (ConcurrentFileHandle) target;

            lock.writeLock().lock();
            targetHandle.lock.writeLock().lock();

            try {
                return this.handle.renameTo(target);
            } finally {
                super.file = this.handle.getFile();
                targetHandle.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        /**
         * The source needs only a read lock since it is not modified; the target is locked for
         * writing while it is created and filled.
         */
        public boolean copyTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }

            ConcurrentFileHandle targetHandle = (ConcurrentFileHandle) target;

            lock.readLock().lock();
            targetHandle.lock.writeLock().lock();

            try {
                return this.handle.copyTo(targetHandle);
            } finally {
                targetHandle.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        public boolean copyLargeTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }

            ConcurrentFileHandle targetHandle = (ConcurrentFileHandle) target;

            lock.readLock().lock();
            targetHandle.lock.writeLock().lock();

            try {
                return this.handle.copyLargeTo(targetHandle);
            } finally {
                targetHandle.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        public boolean copyDirectoryTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }

            ConcurrentFileHandle targetHandle = (ConcurrentFileHandle) target;

            lock.readLock().lock();
            targetHandle.lock.writeLock().lock();

            try {
                return this.handle.copyDirectoryTo(targetHandle);
            } finally {
                targetHandle.lock.writeLock().unlock();
                lock.readLock().unlock();
            }
        }

        /**
         * Both ends are locked for writing because the source tree is deleted after the copy.
         */
        public boolean moveDirectoryTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }

            ConcurrentFileHandle targetHandle = (ConcurrentFileHandle) target;

            lock.writeLock().lock();
            targetHandle.lock.writeLock().lock();

            try {
                return this.handle.moveDirectoryTo(targetHandle);
            } finally {
                super.file = this.handle.getFile();
                targetHandle.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        /**
         * Same locking as moveDirectoryTo; the wrapper's file is refreshed from the delegate
         * afterwards so both point at the new location.
         */
        public boolean moveTo(FileHandle target) {
            if (!(target instanceof ConcurrentFileHandle)) {
                throw new IllegalArgumentException("the target handle must be synchronized");
            }

            ConcurrentFileHandle targetHandle = (ConcurrentFileHandle) target;
            lock.writeLock().lock();
            targetHandle.lock.writeLock().lock();
            try {
                return this.handle.moveTo(targetHandle);
            } finally {
                super.file = this.handle.getFile();
                targetHandle.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        /**
         * The wrapper's file field is not changed here; it still names the deleted path.
         */
        public boolean delete() {
            lock.writeLock().lock();
            try {
                return handle.delete();
            } finally {
                lock.writeLock().unlock();
            }
        }

        public void deleteDirectory() {
            lock.writeLock().lock();
            try {
                handle.deleteDirectory();
            } finally {
                lock.writeLock().unlock();
            }
        }

        public void deleteChildren() {
            lock.writeLock().lock();
            try {
                handle.deleteChildren();
            } finally {
                lock.writeLock().unlock();
            }
        }

        public File[] listFiles() {
            lock.readLock().lock();
            try {
                return this.handle.listFiles();
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * The returned handles are plain FileHandles built by FileHandles.absolute, not wrapped,
         * so operations on the children are not locked.
         */
        public FileHandle[] listHandles() {
            lock.readLock().lock();
            try {
                return this.handle.listHandles();
            } finally {
                lock.readLock().unlock();
            }
        }

    }
}
