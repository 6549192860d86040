/*
 * Runs the device-stop step of account recovery: it lists the certificate devices passed in the
 * launching Intent, lets the user toggle which ones to stop, and on confirm runs a background
 * task. Taps in ItemAdapter add to and remove from selectList, and the task reads that list. The
 * task reissues one certificate from the selection, or requests a new one if nothing is selected,
 * then stops the other selected certificates and binds the new pair. On success the server's
 * returned email replaces the one from the Intent and is passed to RegistSuccessActivity.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.BindCertRequest;
import com.tellafen.mail.server.request.DisableCertRequest;
import com.tellafen.mail.server.response.CertDeviceInfo;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.CertManager;
import com.tellafen.mail.util.DateUtil;
import com.tellafen.mail.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DisableCertActivity extends BaseActivity {
	private ListView deviceList;
	private Button registButton;
	private ItemAdapter adapter;
	
	private String email;
	private String fullName;
	private String phoneNumber;
	private String idCard;
	private String checkCode;
	
	private List<CertDeviceInfo> infoList;
	private List<CertDeviceInfo> selectList;
	private CertManager certManager;
	/**
	 * Built once in initTask and reused for every confirm tap, so it always sees the current
	 * selectList.
	 */
	private Task disableTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();
		initContent();
		// initTask must run after initContent so that disableTask exists before anyone can tap the
		// button.
		initTask();
		
		initTitle("设备停用", null);
		confirmQuit = true;
		confirmQuitMessage = "账号找回操作尚未完成，您确定要退出吗？";
	}
	
	@Override
	protected void initLayout() {
		super.initLayout();

		setContentView(R.layout.cert_disable);
		deviceList = (ListView) findViewById(R.id.lv_devices);
		registButton = (Button) findViewById(R.id.bt_regist);
	}
	
	@Override
	protected void initContent() {
		super.initContent();
		
		Intent intent = getIntent();
		
		// 获取用户注册的信息，准备提交服务器
		email = intent.getStringExtra("email");
		fullName = intent.getStringExtra("fullName");
		phoneNumber = intent.getStringExtra("phoneNumber");
		idCard = intent.getStringExtra("idCard");
		checkCode = intent.getStringExtra("checkCode");
		
		
		// 点击确定，下一步
		registButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TaskManager.getManager().trySubmitIfNotRunning(disableTask);
			}
		});
		
		infoList = new ArrayList<CertDeviceInfo>();
		ArrayList<Parcelable> parcelList = getIntent().getParcelableArrayListExtra("deviceList");
		
		// Every element is cast to CertDeviceInfo, so any other Parcelable type in the extra
		// throws ClassCastException here.
		for (int i = 0; i < parcelList.size(); i++) {
			final CertDeviceInfo info = (CertDeviceInfo) parcelList.get(i);
			infoList.add(info);
		}
						
		selectList = new ArrayList<CertDeviceInfo>();
		adapter = new ItemAdapter();
		deviceList.setAdapter(adapter);
						
	}
	
	protected void initTask() {
		disableTask= new Task() {
			private Device certDevice;
			
			@Override
			protected void onBegin() {
				startLoading("处理中，请稍候...");
			}
			
			@Override
			protected int doBackground() throws Exception {
				CertDeviceInfo device = null;
				// Created lazily on the first run and kept for later retries.
				if (certManager == null) {
					certManager = new CertManager(mContext);
				}

				// 选中设备中有效期最晚的证书用于找回
				List<String> disableCNs = new ArrayList<String>();
				Calendar current = null;
				// Tracks the entry with the latest end time; ties keep the earlier entry because
				// only a strictly later time replaces it. For example, with A ending after B, A is
				// reissued and only B's CN is left to stop.
				for (CertDeviceInfo info : selectList) {
					disableCNs.add(info.getCertCN());
					if (device == null) {
						current = DateUtil.getCalendar("yyyy-MM-dd kk:mm:ss", info.getEndTime());
						device = info;
						continue;
					}
					Calendar dateTime = DateUtil.getCalendar("yyyy-MM-dd kk:mm:ss", info.getEndTime());
					if (dateTime.after(current)) {
						current = dateTime;
						device = info;
					}
				}

				if (device != null) {
					certDevice = certManager.doRegain(device.getCertCN(), fullName, phoneNumber, idCard);
					// List.remove(Object) drops only one match, so the loop removes every
					// duplicate of the reissued CN and keeps that certificate from being stopped.
					while (disableCNs.contains(device.getCertCN()))
						disableCNs.remove(device.getCertCN());
				} else {
					certDevice = certManager.doNew(fullName, phoneNumber, idCard);
				}

				//停用其余选中设备的证书
				if (disableCNs.size() > 0) {
					DisableCertRequest disableRequest = new DisableCertRequest();
					disableRequest.setCheckCode(checkCode);
					disableRequest.setDisableCNs(StringUtil.getListString(disableCNs));
					ServerManager.getManager(mContext).disableCert(disableRequest);
				}

				//绑定证书
				BindCertRequest bindRequest = new BindCertRequest();

				// Only the first signing and the first encryption certificate of the device are
				// bound.
				Cert signCert = certDevice.getSignCert(0);
				Cert cryptCert = certDevice.getEncryptCert(0);
				
				// The CN sent to the server comes from the GIVENNAME item of the signing
				// certificate's subject, not from the device list.
				bindRequest.setCertCN(signCert.getSubjectDN().getItem("GIVENNAME", 0));
				bindRequest.setSignCert(signCert.getCertB64());
				bindRequest.setCryptCert(cryptCert.getCertB64());
				bindRequest.setCheckCode(checkCode);
				
				// Overwrites the email field, which onSuccess then forwards.
				email = ServerManager.getManager(mContext).bindCert(bindRequest);
				
				return RESULT_SUCCESS;
			}
			
			@Override
			protected void onSuccess() {
				stopLoading();
				
				Intent intent = new Intent(mContext, RegistSuccessActivity.class);
				intent.putExtra("email", email);
				startAnimActivity(intent, 1);
				finish();
			}
			
			@Override
			protected void onException(Exception e) {
				stopLoading();
				// The activity stays open after the message, so the user can change the selection
				// and tap again.
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
				
			}
		};
	}
	
	class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return infoList.size();
		}

		@Override
		public Object getItem(int position) {
			return infoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id, because the items have no other identifier.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so each redraw
			// reads the selection from the info object itself.
			View view = getLayoutInflater().inflate(R.layout.device_item, null);
			final CertDeviceInfo info = infoList.get(position);
						
			LinearLayout layout = (LinearLayout)view.findViewById(R.id.ll_device);
			ImageView stopImage = (ImageView) view.findViewById(R.id.iv_stop);
			TextView deivceText = (TextView) view.findViewById(R.id.tv_device);
			
			deivceText.setText(info.getDeviceModel());
						
			if (info.isSelected()) {
				layout.setBackgroundResource(R.drawable.device_selected);
				stopImage.setVisibility(View.VISIBLE);
			} else {
				layout.setBackgroundResource(R.drawable.device_unselect);
				stopImage.setVisibility(View.GONE);
			}
						
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list and the flag are toggled together so the task's selectList matches
					// what is drawn; notifyDataSetChanged then redraws every row with the new
					// state.
					if (info.isSelected()) {
						selectList.remove(info);
						info.setSelected(false);
					} else {
						selectList.add(info);
						info.setSelected(true);
					}
					
					adapter.notifyDataSetChanged();
				}
			});
		
			return view;
		}
	}

}
