package com.j2.fax.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps kept as image files in a folder of the app's cache directory, one file per key. When the
 * files together exceed the size limit, the least recently used ones are deleted.
 */
public class DiskLruImageCache {

    private static final String LOG_TAG = "DiskLruImageCache";

    private final File cacheDir;
    private final long maxSize;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;
    private boolean closed = false;

    /**
     * @param uniqueName    name of the cache folder
     * @param diskCacheSize the size limit in bytes
     * @param quality       the compression quality, 0 to 100
     */
    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
                             Bitmap.CompressFormat compressFormat, int quality) {
        this.cacheDir = new File(context.getCacheDir(), uniqueName);
        this.maxSize = diskCacheSize;
        this.compressFormat = compressFormat;
        this.quality = quality;
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.w(LOG_TAG, "Cannot create " + cacheDir);
        }
    }

    private File fileFor(String key) {
        return new File(cacheDir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (closed || bitmap == null) {
            return;
        }
        File file = fileFor(key);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(compressFormat, quality, out);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot write " + file + ": " + e);
            file.delete();
            return;
        }
        trimToSize();
    }

    /**
     * @return the bitmap, or null when the key is not cached or the file cannot be decoded
     */
    public synchronized Bitmap getBitmap(String key) {
        if (closed) {
            return null;
        }
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getPath());
    }

    public synchronized boolean containsKey(String key) {
        return !closed && fileFor(key).exists();
    }

    public synchronized void removeBitmap(String key) {
        fileFor(key).delete();
    }

    /**
     * Deletes every cached image.
     */
    public synchronized void clearCache() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * After closing, the cache neither stores nor returns images; the files stay on disk.
     */
    public synchronized void close() {
        closed = true;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    private void trimToSize() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= maxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            if (size <= maxSize) {
                break;
            }
            size -= file.length();
            file.delete();
        }
    }
}
