package com.tellafen.mail.server;

import com.tellafen.mail.task.Task;

/**
 * Passes the progress of an upload on to the task that sends it, as publishProgress(total, done),
 * once per whole percent.
 */
public class InputStreamProgressManager {

	private Task task;
	private int lastPercent = -1;

	public InputStreamProgressManager(Task task) {
		this.task = task;
	}

	public void update(long total, long done) {
		int percent = total > 0 ? (int) (done * 100 / total) : 0;
		if (percent != lastPercent) {
			lastPercent = percent;
			task.publishProgress((int) total, (int) done);
		}
	}
}
