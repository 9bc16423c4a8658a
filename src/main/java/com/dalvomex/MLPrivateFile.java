package com.dalvomex;

import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.MLUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A file or folder on the cloud private file system, managed by {@link MLPrivateFileManager}. A file
 * made with a local path is dirty until it is uploaded. The server's metadata is read from the keys
 * {@code path}, {@code is_dir}, {@code mime_type}, {@code hash}, {@code is_deleted} and, for a
 * listing, {@code contents}.
 */
public class MLPrivateFile {
    /**
     * A type of 1 is a file; anything else (a folder, or a remote path not yet known) is 0.
     */
    private static final int TYPE_FOLDER = 0;
    /**
     * mergeMetaData sets the type from is_dir: true gives 0, false gives 1.
     */
    static final int TYPE_FILE = 1;
    private static final String FILES_DIR = "MLPrivateFile";

    private String localPath;
    private String remotePath;
    private String encoding = "UTF-8";
    private String contentType;
    private String hash;
    private int type;
    private boolean dirty;
    private boolean deleted;
    private String taskName;
    private final List<MLPrivateFile> children = new ArrayList<>();

    /**
     * A remote file or folder, to create, download, list, move, copy or delete.
     */
    public MLPrivateFile(String remotePath) {
        this.remotePath = remotePath;
        // Counts as a folder until metadata or a result says otherwise.
        this.type = TYPE_FOLDER;
    }

    /**
     * A local file to upload to remotePath.
     */
    public MLPrivateFile(String localPath, String remotePath) {
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.type = TYPE_FILE;
        // Only this constructor makes a dirty file; upload and download results clear the flag.
        this.dirty = true;
    }

    static FileHandle getFilesHandle() {
        return DalvoMex.getSubFileDir(FILES_DIR);
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    String getRemotePathWithoutSlash() {
        // For example "/a/b.txt" gives "a/b.txt"; a path without a leading slash is returned
        // unchanged.
        return remotePath.startsWith("/") ? remotePath.substring(1) : remotePath;
    }

    String getRemotePathWithSlash() {
        // For example "a/b.txt" gives "/a/b.txt".
        return remotePath.startsWith("/") ? remotePath : "/" + remotePath;
    }

    String getEncoding() {
        return encoding;
    }

    public int getType() {
        return type;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * The MD5 the server reported; empty before that, and the upload then hashes the local file.
     */
    public String getHash() {
        return hash;
    }

    public String getMimeType() {
        return MLUtils.getMimeType(remotePath, contentType);
    }

    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The entries of the last listing of this folder.
     */
    public List<MLPrivateFile> getChildren() {
        // Returns the list itself; the next listing clears and refills it.
        return children;
    }

    String getTaskName() {
        return taskName;
    }

    void prepareUploadOrDownload(String taskName) {
        this.taskName = taskName;
    }

    void handleFileUploadResult(JSONObject result) {
        mergeMetaData(result);
        type = TYPE_FILE;
        dirty = false;
        deleted = false;
    }

    void handleFileDownloadResult(String path) {
        localPath = path;
        // A download leaves the deleted flag unchanged.
        type = TYPE_FILE;
        dirty = false;
    }

    void handleDeleteResult(JSONObject result) {
        // The result is not read; only the flag changes.
        deleted = true;
    }

    void handleCopyFileResult(MLPrivateFile src, JSONObject result) {
        copyFrom(src);
        mergeMetaData(result);
    }

    /**
     * The source path no longer exists once moved, so the source is marked deleted.
     */
    void handleMoveFileResult(MLPrivateFile src, JSONObject result) {
        copyFrom(src);
        mergeMetaData(result);
        src.deleted = true;
    }

    void handleDirectoryCreatedResult(JSONObject result) {
        mergeMetaData(result);
        type = TYPE_FOLDER;
        dirty = false;
        deleted = false;
    }

    void handleGetMetaData(JSONObject result) {
        mergeMetaData(result);
        JSONArray contents = result.optJSONArray("contents");
        if (contents != null) {
            // Cleared only when the reply has contents, so a reply without it keeps the previous
            // listing.
            children.clear();
            for (int i = 0; i < contents.length(); i++) {
                JSONObject entry = contents.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (entry == null) continue;
                // Children are made with the remote-path constructor, so they are not dirty, and
                // they are folders unless is_dir is false.
                MLPrivateFile child = new MLPrivateFile(entry.optString("path"));
                child.mergeMetaData(entry);
                children.add(child);
            }
        }
    }

    private void copyFrom(MLPrivateFile src) {
        type = src.type;
        hash = src.hash;
        contentType = src.contentType;
        // This file's own remote path is kept; the result merged next may replace it.
        deleted = false;
    }

    private void mergeMetaData(JSONObject json) {
        // Each key is applied only when present, so missing keys keep their old values.
        if (json == null) return;
        if (json.has("path")) remotePath = json.optString("path");
        if (json.has("is_dir")) type = json.optBoolean("is_dir") ? TYPE_FOLDER : TYPE_FILE;
        if (json.has("mime_type")) contentType = json.optString("mime_type");
        if (json.has("hash")) hash = json.optString("hash");
        if (json.has("is_deleted")) deleted = json.optBoolean("is_deleted");
    }
}
