/*
 * Wraps an AlertDialog.Builder so callers can add buttons and listeners before showing. doModal
 * then creates and shows the dialog on UIThread and blocks the calling thread on op's monitor
 * until notifyDoModalToComplete is called, usually from a button or key listener.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class ModalDialog {

	public AlertDialog.Builder getBuilder() {
		return builder;
	}

	private AlertDialog.Builder builder;
	
	public ModalDialog(Context context, String title, View view){
		this.builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(view);
	}
	
	private UIOperation op;
	
	public void doModal(){
		op = new UIOperation(){
			@Override
			public void doOperation(){
				AlertDialog dialog = builder.create();
				// A touch outside would dismiss the dialog without calling any button or key
				// listener, leaving the caller blocked, so it is turned off.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		};
		UIOperation.doOperation(op);
		synchronized(op){
			try{op.wait();}catch(Exception e){}
		}
	}
	
	/**
	 * Must follow doModal, because op is only created there.
	 */
	public void notifyDoModalToComplete(){
		synchronized(op){
			op.notify();
		}
	}
}
