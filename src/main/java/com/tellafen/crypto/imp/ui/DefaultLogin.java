/*
 * Shows a modal password prompt for a device or certificate container and then logs in with the
 * entered password. When layoutId is non-zero the view is inflated from that layout and its
 * password field is found by passwordEditId. Otherwise createView builds a table showing either
 * the certificate's CN and validity or the device name, above a password row. login blocks in
 * ModalDialog until onClick or onKey records canceled, then reads passwordEdit, which createView
 * has just assigned. setContext must precede login.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

public class DefaultLogin implements Login, OnClickListener,OnKeyListener {

	private Context context;
	private ModalDialog md;
	private boolean canceled;
	private EditText passwordEdit;
	
	/**
	 * 0 selects the built-in table view; any other value is inflated as a layout resource.
	 */
	private int layoutId = 0;
	private int passwordEditId;
	private String title;

	public DefaultLogin() {
		title = "数字证书登录";
	}

	public DefaultLogin(String title) {
		this.title = title;
	}

	/**
	 * passwordEditId must identify an EditText inside the layout, because createView casts the
	 * found view and login reads its text.
	 */
	public DefaultLogin(String title, int layoutId, int passwordEditId) {
		this.title = title;
		this.layoutId = layoutId;
		this.passwordEditId = passwordEditId;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * createView assigns passwordEdit in both of its branches, so a field set here is replaced
	 * whenever login runs.
	 */
	public void setPasswordEdit(EditText passwordEdit) {
		this.passwordEdit = passwordEdit;
	}

	// 返回自定义的登录界面
	public View createView(Device device, Container c) {
		View view;
		if (layoutId != 0) {
			LayoutInflater li = LayoutInflater.from(context);
			view = li.inflate(layoutId, null);
			passwordEdit = (EditText) view.findViewById(passwordEditId);
		} else {
			TableLayout root = new TableLayout(context);
			root.setLayoutParams(new TableLayout.LayoutParams(-1, -1));
			root.setPadding(20, 10, 20, 10);

			// A container takes precedence: the device row is shown only when no container is
			// given.
			if(c != null){
				Cert cert=null;
				try{
					// Tries getCert(true) first and falls back to getCert(false) if that throws.
					// If both fail, cert stays null and no certificate rows are added.
					cert = c.getCert(true);
				}catch(Exception e){
					try{
						cert = c.getCert(false);
					}catch(Exception ee){}
				}
				
				if(cert != null){
					String cn = cert.getSubjectDN().getItem("CN", 0);
					// A DN without a CN item skips only this row; the validity row below is still
					// added.
					if (cn != null) {
						TableRow trCN = new TableRow(context);
						trCN.setPadding(0, 5, 0, 0);
						
						TextView tv1 = new TextView(context);
						tv1.setText("证    书:");
						tv1.getPaint().setTextSize(20);
						
						TextView tv2 = new TextView(context);
						tv2.setText(cn);
						tv2.getPaint().setTextSize(20);
						
						trCN.addView(tv1);
						trCN.addView(tv2);
						root.addView(trCN);
					}
					
					String notBefore = cert.getNotBeforeDateString();
					String notAfter = cert.getNotAfterDateString();

					TableRow trTime = new TableRow(context);
					trTime.setPadding(0, 5, 0, 0);

					TextView tv3 = new TextView(context);
					tv3.setText("有效期:");
					tv3.getPaint().setTextSize(20);

					TextView tv4 = new TextView(context);
					// Shows the two date strings joined by a separator, start date first.
					tv4.setText(notBefore + " 至  " + notAfter);
					tv4.getPaint().setTextSize(20);

					trTime.addView(tv3);
					trTime.addView(tv4);
					root.addView(trTime);
				}
			}else if(device != null){
				TableRow trDevice = new TableRow(context);
				trDevice.setPadding(0, 5, 0, 0);
				
				TextView tvd1 = new TextView(context);
				tvd1.setText("设    备:");
				tvd1.getPaint().setTextSize(20);
				
				TextView tvd2 = new TextView(context);
				tvd2.setText(device.getName()+"　　　　");
				tvd2.getPaint().setTextSize(20);
				
				trDevice.addView(tvd1);
				trDevice.addView(tvd2);
				root.addView(trDevice);
			}

			TableRow tr1 = new TableRow(context);
			tr1.setPadding(0, 5, 0, 0);
			TextView tv = new TextView(context);
			tv.setText("密    码:");
			tv.getPaint().setTextSize(20);
			EditText et = new EditText(context);
			// The password variation masks the typed characters.
			et.setInputType(EditorInfo.TYPE_CLASS_TEXT| EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
			passwordEdit = et;
			tr1.addView(tv);
			tr1.addView(et);
			root.addView(tr1);

			view = root;
		}
		return view;
	}

	@Override
	public void login(Device device, Container container) throws LoginException,ConnectionException {
		md = new ModalDialog(context, title, createView(device,container));
		md.getBuilder().setPositiveButton("确定", this);
		md.getBuilder().setNegativeButton("取消", this);
		md.getBuilder().setOnKeyListener(this);
		md.doModal();
		// Cancelling surfaces as a LoginException caused by CancelException, so callers handle a
		// single checked exception type.
		if (canceled)
			throw new LoginException(new CancelException());

		String password = passwordEdit.getText().toString();
		// With a container, the password goes to the container's device; otherwise it goes to the
		// device passed in.
		if(container!=null)
			container.getDevice().login(password);
		else
			device.login(password);
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonId) {
		// Only the positive button confirms; every other button cancels.
		if (buttonId == AlertDialog.BUTTON_POSITIVE)
			canceled = false;
		else
			canceled = true;
		md.notifyDoModalToComplete();
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// The back key cancels and wakes login, but returning false lets the dialog also handle
		// the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			canceled = true;
			md.notifyDoModalToComplete();
		}
		return false;
	}
}
