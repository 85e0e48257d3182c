/*
 * Downloads an APK through the system DownloadManager to a file under the "Trinea" folder in
 * external storage. When the matching completion broadcast arrives, it launches the package
 * installer and then stops itself. The URL and file name come from each start intent. The download
 * id is kept both in a field and in preferences, so a new instance can remove a download left over
 * from an earlier one.
 */
package cn.calrirel.aih.service;

import app.base.util.prefs.PreferenceUtils;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.content.FileProvider;

import java.io.File;

public class DownloadService extends Service {

    /**
     * Set by enqueue and compared against each completion broadcast to ignore other apps'
     * downloads.
     */
    public long downloadId;
    public String apkName = "aih.apk";
    public String apkUrl = "";
    public DownloadManager downloadManager;
    public DownloadCompleteReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both extras are required: a null URL makes Uri.parse fail, and the exception is only
        // printed, so nothing is enqueued.
        apkUrl = intent.getStringExtra("apkUrl");
        apkName = intent.getStringExtra("apkName");

        try {
            File dir = new File("Trinea");
            // create it if it is not exist.
            if (!(dir.exists() && dir.isDirectory())) {
                dir.mkdirs();
            }

            String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator
                    + "Trinea"
                    + File.separator
                    + apkName;

            File file = new File(path);
            // Removes any earlier file with the same name so the new download can be written to
            // that exact path.
            file.delete();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            request.setDestinationUri(Uri.fromFile(file));
            request.setTitle("下载");
            request.setDescription("APP");
            // When the "wifi_download_switch" preference is true, the notification appears only
            // after completion, otherwise it shows during and after the download.
            if ((Boolean) PreferenceUtils.get(this, "wifi_download_switch", false)) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
            } else {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            request.setVisibleInDownloadsUi(true);
            request.setMimeType("application/vnd.android.package-archive");

            // enqueue this request.
            downloadId = downloadManager.enqueue(request);
            // Saved so the next onCreate can remove this download if it is still pending.
            PreferenceUtils.put(this, "download_ID", downloadId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A repeated start command would otherwise register a second receiver and trigger the
        // install twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = new DownloadCompleteReceiver();
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // If the process is killed, the system restarts the service with the same intent, so the
        // URL and name are available again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        // 0 is the default used when no download id has been stored.
        long id = (long)PreferenceUtils.get(this, "download_ID", 0L);
        if (id != 0) {
            downloadManager.remove(id);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get complete download id
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // to make sure that this is our app's download item which has completed, do next;
            if (getDownloadId(DownloadService.this) == completeDownloadId) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator
                        + "Trinea"
                        + File.separator
                        + getApkName(DownloadService.this);

                installDownloadedApk(DownloadService.this, context, path);
            }
        }
    }

    public static long getDownloadId(DownloadService downloadService){
        return downloadService.downloadId;
    }

    public final void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);

        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared by the app.
        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        // The installer is launched only for an existing, non-empty regular file.
        if(file.length() > 0 && file.exists() && file.isFile()){
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
        // Runs even when nothing was installed, and the resulting onDestroy unregisters the
        // completion receiver.
        stopSelf();
    }

    public static String getApkName(DownloadService downloadService){
        return downloadService.apkName;
    }

    /**
     * 安装apk文件
     */
    public static void installDownloadedApk(DownloadService downloadService, Context context, String path) {
        downloadService.installApk(context, path);
    }

}
