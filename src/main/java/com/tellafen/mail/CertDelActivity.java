/*
 * Shows the device's signing certificates as rows with a name, a validity range and a button
 * label. initContent binds the data list to a SimpleAdapter and submits listCertTask. Its
 * doBackground does no work and reports success, so the listing is built in onSuccess from the
 * ProviderManager, and the adapter is then told to refresh.
 */
package com.tellafen.mail;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertDelActivity extends ConfigActivity {
	private ListView menuList ;
	private TextView titleTV;
	private TextView descriptTV;
	private Button delBtn;
	private Button enableBtn;
	private String[] certCNs;
	private SimpleAdapter adapter;
	/**
	 * Each map uses the keys title, info and enableBtn, which are bound to tv_title,
	 * tv_description and enableBtn in cert_del_item.
	 */
	List<Map<String, String>> data;
	private ProviderManager mProvidermanager;
	
	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.activity_cert_del);
		menuList = (ListView)findViewById(R.id.lv_menu);
		initTitle("证书查看", "设置");
	}

	@Override
	protected void initContent() {
		super.initContent();
		data = new ArrayList<Map<String, String>>();
		adapter = new SimpleAdapter(this,data,R.layout.cert_del_item,new String[]{"title","info","enableBtn"},new int[]{R.id.tv_title,R.id.tv_description,R.id.enableBtn});
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Item clicks are only logged.
				Log.d("mail","position:"+position);
			}
		});
		TaskManager.getManager().submit(listCertTask);
	}
	
	private String[] certType;
	

	
	Task listCertTask = new Task() {
		
		@Override
		protected void onBegin() {
			startLoading("正在验证您的数字证书...");
			
		}

		@Override
		protected int doBackground() {
			
			return RESULT_SUCCESS;
		}
		
		
		
		protected void onSuccess() {
			super.onSuccess();
			try{
				stopLoading();
				mProvidermanager = ProviderManager.Factory.getInstance(CertDelActivity.this);
				// Reuses the factory instance if it is already initialized; otherwise
				// getProviderManager loads and initializes the providers.
				if (!mProvidermanager.isInited()){
					mProvidermanager = getProviderManager();
				}
				BigInteger loginedId=mApplication.getUserContext().getSignCert().getSerialNumber();
				
				for (int i = 0; i < mProvidermanager.getSignCertCount(); i++) {
					Cert cert = mProvidermanager.getSignCert(i);
					Map<String, String> map = new HashMap<String, String>();
					BigInteger certId=cert.getSerialNumber();
					String dn_cn = cert.getSubjectDN().getItem("CN", 0);
					String dn_gn = cert.getSubjectDN().getItem("GIVENNAME",0);
					// The GIVENNAME replaces the CN when the CN is null or empty, or when the
					// GIVENNAME is longer; for example, CN "AB" with GIVENNAME "ABCD" shows
					// "ABCD".
					if (dn_cn == null || dn_cn.equals("")
							|| (dn_gn != null && dn_gn.length() > dn_cn
									.length())) {
						dn_cn = dn_gn;
					}
					Date end = cert.getNotAfter();
					Date start = cert.getNotBefore();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String title;
					// Matches when both ids are the same reference, including both null, or when
					// they are equal by value; the matching certificate is marked as the one in
					// use for login.
					if(certId==loginedId || (certId!=null && certId.equals(loginedId))){
						title=dn_cn+"(正在使用该证书登录)";
					}else{	
						// Other certificates are labelled with the kind of device that holds them.
						title=dn_cn+"(该手机"+loadDeviceType(cert.getContainer().getDevice().getDeviceInfo())+")";
					}
					map.put("title",title);
					map.put("info", sdf.format(start) + "到"
							+ sdf.format(end));
					map.put("enableBtn", "禁用");
					data.add(map);
				}
			}catch(Exception e){
				// A failure stops the loop, but rows already added stay, and notifyDataSetChanged
				// still runs.
				Log.e("mail", "list cert failed", e);
			}
			
			
			adapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onError(int error, String message) {
			stopLoading();
		}
		
		
		/**
		 * 将设备类型转换为证书类型描述
		 */
		protected String loadDeviceType(Device.DeviceInfo info) {
			String type = info.getType();
			
			switch (type) {
			case "file":
				type = "文件证书";
				break;
			case "pkcs11":
				type = "SD卡证书";
				break;
			case "lmblue":
				type = "蓝牙证书";
				break;
			case "lmkj":
				type = "OTG证书";
				break;
			case "audio":
				type = "音频证书";
				break;
			default:
				break;
			}
			
			return type;
		}

	};
}
