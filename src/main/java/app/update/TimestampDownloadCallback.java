package app.update;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Toast;

import b.b.a.m;
import e.J;
import e.L;

import java.io.IOException;
import java.io.InputStream;

import support.text.format.builder.StringBuilders;

public final class TimestampDownloadCallback implements e.g_2 {
	public final m activity;
	public final Dialog dialog;
	public final ProgressBar progressBar;

	public TimestampDownloadCallback(m activity, Dialog dialog, ProgressBar progressBar) {
		this.activity = activity;
		this.dialog = dialog;
		this.progressBar = progressBar;
	}

	@Override
	public void a(e.f_2 call, J response) {
		L responseBody = response.g;
		InputStream inputStream = responseBody.i();
		String fileName = StringBuilders.of("").append(System.currentTimeMillis()).toString();
		String path = Environment.getExternalStorageDirectory() + "/" + fileName;
		UpdateManager.writeStreamToFile(activity, dialog, progressBar, inputStream, path, responseBody.j(), false);
	}

	@Override
	public void a(e.f_2 call, IOException e) {
		Looper.prepare();
		Toast.makeText(activity, "连接超时", Toast.LENGTH_SHORT).show();
		dialog.dismiss();
		Looper.loop();
	}
}
