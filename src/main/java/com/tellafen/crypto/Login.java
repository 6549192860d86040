/*
 * Login dialog contract: it obtains the password itself, then logs in either the given device or
 * one of its containers.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

/**
 * 登录界面：取得口令后登录设备，container为null时登录设备本身
 */
public interface Login {

	void setContext(Context context);

	void login(Device device, Container container) throws LoginException, ConnectionException;
}
