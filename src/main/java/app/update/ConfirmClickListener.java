/*
 * Handles the dialog's confirm button: it applies the ignore choice, dismisses the dialog, then
 * starts the APK download unless the app lacks permission to install packages.
 */
package app.update;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import app.base.core.AppState;
import shared.common.util.tools.CommonUtils;

public final class ConfirmClickListener implements View.OnClickListener {
	public final boolean[] ignoreFlags;
	public final String version;
	public final Dialog dialog;
	public final AppCompatActivity activity;
	public final String json;

	public ConfirmClickListener(boolean[] ignoreFlags, String version, Dialog dialog, AppCompatActivity activity, String json) {
		this.ignoreFlags = ignoreFlags;
		this.version = version;
		this.dialog = dialog;
		this.activity = activity;
		this.json = json;
	}

	@Override
	public void onClick(View v) {
		if (ignoreFlags[0]) {
			CommonUtils.putPreference(AppState.context, "apk_version", version);
		}
		dialog.dismiss();
		String packageName = activity.getPackageName();
		// From API 26 on, installing needs the per-app unknown-sources grant; without it the user
		// is sent to that settings page for this package and this click starts no download.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			boolean flag =
					activity.getApplicationContext().getPackageManager().canRequestPackageInstalls();
			if (!flag) {
				// request permission
				Uri packageUri = Uri.parse("package:" + packageName);
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
				// Request code 10086 identifies this request in the activity's result callback.
				activity.startActivityForResult(intent, 10086);
			} else {
				UpdateManager.downloadApk(activity, json);
			}
		} else {
			UpdateManager.downloadApk(activity, json);
		}
	}
}
