/*
 * Mirrors the ignore checkbox into ignoreFlags[0], which the cancel, confirm and browser listeners
 * read when clicked.
 */
package app.update;

import android.widget.CompoundButton;

public final class IgnoreCheckListener implements CompoundButton.OnCheckedChangeListener {
	public final boolean[] ignoreFlags;

	public IgnoreCheckListener(boolean[] ignoreFlags) {
		this.ignoreFlags = ignoreFlags;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			ignoreFlags[0] = true;
		} else {
			ignoreFlags[0] = false;
		}
	}
}
