/*
 * Lets the user pick a device from a list and returns its index, or throws CancelException on
 * cancel.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 设备选择界面，返回选中设备的序号
 */
public interface DeviceSelect {

	void setContext(Context context);

	int select(List<Device> devices) throws CancelException;
}
