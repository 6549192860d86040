/*
 * Asks the user to choose one device from a list in a modal dialog and returns its index in that
 * list, or throws CancelException. The flow matches certificate selection: select builds the
 * radios with createView and blocks in ModalDialog.doModal. onClick or onKey then set canceled and
 * wake it. setContext must be called before select.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.exception.CancelException;

import java.util.List;

public class DefaultDeviceSelect implements DeviceSelect, OnClickListener, OnKeyListener {

	private Context context;
	private ModalDialog md;
	private RadioGroup group;
	private boolean canceled;
	private String title = "选择设备";

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Makes one radio button per device, labelled with its name, in list order, with only the
	 * first checked. Unlike the certificate list there is no scroll view, so a long list may not
	 * fit the dialog.
	 */
	public View createView(List<Device> devices) {
		LinearLayout root = new LinearLayout(context);
		root.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		root.setOrientation(LinearLayout.VERTICAL);

		RadioGroup rg = new RadioGroup(context);
		rg.setOrientation(LinearLayout.VERTICAL);

		int index = 0;
		for (Device d : devices) {
			RadioButton rb = new RadioButton(context);
			rb.setText(d.getName());
			rg.addView(rb);
			if (index == 0)
				rb.setChecked(true);
			else
				rb.setChecked(false);
			index++;
		}

		group = rg;
		root.addView(rg);

		return root;
	}

	@Override
	public int select(List<Device> devices) throws CancelException {
		md = new ModalDialog(context, title, createView(devices));
		md.getBuilder().setPositiveButton("确定", this);
		md.getBuilder().setNegativeButton("取消", this);
		md.getBuilder().setOnKeyListener(this);
		md.doModal();
		
		// The flag was written by onClick or onKey just before they released doModal.
		if (canceled)
			throw new CancelException();

		// The position of the checked child is the device index, for example 0 when the user
		// confirms at once. An empty list leaves nothing checked and ends in CancelException.
		int count = group.getChildCount();
		for (int i = 0; i < count; i++) {
			RadioButton rb = (RadioButton) group.getChildAt(i);
			if (rb.isChecked())
				return i;
		}
		throw new CancelException();
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonId) {
		// The negative button and any other id are treated as cancel.
		if (buttonId == AlertDialog.BUTTON_POSITIVE)
			canceled = false;
		else
			canceled = true;
		md.notifyDoModalToComplete();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			canceled = true;
			md.notifyDoModalToComplete();
		}
		// false keeps the dialog's own back-key handling in addition to waking the caller.
		return false;
	}
}
