/*
 * Queues APK downloads through the system DownloadManager and cancels them by id. download builds
 * one request for the given URL and saves it to UpdataUtil.apkFilePath joined with
 * UpdataUtil.apkName, creating that folder first. It then enqueues the request and returns the id
 * the system assigns. clearCurrentTask later takes that same id and passes it to
 * DownloadManager.remove.
 */
package com.dorteria.jyb.version;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.StrictMode;

import java.io.File;

public class DownloadManagerUtil {
    private Context mContext;

    public DownloadManagerUtil(Context mContext) {
        this.mContext = mContext;
    }

    public long download(String loadUrl, String title, String desc) {
        DownloadManager downloadManager = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        long requestId = 0l;
        // 放宽 VmPolicy，允许使用 file:// Uri
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(loadUrl));
        // 设置漫游条件下是否可以下载
        request.setAllowedOverRoaming(false);
        request.setTitle(title);
        request.setDescription(desc);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Idle and charging constraints are turned off so the download does not wait for the
            // device to be idle or plugged in.
            request.setRequiresDeviceIdle(false);
            request.setRequiresCharging(false);
        }
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The folder must exist before the destination Uri below, which names a file inside it, is
        // used; the name is joined by plain concatenation, so apkFilePath has to end with a
        // separator.
        File file = new File(UpdataUtil.apkFilePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        request.setDestinationUri(Uri.fromFile(new File(UpdataUtil.apkFilePath + UpdataUtil.apkName)));

        // sdk=11在3.0的时候加的
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
        }
        // The id returned by enqueue is the only handle to this download; callers keep it to
        // cancel the download later through clearCurrentTask.
        requestId = downloadManager.enqueue(request);

        return requestId;
    }

    /**
     * 清理当前的下载内容
     *
     * @param requestId
     */
    public void clearCurrentTask(long requestId) {
        DownloadManager downloadManager = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // remove can throw IllegalArgumentException; that case is only printed, so a failed
        // removal never reaches the caller.
        try {
            downloadManager.remove(requestId);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
