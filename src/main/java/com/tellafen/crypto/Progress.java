/*
 * Progress dialog: begin it with a maximum, report steps, then end it.
 */
package com.tellafen.crypto;

import android.content.Context;

/**
 * 进度条界面
 */
public interface Progress {

	void setContext(Context context);

	void beginProgress(String title, String msg, int max);

	void doProgress(int step);

	void endProgress();
}
