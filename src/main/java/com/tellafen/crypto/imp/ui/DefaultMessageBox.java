/*
 * Shows an alert with a title, message, optional icon and OK/Cancel buttons, then blocks the
 * caller until the user answers and returns the answer as a button id. doModal configures a
 * builder and posts the dialog's creation to UIThread as a UIOperation, waiting for it to
 * complete. A button click or a cancel completes that operation with the result.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;

import com.tellafen.crypto.MessageBox;

public class DefaultMessageBox extends MessageBox implements OnClickListener {

	/**
	 * These equal AlertDialog.BUTTON_NEGATIVE and BUTTON_POSITIVE, so the buttonId passed to
	 * onClick can be returned directly and compared with these constants.
	 */
	public static final int BUTTON_CANCEL = -2;
	public static final int BUTTON_OK = -1;

	private AlertDialog.Builder builder;
	private UIOperation op;

	public DefaultMessageBox() {
	}

	public DefaultMessageBox(Context context, String title, String message,
			int[] buttons) {
		super(context, title, message, buttons);
	}

	public DefaultMessageBox(Context context, String title, String message,
			int[] buttons, Drawable drawable) {
		super(context, title, message, buttons, drawable);
	}

	@Override
	public int doModal() {
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (drawable != null)
			builder.setIcon(drawable);
		// Values other than the two constants add no button, and an empty array leaves a dialog
		// that can only be closed by cancelling.
		for (int b : buttons) {
			if (b == BUTTON_CANCEL)
				builder.setNegativeButton("取消", this);
			else if (b == BUTTON_OK)
				builder.setPositiveButton("确定", this);
		}
		// Dismissing the alert without a button (e.g. the back key) returns BUTTON_CANCEL.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				UIOperation.completeOperation(DefaultMessageBox.this.op,
						Integer.valueOf(DefaultMessageBox.BUTTON_CANCEL));
			}
		});

		op = new UIOperation() {
			@Override
			public void doOperation() {
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		};

		UIOperation.doOperation(op,true);
		// The result is the Integer given to completeOperation: -1 for OK, -2 for Cancel or
		// dismissal.
		return ((Integer) op.getResult()).intValue();
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonId) {
		UIOperation.completeOperation(op, Integer.valueOf(buttonId));
	}
}
