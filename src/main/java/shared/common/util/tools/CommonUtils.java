/*
 * Static helpers used by the update and image-loading code: version comparison, preference
 * pass-throughs, a TLS socket factory, disk-cache keys and the cache directory.
 */
package shared.common.util.tools;

import android.content.Context;
import android.os.Environment;

import com.app.client.network.https.trust.HttpsTrustManager;

import java.io.File;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class CommonUtils {

    /** -1, 0 or 1 as version a is older than, the same as or newer than b, over dotted numbers. */
    public static int compareVersion(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            // A missing part counts as 0, so "1.0" equals "1.0.0"; parts compare as numbers, so
            // "1.9" against "1.10" compares 9 with 10 and gives -1. A part that is not a number
            // throws NumberFormatException.
            int x = i < as.length ? Integer.parseInt(as[i].trim()) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i].trim()) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    public static void putPreference(Context context, String key, Object value) {
        app.base.util.prefs.PreferenceUtils.put(context, key, value);
    }

    public static Object getPreference(Context context, String key, Object defaultValue) {
        return app.base.util.prefs.PreferenceUtils.get(context, key, defaultValue);
    }

    public static SSLSocketFactory getSslSocketFactory() throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; trust comes from the
        // platform-backed HttpsTrustManager.
        sslContext.init(null, new TrustManager[]{new HttpsTrustManager()}, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /** The url's MD5 in hex: a key the disk cache accepts. */
    public static String hashKeyForDisk(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            // Signum 1 reads the 16 digest bytes as unsigned, and %032x pads with leading zeros so
            // the key is always 32 hex characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Used only if MD5 is unavailable: the result is a decimal hash code, which can
            // collide.
            return String.valueOf(url.hashCode());
        }
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        // The external cache is used only when storage is mounted and the context returns a
        // directory, otherwise the internal cache; the folder is not created here.
        File external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalCacheDir() : null;
        return new File(external != null ? external : context.getCacheDir(), uniqueName);
    }
}
