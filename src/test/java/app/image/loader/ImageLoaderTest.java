/*
 * Robolectric tests for ImageLoader. Each writes a 200x100 red PNG, displays it in ImageViews and
 * polls until a drawable appears. They cover scaling to the requested width, reuse from the memory
 * cache, reading back from the disk cache after the source is deleted, queued requests that keep
 * their own sizes, tag-based cancelling and refusal of an empty path.
 */
package app.image.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import shared.common.util.tools.CommonUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File image;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so that getInstance builds a fresh loader with an empty memory
        // cache for each test.
        ImageLoader.instance = null;
        image = new File(app.getFilesDir(), "red.png");
        // 200 wide, so a request for width 50 must come back scaled down by a factor of four.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Bitmap shown(ImageView view) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Results arrive through the main looper, which Robolectric runs only when idled; 500
            // tries of 10 ms allow about five seconds before null is returned.
            shadowOf(Looper.getMainLooper()).idle();
            if (view.getDrawable() != null) {
                return ((BitmapDrawable) view.getDrawable()).getBitmap();
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void showsTheFileSampledThenFromMemory() throws Exception {
        ImageView view = new ImageView(app);
        ImageLoader loader = ImageLoader.getInstance(app);
        loader.display(image.getPath(), view, 50, 0);
        Bitmap bitmap = shown(view);
        assertEquals(50, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(10, 10));

        ImageView again = new ImageView(app);
        loader.display(image.getPath(), again, 50, 0);
        // The same instance shows that the second display came from memory rather than from a new
        // decode.
        assertSame(bitmap, shown(again));
    }

    @Test
    public void newLoaderFindsTheImageOnDisk() throws Exception {
        ImageLoader first = new ImageLoader(app);
        first.display(image.getPath(), new ImageView(app), 100, 0);
        // The disk-cache entry's first value lives in a file named by the MD5 key plus ".0".
        String entry = CommonUtils.hashKeyForDisk(image.getPath()) + ".0";
        for (int i = 0; i < 500 && !new File(first.diskCache.getDirectory(), entry).exists(); i++) {
            Thread.sleep(10);
        }
        assertNotOpen(entry);
        // With the source deleted, the second loader can get the pixels only from the disk cache
        // that the first one wrote.
        assertTrue(image.delete());
        ImageView view = new ImageView(app);
        new ImageLoader(app).display(image.getPath(), view, 100, 0);
        assertEquals(Color.RED, shown(view).getPixel(1, 1));
        assertNotOpen(entry);
    }

    // neither the write nor the read keeps the entry's file open
    private static void assertNotOpen(String entry) throws Exception {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Each /proc/self/fd link resolves to the file a descriptor holds, so a match means a
            // stream left open; this relies on Linux.
            assertFalse(fd.getCanonicalPath().endsWith(entry));
        }
    }

    @Test
    public void queuedDisplaysKeepTheirSizesWithoutADiskCache() throws Exception {
        File dir = CommonUtils.getDiskCacheDir(app, "images");
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile()); // a file stands where the cache folder would be
        File other = new File(app.getFilesDir(), "red2.png");
        Files.copy(image.toPath(), other.toPath());
        ImageLoader loader = new ImageLoader(app);
        // With a plain file in place of its folder, the loader runs without a disk cache.
        assertNull(loader.diskCache);
        loader.concurrencySemaphore.drainPermits(); // both displays queue before a task starts
        ImageView small = new ImageView(app);
        ImageView large = new ImageView(app);
        loader.display(image.getPath(), small, 50, 0);
        loader.display(other.getPath(), large, 100, 0);
        // Releasing permits lets the queued tasks run, and each must still use the width it was
        // queued with: 50 and 100.
        loader.concurrencySemaphore.release(10);
        assertEquals(50, shown(small).getWidth());
        assertEquals(100, shown(large).getWidth());
    }

    @Test(expected = IllegalArgumentException.class)
    public void retaggedViewKeepsOutAndEmptyPathIsRefused() throws Exception {
        ImageView view = new ImageView(app);
        ImageLoader loader = new ImageLoader(app);
        loader.display(image.getPath(), view, 100, 0);
        // A changed tag marks the view as taken by another request, so the finished load must not
        // be shown in it.
        view.setTag("other");
        Thread.sleep(500);
        assertNull(shown(view));
        // The empty path must throw IllegalArgumentException, which is what the test expects to
        // end on.
        loader.display("", view, 100, 0);
    }
}
