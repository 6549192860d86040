/*
 * Shows a progress dialog on UIThread and updates it from the calling worker thread. beginProgress
 * blocks until the dialog has been configured and shown. doProgress posts step updates without
 * waiting, and only while the dialog is showing. endProgress dismisses the dialog and clears it so
 * the next beginProgress builds a new one. Calls are expected in the order begin, any number of
 * steps, then end.
 */
package com.tellafen.crypto.imp.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.tellafen.crypto.Progress;
import com.tellafen.crypto.util.LogUtil;

public class DefaultProgress implements Progress {

	private ProgressDialog dialog;
	private Context context;
	private UIOperation op;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Creates the dialog lazily and reuses it until endProgress clears the field.
	 */
	public ProgressDialog getDialog() {
		if (dialog == null)
			dialog = new ProgressDialog(context);
		return dialog;
	}

	@Override
	public void beginProgress(String title, String msg, int max) {
		op = new UIOperation() {
			@Override
			public void doOperation() {
				try {
					// Made on the UI thread, so that dismiss() from any thread reaches that thread.
					getDialog();
					dialog.setTitle((String) getParam("title"));
					dialog.setMessage((String) getParam("msg"));
					dialog.setMax((Integer) getParam("max"));
					// A positive max gives a horizontal bar: with max 100, a step of 40 fills 40
					// percent. Zero or a negative max gives an indeterminate spinner instead.
					if (dialog.getMax() > 0) {
						dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dialog.setIndeterminate(false);
					} else {
						dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						dialog.setIndeterminate(true);
					}
					LogUtil.debug("progress", "show progress "+(String) getParam("msg")+" ,max:"+getParam("max"));
					dialog.show();
				} catch (Exception e) {
					LogUtil.debug("progress", "show progress with exception:"+e.getMessage());
				}
				// Completed even after a failed show, so beginProgress is still released.
				UIOperation.completeOperation(this, Boolean.TRUE);
			}
		};
		op.setParam("title", title);
		op.setParam("msg", msg);
		op.setParam("max", max);
		UIOperation.doOperation(op, true);
	}

	@Override
	public void doProgress(int step) {
		// Updates are skipped once the dialog is no longer showing, and they are posted without
		// waiting so the worker is not held on every step.
		if (dialog.isShowing()) {
			op = new UIOperation() {
				@Override
				public void doOperation() {
					LogUtil.debug("progress", "set progress "+op.getParam("step"));
					try {
						LogUtil.debug("progress", getParam("step").toString());
						dialog.setProgress((Integer) getParam("step"));
					} catch (Exception e) {
					}
				}
			};
			op.setParam("step", step);
			UIOperation.doOperation(op);
		}
	}

	@Override
	public void endProgress() {
		dialog.dismiss();
		// Clearing the field makes getDialog build a fresh dialog for the next beginProgress.
		dialog = null;
	}
}
