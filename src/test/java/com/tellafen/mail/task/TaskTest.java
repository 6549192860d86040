/*
 * Runs anonymous Task subclasses through TaskManager under Robolectric and appends each callback
 * to the shared events list, then checks the order of the list and which thread ran each callback.
 * Each task is submitted under a unique name. The test polls until the manager no longer lists it
 * as running, then idles the main looper so that queued callbacks run before the asserts. The
 * second test also chains a follow-up task by result code and checks error, exception and chained
 * paths.
 */
package com.tellafen.mail.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskTest {

	/**
	 * JUnit makes a new test instance per method, so each test starts with an empty list.
	 */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Waits until the named tasks have left the manager's running list (the last thing Task.run
	 * does), then delivers their callbacks on the main looper.
	 */
	public static void awaitTasks(String... names) throws InterruptedException {
		// A single 20-second deadline covers all the names together. Once it passes, the loops
		// stop waiting and the asserts run on whatever has been recorded.
		long end = System.currentTimeMillis() + 20000;
		for (String name : names) {
			while (TaskManager.getManager().findRunningTask(name) != null && System.currentTimeMillis() < end) {
				Thread.sleep(5);
			}
		}
		// Callbacks posted to the main looper stay queued until idle(), so this must follow the
		// wait.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void runToEnd(Task task, boolean inPool) throws InterruptedException {
		// nanoTime keeps names distinct, so awaitTasks cannot match a task left over from an
		// earlier submit.
		task.setName("test-" + System.nanoTime());
		TaskManager.getManager().submit(task, inPool);
		awaitTasks(task.getName());
	}

	@Test
	public void backgroundRunsOnAWorkerAndSuccessComesBackOnTheMainThread() throws Exception {
		final Thread main = Thread.currentThread();
		Task task = new Task() {
			@Override
			protected int doBackground() {
				events.add("background on main: " + (Thread.currentThread() == main));
				// The expected "progress 10/4" shows that a step above max reaches onProgress
				// unchanged.
				publishProgress(10, 4);
				return RESULT_SUCCESS;
			}

			@Override
			protected void onBegin() {
				events.add("begin");
			}

			@Override
			protected void onProgress(int step, int max) {
				events.add("progress " + step + "/" + max);
			}

			@Override
			protected void onSuccess() {
				events.add("success on main: " + (Thread.currentThread() == main));
			}
		};
		runToEnd(task, true);
		// "begin" comes after the background entry because onBegin is delivered only when
		// awaitTasks idles the looper, after doBackground has run.
		assertEquals("[background on main: false, begin, progress 10/4, success on main: true]", events.toString());
		assertEquals(Task.STATUS_SUCCESS, task.getStatus());
	}

	@Test
	public void errorsExceptionsAndChainedTasks() throws Exception {
		Task next = new Task() {
			@Override
			protected int doBackground() {
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				events.add("next");
			}
		};
		// The name lets awaitTasks find this task once the chain submits it.
		next.setName("next");
		Task failing = new Task() {
			@Override
			protected int doBackground() {
				publishError(7, "refused");
				return RESULT_ERROR;
			}

			@Override
			protected void onError(int code, String msg) {
				events.add("error " + code + " " + msg);
			}

			@Override
			protected void onSuccess() {
				events.add("success");
			}
		};
		// failing returns RESULT_ERROR, which matches this key, so next runs after it.
		failing.setNextTask(Task.RESULT_ERROR, next);
		runToEnd(failing, false);
		// next starts only after failing ends, so it needs its own wait.
		awaitTasks("next");
		Task throwing = new Task() {
			@Override
			protected int doBackground() throws Exception {
				throw new IllegalStateException("broken");
			}

			@Override
			protected void onException(Exception e) {
				events.add("exception " + e.getMessage());
			}
		};
		throwing.setNextTask(Task.RESULT_SUCCESS, next);
		runToEnd(throwing, true);
		// "next" appears once, so throwing's RESULT_SUCCESS link was not followed after the
		// exception.
		assertEquals("[error 7 refused, next, exception broken]", events.toString());
		assertEquals(Task.STATUS_ERROR, failing.getStatus());
		assertTrue(throwing.isFinished());
	}
}
