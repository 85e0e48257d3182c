/*
 * Looper thread for load dispatch: it creates TaskStarterHandler on itself, publishes it to
 * ImageLoader, then releases handlerReady so pushTask can proceed.
 */
package app.image.loader;

import android.os.Looper;

public class LoaderThread extends Thread {
    public final ImageLoader imageLoader;

    public LoaderThread(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public void run() {
        Looper.prepare();
        ImageLoader.setTaskHandler(imageLoader, new TaskStarterHandler(this));
        ImageLoader.getHandlerReadySemaphore(imageLoader).release();
        Looper.loop();
    }
}
