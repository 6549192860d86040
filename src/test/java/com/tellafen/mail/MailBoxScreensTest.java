/*
 * Tests MailBoxActivity and its search-result subclass under Robolectric, against a MailServer
 * shared by the whole class. Each setUp logs in a fresh user, li1, li2 and so on, so no test sees
 * another test's mail. Mail is put in place through Mails.send and ServerManager before a screen
 * opens. open builds the screen from a folder intent, keeps its controller for pause, resume and
 * new intents, and waits with Mails.until until the list task has ended and the progress view is
 * gone. Assertions read row views built from the adapter, the server's folders, toasts and the
 * latest AlertDialog.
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
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.mail.controler.MailContext;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.MailOpRequest;
import com.tellafen.mail.server.response.ListMailInfo;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.mailserver.MailServer;
import stub.mailserver.MailStore;

/** The mailbox, its edit mode, send status and both searches, logged in against the stand-in mail server. */
@RunWith(RobolectricTestRunner.class)
public class MailBoxScreensTest {
	/**
	 * Static so that one server lasts across the tests. It is created on the first setUp and
	 * stopped once all tests have run.
	 */
	private static MailServer server;
	/**
	 * Incremented before use, so the first user is li1 and each test gets an account of its own on
	 * the shared server.
	 */
	private static int users;
	private App app;
	private String email;
	/** The screen open() built last, for its pause, resume and new intents. */
	private ActivityController<? extends MailBoxActivity> screen;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		// Sets the permission and device id before any user is created or logged in.
		LoggedIn.phone(app);
		if (server == null)
			server = Mails.server(app);
		String name = "li" + ++users;
		Cert cert = LoggedIn.newUser(app, server, name);
		email = LoggedIn.email(name);
		LoggedIn.login(app, name, cert);
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * The server's list for this test's user. Index 0 is the newest mail, the same one the screen
	 * shows on its first row, which the first test relies on.
	 */
	private List<MailStore.Mail> box(String folder) {
		return server.listBox(email, folder);
	}

	private MailBoxActivity open(Class<? extends MailBoxActivity> screen, String folder) throws Exception {
		return open(folder(screen, folder));
	}

	/**
	 * The folder id is looked up by folder name in this user's account on the server, so the
	 * intent names a folder that really exists.
	 */
	private Intent folder(Class<? extends MailBoxActivity> screen, String folder) {
		return new Intent(app, screen).putExtra("folderName", folder).putExtra("folderId",
				server.store().account(email).folder(folder).id);
	}

	@SuppressWarnings("unchecked")
	private MailBoxActivity open(Intent intent) throws Exception {
		// The class comes from the intent's component, so the same helper can open MailBoxActivity
		// or any subclass the intent names.
		screen = Robolectric.buildActivity((Class<? extends MailBoxActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		final MailBoxActivity box = screen.get();
		until(() -> box.listMailTask.isFinished() && box.loadingProgress.getVisibility() == View.GONE);
		return box;
	}

	/**
	 * Builds a fresh view from the adapter with no view to reuse. It therefore shows the current
	 * item even when that row is off screen.
	 */
	private static View row(MailBoxActivity box, int i) {
		return box.adapter.getView(i, null, box.list);
	}

	private static String subject(MailBoxActivity box, int i) {
		return ((TextView) row(box, i).findViewById(R.id.tv_subject)).getText().toString();
	}

	/**
	 * Compares drawables by the resource id the shadow recorded, so the results can be checked
	 * against R.drawable values.
	 */
	private static int image(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mailboxPagesRefreshesAndMarksUnreadAttachmentAndToDo() throws Exception {
		Mails.send(app, Mails.message(email, "带附件", "正文", "a.txt", "附件内容"), false, false);
		for (int i = 1; i <= 10; i++)
			Mails.send(app, Mails.message(email, "邮件" + i, "正文"), false, false);
		// Marks the newest mail, 邮件10, as to-do, so row 0 shows tv_todo.
		MailOpRequest todo = new MailOpRequest();
		todo.setType(MailOpRequest.TO_DO);
		todo.setMailIds(String.valueOf(box("收件箱").get(0).id));
		ServerManager.getManager(app).mailOp(todo);

		final MailBoxActivity box = open(MailBoxActivity.class, "收件箱");
		// Eleven mails are sent but the first page holds ten. Position 10 is the more-mail row,
		// which is disabled.
		assertEquals(10, box.adapter.getCount());
		// the "more mail" row after the last mail takes no tap
		assertFalse(box.list.getAdapter().isEnabled(10));
		View first = row(box, 0);
		assertEquals("邮件10", subject(box, 0));
		assertEquals(View.VISIBLE, first.findViewById(R.id.tv_todo).getVisibility());
		assertEquals(R.drawable.icon_mail_unread, image(first, R.id.iv_mail));

		// Reports the end of the list, first 0 with 11 visible of 11, and then idle. The next page
		// loads and adds the oldest mail, the one with the attachment, as row 10.
		box.onScroll(box.list, 0, 11, 11);
		box.onScrollStateChanged(box.list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		until(() -> box.adapter.getCount() == 11);
		View last = row(box, 10);
		assertEquals("带附件", subject(box, 10));
		assertEquals(R.drawable.icon_hasattachment, image(last, R.id.iv_attachment));
		assertEquals(View.GONE, last.findViewById(R.id.tv_todo).getVisibility());
		// a reply sent to the last mail, whose row is off screen: its type changes
		box.list.setSelection(0);
		until(() -> box.list.getLastVisiblePosition() < 10);
		// Clicking row 10 makes it the mail that the SUCCESS broadcast of type 2 then updates.
		// Idling the looper delivers that broadcast, even though the row is off screen.
		box.list.performItemClick(last, 10, 0);
		app.sendBroadcast(new Intent(MailContext.SUCCESS).putExtra("type", "2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", ((ListMailInfo) box.adapter.getItem(10)).getMailType());

		Mails.send(app, Mails.message(email, "新邮件", "正文"), false, false);
		pull(box);
		// A pull reloads only the first page, so the count drops back to ten, with the new mail
		// first.
		until(() -> box.adapter.getCount() == 10 && "新邮件".equals(subject(box, 0)));
	}

	/**
	 * Calls the layout's private refresh listener through ReflectionHelpers, so a refresh runs
	 * without any touch gesture.
	 */
	private static void pull(MailBoxActivity box) {
		SwipeRefreshLayout pull = (SwipeRefreshLayout) box.findViewById(R.id.pullRefreshView);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
	}

	/** Checks rows in edit mode as the user taps them. */
	private static void check(MailBoxActivity box, int... rows) {
		// Each checkbox belongs to a row view built just now. The test relies on the checkbox's
		// change listener to record the check in the screen.
		for (int i : rows) {
			View row = row(box, i);
			((CheckBox) row.findViewById(R.id.cb_mail)).setChecked(true);
		}
	}

	@Test
	public void editModeDeletesMovesAndMarksRead() throws Exception {
		for (int i = 1; i <= 3; i++)
			Mails.send(app, Mails.message(email, "邮件" + i, "正文"), false, false);
		final MailBoxActivity box = open(MailBoxActivity.class, "收件箱");
		box.editMail.performClick();
		assertEquals(View.VISIBLE, box.deleteMail.getVisibility());
		// a pull to refresh clears the checks, so nothing is left to delete
		check(box, 0);
		pull(box);
		until(() -> box.listMailTask.isFinished() && box.adapter.getCount() == 3);
		// After the refresh nothing is checked, so markRead is hidden and delete answers with its
		// please-select toast.
		assertEquals(View.GONE, box.markRead.getVisibility());
		box.deleteMail.performClick();
		assertEquals("请选择要删除的邮件", ShadowToast.getTextOfLatestToast());
		check(box, 0);
		assertEquals(View.VISIBLE, box.markRead.getVisibility());
		box.markRead.performClick();
		until(() -> !box.editMode && box.listMailTask.isFinished() && box.adapter.getCount() == 3);
		// Only row 0, the newest mail, loses its unread flag, and marking read also ends edit
		// mode.
		assertFalse(box("收件箱").get(0).unread);
		assertTrue(box("收件箱").get(1).unread);

		box.editMail.performClick();
		check(box, 1);
		// Row 1 is 邮件2. Once the dialog is confirmed, it leaves the inbox and shows up in the
		// deleted folder.
		box.deleteMail.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> box.adapter.getCount() == 2 && !box.editMode);
		assertEquals("邮件2", server.listBox(email, "已删除").get(0).subject);

		box.editMail.performClick();
		check(box, 0);
		box.moveMail.performClick();
		ListView targets = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(2, targets.getAdapter().getCount());
		// The two folders offered are targets other than the inbox. Picking the first moves 邮件3,
		// now row 0, into the sent folder.
		targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
		until(() -> box.adapter.getCount() == 1 && !box.editMode);
		assertEquals("邮件3", box("已发送").get(0).subject);
	}

	@Test
	public void sentMailShowsItsSendStatus() throws Exception {
		Mails.send(app, Mails.message(email, "状态", "正文"), false, false);
		// A mail from the user to the user also lands in the sent folder. Long-clicking it returns
		// true and opens a menu whose first item asks for its send status.
		final MailBoxActivity box = open(MailBoxActivity.class, "已发送");
		assertTrue(box.onItemLongClick(box.list, row(box, 0), 0, 0));
		ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		// the loading dialog comes first; the status dialog holds the table
		until(() -> {
			View shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
			return shown != null && shown.findViewById(R.id.toText) != null;
		});
		View status = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(email, ((TextView) status.findViewById(R.id.toText)).getText().toString());
		// The status row names the user's own address, and the mail is still unread.
		assertEquals("未读", ((TextView) status.findViewById(R.id.statusText)).getText().toString());
	}

	@Test
	public void quickSearchFiltersTheFolderAndBackShowsItAll() throws Exception {
		Mails.send(app, Mails.message(email, "季度报告", "正文"), false, false);
		Mails.send(app, Mails.message(email, "午餐", "正文"), false, false);
		final MailBoxActivity box = open(MailBoxActivity.class, "收件箱");
		// iv_right opens the search bar. Searching for 报告 leaves just the one matching mail.
		box.findViewById(R.id.iv_right).performClick();
		assertEquals(View.VISIBLE, box.searchView.getVisibility());
		box.searchText.setText("报告");
		box.searchButton.performClick();
		until(() -> box.listMailTask.isFinished() && box.adapter.getCount() == 1);
		assertEquals("季度报告", subject(box, 0));
		// after a mail is opened and closed, the next page is searched too
		screen.pause().resume();
		box.onScroll(box.list, 0, 2, 2);
		box.onScrollStateChanged(box.list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// After the pause and resume, loading the next page keeps the filter, so every row still
		// carries the matching subject.
		until(() -> box.listMailTask.isFinished() && box.adapter.getCount() > 1);
		for (int i = 0; i < box.adapter.getCount(); i++)
			assertEquals("季度报告", subject(box, i));
		// Going back leaves the search and shows both mails again.
		box.findViewById(R.id.ll_back).performClick();
		until(() -> box.listMailTask.isFinished() && box.adapter.getCount() == 2);
		// a new request for another folder loads it, and the next resume keeps it
		screen.newIntent(folder(MailBoxActivity.class, "已删除"));
		screen.pause().resume();
		// The new intent switches the screen to the empty deleted folder, and the resume that
		// follows does not reload the inbox.
		until(() -> box.listMailTask.isFinished() && "当前无邮件".equals(box.loadingText.getText().toString()));
	}

	@Test
	public void advancedSearchListsItsResults() throws Exception {
		Mails.send(app, Mails.message(email, "报告一", "正文"), false, false);
		Mails.send(app, Mails.message(email, "报告二", "正文"), false, false);
		Mails.send(app, Mails.message(email, "其他", "正文"), false, false);
		MailOpRequest read = new MailOpRequest();
		read.setType(MailOpRequest.MARK_READ);
		// Index 2 is the oldest of the three mails, 报告一, so marking it read leaves 报告二 as the only
		// unread match for the keyword.
		read.setMailIds(String.valueOf(box("收件箱").get(2).id));
		ServerManager.getManager(app).mailOp(read);
		final MailBoxActivity box = open(MailBoxActivity.class, "收件箱");
		box.advSearchButton.performClick();
		Intent form = shadowOf(box).getNextStartedActivity();
		assertEquals(SearchMailActivity.class.getName(), form.getComponent().getClassName());
		SearchMailActivity search = Robolectric.buildActivity(SearchMailActivity.class, form).setup().get();
		((TextView) search.findViewById(R.id.et_keywords)).setText("报告");
		((CheckBox) search.findViewById(R.id.cb_readed)).setChecked(false);
		search.findViewById(R.id.bt_search).performClick();
		Intent results = shadowOf(search).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
		assertTrue(results.getBooleanExtra("unread", false));
		final MailBoxActivity found = Robolectric.buildActivity(SearchResultActivity.class, results).setup().get();
		until(() -> found.listMailTask.isFinished() && found.list.getVisibility() == View.VISIBLE);
		assertEquals(1, found.adapter.getCount());
		assertEquals("报告二", subject(found, 0));
	}

	@Test
	public void errorPathsNoLoginEmptyFolderServerErrorAndLostSession() throws Exception {
		// An empty folder shows the empty-folder text.
		final MailBoxActivity empty = open(MailBoxActivity.class, "已删除");
		assertEquals("当前无邮件", empty.loadingText.getText().toString());

		// A folder id of 99 that the account does not have shows the folder-missing text.
		final MailBoxActivity gone = open(new Intent(app, MailBoxActivity.class).putExtra("folderName", "旧文件夹").putExtra("folderId", 99));
		assertEquals("文件夹不存在", gone.loadingText.getText().toString());

		// Expiring the sessions makes the next screen log in again, and that login stops at the
		// signature tip.
		server.expireSessions();
		final MailBoxActivity lost = open(MailBoxActivity.class, "收件箱");
		assertEquals("签名异常", lost.loadingText.getText().toString()); // the new login's signature stops at the licence

		// With login false, ListFolderActivity starts LoginActivity with quit set to false.
		app.setLogin(false);
		ListFolderActivity home = Robolectric.buildActivity(ListFolderActivity.class).setup().get();
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertFalse(login.getBooleanExtra("quit", true));
	}
}
