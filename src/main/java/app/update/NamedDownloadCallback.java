/*
 * OkHttp callback that saves the APK response under apkName in the external storage root and asks
 * writeStreamToFile to install it. A failed response, a missing name or a path outside the root
 * closes the stream and dismisses the dialog on the UI thread. A failed call shows a failure
 * message instead.
 */
package app.update;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class NamedDownloadCallback implements okhttp3.Callback {
	public final AppCompatActivity activity;
	public final Dialog dialog;
	public final ProgressBar progressBar;
	public final String apkName;

	public NamedDownloadCallback(AppCompatActivity activity, Dialog dialog, ProgressBar progressBar, String apkName) {
		this.activity = activity;
		this.dialog = dialog;
		this.progressBar = progressBar;
		this.apkName = apkName;
	}

	@Override
	public void onResponse(okhttp3.Call call, Response response) {
		ResponseBody responseBody = response.body();
		InputStream inputStream = responseBody.byteStream();
		File base = Environment.getExternalStorageDirectory();
		String file = base + "/" + apkName;
		// Comparing canonical paths refuses names that leave the root, such as ../x.
		if (!response.isSuccessful() || apkName == null || !isInside(base, new File(file))) {
			try {
				inputStream.close();
			} catch (IOException ignored) {
				// ignored
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
			return;
		}
		// contentLength is -1 when the server sends no length, and that value becomes the progress
		// bar's maximum.
		UpdateManager.writeStreamToFile(activity, dialog, progressBar, inputStream, file, responseBody.contentLength(), true);
	}

	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Appending the separator stops a sibling directory such as /sdcard2 from matching a
			// base of /sdcard.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onFailure(okhttp3.Call call, IOException e) {
		UpdateManager.showDownloadFailure(activity, dialog, "连接超时");
	}
}
