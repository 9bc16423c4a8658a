/*
 * Builds loader parts through LoaderFactory and checks that each one works: a LIFO executor whose
 * threads run at the requested priority, disk caches chosen by their size limits, a memory cache,
 * and the decoder, downloader and displayer types. It also checks ImageSizeUtils sample sizes and
 * scales with worked sizes, including the cap that keeps a decoded image within the largest bitmap
 * size.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e.imageloader.LoaderFactory;
import com.e.imagesize.ImageSizeUtils;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.assist.deque.LIFOLinkedBlockingDeque;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoaderTest extends SdkTestBase {

    @Test
    public void loaderFactoryBuildsWorkingLoaderParts() throws Exception {
        // Asks for 2 threads at minimum priority with LIFO processing. The checks that follow
        // confirm the pool size, the queue type and the priority of the thread that runs a task.
        ThreadPoolExecutor lifo = (ThreadPoolExecutor) LoaderFactory.createExecutor(2, Thread.MIN_PRIORITY,
                QueueProcessingType.LIFO);
        assertEquals(2, lifo.getCorePoolSize());
        assertTrue(lifo.getQueue() instanceof LIFOLinkedBlockingDeque);
        CountDownLatch ran = new CountDownLatch(1);
        // A one-slot array lets the lambda hand back the worker thread. The latch makes the read
        // below wait until the task has run.
        Thread[] worker = new Thread[1];
        lifo.execute(() -> {
            worker[0] = Thread.currentThread();
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals(Thread.MIN_PRIORITY, worker[0].getPriority());
        lifo.shutdown();

        // A size and count of 0 and 0 give an unlimited cache, while 1 MiB and 10 files give an
        // LRU cache.
        DiskCache unlimited = LoaderFactory.createDiskCache(context, LoaderFactory.createFileNameGenerator(), 0, 0);
        assertTrue(unlimited instanceof UnlimitedDiskCache);
        DiskCache lru = LoaderFactory.createDiskCache(context, LoaderFactory.createFileNameGenerator(), 1 << 20, 10);
        assertTrue(lru instanceof LruDiskCache);
        for (DiskCache cache : new DiskCache[] {unlimited, lru}) {
            // Each cache stores three bytes under a URL and returns a file of length 3 for that
            // URL. Each cache is then closed.
            cache.save("http://img.example/a.png", new ByteArrayInputStream(new byte[] {1, 2, 3}), null);
            File file = cache.get("http://img.example/a.png");
            assertEquals(3, file.length());
            cache.close();
        }

        MemoryCache memory = LoaderFactory.createMemoryCache(context, 0);
        // The memory cache accepts a 4x4 bitmap and returns it by key.
        assertTrue(memory.put("k", android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)));
        assertEquals(4, memory.get("k").getWidth());

        assertTrue(LoaderFactory.createImageDecoder(false) instanceof BaseImageDecoder);
        assertTrue(LoaderFactory.createImageDownloader(context) instanceof BaseImageDownloader);
        assertTrue(LoaderFactory.createImageDisplayer() instanceof SimpleBitmapDisplayer);
    }

    @Test
    public void imageSizeUtilsComputesSampleSizesAndScales() {
        ImageSize src = new ImageSize(1000, 400);
        ImageSize target = new ImageSize(200, 200);
        // From 1000x400 to 200x200 the width ratio is 5 and the height ratio is 2. FIT_INSIDE
        // takes the larger ratio, 5, and CROP the smaller, 2. With the power-of-two flag the
        // results asserted are 4 and 1.
        assertEquals(5, ImageSizeUtils.computeImageSampleSize(src, target, ViewScaleType.FIT_INSIDE, false));
        assertEquals(2, ImageSizeUtils.computeImageSampleSize(src, target, ViewScaleType.CROP, false));
        assertEquals(4, ImageSizeUtils.computeImageSampleSize(src, target, ViewScaleType.FIT_INSIDE, true));
        assertEquals(1, ImageSizeUtils.computeImageSampleSize(src, target, ViewScaleType.CROP, true));
        // The sample also keeps the result within the largest bitmap (2048 px).
        assertEquals(3, ImageSizeUtils.computeImageSampleSize(new ImageSize(5000, 100), new ImageSize(5000, 100),
                ViewScaleType.CROP, false));
        // For 5000x100, 5000 / 2048 is about 2.44, so the smallest sample that fits is 3, both
        // when computed alone and when it caps the CROP sample above.
        assertEquals(3, ImageSizeUtils.computeMinImageSampleSize(new ImageSize(5000, 100)));

        // The scale follows the target over the source: FIT_INSIDE takes min(200/1000, 200/400) =
        // 0.2, and CROP takes the max, 0.5.
        assertEquals(0.2f, ImageSizeUtils.computeImageScale(src, target, ViewScaleType.FIT_INSIDE, false), 1e-6);
        assertEquals(0.5f, ImageSizeUtils.computeImageScale(src, target, ViewScaleType.CROP, false), 1e-6);
        // Without stretching a smaller source keeps its size; with it, it is scaled up to the target.
        ImageSize small = new ImageSize(100, 50);
        // For 100x50, FIT_INSIDE would give min(200/100, 200/50) = 2. It is held at 1 without
        // stretching and reaches 2 with it.
        assertEquals(1f, ImageSizeUtils.computeImageScale(small, target, ViewScaleType.FIT_INSIDE, false), 1e-6);
        assertEquals(2f, ImageSizeUtils.computeImageScale(small, target, ViewScaleType.FIT_INSIDE, true), 1e-6);
    }
}
