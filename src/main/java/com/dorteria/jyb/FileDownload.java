/*
 * Downloads a named file into the public Downloads directory through DownloadManager and reports
 * progress, completion and failure to an OnLoadPDFListener. The constructor registers a
 * ContentObserver on the download provider, and each change notification queries the status of the
 * most recently enqueued request. If a file with the same name already exists, startTask reports
 * 100/100 and completion at once without downloading. destory must be called to unregister the
 * observer.
 */
package com.dorteria.jyb;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;

class FileDownload {
    private Context mContext;
    private String fileName;
    private DownloadObserver mDownloadObserver;
    private DownloadManager mDownloadManager;
    /**
     * Id of the last enqueued request. It stays at its earlier value (0 at first) when the file is
     * found locally.
     */
    private long mRequestId;
    private OnLoadPDFListener listener;

    /**
     * Progress arrives as bytes done and total bytes. Completion passes the file at
     * Downloads/fileName.
     */
    public interface OnLoadPDFListener {
        void onPdfCompleteListener(File file);

        void onPdfFailureListener();

        void onPdfProgressListener(Integer progress, Integer downFullSize);
    }

    public FileDownload(Context context, OnLoadPDFListener listener) {
        this.mContext = context;
        this.listener = listener;
        // new Handler() binds to the constructing thread's Looper, so the object must be built on
        // a looper thread, and onChange runs there.
        this.mDownloadObserver = new DownloadObserver(new Handler());
        // With descendants set to true, changes to any download row trigger a query. The query
        // filters by mRequestId, so only this request is reported.
        this.mContext.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, this.mDownloadObserver);
    }

    public void destory() {
        if (this.mDownloadObserver != null) {
            this.mContext.getContentResolver().unregisterContentObserver(this.mDownloadObserver);
        }
    }

    /**
     * Returns mRequestId. On a local hit no new id is created: a first call returns 0, and a later
     * call returns the previous request's id.
     */
    public long startTask(String url, String name) {
        this.fileName = name;
        Log.i("AppLog", "启动文件下载");
        if (isLocalExist()) {
            if (this.listener != null) {
                this.listener.onPdfProgressListener(100, 100);
                this.listener.onPdfCompleteListener(getLocalFile());
            }
        } else {
            this.mDownloadManager = (DownloadManager) this.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The same name serves as the download target and as the lookup in getLocalFile, so an
            // existing file with that name is reused and never fetched again.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            request.allowScanningByMediaScanner();
            // The system notification is hidden, so the listener is the only progress display.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            this.mRequestId = this.mDownloadManager.enqueue(request);
        }
        return this.mRequestId;
    }

    public void clearCurrentTask(long downloadId) {
        DownloadManager dManager = (DownloadManager) this.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // remove cancels the download and deletes its file. The exception is caught and
            // printed.
            dManager.remove(downloadId);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void queryDownloadStatus() {
        // A file found locally starts no download, so there is nothing to query
        if (this.mDownloadManager == null) {
            return;
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(this.mRequestId);
        Cursor c = null;
        try {
            c = this.mDownloadManager.query(query);
            // An empty cursor, for example after the request was removed, reports nothing.
            if (c != null && c.moveToFirst()) {
                int downSize = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // DownloadManager reports -1 for the total size until it is known, so early
                // progress calls can pass -1 as downFullSize.
                int downFullSize = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                Log.i("downloadUpdate: ", downSize + " " + downFullSize + " " + status);
                Log.i("AppLog", "正在下载：" + downSize + "/" + downFullSize);
                if (this.listener != null) {
                    // Progress is sent on every change, before the status is checked, so the final
                    // callback comes right after a progress report.
                    this.listener.onPdfProgressListener(downSize, downFullSize);
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        Log.i("AppLog", "正在下载成功");
                        this.listener.onPdfCompleteListener(getLocalFile());
                    } else if (DownloadManager.STATUS_FAILED == status) {
                        this.listener.onPdfFailureListener();
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private File getLocalFile() {
        // Depends on fileName, which is null until startTask has run.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), this.fileName);
    }

    private boolean isLocalExist() {
        return getLocalFile().exists();
    }

    private class DownloadObserver extends ContentObserver {
        private DownloadObserver(Handler handler) {
            super(handler);
        }

        /**
         * Each change notification, for any download row, triggers a fresh status query on the
         * observer's handler thread.
         */
        public void onChange(boolean selfChange, Uri uri) {
            FileDownload.this.queryDownloadStatus();
        }
    }
}
