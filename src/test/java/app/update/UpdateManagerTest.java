/*
 * Robolectric tests for UpdateManager against a local HttpServer that serves fake APK bytes.
 * checkVersion gets JSON built from a version and a file name. The tests follow the update dialog
 * through its buttons, the unknown-sources permission, the download with its progress dialog and
 * the installer intent. A refused path, an HTTP error or a short body must leave no file; other
 * tests cover the Wi-Fi download switch, TimestampDownloadCallback and compareVersion.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.base.core.AppState;
import cn.calrirel.aih.R;
import cn.calrirel.aih.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import shared.common.util.tools.CommonUtils;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private static final byte[] APK = "PK fake apk bytes".getBytes();
    private HttpServer server;
    private MainActivity activity;
    private int status = 200;
    private int missing = 0; // bytes that the body falls short of its length

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first test that used it; each test has its own storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Port 0 lets the system choose a free port, which apkUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The declared length exceeds the bytes written by missing, so a positive value gives
            // a truncated body that the client must detect.
            exchange.sendResponseHeaders(status, APK.length + missing);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        // App sets the app-wide context in the background
        for (int i = 0; AppState.context != RuntimeEnvironment.getApplication() && i < 500; i++) {
            Thread.sleep(10);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String apkUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    /**
     * apkVersion drives the comparison, apkName the saved file's name and content the dialog text.
     */
    private String json(String version, String name) {
        return "{\"apkVersion\":\"" + version + "\",\"apkName\":\"" + name + "\",\"apkUrl\":\"" + apkUrl()
                + "\",\"content\":\"Faster start\"}";
    }

    /**
     * Idles the main looper between sleeps so that posted dismissals run; it gives up after about
     * five seconds.
     */
    private void waitUntilDismissed(Dialog dialog) throws InterruptedException {
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Dialog check(String version) {
        // Reset first, so a null latest dialog means that this check showed none.
        ShadowDialog.reset();
        // With true, a version that is not newer announces itself in a toast; passing false keeps
        // it silent.
        UpdateManager.checkVersion(json(version, "aih.apk"), activity, true);
        return ShadowDialog.getLatestDialog();
    }

    private Intent waitForStartedActivity() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void newerVersionShowsDialogUntilIgnored() {
        // 1.0.1 is newer than the installed version, so a dialog appears and AppState records that
        // one was shown.
        Dialog dialog = check("1.0.1");
        assertTrue(dialog.isShowing());
        assertTrue(AppState.updateDialogShown);
        assertEquals("Faster start", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // The browser button closes the dialog and opens the APK URL with a VIEW intent.
        dialog.findViewById(R.id.btn_browser).performClick();
        assertFalse(dialog.isShowing());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/app.apk"));

        dialog = check("1.0.1");
        // Ticking ignore before cancel marks this version as skipped: 1.0.1 shows nothing
        // afterwards, while 1.1 still shows a dialog.
        dialog.findViewById(R.id.cb_ignore).performClick();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertNull(check("1.0.1"));
        assertNotNull(check("1.1"));
    }

    @Test
    public void sameOrOlderVersionShowsLatestToast() {
        // An equal version shows no dialog, only the up-to-date toast.
        assertNull(check("1.0.0"));
        assertEquals("当前版本已是最新版！", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // 0.9 is older, and with false neither a dialog nor a toast appears.
        UpdateManager.checkVersion(json("0.9", "aih.apk"), activity, false);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void updateDownloadsTheApkAndOffersTheInstall() throws Exception {
        Dialog dialog = check("2.0");
        // Without leave to install packages, OK first sends the user to the unknown-sources
        // settings screen.
        dialog.findViewById(R.id.btn_ok).performClick();
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());

        // Once install requests are allowed, the second OK starts the download under a progress
        // dialog.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog = check("2.0");
        dialog.findViewById(R.id.btn_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.pb_download));
        Intent install = waitForStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer URI uses the app's FileProvider authority, the package name plus
        // ".provider".
        assertEquals("cn.calrirel.aih.provider", install.getData().getAuthority());
        // The APK is saved byte for byte in external storage, with apkName as its file name.
        assertArrayEquals(APK, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "aih.apk").toPath()));
        assertFalse(progress.isShowing());
    }

    private void downloadFails(String name) throws InterruptedException {
        ShadowToast.reset();
        // Calls downloadApk directly, without the update dialog, and expects the progress dialog
        // to close with no installer started.
        UpdateManager.downloadApk(activity, json("2.0", name));
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntilDismissed(progress);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedOrFailedDownloadLeavesNoApk() throws Exception {
        // A name that climbs out with ".." is refused, so nothing appears in the parent of
        // external storage.
        downloadFails("../aih.apk");
        assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "aih.apk").exists());

        File apk = new File(Environment.getExternalStorageDirectory(), "aih.apk");
        // An HTTP 404 must not leave a partial file behind.
        status = 404;
        downloadFails("aih.apk");
        assertFalse(apk.exists());

        status = 200;
        // A body 10 bytes shorter than its Content-Length also fails, removes the file and ends
        // with the failure toast.
        missing = 10;
        downloadFails("aih.apk");
        assertFalse(apk.exists());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiSwitchDownloadsAtOnceOnWifi() {
        CommonUtils.putPreference(AppState.context, "wifi_download_switch", true);
        // With the switch on but no Wi-Fi yet, the ordinary update dialog with its content text is
        // shown.
        assertNotNull(check("2.0").findViewById(R.id.tv_content));
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Once the active network is connected Wi-Fi, the same check goes straight to the progress
        // dialog.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertNotNull(check("2.0").findViewById(R.id.pb_download));
    }

    @Test
    public void timestampDownloadWritesAFileWithoutInstall() throws Exception {
        Dialog dialog = new Dialog(activity);
        dialog.show();
        // Drives TimestampDownloadCallback directly through OkHttp: it must close the dialog and
        // write the body to external storage without starting an install.
        new OkHttpClient().newCall(new Request.Builder().url(apkUrl()).build())
                .enqueue(new TimestampDownloadCallback(activity, dialog, new ProgressBar(activity)));
        waitUntilDismissed(dialog);
        assertFalse(dialog.isShowing());
        // The callback names its file with digits only, and exactly one such file must exist.
        File[] files = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.matches("\\d+"));
        assertEquals(1, files.length);
        assertArrayEquals(APK, Files.readAllBytes(files[0].toPath()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void compareVersionOverDottedNumbers() {
        assertEquals(-1, CommonUtils.compareVersion("1.0.0", "1.0.1"));
        // Numeric comparison: 9 is less than 10, where a string comparison would say otherwise.
        assertEquals(-1, CommonUtils.compareVersion("1.9", "1.10"));
        assertEquals(0, CommonUtils.compareVersion("1.0", "1.0.0"));
        assertEquals(1, CommonUtils.compareVersion("2.0", "1.99.9"));
        // Also checks the refresh-token address that ApiConfig builds.
        assertEquals("https://www.app.example/oauth/dfrz/refreshToken", ApiConfig.getRefreshTokenUrl());
    }
}
