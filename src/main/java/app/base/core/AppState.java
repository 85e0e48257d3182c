/*
 * Holds static fields that any class reads or sets directly; each starts null or false until
 * assigned.
 */
package app.base.core;

import android.content.Context;

/** App-wide state: the application's context, the login flag and whether the update dialog was shown. */
public class AppState {

    public static Context context;
    public static boolean loggedIn;
    public static boolean updateDialogShown;
}
