/*
 * Drives the library's modal dialogs as a user would. Each call that shows a dialog runs on a
 * one-thread executor, the caller. answer() waits until a newer dialog is showing and the caller
 * thread is WAITING, then posts the given UserAction to the library's UIThread; the Future yields
 * the call's result or its exception. setUp writes two key stores and builds the manager from
 * them, and tearDown stops the caller and the UIThread.
 */
package com.tellafen.crypto.imp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.MessageBox;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.LoginException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The library's dialogs run on its UIThread while the caller waits; the test plays the user there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DefaultDialogsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/** Bound of each wait; the first dialog of a run loads many classes. */
	private static final long WAIT = 60000;
	/**
	 * Set by the factory below each time the executor makes a thread, so that answer() can watch
	 * the caller's state.
	 */
	private Thread callerThread;
	private final ExecutorService caller = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			return callerThread = new Thread(r);
		}
	});
	private ProviderManager manager;

	@Before
	public void setUp() throws Exception {
		TestKeyStores.write(context, "alice", "Alice", "Test CA");
		TestKeyStores.write(context, "dave", "Dave", "Test CA");
		manager = TestKeyStores.manager(context);
	}

	@After
	public void tearDown() {
		// shutdownNow interrupts a call that is still blocked on a dialog.
		caller.shutdownNow();
		UIThread.stopUIThread();
	}

	/** Waits for the dialog that the call shows, then does the user's part on the UIThread. */
	private <T> Future<T> answer(Callable<T> call, final UserAction action) throws Exception {
		// A dialog from an earlier call in the same test stays the latest until a new one shows,
		// so the loop waits for one that differs from this.
		Dialog before = ShadowDialog.getLatestDialog();
		Future<T> result = caller.submit(call);
		long end = System.currentTimeMillis() + WAIT;
		Dialog dialog;
		// the user answers once the dialog shows and the caller waits for the answer
		while ((dialog = ShadowDialog.getLatestDialog()) == before || !dialog.isShowing()
				|| callerThread.getState() != Thread.State.WAITING) {
			// Polling every 10 ms, the loop fails the test if no answerable dialog appears within
			// WAIT ms.
			assertTrue("no dialog shown", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// A final copy, so the anonymous UIOperation can use it.
		final Dialog shown = dialog;
		UIOperation op = new UIOperation() {
			@Override
			public void doOperation() {
				action.act(shown);
			}
		};
		// The user's part is posted to the library's UIThread rather than done on the test thread;
		// the test awaits the returned Future with WAIT as the bound.
		UIThread.getUIThread().postOperation(op);
		return result;
	}

	interface UserAction {
		void act(Dialog dialog);
	}

	/**
	 * The button constants are AlertDialog's, so only an AlertDialog can be clicked this way.
	 */
	private static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
	}

	@Test
	public void loginDialogTakesThePin() throws Exception {
		final Device device = manager.listDevice().get(0);
		Future<Object> ok = answer(new Callable<Object>() {
			public Object call() throws Exception {
				device.login();
				return null;
			}
		}, new UserAction() {
			public void act(Dialog d) {
				// The PIN goes into the first EditText found, and the positive button then
				// confirms it.
				EditText pin = find(d, EditText.class);
				pin.setText(TestKeyStores.PIN);
				click(d, AlertDialog.BUTTON_POSITIVE);
			}
		});
		ok.get(WAIT, TimeUnit.MILLISECONDS);
		assertTrue(device.isLogined());
		device.logout();

		Future<Object> canceled = answer(new Callable<Object>() {
			public Object call() throws Exception {
				device.login();
				return null;
			}
		}, new UserAction() {
			public void act(Dialog d) {
				click(d, AlertDialog.BUTTON_NEGATIVE);
			}
		});
		// A cancel comes out as a LoginException with CancelException as its cause, wrapped by the
		// Future in ExecutionException; the device stays logged out.
		try {
			canceled.get(WAIT, TimeUnit.MILLISECONDS);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof LoginException);
			assertTrue(e.getCause().getCause() instanceof CancelException);
		}
		assertFalse(device.isLogined());
	}

	/** The first view of that type in the dialog. */
	private static <V> V find(Dialog d, Class<V> type) {
		return find(d.getWindow().getDecorView(), type);
	}

	private static <V> V find(View v, Class<V> type) {
		// Depth-first search: the view itself, then each child in index order; returns null when
		// the subtree holds no view of that type.
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				V found = find(g.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void certSelectReturnsTheChoice() throws Exception {
		Future<Cert> chosen = answer(new Callable<Cert>() {
			public Cert call() throws Exception {
				return manager.selectSignCert(true);
			}
		}, new UserAction() {
			// The second radio button is picked, and the result must carry the serial of signing
			// certificate 1, so the list must show certificates in the manager's order.
			public void act(Dialog d) {
				((RadioButton) find(d, RadioGroup.class).getChildAt(1)).setChecked(true);
				click(d, AlertDialog.BUTTON_POSITIVE);
			}
		});
		Cert second = manager.getSignCert(1);
		assertEquals(second.getSerialNumber(), chosen.get(WAIT, TimeUnit.MILLISECONDS).getSerialNumber());
	}

	@Test
	public void deviceSelectCancels() throws Exception {
		Future<Device> chosen = answer(new Callable<Device>() {
			public Device call() throws Exception {
				return manager.selectDevice(true);
			}
		}, new UserAction() {
			public void act(Dialog d) {
				click(d, AlertDialog.BUTTON_NEGATIVE);
			}
		});
		try {
			chosen.get(WAIT, TimeUnit.MILLISECONDS);
			fail();
		} catch (ExecutionException e) {
			// Unlike login, a cancelled device choice throws CancelException itself, without
			// wrapping.
			assertTrue(e.getCause() instanceof CancelException);
		}
	}

	@Test
	public void messageBoxReturnsTheButton() throws Exception {
		final MessageBox box = MessageBox.Creator.create(context, "标题", "内容",
				new int[]{MessageBox.BUTTON_OK, MessageBox.BUTTON_CANCEL});
		Future<Integer> button = answer(new Callable<Integer>() {
			public Integer call() {
				return box.doModal();
			}
		}, new UserAction() {
			public void act(Dialog d) {
				// The positive button maps to BUTTON_OK.
				click(d, AlertDialog.BUTTON_POSITIVE);
			}
		});
		assertEquals(MessageBox.BUTTON_OK, button.get(WAIT, TimeUnit.MILLISECONDS).intValue());
	}

	@Test
	public void progressShowsAndEnds() throws Exception {
		// The progress dialog needs no answer(), because begin and end are called directly on this
		// thread.
		DefaultProgress progress = new DefaultProgress();
		progress.setContext(context);
		// A maximum of 0 gives an indeterminate bar, while 10 gives a bar with steps.
		progress.beginProgress("初始化中", "正在初始化", 0);
		ProgressDialog dialog = progress.getDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.isIndeterminate());
		progress.endProgress();
		// with a maximum the bar shows the steps
		progress.beginProgress("下载中", "正在下载", 10);
		assertFalse(progress.getDialog().isIndeterminate());
		progress.endProgress();
		// The first dialog is polled for up to WAIT ms, so its dismissal need not happen at once.
		long end = System.currentTimeMillis() + WAIT;
		while (dialog.isShowing() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertFalse(dialog.isShowing());
	}
}
