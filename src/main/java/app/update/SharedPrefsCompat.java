/*
 * Saves a SharedPreferences.Editor with apply when that method can be found, and with commit
 * otherwise.
 */
package app.update;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPrefsCompat {
    /**
     * Looked up once when the class loads; a null value sends every call to commit.
     */
    public static final Method applyMethod = findApplyMethod();

    /**
     * Reflective look up of apply() method on SharedPreferences editor.  If
     * available, we use apply() which performs an asynchronous disk write.
     * Otherwise, we fall back to commit() which is a blocking call.
     */
    private static Method findApplyMethod() {
        try {
            Class cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fall through
        }
        return null;
    }

    public static void applyOrCommit(SharedPreferences.Editor editor) {
        try {
            // If the reflective call throws, control falls through to commit instead of returning.
            if (applyMethod != null) {
                applyMethod.invoke(editor);
                return;
            }
        }
        catch (IllegalArgumentException e) {
            // fall through
        }
        catch (IllegalAccessException e) {
            // fall through
        }
        catch (InvocationTargetException e) {
            //  fall through
        }
        editor.commit();
    }
}
