/*
 * OkHttp callback that saves the response body to external storage under a name made from the
 * current time in milliseconds, then hands it to writeStreamToFile without installing. An
 * unsuccessful response is closed and the dialog dismissed on the UI thread, and a failed call
 * shows a failure message.
 */
package app.update;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

public final class TimestampDownloadCallback implements okhttp3.Callback {
	public final AppCompatActivity activity;
	public final Dialog dialog;
	public final ProgressBar progressBar;

	public TimestampDownloadCallback(AppCompatActivity activity, Dialog dialog, ProgressBar progressBar) {
		this.activity = activity;
		this.dialog = dialog;
		this.progressBar = progressBar;
	}

	@Override
	public void onResponse(okhttp3.Call call, Response response) {
		if (!response.isSuccessful()) {
			response.close();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
			return;
		}
		ResponseBody responseBody = response.body();
		InputStream inputStream = responseBody.byteStream();
		// Millisecond names keep downloads started at different moments from writing the same
		// file.
		String fileName = String.valueOf(System.currentTimeMillis());
		String path = Environment.getExternalStorageDirectory() + "/" + fileName;
		// false is passed as shouldInstall, unlike NamedDownloadCallback.
		UpdateManager.writeStreamToFile(activity, dialog, progressBar, inputStream, path, responseBody.contentLength(), false);
	}

	@Override
	public void onFailure(okhttp3.Call call, IOException e) {
		UpdateManager.showDownloadFailure(activity, dialog, "连接超时");
	}
}
