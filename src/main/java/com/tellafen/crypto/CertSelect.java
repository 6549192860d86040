/*
 * Lets the user pick a certificate from a list and returns its index, or throws CancelException if
 * the user cancels.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 证书选择界面，返回选中证书的序号
 */
public interface CertSelect {

	void setContext(Context context);

	int select(List<Cert> certs) throws CancelException;
}
