/*
 * Handles the update dialog's browser button: it opens url with an ACTION_VIEW intent, stores the
 * offered version under apk_version if the ignore box was ticked, and closes the dialog.
 */
package app.update;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import app.base.core.AppState;
import shared.common.util.tools.CommonUtils;

public final class BrowserClickListener implements View.OnClickListener {
	public final String url;
	public final AppCompatActivity activity;
	public final boolean[] ignoreFlags;
	public final String version;
	public final Dialog dialog;

	public BrowserClickListener(String url, AppCompatActivity activity, boolean[] ignoreFlags, String version, Dialog dialog) {
		this.url = url;
		this.activity = activity;
		this.ignoreFlags = ignoreFlags;
		this.version = version;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		activity.startActivity(intent);
		// ignoreFlags is the one-element array that IgnoreCheckListener writes, read at click time
		// so it reflects the checkbox's latest state.
		if (ignoreFlags[0]) {
			CommonUtils.putPreference(AppState.context, "apk_version", version);
		}
		dialog.dismiss();
	}
}
