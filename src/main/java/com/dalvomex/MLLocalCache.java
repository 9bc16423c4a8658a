/*
 * Stores cache entries as files in one directory, one file per key, and evicts by least recent
 * access when a file-count or byte limit is exceeded. put derives a key from the entry, deletes
 * any file ending with that key, writes a new file prefixed by the entry's create time, then trims
 * the directory. get finds the file by the same key, treats it as expired when its embedded create
 * time is older than the given window, and otherwise refreshes its modification time before
 * reading. The pull methods hand out raw files for callers that process them and then delete them
 * through removeFile or removeFiles. Public methods synchronize on the instance, so eviction does
 * not interleave with a put or get on the same instance.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;
import com.dalvomex.utils.FileUtils;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Md5;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * File-backed cache where each entry is one file named "createTime~op~version~suffix", with the
 * WAVE separator between parts; the leading timestamp is what getCacheFileCreateTime parses.
 */
class MLLocalCache implements IMLCache {

  /**
   * There is a file root directory for this cache.
   */
  private final File rootDirectory;

  /**
   * Wrapped by FileHandles.synchronizedHandle and used for creating and clearing the directory.
   */
  private FileHandle handle;

  /**
   * Shared by every instance; it feeds the hex counter used in keys of entries without a
   * condition.
   */
  private static int sCount = 0;

  /**
   * The size limit in bytes for this cache.
   */
  private final int  maxCachedBytes;

  /**
   * The number limit in files for cached objects.
   */
  private final int  maxCachedFiles;

  public MLLocalCache(FileHandle file, int maxCachedBytes, int maxCachedFiles) {
    if (file == null) {
      throw new NullPointerException("Cache Directory cannot be null.");
    }
    // Taken from the unwrapped handle; every listing in this class goes through this directory.
    this.rootDirectory = file.getFile();
    this.maxCachedBytes = maxCachedBytes;
    this.maxCachedFiles = maxCachedFiles;
    this.handle = FileHandles.synchronizedHandle(file);
    this.handle.mkDirs();
  }

  public synchronized void clear() {
    handle.deleteChildren();
  }

  @Override
  public synchronized void remove(Entry entry) {
    String key = getCacheKey(entry);
    File cacheFile = getCacheFile(key);
    if (cacheFile != null && cacheFile.exists()) {
      cacheFile.delete();
    }
  }

  @Override
  public synchronized File put(Entry entry) {
    String key = getCacheKey(entry);
    File cacheFile = getCacheFile(key);
    // The old file must go first because the new name starts with a fresh create time, so it would
    // not overwrite the old file and two files would match the key.
    if (cacheFile != null && cacheFile.exists()) {
      cacheFile.delete();
    }
    File file = createCacheFile(key, entry);
    FileHandle fh = FileHandles.absolute(file);
    fh.createNewFile();
    // Null or empty data leaves a zero-length file, which still counts toward the file limit.
    if (!TextUtils.isEmpty(entry.data)) {
      fh.tryWriteString(entry.data);
    }
    // Trimming after writing counts the new file toward the limits; it sorts newest, so it is
    // deleted only if older files alone cannot bring the totals under the limits.
    checkCacheCapacity();
    return file;
  }

  public synchronized File pull() {
    // File.listFiles gives no defined order, so the first element is whatever the file system
    // returns.
    File[] files = getCacheDir().listFiles();
    if (files != null && files.length > 0) {
      return files[0];
    }
    return null;
  }

  public synchronized void removeFiles(List<File> files) {
    FileUtils.deleteFiles(files);
  }

  public synchronized void removeFile(File file) {
    FileUtils.recursiveDelete(file);
  }

  public synchronized List<File> pullAll(int max) {
    File[] files = getCacheDir().listFiles();
    List<File> cacheList = new ArrayList<File>();
    if (files != null && files.length > 0) {
      // Caps the result at max; e.g. 10 files with max 4 returns the first 4 listed. An empty or
      // unreadable directory gives null, not an empty list.
      int len = files.length < max ? files.length : max;
      cacheList.addAll(Arrays.asList(files).subList(0, len));
      return cacheList;
    }
    return null;
  }

  @Override
  public synchronized Entry get(Entry entry, long cacheTime) {
    File file = getCacheFile(getCacheKey(entry));
    if (file == null) {
      entry.data = null;
      return entry;
    }
    Date date = new Date();
    // Example: cacheTime 60000 and a file created 90 s ago puts its create time below the
    // threshold, so data is set to null and the file is left in place.
    long threshold = date.getTime() - cacheTime;
    if (getCacheFileCreateTime(file) < threshold) {
      entry.data = null;
      return entry;
    }
    // Refreshing lastModified makes this file sort later in checkCacheCapacity, so recently read
    // entries are evicted later; expiry still uses the create time in the name, which reading
    // never changes.
    file.setLastModified(date.getTime());
    entry.data = FileHandles.absolute(file).tryReadString();
    return entry;
  }

  private synchronized long getCacheFileCreateTime(File file) {
    String name = file.getName();
    int idx = name.indexOf(MLUtils.Separator.WAVE.value());
    // The name starts with the millisecond create time written by createCacheFile, followed by the
    // WAVE separator.
    return Long.parseLong(name.substring(0, idx));
  }

  private void checkCacheCapacity() {
    synchronized (MLLocalCache.this) {
      File[] files = getCacheDir().listFiles();
      if (files == null) {
        return;
      }
      int totalSize = 0;
      int fileCount = files.length;
      for (File file : files) {
        totalSize += file.length();
      }
      // Nothing is sorted or deleted while both limits hold.
      if (!(fileCount > maxCachedFiles || totalSize > maxCachedBytes)) {
        return;
      }
      // Oldest lastModified first, ties broken by name, so eviction removes the least recently
      // written or read files first.
      Arrays.sort(files, new Comparator<File>() {

        @Override
        public int compare(File file1, File file2) {
          final int cmp = compare(file1.lastModified(), file2.lastModified());
          if (cmp != 0) {
            return cmp;
          }
          String name1 = file1.getName();
          String name2 = file2.getName();
          return name1.compareTo(name2);
        }

        public int compare(long x, long y) {
          return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }
      });
      // Deletes in that order until both limits hold; e.g. a 3-file limit with 5 files and bytes
      // within limit deletes the two oldest.
      for (File file : files) {
        fileCount--;
        totalSize -= file.length();
        FileUtils.recursiveDelete(file);
        if (fileCount <= maxCachedFiles && totalSize <= maxCachedBytes) {
          break;
        }
      }
    }
  }

  private String getCacheKey(Entry entry) {
    // Without a condition the key ends in a new counter value, so each such put yields a distinct
    // file and does not replace an earlier one.
    if (TextUtils.isEmpty(entry.condition)) {
      return entry.op + MLUtils.Separator.WAVE.value() + entry.version
          + MLUtils.Separator.WAVE.value() + getCounter();
    } else {
      // With a condition the key is op, version and the MD5 of condition plus tag, so the same
      // condition and tag map to the same file.
      String tempKey = entry.condition;
      if (!TextUtils.isEmpty(entry.tag)) {
        tempKey = tempKey + entry.tag;
      }
      return entry.op + MLUtils.Separator.WAVE.value() + entry.version
          + MLUtils.Separator.WAVE.value() + Md5.encode(tempKey);
    }
  }

  private synchronized String getCounter() {
    // Pads to 8 hex digits; e.g. a count of 26 gives "1a", then "0000001a".
    String hexString = Integer.toHexString(sCount++);
    int len = hexString.length();
    if (len < 8) {
      final char[] buffer = new char[8 - len];
      Arrays.fill(buffer, '0');
      hexString = new String(buffer) + hexString;
    }
    return hexString;
  }

  private synchronized File createCacheFile(String key, Entry entry) {
    // Writes the time onto the caller's entry when unset, so the entry carries the same create
    // time as its file name.
    if (entry.createTime == 0) {
      entry.createTime = new Date().getTime();
    }
    String name = entry.createTime + MLUtils.Separator.WAVE.value() + key;
    return new File(getCacheDir(), name);
  }

  private synchronized File getCacheFile(final String key) {
    final String end = MLUtils.Separator.WAVE.value() + key;
    File[] files = getCacheDir().listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        // Matching by suffix skips the create-time prefix, which differs per write.
        return filename.endsWith(end);
      }
    });
    if (files == null || files.length == 0) {
      return null;
    }
    return files[0];
  }

  /**
   * Return cache dir where data will be persisted.
   */
  private File getCacheDir() {
    return this.rootDirectory;
  }
}
