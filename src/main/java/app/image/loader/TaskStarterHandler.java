/*
 * Handles each pushTask message on LoaderThread by taking a permit and one queued task, then
 * starting it on taskExecutor with size as both width and height.
 */
package app.image.loader;

import android.os.Handler;
import android.os.Message;

public class TaskStarterHandler extends Handler {
    public final LoaderThread loaderThread;

    public TaskStarterHandler(LoaderThread loaderThread) {
        this.loaderThread = loaderThread;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Blocks the looper while all ten permits are out, so later messages wait until a
            // running task releases one.
            ImageLoader.getConcurrencySemaphore(loaderThread.imageLoader).acquire();
        } catch (InterruptedException ignored) {
            // ignored
        }
        ImageLoader.LoadTask task = ImageLoader.takeTask(loaderThread.imageLoader);
        if (task != null)
            task.executeOnExecutor(ImageLoader.taskExecutor,
                    new Integer[]{task.size, task.size});
    }
}
