/*
 * Connects this provider to the vendor SDK. initialize loads the SDK library with the Bluetooth or
 * OTG driver, chosen by the configured communicateType. listDevices enumerates the connected
 * tokens and wraps each name in a DeviceLmkj that carries the configured authorization code and
 * application name. setContext must be called before initialize, because both the Bluetooth
 * service lookup and SOF_LoadLibrary use the stored Context. listDevices returns an empty list
 * unless initialize has succeeded, and finalize clears that flag again.
 */
package com.tellafen.crypto.imp.lmkj;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.util.ArrayList;
import java.util.List;

/**
 * 代表龙脉科技版本驱动的厂商
 *
 */
public class ProviderLmkj extends ProviderBase{
	private Context context;
	private ProviderConfigLmkj config;
	@Override
	public ProviderConfigLmkj getConfig(){
		return config;
	}
	public ProviderLmkj(ProviderConfigLmkj config){
		this.config=config;
	}
	@Override
	public void setContext(Context context) {
		this.context=context;
	}
	@Override
	public Context getContext() {
		return context;
	}
	
	@Override
	public boolean initialize() {
			// The flag is cleared first, so any early return or exception leaves the provider
			// marked uninitialized.
			this.setInitialized(false);
			try {
				if(config.getCommunicateType().equals("bluetooth")) {//判断通信类型是否是蓝牙
					// On API level 18 and above, a device with no Bluetooth adapter fails here. On
					// lower levels this check is skipped and the library is loaded directly.
					if (Build.VERSION.SDK_INT >= 18){
						// 获取蓝牙适配器
						BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter mBluetoothAdapter  = bluetoothManager.getAdapter();
						if (mBluetoothAdapter == null)
							return false;

						// If Bluetooth is off, the system request to enable it is started, and
						// initialization goes on without waiting for the user's answer.
						if (!mBluetoothAdapter.isEnabled()) {
							if (!mBluetoothAdapter.isEnabled()){//确保蓝牙已经打开
								Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								context.startActivity(enableBtIntent);
							}
						}
					}
					
					//蓝牙初始化
					int rtn = SOF_DeviceLib.SOF_LoadLibrary(context, "1","mToken K5","com.longmai.security.plugin.driver.ble.BLEDriver",null, "");
					
					// A nonzero return from SOF_LoadLibrary means failure, and the initialized
					// flag stays false.
					if(rtn!=0) {
						LogUtil.error(this.getConfig().getName(), "init fail");
						return false;
					}
					
				}else if(config.getCommunicateType().equals("otg")) {//判断通信类型是否是otg
					//OTG初始化
					int rtn = SOF_DeviceLib.SOF_LoadLibrary(context, "1","mToken OTG","com.longmai.security.plugin.driver.otg.OTGDriver","", "");
					if(rtn!=0) {
						LogUtil.error(this.getConfig().getName(), "init fail");
						return false;
					}
				}
				
				// This line is also reached when communicateType is neither "bluetooth" nor "otg".
				// In that case no library is loaded, yet the provider is marked initialized.
				LogUtil.info(this.getConfig().getName(), "module init success");
				this.setInitialized(true);
				return true;
			} catch (Exception e) {
				LogUtil.error(this.getConfig().getName(), "init fail",e);
				return false;
			}
	}

	@Override
	public void finalize() {
		try {
			LogUtil.info(this.getConfig().getName(), "finalize ok");
		} catch (Throwable e) {
			LogUtil.error(this.getConfig().getName(), "finalize fail",e);
		}
		this.setInitialized(false);
	}
	
	
	
	@Override
	public List<? extends Device> listDevices() {
		List<DeviceLmkj> devices=new ArrayList<DeviceLmkj>();
		if(this.isInitialized()){
			try{
				List<String> deviceNames=new ArrayList<String>();
				// SOF_EnumDevices fills deviceNames in place and returns zero on success.
				int rtn=SOF_DeviceLib.SOF_EnumDevices(context, deviceNames);
				if(rtn != 0){
					int errCode = SOF_DeviceLib.SOF_GetLastError();

					LogUtil.error(this.getConfig().getName(), "枚举蓝牙设备失败，错误码:" + errCode);
					// checkMessage receives no device here. If it returns without throwing, the
					// loop below still runs over whatever names were filled in.
					ErrorMessage.checkMessage(errCode, null);
				}
				LogUtil.debug(this.getConfig().getName(),"getDeviceList find slot count " +deviceNames.size());
				for(int i = 0; i < deviceNames.size(); ++i){
					DeviceLmkj d=new DeviceLmkj(this,deviceNames.get(i),this.config.getAuthCode(),this.config.getAppName());
					devices.add(d);
					LogUtil.debug(this.getConfig().getName(),"add device,id="+deviceNames.get(i));
				}
			}catch(Exception e){
				// Failures are logged, not thrown, so devices added before the failure are still
				// returned.
				LogUtil.error(this.getConfig().getName(), "list devices failed",e);
			}	
		}
		return devices;
	}

	

}
