package com.dalvomex;

import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Md5;

import java.io.File;

import org.json.JSONObject;

/**
 * A public file. One made from bytes or a local file has no url until a deep save uploads it; one
 * decoded from the server has a name and url, and its data is downloaded through MLFileManager.
 */
public class MLFile {
    private static final String FILE_DIR = "MLFile";

    private String name;
    private String url;
    private String contentType;
    private byte[] data;
    private File file;
    private String taskName;

    /**
     * Built from the server's name and url, so the file starts out not dirty.
     */
    public MLFile(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public MLFile(String name, byte[] data) {
        this(name, data, null);
    }

    /**
     * contentType may be null; the MIME type then comes from the name's extension.
     */
    public MLFile(String name, byte[] data, String contentType) {
        this.name = name;
        this.data = data;
        this.contentType = contentType;
    }

    /**
     * Takes the local file's name; url stays null until an upload sets it.
     */
    public MLFile(File file) {
        this.name = file.getName();
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMimeType() {
        return MLUtils.getMimeType(name, contentType);
    }

    /**
     * The in-memory data: given at creation, or set by a download.
     */
    public byte[] getData() {
        return data;
    }

    public File getFile() {
        return file;
    }

    /**
     * A file is dirty until the server has given it a url.
     */
    public boolean isDirty() {
        return url == null;
    }

    void prepareUploadOrDownload(String taskName) {
        this.taskName = taskName;
    }

    /**
     * A key missing from the server reply keeps the current name or url.
     */
    void handleFileUploadResult(JSONObject result) {
        name = result.optString("name", name);
        url = result.optString("url", url);
    }

    void handleFileDownloadResult(byte[] data) {
        this.data = data;
    }

    /**
     * The cached copies of a download are named after the url, so two files with the same name do
     * not share them.
     */
    FileHandle getFileCacheHandle() {
        return FileHandles.absolute(DalvoMex.getSubCacheDir(FILE_DIR), Md5.encode(url));
    }

    /**
     * Same name as the cached copy, but under the files directory instead of the cache directory.
     */
    FileHandle getFileFilesHandle() {
        return FileHandles.absolute(DalvoMex.getSubFileDir(FILE_DIR), Md5.encode(url));
    }

    /**
     * Same name and url, so MLCloudConfig.compareTo sees an unchanged file as unchanged. A file
     * without a url yet equals only itself, so a save uploads each new file.
     */
    @Override
    public boolean equals(Object o) {
        // && binds before ||: either the same instance, or a url plus a matching name and url.
        return o == this || url != null && o instanceof MLFile && MLUtils.equals(((MLFile) o).name, name)
                && url.equals(((MLFile) o).url);
    }

    @Override
    public int hashCode() {
        // Equal files share a url, so hashing the url alone stays consistent with equals; every
        // dirty file hashes to 0.
        return url == null ? 0 : url.hashCode();
    }
}
