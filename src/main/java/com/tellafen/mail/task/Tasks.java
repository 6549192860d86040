/*
 * Groups tasks so that each member's handler forwards its events here; the state checks scan every
 * member.
 */
package com.tellafen.mail.task;

import java.util.ArrayList;
import java.util.List;

public class Tasks {
	private List<Task> tasks;
	
	public Tasks(Task... tasks){
		this.tasks = new ArrayList<Task>();
		for(Task t : tasks){
			addTask(t);
		}
	}
	
	public void addTask(Task task){
		this.tasks.add(task);
		task.setGroup(this);
	}
	
	public List<Task> getTasks(){
		return tasks;
	}
	
	public synchronized boolean isFinished(){
		for(Task t : tasks){
			if(!t.isFinished()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True for an empty group.
	 */
	public synchronized boolean isSuccess(){
		for(Task t : tasks){
			if(!t.isSuccess()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Package-private no-op hooks called from Task's handler.
	 */
	void onSuccess(){};
	void onError(int code, String msg){};
	void onException(Exception e){};
	void onMessage(String msg){};
}
