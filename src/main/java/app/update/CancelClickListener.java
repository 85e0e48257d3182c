package app.update;

import android.app.Dialog;
import android.view.View;

import app.base.core.App2;
import shared.common.util.tools.BitmapUtils;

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
			BitmapUtils.putPreference(App2.context, "apk_version", version);
		}
		dialog.dismiss();
	}
}
