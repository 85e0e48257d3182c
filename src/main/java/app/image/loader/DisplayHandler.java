/*
 * Applies a finished image load to its ImageView on the thread whose Looper was current when
 * ImageLoader created this handler.
 */
package app.image.loader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

public class DisplayHandler extends Handler {

    public DisplayHandler(ImageLoader imageLoader) {
    }

    @Override
    public void handleMessage(Message msg) {
        ImageLoader.ResultHolder holder = (ImageLoader.ResultHolder) msg.obj;
        String url = holder.url;
        ImageView view = holder.view;
        Bitmap bmp = holder.bitmap;
        if (view != null && bmp != null && !TextUtils.isEmpty(url)) {
            // The tag holds the URL most recently given to display for this view, so a late result
            // for an older URL on a reused view is dropped.
            if (url.equals(view.getTag().toString()))
                view.setImageBitmap(bmp);
        }
    }
}
