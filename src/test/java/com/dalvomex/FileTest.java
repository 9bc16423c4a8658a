/*
 * Saves objects that carry MLFile values built from bytes and from a local file, then checks the
 * bytes the test server received. It also downloads a saved file through MLFileManager and serves
 * it a second time from the cache, and confirms that a stalled download leaves nothing
 * half-written for a later call to return. The last test drives a synchronized FileHandle through
 * Base64 writing and a rename. Most tests go through savedWithObject, which saves, waits, fetches
 * a hollow copy and compares each file's name and URL.
 */
package com.dalvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dalvomex.exception.MLException;
import com.dalvomex.standin.StandInFiles;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class FileTest extends SdkTestBase {

    /**
     * Random is seeded with the size, so two calls with the same size give the same bytes. The
     * tests rely on this to compare uploads against a fresh call, for example binary(1000) twice.
     */
    static byte[] binary(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * Attaches the files as file0, file1, ... and saves the object deeply, blocking until the save
     * callback reports. The progress callback packs index * 100 + percent, so for two files the
     * last report is index 1 at 100, which gives 200 = 100 * files.length. Returns file0 as read
     * back from a fresh fetch.
     */
    private MLFile savedWithObject(MLFile... files) {
        MLObject object = MLObject.create("Album");
        for (int i = 0; i < files.length; i++) {
            object.put("file" + i, files[i]);
        }
        AtomicReference<Object> saved = new AtomicReference<>();
        AtomicInteger progress = new AtomicInteger(-1);
        MLDataManager.saveInBackground(object, new SaveCallback() {
            @Override
            public void done(MLException e) {
                saved.set(e == null ? "ok" : e);
            }
        }, new FileProgressCallback() {
            @Override
            public void done(int index, int percent) {
                progress.set(index * 100 + percent);
            }
        });
        assertEquals("ok", await(saved));
        assertEquals(100 * files.length, progress.get());

        AtomicReference<MLObject> fetched = new AtomicReference<>();
        // The fetch starts from an object holding only class and id, so the names and URLs
        // compared below can only come from the server.
        MLDataManager.fetchInBackground(MLObject.createWithoutData("Album", object.getObjectId()),
                new GetCallback<MLObject>() {
                    @Override
                    public void done(MLObject o, MLException e) {
                        assertNull(e);
                        fetched.set(o);
                    }
                });
        for (int i = 0; i < files.length; i++) {
            MLFile back = (MLFile) await(fetched).get("file" + i);
            assertEquals(files[i].getName(), back.getName());
            assertEquals(files[i].getUrl(), back.getUrl());
        }
        return (MLFile) fetched.get().get("file0");
    }

    @Test
    public void deepSaveUploadsBytesAndLocalFileAndFetchGivesThemBack() throws Exception {
        start(options());
        byte[] text = "hello files".getBytes(StandardCharsets.UTF_8);
        byte[] data = binary(300_000);
        File local = new File(context.getCacheDir(), "photo.bin");
        Files.write(local.toPath(), data);
        MLFile fromBytes = new MLFile("note.txt", text);
        MLFile fromFile = new MLFile(local);
        savedWithObject(fromBytes, fromFile);
        // The save has set the URL on the original MLFile instances, so those URLs locate the
        // uploaded bytes on the test server.
        assertArrayEquals(text, StandInFiles.of(server).publicData(fromBytes.getUrl()));
        assertArrayEquals(data, StandInFiles.of(server).publicData(fromFile.getUrl()));
    }

    @Test
    public void twoNewFilesOfOneNameAreBothUploadedInOneSave() throws Exception {
        start(options());
        MLFile front = new MLFile("photo.jpg", binary(1000));
        MLFile back = new MLFile("photo.jpg", binary(2000));
        savedWithObject(front, back);
        assertArrayEquals(binary(1000), StandInFiles.of(server).publicData(front.getUrl()));
        assertArrayEquals(binary(2000), StandInFiles.of(server).publicData(back.getUrl()));
    }

    @Test
    public void downloadGivesTheBytesAndThenServesThemFromTheCache() throws Exception {
        start(options());
        byte[] data = binary(200_000);
        // Downloads the same file twice and expects full bytes and a final progress of 100 both
        // times.
        MLFile file = savedWithObject(new MLFile("blob.bin", data));
        AtomicInteger progress = new AtomicInteger();
        for (int round = 0; round < 2; round++) {
            AtomicReference<byte[]> got = new AtomicReference<>();
            MLFileManager.getDataInBackground(file, new GetDataCallback() {
                @Override
                public void done(byte[] bytes, MLException e) {
                    assertNull(e);
                    got.set(bytes);
                }
            }, new ProgressCallback() {
                @Override
                public void done(int percentDone) {
                    progress.set(percentDone);
                }
            });
            assertArrayEquals(data, await(got));
            assertEquals(100, progress.get());
            server.stop(); // so the second round can only come from the cache
        }
        // After both rounds, MLFileManager has no download task left running.
        assertTrue(PrivateFileTest.runningTasks(MLFileManager.class).isEmpty());
    }

    @Test
    public void aDownloadCutShortLeavesNoPartialCopyToServeLater() throws Exception {
        start(options());
        byte[] data = binary(2_000_000);
        MLFile file = savedWithObject(new MLFile("big.bin", data));
        AtomicReference<Object> got = new AtomicReference<>();
        AtomicInteger progress = new AtomicInteger();
        GetDataCallback callback = new GetDataCallback() {
            @Override
            public void done(byte[] bytes, MLException e) {
                got.set(e == null ? bytes : e);
            }
        };
        // A small per-transfer delay slows the first download enough for progress to be seen
        // before the stall starts.
        StandInFiles.of(server).setTransferDelay(20);
        MLFileManager.getDataInBackground(file, callback, new ProgressCallback() {
            @Override
            public void done(int percentDone) {
                progress.set(percentDone);
            }
        });
        // The stall is switched on only after some progress has arrived, so the failure hits a
        // download that has partly completed.
        waitFor(() -> progress.get() > 0);
        StandInFiles.of(server).setTransferDelay(30_000); // stalls past the download's 15 s read timeout
        assertTrue(await(got) instanceof MLException);
        // Clears the slot so the await below waits for the second attempt instead of returning the
        // old exception.
        got.set(null);
        StandInFiles.of(server).setTransferDelay(0);
        // The retry passes a null progress callback. Getting back all 2,000,000 bytes shows the
        // cut-off first attempt left no partial copy in the cache.
        MLFileManager.getDataInBackground(file, callback, null);
        assertArrayEquals(data, (byte[]) await(got));
    }

    @Test
    public void aSynchronizedHandleEncodesAsSetAndFollowsItsRename() throws Exception {
        start(options());
        // Both handles wrap absolute cache files in the synchronized form.
        FileHandle a = FileHandles.synchronizedHandle(FileHandles.absolute(new File(context.getCacheDir(), "a.txt")));
        FileHandle b = FileHandles.synchronizedHandle(FileHandles.absolute(new File(context.getCacheDir(), "b.txt")));
        // With NO_WRAP, writeString stores the Base64 text of "hello" with no line break, which is
        // why the raw file equals the encoded string exactly.
        a.setBase64Type(Base64.NO_WRAP);
        a.writeString("hello");
        assertEquals("aGVsbG8=", new String(Files.readAllBytes(a.getFile().toPath()), StandardCharsets.UTF_8));
        // After the rename, handle a points at b's file, and reading through a decodes the stored
        // text back to "hello".
        assertTrue(a.renameTo(b));
        assertEquals(b.getFile(), a.getFile());
        assertTrue(a.exist());
        assertEquals("hello", a.readString());
    }
}
