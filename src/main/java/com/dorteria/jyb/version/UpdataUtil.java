/*
 * Starts an APK download through DownloadManagerUtil, waits for the system's download-complete
 * broadcast that carries the returned request id, then installs the file at apkFilePath + apkName
 * through a FileProvider content URI. getInstance must be called first, because it sets the static
 * apkFilePath that install reads. Each instance holds the activity that registers the receiver and
 * launches the intents.
 */
package com.dorteria.jyb.version;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.dorteria.jyb.R;

import java.io.File;

/**
 * Downloads a new APK through DownloadManager and installs it once the download completes.
 */
public class UpdataUtil {
    // The app's own external Download folder, set by getInstance
    public static String apkFilePath;
    public static String apkName = "jyb.apk";

    private Activity mActivity;

    private UpdataUtil(Activity activity) {
        this.mActivity = activity;
    }

    public static UpdataUtil getInstance(Activity activity) {
        // The trailing slash lets install join the path with apkName directly, as in "<dir>/" +
        // "jyb.apk".
        apkFilePath = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";
        return new UpdataUtil(activity);
    }

    public void downLoad(String url) {
        final long requestId = new DownloadManagerUtil(mActivity).download(url, mActivity.getString(R.string.app_name), "正在下载新版本");
        mActivity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Completion broadcasts for other downloads carry a different id and are ignored.
                // The receiver unregisters itself before installing, so it acts on one completion
                // only.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == requestId) {
                    mActivity.unregisterReceiver(this);
                    install();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * From Android 8 the app may need the user's leave to install packages: the setting opens for
     * result 10001, and MainActivity.onActivityResult installs once it is given.
     */
    private void install() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mActivity.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + mActivity.getPackageName()));
            mActivity.startActivityForResult(intent, 10001);
            return;
        }
        // The authority must match the FileProvider declared for the app. The granted read
        // permission lets the installer open the content URI.
        Uri apkUri = FileProvider.getUriForFile(mActivity, "com.dorteria.jyb.fileprovider", new File(apkFilePath + apkName));
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        mActivity.startActivity(install);
    }
}
