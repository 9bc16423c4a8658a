package com.dalvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pair;

import com.dalvomex.exception.MLException;
import com.dalvomex.standin.StandInFiles;
import com.dalvomex.utils.Md5;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class PrivateFileTest extends SdkTestBase {
    private StandInFiles files;

    @Before
    public void startSdk() {
        start(options());
        files = StandInFiles.of(server);
    }

    private MLPrivateFile local(String remote, byte[] data) throws Exception {
        // The nanoTime suffix gives each local source its own cache file, so several uploads in
        // one test never overwrite each other's input.
        File file = new File(context.getCacheDir(), "up" + System.nanoTime());
        Files.write(file.toPath(), data);
        return new MLPrivateFile(file.getPath(), remote);
    }

    private Object upload(String remote, String text, boolean replace) throws Exception {
        // Runs one upload without a progress callback and returns "ok" or the MLException, so a
        // caller can compare against "ok" or pass the result to code().
        AtomicReference<Object> r = new AtomicReference<>();
        MLPrivateFileManager.saveInBackground(local(remote, bytes(text)), replace, saved(r), null);
        return await(r);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static MLPrivateFile remote(String path) {
        return new MLPrivateFile(path);
    }

    /**
     * Builds remote-only handles in argument order; the batch calls pair the i-th source with the
     * i-th target.
     */
    private static List<MLPrivateFile> remotes(String... paths) {
        MLPrivateFile[] list = new MLPrivateFile[paths.length];
        for (int i = 0; i < paths.length; i++) list[i] = remote(paths[i]);
        return Arrays.asList(list);
    }

    private static SaveCallback saved(AtomicReference<Object> r) {
        return new SaveCallback() {
            @Override
            public void done(MLException e) {
                // A null error is mapped to "ok" so any completion, success or failure, leaves a
                // non-null value; a callback that never runs leaves null, which the cancel test
                // relies on.
                r.set(e == null ? "ok" : e);
            }
        };
    }

    private static DeleteCallback deleted(AtomicReference<Object> r) {
        return new DeleteCallback() {
            @Override
            public void done(MLException e) {
                r.set(e == null ? "ok" : e);
            }
        };
    }

    private static DownloadCallback downloaded(AtomicReference<Object> r) {
        return new DownloadCallback() {
            @Override
            public void done(String path, MLException e) {
                // On success the path the file was written to is stored instead of "ok", so
                // download tests can compare it with the expected location.
                r.set(e == null ? path : e);
            }
        };
    }

    private static ProgressCallback progress(AtomicInteger percent) {
        return new ProgressCallback() {
            @Override
            public void done(int percentDone) {
                percent.set(percentDone);
            }
        };
    }

    private static int code(Object result) {
        // The cast fails with ClassCastException when the result is "ok", so a test that expects
        // an error fails if the call succeeded.
        return ((MLException) result).getCode();
    }

    /** The registry of transfers that cancel() reaches. */
    static Map<?, ?> runningTasks(Class<?> manager) throws Exception {
        // The manager's private static field is read by name; renaming it breaks this lookup with
        // NoSuchFieldException, and get(null) works only because the field is static.
        java.lang.reflect.Field tasks = manager.getDeclaredField("sTasks");
        tasks.setAccessible(true);
        return (Map<?, ?>) tasks.get(null);
    }

    private Pair<Integer, Long> usage() {
        AtomicReference<Pair<Integer, Long>> r = new AtomicReference<>();
        // Yields (file count, total bytes); for example "one" and "twotwo" give (2, 3 + 6 = 9).
        MLPrivateFileManager.getUsageInBackground(new GetUsageCallback() {
            @Override
            public void done(int count, long size, MLException e) {
                assertNull(e);
                r.set(new Pair<>(count, size));
            }
        });
        return await(r);
    }

    @Test
    public void uploadReplacesOnlyWhenAskedAndKeepsNoFinishedTask() throws Exception {
        assertEquals("ok", upload("/docs/a.txt", "first", false));
        // Without replace, a second upload to a taken path fails with PATH_EXIST, and the stored
        // bytes stay "first".
        assertEquals(MLException.PATH_EXIST, code(upload("/docs/a.txt", "second", false)));
        assertArrayEquals(bytes("first"), files.privateData("/docs/a.txt"));

        byte[] data = FileTest.binary(300_000);
        AtomicReference<Object> r = new AtomicReference<>();
        AtomicInteger percent = new AtomicInteger();
        files.setTransferDelay(1);
        MLPrivateFileManager.saveInBackground(local("/docs/a.txt", data), 7, true, saved(r), progress(percent));
        assertEquals("ok", await(r));
        assertEquals(100, percent.get());
        assertArrayEquals(data, files.privateData("/docs/a.txt"));
        // Once the callback has run, no finished transfer may remain in the registry that cancel()
        // reaches.
        assertTrue(runningTasks(MLPrivateFileManager.class).isEmpty());
    }

    @Test
    public void createDirectoryMetaDataAndListingWithLimitAndSkip() throws Exception {
        AtomicReference<Object> r = new AtomicReference<>();
        MLPrivateFileManager.createDirectoryInBackground(remote("/tree/empty"), saved(r));
        assertEquals("ok", await(r));
        assertTrue(files.isDirectory("/tree/empty"));
        for (String name : new String[]{"a", "b", "c"}) upload("/tree/" + name + ".txt", name, false);

        AtomicReference<MLPrivateFile> meta = new AtomicReference<>();
        GetMetaDataCallback metaCallback = new GetMetaDataCallback() {
            @Override
            public void done(MLPrivateFile file, MLException e) {
                assertNull(e);
                meta.set(file);
            }
        };
        MLPrivateFileManager.getMetaDataInBackground(remote("/tree/b.txt"), false, metaCallback);
        // The hash is compared with Md5.encode of the uploaded text, and the MIME type with
        // text/plain for a .txt path.
        assertEquals(Md5.encode("b"), await(meta).getHash());
        assertEquals(1, meta.get().getType());
        assertEquals("text/plain", meta.get().getMimeType());

        // Cleared so the listing's result is read and not the earlier b.txt metadata.
        meta.set(null);
        // With 2 and 1 the expected page holds two children, b.txt then c.txt, so exactly one
        // entry, a.txt, comes before them in the listing order.
        MLPrivateFileManager.getMetaDataInBackground(remote("/tree"), 2, 1, metaCallback);
        List<MLPrivateFile> children = await(meta).getChildren();
        assertEquals(2, children.size());
        assertEquals("/tree/b.txt", children.get(0).getRemotePath());
        assertEquals("/tree/c.txt", children.get(1).getRemotePath());
    }

    @Test
    public void downloadIntoDirectoriesAndToAGivenPath() throws Exception {
        byte[] data = FileTest.binary(200_000);
        AtomicReference<Object> r = new AtomicReference<>();
        // This three-argument save is the form without a replace flag; the path has not been used
        // yet in this test.
        MLPrivateFileManager.saveInBackground(local("/docs/deep/b.bin", data), saved(r), null);
        assertEquals("ok", await(r));

        File dir = new File(context.getCacheDir(), "downloads");
        File given = new File(context.getCacheDir(), "given.bin");
        // Expected targets: under the given directory with the remote path mirrored
        // ("/docs/deep/b.bin" becomes dir/docs/deep/b.bin), under the SDK's own files handle, and
        // at the exact given file.
        String[] expected = {new File(dir, "docs/deep/b.bin").getPath(),
                new File(MLPrivateFile.getFilesHandle().getFile(), "docs/deep/b.bin").getPath(), given.getPath()};
        for (int i = 0; i < 3; i++) {
            AtomicInteger percent = new AtomicInteger();
            r.set(null);
            MLPrivateFile file = remote("/docs/deep/b.bin");
            if (i == 0) MLPrivateFileManager.getDataInBackground(file, dir.getPath(), downloaded(r), progress(percent));
            if (i == 1) MLPrivateFileManager.getDataInBackground(file, downloaded(r), progress(percent));
            if (i == 2) MLPrivateFileManager.getDataWithPathInBackground(file, given.getPath(), downloaded(r), progress(percent));
            // Canonical paths are compared because the returned path may name the same file in
            // another form.
            assertEquals(new File(expected[i]).getCanonicalPath(), new File((String) await(r)).getCanonicalPath());
            assertArrayEquals(data, Files.readAllBytes(new File(expected[i]).toPath()));
            assertEquals(100, percent.get());
        }
    }

    @Test
    public void deleteRemovesTheFileAndUsageFollows() throws Exception {
        upload("/u/one.txt", "one", false);
        upload("/u/two.txt", "twotwo", false);
        // Two files of 3 and 6 bytes give (2, 9); after one.txt goes, (1, 6).
        assertEquals(new Pair<>(2, 9L), usage());

        AtomicReference<Object> r = new AtomicReference<>();
        MLPrivateFile one = remote("/u/one.txt");
        MLPrivateFileManager.deleteInBackground(one, deleted(r));
        assertEquals("ok", await(r));
        // The delete marks the very handle passed in as deleted, besides removing the file on the
        // server.
        assertTrue(one.isDeleted());
        assertFalse(files.exists("/u/one.txt"));
        assertEquals(new Pair<>(1, 6L), usage());
    }

    @Test
    public void moveAndCopy() throws Exception {
        upload("/m/a.txt", "abc", false);
        AtomicReference<Object> r = new AtomicReference<>();
        MLPrivateFileManager.copyInBackground(remote("/m/a.txt"), remote("/m/copy.txt"), false, saved(r));
        assertEquals("ok", await(r));
        assertArrayEquals(bytes("abc"), files.privateData("/m/copy.txt"));
        // A copy leaves the source in place with unchanged bytes.
        assertArrayEquals(bytes("abc"), files.privateData("/m/a.txt"));

        r.set(null);
        MLPrivateFile src = remote("/m/a.txt");
        // The target's directory /n has nothing uploaded to it before this move.
        MLPrivateFileManager.moveInBackground(src, remote("/n/a.txt"), false, saved(r));
        assertEquals("ok", await(r));
        // A move marks the source handle deleted and removes the source path on the server.
        assertTrue(src.isDeleted());
        assertFalse(files.exists("/m/a.txt"));
        assertArrayEquals(bytes("abc"), files.privateData("/n/a.txt"));
    }

    @Test
    public void batchCopyMoveAndDelete() throws Exception {
        upload("/b/1.txt", "1", false);
        upload("/b/2.txt", "2", false);
        AtomicReference<Object> r = new AtomicReference<>();
        MLPrivateFileManager.copyAllInBackground(remotes("/b/1.txt", "/b/2.txt"), remotes("/c/1.txt", "/c/2.txt"),
                new BatchCopyFileCallback() {
                    @Override
                    public void done(JSONArray result, MLException e) {
                        r.set(e == null ? "ok" : e);
                    }
                });
        assertEquals("ok", await(r));
        r.set(null);
        MLPrivateFileManager.moveAllInBackground(remotes("/c/1.txt", "/c/2.txt"), remotes("/d/1.txt", "/d/2.txt"),
                new BatchMoveFileCallback() {
                    @Override
                    public void done(JSONArray result, MLException e) {
                        r.set(e == null ? "ok" : e);
                    }
                });
        assertEquals("ok", await(r));
        assertFalse(files.exists("/c/1.txt"));
        // The moved files leave /c and keep their bytes under /d.
        assertArrayEquals(bytes("2"), files.privateData("/d/2.txt"));

        r.set(null);
        List<MLPrivateFile> all = remotes("/b/1.txt", "/b/2.txt", "/d/1.txt", "/d/2.txt");
        MLPrivateFileManager.deleteAllInBackground(all, deleted(r));
        assertEquals("ok", await(r));
        assertTrue(all.get(3).isDeleted());
        // After the two originals and the two moved copies are deleted, usage reports no files and
        // no bytes.
        assertEquals(new Pair<>(0, 0L), usage());
    }

    @Test
    public void cancelStopsARunningUploadAndDownload() throws Exception {
        // The 2,000,000-byte file stored first is the baseline: neither canceled transfer may
        // change it.
        byte[] data = FileTest.binary(2_000_000);
        AtomicReference<Object> r = new AtomicReference<>();
        MLPrivateFileManager.saveInBackground(local("/big.bin", data), saved(r), null);
        assertEquals("ok", await(r));
        // Runs twice: first (1) a replacing upload of a new 40,000,000-byte file, then (0) a
        // download of the stored file.
        for (int upload = 1; upload >= 0; upload--) {
            r.set(null);
            AtomicInteger percent = new AtomicInteger();
            // 40 MB is more than loopback socket buffers take in, so the slowly read upload is still
            // under way when it is canceled.
            MLPrivateFile file = upload == 1 ? local("/big.bin", FileTest.binary(40_000_000)) : remote("/big.bin");
            files.setTransferDelay(20);
            if (upload == 1) {
                MLPrivateFileManager.saveInBackground(file, true, saved(r), progress(percent));
            } else {
                MLPrivateFileManager.getDataInBackground(file, downloaded(r), progress(percent));
            }
            // Cancel is called only after progress shows the transfer has started, so it stops a
            // running transfer and not a queued one.
            waitFor(() -> percent.get() > 0);
            MLPrivateFileManager.cancel(file);
            // Any transfer that is still alive after cancel would now complete within the
            // 1.5-second wait below.
            files.setTransferDelay(0); // the rest of a transfer not stopped would now finish at once
            long end = System.currentTimeMillis() + 1500;
            // waitFor is used here only to let 1.5 seconds pass.
            waitFor(() -> System.currentTimeMillis() > end);
            // A canceled transfer reports neither success nor failure: the callback never runs.
            assertNull(r.get());
            assertTrue(percent.get() < 100);
            // The canceled replacing upload must not have overwritten the baseline bytes on the
            // server.
            assertArrayEquals(data, files.privateData("/big.bin"));
        }
    }

    @Test
    public void errorsReachTheirCallbacks() throws Exception {
        AtomicReference<Object> r = new AtomicReference<>();
        MLPrivateFileManager.getDataInBackground(remote("/missing.txt"), downloaded(r), null);
        // Downloading a path that does not exist reports PATH_NOT_EXIST to the download callback.
        assertEquals(MLException.PATH_NOT_EXIST, code(await(r)));

        upload("/e/a.txt", "a", false);
        upload("/e/b.txt", "b", false);
        r.set(null);
        MLPrivateFileManager.moveInBackground(remote("/e/a.txt"), remote("/e/b.txt"), false, saved(r));
        // Moving onto an existing path without replace fails with PATH_EXIST and leaves the
        // target's bytes as they were.
        assertEquals(MLException.PATH_EXIST, code(await(r)));
        assertArrayEquals(bytes("b"), files.privateData("/e/b.txt"));

        AtomicReference<JSONArray> moved = new AtomicReference<>();
        r.set(null);
        // One pair in this batch has a missing source; the callback gets both the result array and
        // the error.
        MLPrivateFileManager.moveAllInBackground(remotes("/e/a.txt", "/e/none.txt"), remotes("/f/a.txt", "/f/none.txt"),
                new BatchMoveFileCallback() {
                    @Override
                    public void done(JSONArray result, MLException e) {
                        moved.set(result);
                        r.set(e);
                    }
                });
        // The result lists only the move that succeeded, one entry whose "from" is /e/a.txt, and
        // that move really happened.
        assertEquals("/e/a.txt", await(moved).getJSONObject(0).getString("from"));
        assertEquals(1, moved.get().length());
        assertTrue(files.exists("/f/a.txt"));

        r.set(null);
        List<MLPrivateFile> both = remotes("/e/b.txt", "/e/none.txt");
        MLPrivateFileManager.deleteAllInBackground(both, deleted(r));
        // Deleting a batch with a missing path reports INTERNAL_SERVER_ERROR, yet the existing
        // file is still deleted and marked; only the missing one stays unmarked.
        assertEquals(MLException.INTERNAL_SERVER_ERROR, code(await(r)));
        assertTrue(both.get(0).isDeleted());
        assertFalse(both.get(1).isDeleted());
        assertFalse(files.exists("/e/b.txt"));
    }
}
