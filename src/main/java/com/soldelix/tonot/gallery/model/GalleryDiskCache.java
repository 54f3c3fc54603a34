/*
 * Stores bitmaps on disk as JPEG bytes appended to a ring of 25 data files, and finds them through
 * an int-keyed index of file suffix, offset and length. create reads the last written suffix from
 * SharedPreferences, loads the JSON index file, then opens all data files. putBitmap and getBitmap
 * then work on those open files and the in-memory index. When every file is full, the file after
 * the last written one is emptied, its entries are dropped from the index, and it is reused. sync
 * saves the index and suffix and reopens the files; quit saves them and closes the files.
 */
package com.soldelix.tonot.gallery.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.soldelix.tonot.common.screen.CollectionUtil;
import com.soldelix.tonot.gallery.bitmap.BitmapUtil;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.veldafen.olog.OLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * gallery disk cache
 *
 * 1.look up the [key, position], [key, fileSuffix], [key, length] from the index file
 * 2.if cache content grows to max size each data file, open a new file to write
 * 3.when this disk cache is not use, close the data file stream
 */
public class GalleryDiskCache {
    /**
     * A file is written to only while its length is below this, so it can end up larger by the
     * size of the last image appended.
     */
    private static final int DATA_CACHE_FILE_SIZE = 2 * 1024 * 1024;//2M

    private File cacheDir;
    /**
     * Slot i holds the open file named by dataFileName(i). The list is null after a failed open,
     * which turns putBitmap and getBitmap into logged no-ops.
     */
    private List<RandomAccessFile> dataFiles;

    /**
     * Each successful put sets this. It starts true, so the first sync always writes the index and
     * suffix.
     */
    private boolean dirty = true;
    private SparseArray<CacheIndexNode> indexNodes;
    /**
     * Suffix of the file last written. Rotation picks the file after it.
     */
    private int fileSuffix;

    private GalleryDiskCache(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("save dir is null");
        }

        // A failed mkdirs is only logged; later file opens would then fail and leave dataFiles
        // null.
        if (!dir.isDirectory()) {
            boolean result = dir.mkdirs();
            OLog.info("GalleryDiskCache", "dir[%s] not exist, try to create it, result[%B]", dir.getAbsolutePath(), result);
        }

        cacheDir = dir;

        indexNodes = new SparseArray<>();
    }

    private void loadIndex() {
        File indexFile = new File(cacheDir, "cache.idx");
        // A missing or empty index leaves indexNodes empty, so every lookup misses until new
        // images are put.
        if (!indexFile.exists() || indexFile.length() == 0) {
            OLog.debug("GalleryDiskCache", "index file is not exist or empty file");
            return;
        }

        CacheIndex index = new CacheIndex();
        try {
            // If parsing fails, the cache starts from an empty index instead of failing to open.
            index.load(indexFile);
        } catch (Exception e) {
            OLog.error("GalleryDiskCache", "load index file error", e);
            //清除index和数据
            resetData(-1);
            index = new CacheIndex();
        }

        indexNodes.clear();
        // A duplicate key in the list keeps the last entry read.
        if (!CollectionUtil.isEmpty(index.items)) {
            for (CacheIndexNode item : index.items) {
                indexNodes.put(item.key, item);
            }
        }

    }

    /**
     * With index >= 0 and files already open, only that slot is reopened, which creates an empty
     * file if resetData deleted it. Otherwise a fresh list of all 25 files is opened.
     */
    private synchronized void openDataFile(int index) {
        RandomAccessFile file;
        try {
            if (index >= 0 && dataFiles != null) {
                file = new RandomAccessFile(new File(cacheDir, dataFileName(index)), "rw");
                // Removing and re-adding at the same position keeps every other slot at its own
                // suffix.
                dataFiles.remove(index);
                dataFiles.add(index, file);
            } else {
                dataFiles = new ArrayList<>();
                for (int i = 0; i < 25; ++i) {
                    file = new RandomAccessFile(new File(cacheDir, dataFileName(i)), "rw");
                    dataFiles.add(file);
                }
            }
        } catch (Exception e) {
            OLog.error("GalleryDiskCache", "create data file error", e);
            dataFiles = null;
        }
    }

    /**
     * index 小于0表示所有数据归零
     * 否则只将这一文件的数据归零
     */
    private void resetData(int index) {
        if (dataFiles == null || dataFiles.size() <= 0) {
            return;
        }

        // An index of -1 wipes everything: the index file and map go first, then all 25 data files
        // are closed and deleted.
        if (index < 0) {
            //修改index map
            GlassUtils.deleteFile(new File(cacheDir, "cache.idx"));
            indexNodes.clear();
        } else {
            // For a single file, only the entries stored in it are dropped. The trimmed index is
            // saved at once, so the saved index no longer points into the file about to be
            // deleted.
            SparseArray<CacheIndexNode> tmpIndexNodes = new SparseArray<>();

            for (int i = 0; i < indexNodes.size(); ++i) {
                CacheIndexNode item = indexNodes.valueAt(i);
                if (item.fileSuffix != index) {
                    tmpIndexNodes.put(indexNodes.keyAt(i), item);
                }
                OLog.verbose("GalleryDiskCache", "indexNode " + item);
            }

            indexNodes = tmpIndexNodes;
            saveIndex();
        }

        if (index < 0) {
            //关掉所有数据，
            closeDataFiles();
            for (int i = 0; i < 25; ++i) {
                GlassUtils.deleteFile(new File(cacheDir, dataFileName(i)));
            }
        } else {
            GlassUtils.closeQuietly(dataFiles.get(index));
            GlassUtils.deleteFile(new File(cacheDir, dataFileName(index)));
        }
    }

    /**
     * Empties one file (or all of them, for -1) and reopens it, so writing restarts at offset 0.
     */
    private void resetIndexAndData(int index) {
        OLog.info("GalleryDiskCache", "robin reset Index and Data: %d", index);
        resetData(index);
        openDataFile(index);
    }

    public static GalleryDiskCache create(File dir) {
        GalleryDiskCache cache = new GalleryDiskCache(dir);
        cache.loadSuffix();
        cache.loadIndex();
        cache.openDataFile(-1);
        return cache;
    }

    /**
     * Does nothing unless a put happened since the last sync. Closing and reopening the files
     * leaves the cache usable afterwards.
     */
    public void sync() {
        if (!dirty) {
            return;
        }

        dirty = false;
        saveIndex();
        closeDataFiles();
        openDataFile(-1);
        saveSuffix();
    }

    /**
     * Saves the index and suffix whatever dirty says, and closes the data files without reopening
     * them.
     */
    public void quit() {
        saveIndex();
        closeDataFiles();
        saveSuffix();
    }

    private void saveIndex() {
        //index重新存
        CacheIndex index = new CacheIndex();
        //将indexNodes重新放入index
        for (int i = 0; i < indexNodes.size(); ++i) {
            CacheIndexNode item = indexNodes.valueAt(i);
            // Inserting at 0 reverses the order, which loadIndex does not depend on because it
            // rebuilds a map by key.
            index.items.add(0, item);
        }
        File idxFile = new File(cacheDir, "cache.idx");
        try {
            index.save(idxFile);
        } catch (Exception e) {
            OLog.error("GalleryDiskCache", "save index data error", e);
        }
    }

    private synchronized void closeDataFiles() {
        if (dataFiles != null && dataFiles.size() > 0) {
            for (RandomAccessFile file : dataFiles) {
                GlassUtils.closeQuietly(file);
            }
        }
    }

    /**
     * 检查文件大小，全部超过大小则重置下一个文件写入。
     */
    private int getWritableSuffix() {
        // Picks the first file below the size limit. If all are full, it rotates to the slot after
        // fileSuffix, wrapping 24 to 0, and empties that slot first. Example: with fileSuffix 24
        // and all files full, it returns 0, and every image stored in file 0 leaves the index.
        if (dataFiles == null || dataFiles.size() <= 0) {
            return -1;
        }

        //校验dataFiles
        int writableIndex = findWritableFileIndex();
        if (writableIndex < 0) {
            OLog.info("GalleryDiskCache", "check Data Size currentSuffix: %d", fileSuffix);
            int newSuffix = fileSuffix + 1 >= 25 ? 0 : fileSuffix + 1;
            resetIndexAndData(newSuffix);
            return newSuffix;
        }
        return writableIndex;
    }


    /**
     * @param key -> index
     * @param bmp -> value
     */
    public void putBitmap(int key, @Nullable Bitmap bmp) {
        if (dataFiles == null || dataFiles.size() <= 0) {
            OLog.error("GalleryDiskCache", "want to put bitmap, but data file is null");
            return;
        }

        if (bmp == null) {
            OLog.error("GalleryDiskCache", "put bmp, value error: null");
            return;
        }
        OLog.info("GalleryDiskCache", "put bmp key[%d] size[%d, %d]", key, bmp.getWidth(), bmp.getHeight());
        int writableSuffix = getWritableSuffix();
        if (writableSuffix < 0) {
            OLog.error("GalleryDiskCache", "put bmp, file suffix < 0");
            return;
        }

        // Reusing the key's node means a new put moves the key to a new location. The old bytes
        // stay in their file as dead space until that file is rotated out.
        CacheIndexNode node = indexNodes.get(key);
        if (node == null) {
            node = new CacheIndexNode();
            node.key = key;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bytes;
        try {
            // The image is compressed as JPEG at quality 100 and buffered fully in memory before
            // any file write.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        } catch (Exception e) {
            OLog.error("GalleryDiskCache", "compress bmp error:%s", e.getMessage());
            GlassUtils.closeQuietly(bos);
            return;
        } catch (OutOfMemoryError e) {
            OLog.error("GalleryDiskCache", "write data error:%s", e.getMessage());
            return;
        }

        try {
            RandomAccessFile dataFile = dataFiles.get(writableSuffix);
            // The bytes are appended at the current end of the file, so that length is the offset
            // recorded for them.
            node.beginPos = dataFile.length();
            node.fileSuffix = writableSuffix;
            node.length = bos.size();
            bytes = bos.toByteArray();
            dataFile.seek(node.beginPos);
            dataFile.write(bytes);

            fileSuffix = writableSuffix;
        } catch (Exception e) {
            OLog.error("GalleryDiskCache", "write data error:%s", e.getMessage());
            // A failed write drops every entry in that file and deletes the file, which may hold a
            // partial image. Because of the return, the node never reaches the index.
            resetData(writableSuffix);
            return;
        } catch (OutOfMemoryError e) {
            resetData(writableSuffix);
            OLog.error("GalleryDiskCache", "write data error:%s", e.getMessage());
            return;
        } finally {
            GlassUtils.closeQuietly(bos);
        }
        // The map change is persisted only at the next sync or quit.
        this.dirty = true;
        indexNodes.put(key, node);
    }

    @Nullable
    public Bitmap getBitmap(int key) {
        if (dataFiles == null || dataFiles.size() <= 0) {
            OLog.error("GalleryDiskCache", "want to get bitmap, but data file is null");
            return null;
        }

        CacheIndexNode indexNode = indexNodes.get(key);
        if (indexNode == null) {
            return null;
        }

        // Reads exactly the stored length from the stored offset, then decodes the bytes. A read
        // or decode failure removes the key from the in-memory index, so the next get misses.
        byte[] data = new byte[indexNode.length];
        try {
            OLog.info("GalleryDiskCache", "read data, beg pos %d, length %d", indexNode.beginPos, indexNode.length);
            RandomAccessFile dataFile = dataFiles.get(indexNode.fileSuffix);
            dataFile.seek(indexNode.beginPos);
            dataFile.read(data, 0, indexNode.length);
        } catch (Exception e) {
            OLog.warn("GalleryDiskCache", "read data fail, key[%d]: %s", key, e.getMessage());
            indexNodes.remove(key);
            return null;
        }
        Bitmap bmp = BitmapUtil.decodeByteArrayFull(data);
        if (bmp != null) {
            OLog.info("GalleryDiskCache", "get bitmap from disk cache ok, wh[%d, %d]", bmp.getWidth(), bmp.getHeight());
        } else {
            indexNodes.remove(key);
        }
        return bmp;
    }

    private String dataFileName(int suffix) {
        // Suffix 0 gives cache.data and suffix 3 gives cache.data3.
        return "cache.data" + (suffix == 0 ? "" : (suffix + ""));
    }

    /**
     * Scans the slots in order and returns the first one under the limit. -1 means all files are
     * full or a length could not be read, and either case makes getWritableSuffix rotate.
     */
    private synchronized int findWritableFileIndex() {
        if (dataFiles == null || dataFiles.size() <= 0) {
            return 0;
        }

        try {
            int index = -1;
            for (RandomAccessFile file : dataFiles) {
                ++index;
                if (file.length() < DATA_CACHE_FILE_SIZE) {
                    return index;
                }
            }
            return -1;
        } catch (IOException e) {
            OLog.error("GalleryDiskCache", "get file size failed, errMsg: %s", e.getMessage());
        }

        return -1;
    }

    @SuppressLint("ApplySharedPref")
    private void saveSuffix() {
        SharedPreferences sp = GalleryContextHolder.getContext().getSharedPreferences(GalleryContextHolder.getModuleName(), Context.MODE_PRIVATE);
        // commit writes synchronously, so the suffix is on disk once this returns.
        sp.edit().putInt("com.lemon.faceu.gallery.cache.suffix", fileSuffix).commit();
    }

    private void loadSuffix() {
        SharedPreferences sp = GalleryContextHolder.getContext().getSharedPreferences(GalleryContextHolder.getModuleName(), Context.MODE_PRIVATE);
        // Defaults to 0 when nothing has been saved.
        fileSuffix = sp.getInt("com.lemon.faceu.gallery.cache.suffix", 0);
    }
}
