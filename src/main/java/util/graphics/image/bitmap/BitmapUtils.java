/*
 * Compresses a bitmap to JPEG under a byte limit by encoding again and again into one reused
 * buffer.
 */
package util.graphics.image.bitmap;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /** The bitmap as JPEG bytes of at most maxKb: lower quality first, then a smaller bitmap. */
    public static byte[] thumbnail(Bitmap bitmap, float maxKb) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // maxKb is compared with bytes, so a limit of 32 means 32768 bytes.
        while (output.size() > maxKb * 1024) {
            output.reset();
            // Quality steps down 100, 90, … 10; once it is at 10, each further pass halves width
            // and height instead, so 200x100 becomes 100x50.
            if (quality > 10) {
                quality -= 10;
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2),
                        Math.max(1, bitmap.getHeight() / 2), true);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        return output.toByteArray();
    }
}
