/*
 * Robolectric tests of StartActivity's first-run agreement dialog and of its login check. They
 * rely on the AIH_DATA preferences (FIRST_START, PERSONINFO, TOKEN) and on the statics App.api,
 * App.shareHelper and AppState.loggedIn, which setUp resets because statics outlive a single test.
 */
package cn.calrirel.aih.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;


import app.base.core.AppState;
import cn.calrirel.aih.App;
import cn.calrirel.aih.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Uses the same preferences name the tests expect the activity to write, so the test can
        // both read and seed what it stores.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("AIH_DATA", Context.MODE_PRIVATE);
        AppState.loggedIn = false;
        App.api = null;
        App.shareHelper = null;
    }

    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private Class<?> next(StartActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    @Test
    public void firstStartAgreeEntersMainAndNextStartSkipsDialog() {
        StartActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.but_ok).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(preferences.getBoolean("FIRST_START", true));
        assertNotNull(App.api);
        assertEquals(MainActivity.class, next(activity));
        assertTrue(activity.isFinishing());

        ShadowDialog.reset();
        // Cleared so the later assertion proves that the second start sets App.api again without
        // showing the dialog.
        App.api = null;
        StartActivity later = start();
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(App.api);
        // On a later start MainActivity is not entered at once; two seconds of idled main-looper
        // time let the delayed start happen.
        assertNull(next(later));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(MainActivity.class, next(later));
    }

    @Test
    public void exitClosesWithoutEnteringAndLinksOpenTheirScreens() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The two links in the dialog open the agreement and privacy screens while the dialog
        // stays up.
        dialog.findViewById(R.id.YongHu).performClick();
        assertEquals(ProtocolActivity.class, next(activity));
        // Takes the activity through the lifecycle of a return from another screen, to prove the
        // same dialog instance is still shown rather than a new one.
        controller.pause().stop().restart().start().resume(); // back from the agreement
        assertSame(dialog, ShadowDialog.getLatestDialog());
        dialog.findViewById(R.id.YinSi).performClick();
        assertEquals(PrivacyActivity.class, next(activity));
        // Declining closes the dialog and finishes the activity without entering MainActivity or
        // clearing FIRST_START.
        dialog.findViewById(R.id.but_return).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertNull(next(activity));
        assertTrue(preferences.getBoolean("FIRST_START", true));
    }

    private void checkLogin(String personInfo, long expiresInMillis) {
        // The expiration is local time in yyyy-MM-dd HH:mm:ss, offset from now, so a negative
        // offset gives a token that has already expired.
        String expiration = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + expiresInMillis));
        // FIRST_START false skips the dialog, and the TOKEN JSON carries accessToken and
        // tokenExpiration.
        preferences.edit().putBoolean("FIRST_START", false).putString("PERSONINFO", personInfo)
                .putString("TOKEN", "{\"accessToken\":\"abc\",\"tokenExpiration\":\"" + expiration + "\"}").commit();
        AppState.loggedIn = false;
        StartActivity activity = start();
        // Called directly so the check runs now rather than after the start delay; MainActivity is
        // entered whatever the outcome.
        activity.checkLoginAndEnter();
        assertEquals(MainActivity.class, next(activity));
    }

    @Test
    public void loginCheckFollowsTheToken() {
        checkLogin("{\"dlzh\":\"u1\"}", 3600_000L);
        // A token still valid for an hour, together with stored person info, counts as logged in.
        assertTrue(AppState.loggedIn);

        // Empty person info leaves the user logged out but keeps the token.
        checkLogin("", 3600_000L);
        assertFalse(AppState.loggedIn);
        assertFalse(preferences.getString("TOKEN", "").isEmpty());

        // An expiration an hour in the past logs out and clears TOKEN to an empty string.
        checkLogin("{\"dlzh\":\"u1\"}", -3600_000L);
        assertFalse(AppState.loggedIn);
        assertEquals("", preferences.getString("TOKEN", null));
    }
}
