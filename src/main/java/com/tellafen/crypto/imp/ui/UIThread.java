/*
 * A single background thread with its own Looper that runs posted UIOperations one at a time, in
 * the order they were posted. startUIThread creates it lazily and waits until the handler exists.
 * postOperation sends messages with arg1 0, and postQuit sends arg1 1, which stops the loop.
 * stopUIThread joins the thread and clears it, so the next start creates a new one.
 */
package com.tellafen.crypto.imp.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tellafen.crypto.util.LogUtil;

public class UIThread extends Thread {

	private Handler mHandler;

	@Override
	public void run() {
		try{
			setName("UIThread");
			Looper.prepare();
			// The no-argument Handler binds to this thread's Looper, which is why Looper.prepare
			// runs first.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) { 
					if (msg.arg1 == 0) {
						LogUtil.debug("UIThread","do operation");
						try {
							UIOperation op = (UIOperation) msg.obj;
							op.doOperation();
						} catch (Exception e) {
							LogUtil.debug("UIThread","do operation with exception "+e.getMessage());
							e.printStackTrace();
						}
					} else if (msg.arg1 == 1) {
						LogUtil.debug("UIThread","quit");
						Looper.myLooper().quit();
					}
				}
			};
			
			synchronized (this) {
				this.notify();
			}

			LogUtil.debug("UIThread","started");
			Looper.loop();
			LogUtil.debug("UIThread","shutdown");
			
		}catch(Throwable e){
		}
	}

	/**
	 * Requires startUIThread to have run, because mHandler is only assigned inside run.
	 */
	public void postOperation(UIOperation op) {
		Message m = mHandler.obtainMessage();
		m.arg1 = 0;
		m.obj = op;
		mHandler.sendMessage(m);
	}

	public void postQuit() {
		Message m = mHandler.obtainMessage();
		m.arg1 = 1;
		mHandler.sendMessage(m);
	}

	private static UIThread thread;

	public static UIThread getUIThread() {
		return thread;
	}

	/**
	 * Synchronized so concurrent callers create only one thread.
	 */
	public static synchronized void startUIThread() {
		if (thread == null) {
			thread = new UIThread();
			thread.start();
			// Waits until run() has made the handler; its notify may come before this wait.
			synchronized(thread){
				while (thread.mHandler == null)
					try{thread.wait();}catch(Exception e){}
			}
		}
	}

	public static synchronized void stopUIThread() {
		if (thread != null) {
			thread.postQuit();
			try {
				// Join waits for the loop to quit before the field is cleared, so a following
				// start does not overlap the old thread.
				thread.join();
			} catch (Exception e) {
			}
			thread = null;
		}
	}
}
