/*
 * Robolectric tests of DownloadService, which hands the APK download to the system
 * DownloadManager. A started service enqueues the apkUrl extra into the Trinea folder of external
 * storage under apkName and saves the id as download_ID through PreferenceUtils. Only on the
 * completion broadcast for that id does it start the installer and stop itself.
 */
package cn.calrirel.aih.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import app.base.util.prefs.PreferenceUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    private final ShadowDownloadManager downloads = shadowOf(manager);
    // a download of someone else's, enqueued first
    private final long other = manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other.apk")));

    @Before
    public void setUp() {
        // FileProvider keeps the roots of the first test that used it; each test has its own storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private ServiceController<DownloadService> start(String url) {
        Intent intent = new Intent(app, DownloadService.class).putExtra("apkUrl", url).putExtra("apkName", "aih.apk");
        // create and then startCommand, with flags 0 and start id 1, run onStartCommand before the
        // controller is returned.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private void complete(long id) {
        // The completion broadcast carries the finished download's id; idling lets the service's
        // receiver run.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enqueuesThenInstallsItsOwnCompletedDownload() throws Exception {
        // A file left at the destination before the start lets the test check that the service
        // deletes it.
        File apk = new File(Environment.getExternalStorageDirectory(), "Trinea/aih.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "old".getBytes());
        DownloadService service = start("http://127.0.0.1/aih.apk").get();
        assertFalse(apk.exists());
        // The id is saved as a Long, so the default must be a Long, 0L, for PreferenceUtils to
        // read it with getLong.
        long id = (Long) PreferenceUtils.get(app, "download_ID", 0L);
        assertEquals(service.downloadId, id);
        assertEquals("http://127.0.0.1/aih.apk", shadowOf(downloads.getRequest(id)).getUri().toString());
        assertTrue(shadowOf(downloads.getRequest(id)).getDestination().getPath().endsWith("Trinea/aih.apk"));

        Files.write(apk.toPath(), "apk".getBytes());
        // The completion of another download must be ignored: no installer starts and the service
        // keeps running.
        complete(other);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Its own id brings the VIEW install intent through the FileProvider authority, and the
        // service stops itself.
        complete(id);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.calrirel.aih.provider", install.getData().getAuthority());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void secondStartRemovesTheEarlierDownload() {
        long first = start("http://127.0.0.1/one.apk").get().downloadId;
        long second = start("http://127.0.0.1/two.apk").get().downloadId;
        // A second start removes the earlier request and overwrites download_ID, leaving unrelated
        // downloads in place.
        assertNull(downloads.getRequest(first));
        assertNotNull(downloads.getRequest(second));
        assertNotNull(downloads.getRequest(other));
        assertEquals(second, (long) (Long) PreferenceUtils.get(app, "download_ID", 0L));
    }
}
