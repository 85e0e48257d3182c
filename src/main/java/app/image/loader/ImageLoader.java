/*
 * Loads local image files into ImageViews through a memory cache and a disk cache. display checks
 * memory and either posts a hit to DisplayHandler or queues a LoadTask. LoaderThread's looper runs
 * TaskStarterHandler, which takes one queued task per message, waits for one of ten concurrency
 * permits and starts the task on taskExecutor. The task tries disk, then decodes the file, writes
 * new bitmaps to disk on loadExecutor, releases its permit, stores the result in memory and hands
 * it back to DisplayHandler.
 */
package app.image.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import com.jakewharton.disklrucache.DiskLruCache;
import shared.common.util.tools.CommonUtils;

public class ImageLoader {

    /**
     * One request for one URL and view; the view is held weakly so a queued or running task
     * doesn't keep a discarded view alive.
     */
    public class LoadTask extends AsyncTask<Integer, Void, Bitmap> {

        public final String url;
        public final WeakReference<ImageView> viewRef;
        /**
         * Field initializers run as part of the constructor, so this copies requestSize as set by
         * the display call that built the task, before a later call changes it.
         */
        public final int size = requestSize; // the size asked for when this task was queued

        public LoadTask(String url, ImageView view) {
            if (view != null && url != null) {
                this.url = url;
                this.viewRef = new WeakReference<>(view);
            } else
                throw new IllegalArgumentException("args may not be null");
        }

        @Override
        public Bitmap doInBackground(Integer... params) {
            // Runs on a taskExecutor thread: a disk hit is used as is, and only a miss decodes the
            // source file and writes the new bitmap back to disk.
            Bitmap bmp = getFromDisk(ImageLoader.this, url);
            if (bmp == null) {
                // params carries the width and height that TaskStarterHandler passes, both equal
                // to size; the URL goes to BitmapFactory.decodeFile, so it must be a local file
                // path.
                bmp = decodeSampledBitmap(ImageLoader.this, url, params[0], params[1]);
                if (bmp != null && diskCache != null)
                    loadExecutor.execute(new DiskWriteThread(url, bmp));
            }
            // Returns the permit TaskStarterHandler took, after the lookup and decode and before
            // caching, so at most ten tasks are in that stage at once.
            getConcurrencySemaphore(ImageLoader.this).release();
            cacheBitmap(ImageLoader.this, url, bmp);
            return getCachedBitmap(ImageLoader.this, url);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the main thread; the view read from the weak reference may be
            // null, and DisplayHandler makes the null and tag checks.
            ResultHolder holder = new ResultHolder();
            holder.bitmap = bitmap;
            holder.view = viewRef.get();
            holder.url = url;
            Message msg = Message.obtain();
            msg.obj = holder;
            getDisplayHandler(ImageLoader.this).sendMessage(msg);
        }

        @Override
        public void onCancelled(Bitmap result) {
            // do nothing
        }
    }
    class DiskWriteThread extends Thread {
        public String url;
        public Bitmap bitmap;

        public DiskWriteThread(String url, Bitmap bitmap) {
            this.url = url;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            try {
                String key = CommonUtils.hashKeyForDisk(url);
                DiskLruCache.Editor editor = diskCache.edit(key);
                // DiskLruCache returns no editor while another edit of the same key is open, and
                // then this write is skipped.
                if (editor != null) {
                    OutputStream os = editor.newOutputStream(0);
                    compressInto(ImageLoader.this, bitmap, os);
                    os.close();
                    // commit the edit; on a failed write the stale entry is removed
                    editor.commit();
                }
                diskCache.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * taskExecutor runs LoadTasks and loadExecutor runs disk writes, ten threads each, shared by
     * every ImageLoader because they are static.
     */
    public static final Executor taskExecutor = Executors.newFixedThreadPool(10);
    public static final Executor loadExecutor = Executors.newFixedThreadPool(10);
    public static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    public static ImageLoader instance;
    public Context context;
    public LruCache<String, Bitmap> memoryCache;
    public DiskLruCache diskCache = null;

    public Thread loaderThread; // looper thread that dispatches load tasks
    public LinkedList<LoadTask> taskQueue;
    /**
     * Starts with no permits; LoaderThread releases one after setting taskHandler, letting a
     * pushTask that is waiting for the handler go on.
     */
    public volatile Semaphore handlerReady = new Semaphore(0);
    public volatile Semaphore concurrencySemaphore;

    public int requestSize; // stands for image width and height
    public Handler displayHandler;
    public Handler taskHandler;

    /**
     * DisplayHandler binds to the Looper of the thread running this constructor, so the instance
     * has to be created on a thread that has one.
     */
    public ImageLoader(Context context) {
        // create an ImageLoader instance
        this.context = context;
        // create a memory cache
        if (memoryCache != null)
            try {
                memoryCache.evictAll();
            } catch (Throwable ignored) {
                // evictAll failed
            }
        // capacity: 1/8 of the max memory
        int cacheSize = (int)Runtime.getRuntime().maxMemory() / 8;
        memoryCache = new BitmapCache(this, cacheSize);
        // create a disk cache
        try {
            int diskCacheSize = 15 * 1024 * 1024;
            File cacheDir = CommonUtils.getDiskCacheDir(this.context, "images");
            if (!cacheDir.exists())
                cacheDir.mkdirs();
            // If the cache directory was last opened with another versionCode, DiskLruCache
            // discards its entries; 1 is used when the package lookup fails.
            int versionCode = 1;
            try {
                // get context versionCode
                versionCode = this.context.getPackageManager()
                        .getPackageInfo(this.context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // One value per entry and a 15 MiB limit; if opening throws, diskCache stays null and
            // both disk reads and disk writes are skipped.
            diskCache = DiskLruCache.open(cacheDir, versionCode, 1, diskCacheSize);
        } catch (IOException e) {
            e.printStackTrace();
        }

        displayHandler = new DisplayHandler(this);
        loaderThread = new LoaderThread(this);
        loaderThread.start();
        taskQueue = new LinkedList<>();
        concurrencySemaphore = new Semaphore(10);
    }

    public synchronized static ImageLoader getInstance(Context context) {
        if (instance == null)
            instance = new ImageLoader(context);
        return instance;
    }
    /**
     * Tags the view before anything else so DisplayHandler can drop stale results. Even a memory
     * hit is posted to DisplayHandler, so the image is set on a later pass of the looper, not
     * inside this call. A null or empty URL or a null view throws.
     */
    public void display(String url, ImageView iv, int size, int marginTop) {
        if (!TextUtils.isEmpty(url) && iv != null) {
            requestSize = size;
            iv.setTag(url);
            Bitmap bmp = memoryCache.get(url);
            if (bmp == null) {
                // memory miss, then push a load task
                pushTask(new LoadTask(url, iv));
            } else {
                ResultHolder holder = new ResultHolder();
                holder.bitmap = bmp;
                holder.view = iv;
                holder.url = url;
                Message msg = Message.obtain();
                msg.obj = holder;
                displayHandler.sendMessage(msg);
            }
        } else
            throw new IllegalArgumentException("args may not be null");
    }

    public static Handler setTaskHandler(ImageLoader imageLoader, Handler handler) {
        return imageLoader.taskHandler = handler;
    }
    public static Semaphore getConcurrencySemaphore(ImageLoader imageLoader) {
        return imageLoader.concurrencySemaphore;
    }
    public static Semaphore getHandlerReadySemaphore(ImageLoader imageLoader) {
        return imageLoader.handlerReady;
    }
    public static Handler getDisplayHandler(ImageLoader imageLoader) {
        return imageLoader.displayHandler;
    }
    public static LoadTask takeTask(ImageLoader imageLoader) {
        return imageLoader.popTask();
    }

    public static Bitmap getCachedBitmap(ImageLoader imageLoader, String url) {
        return imageLoader.memoryCache.get(url);
    }
    public static void cacheBitmap(ImageLoader imageLoader, String url, Bitmap bitmap) {
        imageLoader.putBitmap(url, bitmap);
    }
    public static boolean compressInto(ImageLoader imageLoader, Bitmap bitmap, OutputStream os) {
        imageLoader.compressBitmap(bitmap, os);
        return true;
    }
    public static Bitmap getFromDisk(ImageLoader imageLoader, String url) {
        return imageLoader.loadFromDisk(url);
    }
    public final Bitmap loadFromDisk(String url) {
        Bitmap bmp = null;
        try {
            String key = CommonUtils.hashKeyForDisk(url);
            DiskLruCache.Snapshot snapshot = diskCache == null ? null : diskCache.get(key);
            if (snapshot != null) {
                bmp = BitmapFactory.decodeStream(snapshot.getInputStream(0));
                snapshot.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }
    /**
     * Two-pass decode: the first pass reads only the dimensions, and the second uses the larger
     * rounded ratio as the sample size. For a 1000x800 file and 200x200 requested, the ratios
     * round to 5 and 4, so inSampleSize is 5; a file no larger than the request decodes at 1.
     */
    public final Bitmap sampleBitmap(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // set inJustDecodeBounds to true, so that we can get image size(w, h)
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        if (imgWidth > width || imgHeight > height) {
            // max width ratio and max height ratio
            int mwr = Math.round(imgWidth * 1.0f / width);
            int mhr = Math.round(imgHeight * 1.0f / height);
            options.inSampleSize = Math.max(mwr, mhr);
        } else {
            options.inSampleSize = 1;
        }

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }
    public static Bitmap decodeSampledBitmap(ImageLoader imageLoader, String imagePath, int width, int height) {
        return imageLoader.sampleBitmap(imagePath, width, height);
    }

    public final void putBitmap(String url, Bitmap bitmap) {
        if (!TextUtils.isEmpty(url) && bitmap != null) {
            memoryCache.put(url, bitmap);
        }
    }
    /**
     * Takes from the tail, so the most recently queued request starts first; each pushTask message
     * takes one task, keeping messages and tasks in step.
     */
    public final synchronized LoadTask popTask() {
        return taskQueue.removeLast();
    }
    /**
     * Shares the instance lock with popTask. The first call may block here until LoaderThread has
     * set taskHandler, and an interrupt during that wait is swallowed.
     */
    public final synchronized void pushTask(LoadTask task) {
        try {
            if (taskHandler == null)
                handlerReady.acquire();
        } catch (InterruptedException ignored) {
            // ignored
        }
        taskQueue.add(task);
        taskHandler.sendEmptyMessage(0x00);
    }
    public final boolean compressBitmap(Bitmap bitmap, OutputStream os) {
        if (bitmap != null)
            bitmap.compress(compressFormat, 100, os);
        return true;
    }

    class ResultHolder {
        public Bitmap bitmap;
        public ImageView view;
        public String url;
    }
}
