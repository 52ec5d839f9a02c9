/*
 * Owns one progress dialog for an activity, created lazily and reused until onDestroy clears it.
 * Every dialog operation is posted through runOnUiThread, and the fields are volatile because the
 * public methods can be called from other threads. onPause hides the dialog and onResume shows it
 * again.
 */
package com.galnevel.asfedash;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.util.Log;

class Progress extends ContextWrapper {

	private static final String LOG_TAG = "Progress";

	private final Activity activity;
	private volatile ProgressDialog progressDialog;
	private volatile DialogInterface.OnCancelListener onCancelListener;
	/** Whether the dialog was showing when onPause hid it, so a cancelled one stays closed. */
	private volatile boolean showOnResume;

	public Progress(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * bodyText is a string resource id; the first call creates a cancelable, indeterminate dialog
	 * with the current cancel listener, and later calls replace the message and reshow it if
	 * hidden.
	 */
	public void showProgress(final int bodyText) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final String message = getString(bodyText);
				Log.i(LOG_TAG, message);

				if (progressDialog == null) {
					final String title = getString(R.string.dashboard_progress_title);
					final boolean indeterminate = true;
					final boolean cancelable = true;
					progressDialog = ProgressDialog.show(activity, title, message, indeterminate, cancelable,
							onCancelListener);
				} else {
					progressDialog.setMessage(message);
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
			}
		});
	}

	public void onResume() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && showOnResume) {
					progressDialog.show();
				}
			}
		});
	}

	public void onPause() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					// Visibility is read before hiding, and the dialog is hidden rather than
					// dismissed so the same instance comes back on resume; any Throwable from hide
					// is logged and swallowed.
					showOnResume = progressDialog.isShowing();
					try {
						progressDialog.hide();
					} catch (Throwable t) {
						Log.w(Application.LOG_TAG, "Swallowing an error during progress hide: " + t);
					}
				}
			}
		});
	}

	public void onDestroy() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Clearing the field makes the next showProgress build a new dialog.
					progressDialog = null;
				}
			}
		});
	}

	public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
		// Storing the listener first means a dialog created later by showProgress picks it up,
		// while the posted runnable updates a dialog that already exists.
		this.onCancelListener = listener;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setOnCancelListener(listener);
				}
			}
		});
	}
}
