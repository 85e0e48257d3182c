/*
 * Runs the in-app update flow. checkVersion parses the server's JSON, compares versions, and then
 * either downloads at once on Wi-Fi, stays silent, or builds the update dialog and wires its
 * listeners. Confirming leads to downloadApk, which shows a progress dialog and enqueues an OkHttp
 * request whose callback streams the body through writeStreamToFile. Failures are reported through
 * showDownloadFailure on the UI thread.
 */
package app.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.calrirel.aih.R;

import androidx.appcompat.app.AppCompatActivity;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.base.core.AppState;
import com.app.client.network.https.trust.HttpsTrustManager;
import shared.common.util.tools.CommonUtils;

public class UpdateManager {

    /**
     * Called on OkHttp's callback thread, so the file I/O stays off the UI thread and every view
     * change is posted with runOnUiThread.
     */
    public static void writeStreamToFile(final AppCompatActivity activity,
                                         final Dialog dialog,
                                         final ProgressBar progressBar,
                                         InputStream inputStream,
                                         String path,
                                         final long max,
                                         final boolean shouldInstall) {

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(path));
            // Copies in 10 KiB chunks and posts the running total after each; a 25,600-byte body
            // read in full chunks posts 10,240, 20,480 and 25,600.
            byte[] b = new byte[1024 * 10];
            long progress = 0;
            int n = 0;
            while ((n = inputStream.read(b)) != -1) {
                out.write(b, 0, n);
                progress += n;
                activity.runOnUiThread(new ProgressUpdater(progressBar, max, progress));
            }
            inputStream.close();
            out.close();
            // Posted only after both streams are closed, so the file is complete when the
            // completion step gets path and shouldInstall.
            activity.runOnUiThread(new DownloadCompleteRunnable(activity, dialog, shouldInstall, path));
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any exception deletes the partial file and closes the dialog with a message.
            new File(path).delete();
            showDownloadFailure(activity, dialog, "下载失败");
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Closes the download's dialog on the UI thread and tells the user why. */
    public static void showDownloadFailure(final AppCompatActivity activity, final Dialog dialog, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * @param context  上下文
     * @param isShowMsg 是否需要显示最新的版本信息
     */
    public static void checkVersion(final String json, final AppCompatActivity context, boolean isShowMsg) {
        // Every parse or lookup failure ends in the final catch, which only prints the trace, so
        // the user sees nothing.
        final String version;
        final String apkUrl;
        final String content;

        try {
            // One-element array shared by the checkbox listener and the three button listeners, so
            // the ignore choice is read at click time.
            final boolean[] flags = new boolean[1];
            flags[0] = false;

            JSONObject obj = new JSONObject(json);
            version = obj.getString("apkVersion");
            // The value is discarded, but the call still throws if apkName is missing, which ends
            // the check before any dialog.
            obj.getString("apkName");
            apkUrl = obj.getString("apkUrl");
            PackageInfo packageInfo = null;
            Context applicationContext = AppState.context;
            try {
                packageInfo = applicationContext.getPackageManager()
                        .getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            final String clientVersion = String.valueOf(packageInfo.versionName);
            // Only a -1 result from compareVersion(clientVersion, version) takes the update path;
            // any other result takes the up-to-date branch.
            if (CommonUtils.compareVersion(clientVersion, version) == -1) {
                // 提醒更新
                Intent intent = new Intent();
                // Stops unless the passed activity's class resolves within its own package.
                intent.setClassName(context.getPackageName(), context.getLocalClassName());
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    return;
                }
                // With the Wi-Fi download switch on and the network reported as wifi, the download
                // starts without asking, and an ignored version is not checked.
                if ((Boolean) CommonUtils.getPreference(AppState.context, "wifi_download_switch", false)
                        && NetworkUtils.getNetworkType(AppState.context).equals("wifi")) {
                    downloadApk(context, json);
                    return;
                }
                // The dialog listeners store an ignored version under apk_version, and a match
                // ends the check silently.
                if (((String) CommonUtils.getPreference(AppState.context, "apk_version", "")).equals(version)) {
                    return;
                }
                AppState.updateDialogShown = true;
            }
            else {
                if (isShowMsg) {
                    Toast.makeText(AppState.context, "当前版本已是最新版！", Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            }
            View dialogView = View.inflate(context, R.layout.download_layout, null);
            Dialog updateDialog = new AlertDialog.Builder(context).create();
            // The dialog closes only through its buttons. The content view is set after show
            // because AlertDialog installs its own layout when first shown and would replace an
            // earlier one.
            updateDialog.setCancelable(false);
            updateDialog.show();
            updateDialog.setContentView(dialogView);
            TextView textView = dialogView.findViewById(R.id.tv_content);
            content = obj.getString("content");
            textView.setText(content);
            TextView cancelButton = dialogView.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new CancelClickListener(flags, version, updateDialog));
            TextView confirmButton = dialogView.findViewById(R.id.btn_ok);
            confirmButton.setOnClickListener(new ConfirmClickListener(flags, version, updateDialog, context, json));
            TextView browserButton = dialogView.findViewById(R.id.btn_browser);
            browserButton.setOnClickListener(new BrowserClickListener(apkUrl, context, flags, version, updateDialog));
            CheckBox checkIgnore = dialogView.findViewById(R.id.cb_ignore);
            checkIgnore.setOnCheckedChangeListener(new IgnoreCheckListener(flags));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses apkName and apkUrl, shows the progress dialog and enqueues the request, so the call
     * returns at once.
     */
    public static void downloadApk(final AppCompatActivity context, String json) {
        final String apkUrl;
        final String apkName;
        final ProgressBar progressBar;
        final Dialog updateDialog;

        try {
            JSONObject obj = new JSONObject(json);
            apkName = obj.getString("apkName");
            apkUrl = obj.getString("apkUrl");
            View dialogView = View.inflate(context, R.layout.dialog_download, null);
            updateDialog = new AlertDialog.Builder(context).create();
            // Only outside touches are blocked; the back key can still cancel this dialog.
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.show();
            updateDialog.setContentView(dialogView);
            progressBar = dialogView.findViewById(R.id.pb_download);
            // A new client per download, with 60-second connect, read and write timeouts and
            // redirects followed.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            builder.followRedirects(true);
            builder.hostnameVerifier(new DownloadHostnameVerifier());
            // TLS uses CommonUtils' socket factory with HttpsTrustManager, and hostnames are
            // checked by DownloadHostnameVerifier.
            builder.sslSocketFactory(CommonUtils.getSslSocketFactory(), new HttpsTrustManager());
            OkHttpClient client =
                    builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(apkUrl);
            requestBuilder.get();
            Call call = client.newCall(requestBuilder.build());
            call.enqueue(new NamedDownloadCallback(context, updateDialog, progressBar, apkName));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
