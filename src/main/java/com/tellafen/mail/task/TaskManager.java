/*
 * Process-wide singleton that runs Task objects on a cached thread pool, or on a new thread, and
 * keeps a list of submitted tasks for lookup by name. Each submit path marks the task NOT_BEGIN
 * and records it before starting it, and Task.run removes the task from the list when it ends.
 */
package com.tellafen.mail.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
	private static TaskManager manager = new TaskManager();
	private List<Task> runningTasks;
	private ExecutorService executorService;
	
	private TaskManager(){
		runningTasks = new ArrayList<Task>();
		// A cached pool creates threads on demand, so submitted tasks do not queue behind each
		// other.
		executorService = Executors.newCachedThreadPool();
	}
	
	private synchronized void addRunningTask(Task task){
		// contains uses equals, so a task is listed at most once.
		if(!runningTasks.contains(task)){
			runningTasks.add(task);
		}
	}
	
	synchronized void removeRunningTask(Task task){
		runningTasks.remove(task);
	}
	
	public void submit(Task task){
		// The status is set before execution, so isRunning is already true when the task starts.
		task.setStatus(Task.STATUS_NOT_BEGIN);
		addRunningTask(task);
		executorService.submit(task);
	}

	public void submit(Task task, boolean inPool){
		task.setStatus(Task.STATUS_NOT_BEGIN);
		addRunningTask(task);
		if(inPool){
			executorService.submit(task);
		}else{
			new Thread(task).start();
		}
	}
	
	public void trySubmitIfNotRunning(Task task){
		// Tasks that are NOT_BEGIN or DOING are left alone; finished or never-submitted tasks are
		// submitted again.
		if(!task.isRunning()){
			addRunningTask(task);
			submit(task);
		}
	}

	/**
	 * Each member is queued independently; the group itself is not recorded.
	 */
	public void submit(Tasks tasks){
		List<Task> taskList = tasks.getTasks();
		for(Task t : taskList){
			t.setStatus(Task.STATUS_NOT_BEGIN);
			addRunningTask(t);
			executorService.submit(t);
		}
	}
	
	/**
	 * Returns the first match in submission order, or null if none matches or name is null.
	 */
	public synchronized Task findRunningTask(String name){
		for(Task t : runningTasks){
			if(t.getName() != null && t.getName().equals(name)){
				return t;
			}
		}
		return null;
	}
	

	public static TaskManager getManager() {
		return manager;
	}

}
