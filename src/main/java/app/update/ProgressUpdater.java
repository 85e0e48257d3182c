/*
 * Runnable posted to the UI thread for each written chunk; it sets the bar's max and progress,
 * narrowing both long values to int.
 */
package app.update;

import android.widget.ProgressBar;

public final class ProgressUpdater implements Runnable {
	public final ProgressBar progressBar;
	public final long max;
	public final long progress;

	public ProgressUpdater(ProgressBar progressBar, long max, long progress) {
		this.progressBar = progressBar;
		this.max = max;
		this.progress = progress;
	}

	@Override
	public void run() {
		progressBar.setMax((int) max);
		progressBar.setProgress((int) progress);
	}
}
