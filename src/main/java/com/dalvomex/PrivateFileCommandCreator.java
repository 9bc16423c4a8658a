/*
 * Builds Command objects for the private-file storage API under DalvoMex.fileApiUrl/privateFiles:
 * upload, download, folder creation, metadata listing, delete, move, copy, usage statistics and
 * batch variants. Each method checks its arguments through Validator and builds an MLRequest with
 * the default headers. Single-file calls put the URL-encoded remote path in the URL and the file's
 * encoding in a locale parameter, while batch calls send the paths in a JSON body. Each request is
 * paired with a task that takes the file objects and the caller's callback. Upload also overrides
 * beforeExecute so that an unchanged file is reported done without a request.
 */
package com.dalvomex;

import android.net.Uri;
import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PrivateFileCommandCreator {
    public static Command constructUpload(final MLPrivateFile file, int timeout, boolean overwrite,
                                          final SaveCallback callback, ProgressCallback progressCallback) {
        Validator.assertNotNull(file, "file");
        Validator.assertNotNull(file.getLocalPath(), "localPath");
        Validator.assertNotNull(file.getRemotePath(), "remotePath");

        // Uri.encode escapes the whole path, slashes included, so it fits in one URL segment:
        // "docs/a.txt" becomes "docs%2Fa.txt".
        String uploadPath = Uri.encode(file.getRemotePathWithoutSlash());
        String encoding = file.getEncoding();
        String overwriteString = overwrite ? "true" : "false";

        // For that path, with overwrite false, the URL reads
        // ".../privateFiles/fileop/docs%2Fa.txt?locale=<encoding>&overwrite=false"; the request
        // has no body, and the file, timeout and progress callback go to TaskUploadPrivateFile.
        String url = String.format("%s/privateFiles/fileop/%s?locale=%s&overwrite=%s", DalvoMex.fileApiUrl, uploadPath,
                encoding, overwriteString);
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.PUT)
                .headers(MLHeaders.defaultHeaders()).build();

        TaskUploadPrivateFile task = new TaskUploadPrivateFile(file, timeout, callback, progressCallback);

        // When the file is not dirty, the callback is told it is done with no result and no error,
        // and false is returned instead of true.
        return new Command(request, task) {
            @Override
            protected boolean beforeExecute() {
                if (!file.isDirty()) {
                    if (callback != null) {
                        callback.internalDone(null, null);
                    }
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * folderPath and fileName go only to the task; the request itself is a plain GET of the
     * encoded remote path.
     */
    public static Command constructDownload(MLPrivateFile file, String folderPath, String fileName, DownloadCallback callback,
                                            ProgressCallback progressCallback) {
        Validator.assertNotNull(file, "file");
        String downloadPath = Uri.encode(file.getRemotePathWithoutSlash());
        String url = String.format("%s/privateFiles/fileop/%s", DalvoMex.fileApiUrl, downloadPath);
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.GET)
                .headers(MLHeaders.defaultHeaders()).build();

        TaskDownloadPrivateFile task = new TaskDownloadPrivateFile(file, folderPath, fileName, callback, progressCallback);

        return new Command(request, task);
    }

    public static Command constructCreateFolder(MLPrivateFile folder, SaveCallback callback) {
        Validator.assertNotNull(folder, "file");
        Validator.assertNotNull(folder.getRemotePath(), "remotePath");
        // Only a target typed as TYPE_FILE is rejected; any other type is accepted as a folder.
        Validator.assertFalse(folder.getType() == MLPrivateFile.TYPE_FILE, "Argument is not a directory.");

        String downloadPath = Uri.encode(folder.getRemotePathWithoutSlash());
        String url = String.format("%s/privateFiles/createFolder/%s?locale=%s", DalvoMex.fileApiUrl, downloadPath,
                folder.getEncoding());
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders()).build();

        TaskCreateDirectory task = new TaskCreateDirectory(folder, callback);

        return new Command(request, task);
    }

    public static Command constructGetMetaData(MLPrivateFile folder, boolean includingList, int limit, int offset,
                                               GetMetaDataCallback callback) {
        Validator.assertNotNull(folder, "file");
        // limit may be at most 2000; offset goes into the URL unchecked as skip.
        Validator.assertNotLargerThan(limit, 2000, "limit");

        // Listing is only asked for when the target is not a file, whatever includingList says.
        boolean listContent = includingList
                && folder.getType() != MLPrivateFile.TYPE_FILE;

        String prefix = DalvoMex.fileApiUrl + "/privateFiles/";

        String url = null;
        String encoding = folder.getEncoding();
        // A null or empty remote path lists from the root, with no path segment after metaData.
        // For path "docs", limit 100 and offset 200, the URL ends
        // "metaData/docs?locale=<encoding>&list=true&limit=100&skip=200".
        if (TextUtils.isEmpty(folder.getRemotePath())) {
            url = prefix + "metaData?locale=" + encoding + "&list=" + listContent;
        } else {
            String pathString = Uri.encode(folder.getRemotePathWithoutSlash());
            url = prefix + "metaData/" + pathString + "?locale=" + encoding + "&list=" + listContent;
        }
        url += "&limit=" + limit + "&skip=" + offset;
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.GET)
                .headers(MLHeaders.defaultHeaders()).build();

        TaskMetaData task = new TaskMetaData(folder, callback);

        return new Command(request, task);
    }

    public static Command constructDelete(MLPrivateFile file, DeleteCallback callback) {
        Validator.assertNotNull(file, "file");
        Validator.assertNotNull(file.getRemotePath(), "remotePath");

        String downloadPath = Uri.encode(file.getRemotePathWithoutSlash());
        String url = String.format("%s/privateFiles/fileop/%s", DalvoMex.fileApiUrl, downloadPath);
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.DELETE)
                .headers(MLHeaders.defaultHeaders()).build();

        TaskDeletePrivateFile task = new TaskDeletePrivateFile(file, callback);

        return new Command(request, task);
    }

    public static Command constructMove(MLPrivateFile srcPath, MLPrivateFile targetPath, boolean overwrite,
                                        SaveCallback callback) {
        Validator.assertNotNull(srcPath, "src");
        Validator.assertNotNull(srcPath.getRemotePath(), "remotePath");
        Validator.assertNotNull(targetPath, "target");
        Validator.assertNotNull(targetPath.getRemotePath(), "remotePath");

        // Move passes both paths as query parameters, each with its slash and each encoded; the
        // locale comes from the source file only.
        String url = String.format("%s/privateFiles/move?locale=%s&overwrite=%s&from_path=%s&to_path=%s",
                DalvoMex.fileApiUrl, srcPath.getEncoding(), overwrite ? "true" : "false",
                Uri.encode(srcPath.getRemotePathWithSlash()), Uri.encode(targetPath.getRemotePathWithSlash()));
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders()).build();

        TaskMoveFile task = new TaskMoveFile(srcPath, targetPath, callback);

        return new Command(request, task);
    }

    public static Command constructCopy(MLPrivateFile srcPath, MLPrivateFile targetPath, boolean overwrite,
                                        SaveCallback callback) {
        Validator.assertNotNull(srcPath, "src");
        Validator.assertNotNull(srcPath.getRemotePath(), "remotePath");
        Validator.assertNotNull(targetPath, "target");
        Validator.assertNotNull(targetPath.getRemotePath(), "remotePath");

        // Builds the same query as move, against the copy endpoint.
        String url = String.format("%s/privateFiles/copy?locale=%s&overwrite=%s&from_path=%s&to_path=%s",
                DalvoMex.fileApiUrl, srcPath.getEncoding(), overwrite ? "true" : "false",
                Uri.encode(srcPath.getRemotePathWithSlash()), Uri.encode(targetPath.getRemotePathWithSlash()));
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders()).build();

        TaskCopyFile task = new TaskCopyFile(srcPath, targetPath, callback);

        return new Command(request, task);
    }

    public static Command constructGetUsage(GetUsageCallback callback) {
        String url = String.format("%s/privateFiles/statistics", DalvoMex.fileApiUrl);
        // A POST with no body; the reply is handled by the task.
        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .headers(MLHeaders.defaultHeaders()).build();

        TaskGetUsage task = new TaskGetUsage(callback);
        return new Command(request, task);
    }

    public static Command constructBatchMove(List<MLPrivateFile> srcs, List<MLPrivateFile> targets,
                                             BatchMoveFileCallback callback) {
        Validator.assertNotNull(srcs, "srcs");
        Validator.assertNotNull(targets, "targets");

        // Sources and targets are paired by index, so the two lists must be the same length.
        if (srcs.size() != targets.size()) {
            throw new IllegalArgumentException("size of srcs must be equal to size of targets");
        }

        String url = String.format("%s/privateFiles/batchMove", DalvoMex.fileApiUrl);
        JSONObject body = new JSONObject();
        JSONArray array = new JSONArray();

        // For srcs [a, b] and targets [c, d], the body becomes {"paths": [{"from": a, "to": c},
        // {"from": b, "to": d}]}, with each path taken with its slash.
        for (int i = 0, size = srcs.size(); i < size; i++) {
            JSONObject path = new JSONObject();
            try {
                path.put("from", srcs.get(i).getRemotePathWithSlash());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("srcs", e);
            }
            try {
                path.put("to", targets.get(i).getRemotePathWithSlash());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("targets", e);
            }

            array.put(path);
        }

        try {
            body.put("paths", array);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("paths", e);
        }

        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .body(MLRequest.Body.from(body)).headers(MLHeaders.defaultHeaders()).build();
        TaskBatchMovePrivateFile task = new TaskBatchMovePrivateFile(callback);

        return new Command(request, task);
    }

    public static Command constructBatchCopy(List<MLPrivateFile> srcs, List<MLPrivateFile> targets,
                                             BatchCopyFileCallback callback) {
        Validator.assertNotNull(srcs, "srcs");
        Validator.assertNotNull(targets, "targets");

        if (srcs.size() != targets.size()) {
            throw new IllegalArgumentException("size of srcs must be equal to size of targets");
        }

        String url = String.format("%s/privateFiles/batchCopy", DalvoMex.fileApiUrl);
        JSONObject body = new JSONObject();
        JSONArray array = new JSONArray();

        for (int i = 0, size = srcs.size(); i < size; i++) {
            JSONObject path = new JSONObject();
            try {
                path.put("from", srcs.get(i).getRemotePathWithSlash());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("srcs", e);
            }
            try {
                path.put("to", targets.get(i).getRemotePathWithSlash());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("targets", e);
            }

            array.put(path);
        }

        try {
            body.put("paths", array);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("paths", e);
        }

        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .body(MLRequest.Body.from(body)).headers(MLHeaders.defaultHeaders()).build();
        TaskBatchMovePrivateFile task = new TaskBatchMovePrivateFile(callback);

        return new Command(request, task);
    }

    public static Command constructBatchDelete(List<MLPrivateFile> files, DeleteCallback callback) {
        List<MLPrivateFile> filteredFiles = new ArrayList<>();

        Validator.assertNotNull(files, "Files");

        // Files already marked deleted are dropped before the size limit is checked.
        for (MLPrivateFile file : files) {
            if (!file.isDeleted()) {
                filteredFiles.add(file);
            }
        }

        Validator.assertNotNull(filteredFiles, "Files");

        // The limit applies after filtering: of 60 files with 15 already deleted, 45 remain and
        // the request is built.
        if (filteredFiles.size() > 50) {
            throw MLExceptionHandler.batchOverflow();
        }

        String url = String.format("%s/privateFiles/batchDelete", DalvoMex.fileApiUrl);
        JSONObject body = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            for (MLPrivateFile file : filteredFiles) {
                // These paths go into the JSON body with their slash and without URL encoding,
                // since they are not part of the URL.
                array.put(file.getRemotePathWithSlash());
            }

            body.put("paths", array);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("paths", e);
        }

        final MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.Method.POST)
                .body(MLRequest.Body.from(body)).headers(MLHeaders.defaultHeaders()).build();
        // The task receives the filtered list, so files already marked deleted are neither sent
        // nor passed to it.
        TaskBatchDeletePrivateFile task = new TaskBatchDeletePrivateFile(filteredFiles, callback);

        return new Command(request, task);
    }
}
