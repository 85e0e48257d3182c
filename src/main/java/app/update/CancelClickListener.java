/*
 * Handles the dialog's cancel button: with the ignore box ticked it stores the version under
 * apk_version, which makes checkVersion skip that version, then it dismisses.
 */
package app.update;

import android.app.Dialog;
import android.view.View;

import app.base.core.AppState;
import shared.common.util.tools.CommonUtils;

public final class CancelClickListener implements View.OnClickListener {
	public final boolean[] ignoreFlags;
	public final String version;
	public final Dialog dialog;

	public CancelClickListener(boolean[] ignoreFlags, String version, Dialog dialog) {
		this.ignoreFlags = ignoreFlags;
		this.version = version;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (ignoreFlags[0]) {
			CommonUtils.putPreference(AppState.context, "apk_version", version);
		}
		dialog.dismiss();
	}
}
