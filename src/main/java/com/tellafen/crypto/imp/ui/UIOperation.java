/*
 * A unit of work run on UIThread, carrying a key-value parameter map and a result slot.
 * doOperation(op) posts the work and returns at once. doOperation(op, true) also blocks until
 * completeOperation marks op completed and stores its result.
 */
package com.tellafen.crypto.imp.ui;

import com.tellafen.crypto.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class UIOperation {

	/**
	 * Created lazily by setParam, so getParam returns null both for a missing key and before any
	 * parameter has been set.
	 */
	private Map<String, Object> params;
	private Object result;
	private boolean completed;

	public void setParam(String key, Object value) {
		if (params == null)
			params = new HashMap<String, Object>();
		params.put(key, value);
	}

	public Object getParam(String key) {
		return params == null ? null : params.get(key);
	}

	public Object getResult() {
		return result;
	}
	
	public void setResult(Object result){
		this.result = result;
	}

	public abstract void doOperation();

	public static void doOperation(UIOperation uiOperation) {
		UIThread.startUIThread();
		UIThread.getUIThread().postOperation(uiOperation);
	}
	
	public static void doOperation(UIOperation uiOperation,boolean wait) {
		UIThread.startUIThread();
		UIThread.getUIThread().postOperation(uiOperation);
		// The caller waits on the operation's own monitor, and completeOperation is what wakes it;
		// completed keeps a wake-up that comes before the caller waits.
		if(wait){
			LogUtil.debug("UIOperation", "wait UI Thread to do operation");
			synchronized (uiOperation) {
				try{while (!uiOperation.completed) uiOperation.wait();}catch(Exception e){}
			}
			LogUtil.debug("UIOperation", "wait UI Thread completed.");
		}
	}
	
	public static void completeOperation(UIOperation uiOperation,Object result){
		// The result is written before completed is set under the monitor, so a waiter that wakes
		// and then reads getResult sees it.
		uiOperation.setResult(result);
		synchronized(uiOperation){
			uiOperation.completed = true;
			uiOperation.notify();
			
		}
		LogUtil.debug("UIOperation", "notify waiting Thread to go");
	}
}
