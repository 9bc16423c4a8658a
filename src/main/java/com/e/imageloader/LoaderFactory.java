/*
 * Supplies the default parts of an image loader: task executors, thread factory, file name
 * generator, disk and memory caches, downloader, decoder and displayer. Both executors use one
 * thread factory type whose threads get a set priority and numbered names. The disk cache is an
 * LRU cache limited by size or count when either limit is positive, and unlimited otherwise; each
 * kind has a reserve directory. The memory cache defaults to one eighth of the app's memory class.
 */
package com.e.imageloader;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.deque.LIFOLinkedBlockingDeque;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LoaderFactory {

    /**
     * 创建固定大小的任务线程池。
     */
    public static Executor createExecutor(int threadPoolSize, int threadPriority, QueueProcessingType tasksProcessingType) {
        // LIFO runs the most recently queued task first; any other processing type gets a FIFO
        // queue.
        boolean lifo = tasksProcessingType == QueueProcessingType.LIFO;
        BlockingQueue<Runnable> taskQueue;
        if (lifo) {
            taskQueue = new LIFOLinkedBlockingDeque<Runnable>();
        } else {
            taskQueue = new LinkedBlockingQueue<Runnable>();
        }
        // Core and maximum size are equal, so the pool never grows past threadPoolSize and extra
        // tasks wait in the unbounded queue. The zero keep-alive has no effect because no thread
        // exceeds the core.
        return new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS, taskQueue,
                createThreadFactory(threadPriority, ""));
    }

    /**
     * 创建可缓存的线程池。
     */
    public static Executor createTaskExecutor() {
        // A cached pool creates threads as needed and reuses idle ones, at normal priority.
        return Executors.newCachedThreadPool(createThreadFactory(Thread.NORM_PRIORITY, ""));
    }

    private static ThreadFactory createThreadFactory(int priority, String threadNamePrefix) {
        return new NamedThreadFactory(priority, threadNamePrefix);
    }

    public static FileNameGenerator createFileNameGenerator() {
        return new HashCodeFileNameGenerator();
    }

    /**
     * 创建磁盘缓存实例。
     */
    public static DiskCache createDiskCache(Context context, FileNameGenerator fileNameGenerator,
                                            long diskCacheSize, int diskCacheFileCount) {
        File reserveCacheDir = createReserveDiskCacheDir(context);
        // Either limit being positive selects the LRU cache; zero or negative values for both mean
        // an unlimited cache.
        if (diskCacheSize > 0 || diskCacheFileCount > 0) {
            File individualCacheDir = StorageUtils.getIndividualCacheDirectory(context);
            try {
                return new LruDiskCache(individualCacheDir, reserveCacheDir, fileNameGenerator, diskCacheSize,
                        diskCacheFileCount);
            } catch (IOException e) {
                // If the LRU cache cannot be opened, the error is logged and the unlimited cache
                // below is used instead, so this method never throws IOException.
                L.e(e);
                // continue and create unlimited cache
            }
        }
        File cacheDir = StorageUtils.getCacheDirectory(context);
        return new UnlimitedDiskCache(cacheDir, reserveCacheDir, fileNameGenerator);
    }

    /**
     * 创建备用磁盘缓存目录。
     */
    private static File createReserveDiskCacheDir(Context context) {
        // The reserve directory is a uil-images folder inside the cache directory. If it is
        // missing and cannot be created, the cache directory itself is used.
        File cacheDir = StorageUtils.getCacheDirectory(context, false);
        File imageCacheDir = new File(cacheDir, "uil-images");
        if (!imageCacheDir.exists()) {
            if (!imageCacheDir.mkdir()) {
                imageCacheDir = cacheDir;
            }
        }
        return imageCacheDir;
    }

    /**
     * 创建内存缓存实例。
     */
    public static MemoryCache createMemoryCache(Context context, int memoryCacheSize) {
        // Zero means derive a size. memoryClass is the heap limit in megabytes, raised to the
        // large-heap limit when the app requests a large heap on Honeycomb or later.
        if (memoryCacheSize == 0) {
            ActivityManager am = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE));
            int memoryClass = am.getMemoryClass();
            if (isHoneycombOrLater() && isLargeHeapEnabled(context)) {
                memoryClass = readLargeMemoryClass(am);
            }
            // One eighth of the limit, in bytes; for example, a memory class of 64 gives
            // 1024*1024*64/8 = 8388608 bytes (8 MB).
            memoryCacheSize = 1024 * 1024 * memoryClass / 8;
        }
        return new LruMemoryCache(memoryCacheSize);
    }

    private static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean isLargeHeapEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static int readLargeMemoryClass(ActivityManager activityManager) {
        return activityManager.getLargeMemoryClass();
    }

    public static ImageDownloader createImageDownloader(Context context) {
        return new BaseImageDownloader(context);
    }

    public static ImageDecoder createImageDecoder(boolean loggingEnabled) {
        return new BaseImageDecoder(loggingEnabled);
    }

    public static BitmapDisplayer createImageDisplayer() {
        return new SimpleBitmapDisplayer();
    }

    /**
     * 创建指定优先级的{@link ThreadFactory thread factory}并设置线程名称前缀。
     */
    private static class NamedThreadFactory implements ThreadFactory {

        /**
         * Shared by all factories, so each new factory gets the next pool number; threadNumber
         * counts threads within one factory.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;
        private final int priority;

        NamedThreadFactory(int priority, String threadNamePrefix) {
            this.priority = priority;
            group = Thread.currentThread().getThreadGroup();
            // Names are the prefix, then the pool number, then -thread-, then the thread number.
            // For example, an empty prefix in the first pool gives 1-thread-1, 1-thread-2.
            namePrefix = threadNamePrefix + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the JVM default. A new thread inherits daemon status from
            // the thread that creates it, so it is forced to non-daemon below.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);

            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            t.setPriority(priority);
            return t;
        }
    }
}
