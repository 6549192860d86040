/*
 * Runs a unit of background work on a worker thread and reports its lifecycle back through an
 * Android Handler, so the on* hooks run on the thread whose Looper was current when the task was
 * constructed. TaskManager.submit sets the status to NOT_BEGIN, run moves it to DOING and then to
 * a final code from doBackground's result, posting a message for each step. setNextTask maps
 * result codes to follow-up tasks that run submits once doBackground returns. When the task
 * belongs to a Tasks group, message, error and exception events are forwarded to the group, and
 * success is forwarded only when every member has succeeded.
 */
package com.tellafen.mail.task;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public abstract class Task implements Runnable {
	
	/**
	 * Codes stored in status; isFinished treats every value except NOT_SUBMIT, NOT_BEGIN and DOING
	 * as finished.
	 */
	public static final int STATUS_NOT_SUBMIT = -1;
	public static final int STATUS_NOT_BEGIN = 0;
	public static final int STATUS_DOING = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_EXCEPTION = 4;
	public static final int STATUS_CANCELED = 5;
	
	/**
	 * Codes doBackground returns; run maps each to a status, and any other value leaves the status
	 * at DOING while still being used as the setNextTask lookup key.
	 */
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_ERROR = 2;
	public static final int RESULT_CANCELED = 3;

	/**
	 * Message codes posted by run and the publish methods and dispatched by handler.
	 */
	private static final int ACTION_BEGIN = 0;
	private static final int ACTION_MESSAGE = 1;
	private static final int ACTION_SUCCESS = 2;
	private static final int ACTION_ERROR = 3;
	private static final int ACTION_EXCEPTION = 4;
	private static final int ACTION_PROGRESS = 5;
	private static final int ACTION_CANCEL = 6;
	
	/**
	 * Volatile because cancel is called from another thread while doBackground polls isCanceled on
	 * the worker.
	 */
	private volatile boolean canceled = false; 
	private int status = STATUS_NOT_SUBMIT;
	/**
	 * Created lazily and guarded by this object's monitor through the synchronized setNextTask and
	 * doNextTask.
	 */
	private Map<Integer, Task> nextTask = null;
	private Tasks group;
	private String name;
	
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so every hook below runs
	 * there and not on the worker thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case ACTION_BEGIN:
				onBegin();
				break;
			case ACTION_MESSAGE:
				onMessage((String)msg.obj);
				if(group != null){
					group.onMessage((String)msg.obj);;
				}
				break;
			case ACTION_SUCCESS:
				onSuccess();
				// run sets the status before posting, so with two grouped tasks the first success
				// finds the other still DOING and skips, and the later one finds both SUCCESS and
				// calls the group.
				if(group != null && group.isSuccess()){
					group.onSuccess();
				}
				break;
			case ACTION_ERROR:
				onError(msg.arg1, (String)msg.obj);
				if(group != null){
					group.onError(msg.arg1, (String)msg.obj);
				}
				break;
			case ACTION_EXCEPTION:
				onException((Exception)msg.obj);
				if(group != null){
					group.onException((Exception)msg.obj);
				}
				break;
			// Progress and cancel are not forwarded to the group.
			case ACTION_PROGRESS:
				onProgress(msg.arg1, msg.arg2);
				break;
			case ACTION_CANCEL:
				onCanceled();
				break;
			}
		}
	};
	
	/**
	 * No-op hooks for subclasses to override; they run on the handler's thread.
	 */
	protected void onBegin(){}
	protected void onMessage(String msg){}
	protected void onProgress(int step, int max){}
	protected void onSuccess(){}
	protected void onError(int code, String msg){}
	protected void onException(Exception e){}
	protected void onCanceled(){}
	
	public Tasks getGroup() {
		return group;
	}

	public void setGroup(Tasks group) {
		this.group = group;
	}

	/**
	 * Only raises the flag; the task stops only if doBackground checks isCanceled and returns
	 * RESULT_CANCELED.
	 */
	public void cancel(){
		canceled = true;
	}
	/**
	 * Clears the flag so the same instance can be submitted again.
	 */
	public void restart(){
		canceled = false;
	}
	
	protected boolean isCanceled(){
		return canceled;
	}
	
	private void sendMessage(int what, Object obj){
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	private void sendMessage(int what, int arg1, Object obj){
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	private void sendMessage(int what, int arg1, int arg2){
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		handler.sendMessage(msg);
	}

	private void sendMessage(int what){
		Message msg = handler.obtainMessage();
		msg.what = what;
		handler.sendMessage(msg);
	}

	/**
	 * Safe to call from doBackground because the hooks run later, when the handler processes the
	 * message.
	 */
	public void publishMessage(String msg){
		sendMessage(ACTION_MESSAGE, msg);
	}
	
	public void publishError(int code, String error){
		sendMessage(ACTION_ERROR, code, error);
	}
	
	public void publishProgress(int step, int max){
		sendMessage(ACTION_PROGRESS, step, max);
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public boolean isFinished(){
		return this.status != STATUS_NOT_BEGIN && this.status != STATUS_DOING && this.status != STATUS_NOT_SUBMIT;
	}
	
	/**
	 * A task that has been submitted but not started also counts as running.
	 */
	public boolean isRunning(){
		return this.status == STATUS_NOT_BEGIN || this.status == STATUS_DOING;
	}
	
	public boolean isSubmited(){
		return this.status != STATUS_NOT_SUBMIT;
	}

	public boolean isSuccess(){
		return this.status == STATUS_SUCCESS;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * A later call with the same result code replaces the earlier follow-up.
	 */
	public synchronized void setNextTask(int result, Task nextTask){
		if(this.nextTask == null){
			this.nextTask = new HashMap<Integer, Task>();
		}
		this.nextTask.put(result, nextTask);
	}

	public synchronized void setNextTask(int[] resultes, Task nextTask){
		if(this.nextTask == null){
			this.nextTask = new HashMap<Integer, Task>();
		}
		for(int ret : resultes){
			this.nextTask.put(ret, nextTask);
		}
	}
	
	/**
	 * The follow-up goes through the shared TaskManager, so it starts on a pool thread after this
	 * task's doBackground has returned.
	 */
	private synchronized void doNextTask(int result){
		if(nextTask != null && nextTask.containsKey(result)){
			TaskManager.getManager().submit(nextTask.get(result));
		}
	}
	

	public void run() {
		// Each status is written before its message is posted, so handlers that read getStatus or
		// group.isSuccess see the new value.
		status = STATUS_DOING;
		sendMessage(ACTION_BEGIN);
		try{
			int ret = doBackground();
			if(ret == RESULT_SUCCESS){
				status = STATUS_SUCCESS;
				sendMessage(ACTION_SUCCESS);
			}else if(ret == RESULT_ERROR){
				status = STATUS_ERROR;
			}else if(ret == RESULT_CANCELED){
				status = STATUS_CANCELED;
				sendMessage(ACTION_CANCEL);
			}
			doNextTask(ret);
		}catch(Exception e){
			// doNextTask is skipped on this path, so an exception never starts a follow-up task.
			status = STATUS_EXCEPTION;
			sendMessage(ACTION_EXCEPTION, e);
			e.printStackTrace();
		}
		// Runs after either outcome, so findRunningTask stops returning this task.
		TaskManager.getManager().removeRunningTask(this);
	}
	
	/**
	 * Runs on the worker thread and should return one of the RESULT codes.
	 */
	protected abstract int doBackground() throws Exception;

}
