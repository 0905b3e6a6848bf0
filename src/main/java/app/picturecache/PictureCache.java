/*
 * Keeps a size-capped cache of downloaded pictures in the app's files directory, with an index of
 * file records stored as JSON in preferences. The singleton loads the index once. cacheUrls
 * downloads each missing url into a file named from the url and records it in the index, which
 * evicts the earliest records and deletes their files once the total passes 10485760 bytes. It
 * then saves the index again. isCached answers from the in-memory index only, without checking the
 * disk.
 */
package app.picturecache;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ExceptionUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import request.FileRequest;

import network.RequestManager;

public class PictureCache {
    private Gson gson;
    private Context context;
    private static volatile PictureCache instance;
    private CacheIndex cacheIndex;

    /**
     * Records stay in insertion order, and a re-added name moves to the end, so the front of the
     * list holds the least recently added files.
     */
    private static class CacheIndex {
        @SerializedName("totalSize")
        private long totalSize;

        @SerializedName("fileRecords")
        private List<FileRecord> fileRecords;

        /**
         * Gson leaves the list null when the stored JSON has no fileRecords, as with the default
         * "{}", so the list is created on first access.
         */
        public List<FileRecord> getFileRecords() {
            if (fileRecords == null) {
                fileRecords = new ArrayList<>();
            }
            return fileRecords;
        }

        public void addRecord(Context context, FileRecord fileRecord) {
            if (fileRecords == null) {
                fileRecords = new ArrayList<>();
            }
            // A record with the same name is dropped first and its size subtracted, so re-caching
            // a url moves it to the end without counting its bytes twice.
            for (Iterator<FileRecord> iterator = fileRecords.iterator(); iterator.hasNext(); ) {
                FileRecord old = iterator.next();
                if (TextUtils.equals(old.getFileName(), fileRecord.getFileName())) {
                    totalSize = totalSize - old.getFileSize();
                    iterator.remove();
                    break;
                }
            }
            fileRecords.add(fileRecord);
            totalSize += fileRecord.getFileSize();
            // 10MB
            if (totalSize > 10485760L) {
                // evict the oldest records until the total drops below 10MB
                for (Iterator<FileRecord> iterator = fileRecords.iterator(); iterator.hasNext(); ) {
                    FileRecord removed = iterator.next();
                    totalSize = totalSize - removed.getFileSize();
                    File next = new File(context.getFilesDir(), removed.getFileName());
                    // The record is removed even when the file cannot be deleted, so its bytes
                    // leave the total either way.
                    if (!next.delete()) {
                        Logger.warn("cannot be deleted for " + removed.getFileName());
                    }
                    iterator.remove();
                    // Example: records of 4, 3 and 2 MiB plus a new 3 MiB file give 12 MiB, and
                    // removing the 4 MiB record leaves 8 MiB and stops. The stop test is strict,
                    // so a total of exactly 10485760 keeps evicting. A single file over the limit
                    // removes every record, including the new one.
                    if (totalSize < 10485760L) {
                        break;
                    }
                }
            }
        }
    }

    private static class FileRecord {

        @SerializedName("fileName")
        private String fileName;

        @SerializedName("fileSize")
        private long fileSize;

        public String getFileName() {
            return fileName;
        }

        public long getFileSize() {
            return fileSize;
        }


        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }
    }

    private PictureCache(Context context) {
        this.context = context;
        this.gson = new Gson();
        try {
            // On malformed JSON the index starts empty, and the stored value stays in preferences
            // until cacheUrls overwrites it.
            cacheIndex = gson.fromJson(PreferenceUtils.getString(context, "picture_cache_file_data_list", "{}"), CacheIndex.class);
        } catch (JsonSyntaxException e) {
            cacheIndex = new CacheIndex();
        }
    }

    /**
     * Downloads into target plus ".tmp" and renames onto target only after a successful request.
     * It returns false on a failed request, a failed rename or an IOException.
     */
    private boolean downloadFile(Context context, String path, String target) {

        File tmp = new File(target + ".tmp");
        try {
            if (tmp.isDirectory()) {
                ExceptionUtils.deleteRecursively(tmp);
            } else {
                Logger.warn("new temp file is created:" + tmp.createNewFile());
            }
            FileRequest request = new FileRequest(path, tmp, null);
            boolean ok = RequestManager.getInstance(context).newCall(request).isSuccessful();
            if (ok) {
                return tmp.renameTo(new File(target));
            } else {
                return false;
            }
        } catch (IOException e) {
            Logger.error("download url resource failed", e);
        }
        return false;
    }

    /**
     * Uses double-checked locking on the volatile field, and the context from the first caller is
     * the one kept.
     */
    public static PictureCache getInstance(Context context) {
        if (instance == null) {
            synchronized (PictureCache.class) {
                if (instance == null) {
                    instance = new PictureCache(context);
                }
            }
        }
        return instance;
    }

    public boolean cacheUrls(String[] array) {
        for (String url : array) {
            String fileName = toFileName(url);
            // An empty name aborts the batch with false before the index is saved, so records
            // added earlier in this call stay in memory only.
            if (TextUtils.isEmpty(fileName)) {
                Logger.debug("md5 url failed.");
                return false;
            }
            File tmp = new File(context.getFilesDir(), fileName);
            // An existing file is reused without downloading, and a failed download skips the url
            // while the batch still returns true.
            if (!tmp.exists()) {
                if (!downloadFile(context, url, tmp.getAbsolutePath())) {
                    Logger.debug("downloading url resource failed.");
                    continue;
                }
            }
            FileRecord fileRecord = new FileRecord();
            fileRecord.setFileName(fileName);
            fileRecord.setFileSize(tmp.length());
            cacheIndex.addRecord(context, fileRecord);
        }
        PreferenceUtils.putString(context, "picture_cache_file_data_list", gson.toJson(cacheIndex));
        return true;
    }

    public String toFileName(String url) {
        return IntentUtils.md5(url);
    }

    public boolean isCached(String url) {
        List<FileRecord> fileRecords = cacheIndex.getFileRecords();
        String fileName = toFileName(url);
        for (FileRecord fileRecord : fileRecords) {
            if (TextUtils.equals(fileName, fileRecord.getFileName())) {
                return true;
            }
        }
        return false;
    }
}
