/*
 * LRU memory cache of bitmaps keyed by URL and sized in bytes, so a bitmap with 100 rows of 400
 * bytes counts as 40,000 toward the limit.
 */
package app.image.loader;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {
    public BitmapCache(ImageLoader imageLoader, int maxSize) {
        super(maxSize);
    }
    @Override
    public int sizeOf(String key, Bitmap value) {
        if (value == null)
            return 0;
        return value.getRowBytes() * value.getHeight();
    }
}
