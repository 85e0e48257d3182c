/*
 * Closes a progress dialog and, when asked, opens the system installer on a downloaded package
 * file. The dialog is dismissed whether or not an install follows, and being a Runnable lets the
 * caller pick the thread that runs it.
 */
package app.update;

import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public final class DownloadCompleteRunnable implements Runnable {
	public final AppCompatActivity activity;
	public final Dialog dialog;
	public final boolean shouldInstall;
	public final String path;

	public DownloadCompleteRunnable(AppCompatActivity activity, Dialog dialog, boolean shouldInstall, String path) {
		this.activity = activity;
		this.dialog = dialog;
		this.shouldInstall = shouldInstall;
		this.path = path;
	}

	@Override
	public void run() {
		dialog.dismiss();
		if (shouldInstall) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The file goes out as a content URI under the package name plus ".provider", which
			// must match a FileProvider the app declares; the read grant lets the installer open
			// it.
			intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path)),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		}
	}
}
