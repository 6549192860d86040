/*
 * Drives the folder home screen and the own-folder list under Robolectric. One mail server is
 * started by the first test and shared by the rest. Each test registers and logs in a new user and
 * sends mail to that user's own address through the Mails helper. Screens are then polled with
 * until until their counts match. The TemplateController static is cleared after each test, and
 * the server is stopped once all tests have run.
 */
package com.tellafen.mail;

import static com.tellafen.mail.Mails.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.mail.controler.TemplateController;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.MailOpRequest;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.mailserver.MailServer;
import stub.mailserver.MailStore;

/** The folder home and the own-folder list, logged in against the stand-in mail server. */
@RunWith(RobolectricTestRunner.class)
public class FolderScreensTest {
	/**
	 * Created by the first setUp and reused by every later test in the class.
	 */
	private static MailServer server;
	/**
	 * Makes each test's user name new: wang1, wang2 and so on.
	 */
	private static int users;
	private App app;
	private String email;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		LoggedIn.phone(app);
		if (server == null)
			server = Mails.server(app);
		String name = "wang" + ++users;
		Cert cert = LoggedIn.newUser(app, server, name);
		email = LoggedIn.email(name);
		LoggedIn.login(app, name, cert);
	}

	/** Logging out makes the process-wide TemplateController around this test's screen; the next test's app needs its own. */
	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(TemplateController.class, "controler", null);
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * Reads the tv_count label inside the given folder button, two numbers split by a slash.
	 */
	private static String count(ListFolderActivity home, int button) {
		return ((TextView) home.findViewById(button).findViewById(R.id.tv_count)).getText().toString();
	}

	@Test
	public void homeShowsFolderCountsRefreshesThemAndOpensOwnFolders() throws Exception {
		// Mail to the user's own address is counted in both the inbox and the sent box, so after
		// two sends each count ends in 2.
		Mails.send(app, Mails.message(email, "一", "正文"), false, false);
		Mails.send(app, Mails.message(email, "二", "正文"), false, false);
		MailStore.Account account = server.store().account(email);
		server.store().addFolder(account, "项目");
		final ListFolderActivity home = Robolectric.buildActivity(ListFolderActivity.class).setup().get();
		// Polled rather than read once, because the counts are not there when setup returns.
		until(() -> "2/2".equals(count(home, R.id.ic_inbox)));
		assertEquals("0/2", count(home, R.id.ic_sended));

		Mails.send(app, Mails.message(email, "三", "正文"), false, false);
		// Refresh re-reads the counts, picking up the third mail.
		home.findViewById(R.id.bt_refresh).performClick();
		until(() -> "3/3".equals(count(home, R.id.ic_inbox)));

		home.findViewById(R.id.ic_inbox).performClick();
		Intent box = shadowOf(home).getNextStartedActivity();
		assertEquals(MailBoxActivity.class.getName(), box.getComponent().getClassName());
		// The inbox button opens MailBoxActivity with the folder's name as the folderName extra.
		assertEquals("收件箱", box.getStringExtra("folderName"));

		home.findViewById(R.id.ic_folders).performClick();
		Intent mine = shadowOf(home).getNextStartedActivity();
		assertEquals(ListMyFolderActivity.class.getName(), mine.getComponent().getClassName());
		ListMyFolderActivity folders = Robolectric.buildActivity(ListMyFolderActivity.class, mine).setup().get();
		ListView list = (ListView) folders.findViewById(R.id.mail_list);
		// The single row is the 项目 folder added on the server.
		assertEquals(1, list.getAdapter().getCount());
		MailOpRequest move = new MailOpRequest();
		move.setType(MailOpRequest.MOVE);
		move.setMailIds(String.valueOf(server.listBox(email, "收件箱").get(0).id));
		move.setTargetFid(String.valueOf(account.folder("项目").id));
		// The move goes through the app's ServerManager outside any screen, so the list changes
		// only after refresh.
		ServerManager.getManager(app).mailOp(move);
		folders.findViewById(R.id.bt_refresh).performClick();
		// tv_size reads 1\1 once the moved mail is in 项目; the Java literal "1\\1" holds one
		// backslash.
		until(() -> "1\\1".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_size)).getText().toString()));
		View row = list.getAdapter().getView(0, null, list);
		// Tapping the row opens the folder with its name and server id as extras.
		list.performItemClick(row, 0, 0);
		Intent own = shadowOf(folders).getNextStartedActivity();
		assertEquals("项目", own.getStringExtra("folderName").toString());
		assertEquals(account.folder("项目").id, own.getIntExtra("folderId", 0));
	}

	@Test
	public void logoutReturnsToLogin() throws Exception {
		final ListFolderActivity home = Robolectric.buildActivity(ListFolderActivity.class).setup().get();
		// ll_back asks whether to log out, and the positive button confirms.
		home.findViewById(R.id.ll_back).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> !app.isLogin());
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen is started with quit set to true.
		assertTrue(login.getBooleanExtra("quit", false));
		assertFalse(app.isLogin());
	}
}
