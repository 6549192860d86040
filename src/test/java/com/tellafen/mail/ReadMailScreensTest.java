/*
 * Drives the mail reader screens under Robolectric against a local mail server that is started
 * once for the class. Each test sends mails to a new user through Mails.send, opens the inbox
 * through MailBoxActivity, and taps a row to start a reader. It then checks both the screen and
 * the server's record of the mail. setUp runs before each test: it marks the phone and a storage
 * card, creates a user whose name carries a rising counter so users never collide on the shared
 * server, and logs that user in. The helpers inbox, read and show poll with until until loading
 * has settled, so asserts never see half-built views.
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
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.db.DatabaseHelper;
import com.tellafen.mail.util.StorageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stub.mailserver.MailServer;
import stub.mailserver.MailStore;

/** Reading plain, signed and encrypted mails, stepping, deleting, to-do, reply/forward and the trace tree. */
@RunWith(RobolectricTestRunner.class)
public class ReadMailScreensTest {
	/**
	 * Shared by every test of the class and stopped once in stopServer; the first setUp creates
	 * it, because creating it needs the app.
	 */
	private static MailServer server;
	/**
	 * Counts the users made so far; setUp increments it before use, so the tests get zhao1, zhao2
	 * and so on, each with an inbox of its own.
	 */
	private static int users;
	private App app;
	private String name, email;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		LoggedIn.phone(app);
		// A mounted card with registered StatFs stats is what StorageUtil.getDownloadPath needs
		// when the attachment test saves a file; half of the 2000000 blocks are free and
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1000000, 1000000); // an 8 GB card
		if (server == null)
			server = Mails.server(app);
		name = "zhao" + ++users;
		// The returned certificate is used for the login, so the reader decrypts and checks mails
		// with this user's keys.
		Cert cert = LoggedIn.newUser(app, server, name);
		email = LoggedIn.email(name);
		LoggedIn.login(app, name, cert);
	}

	/** The reader's cache database is a process-wide static; the next test's app (a new process) needs its own. */
	@After
	public void tearDown() {
		CacheManager.cleanDB();
		DatabaseHelper.closeDatabase();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
	}

	private MailStore.Mail inbox(int i) {
		return server.listBox(email, "收件箱").get(i);
	}

	/** The inbox as the user opens it. */
	private MailBoxActivity inbox() throws Exception {
		// The folder id is read from the server's store so that the list task asks for the folder
		// the mails were delivered to.
		Intent intent = new Intent(app, MailBoxActivity.class).putExtra("folderName", "收件箱").putExtra("folderId",
				server.store().account(email).folder("收件箱").id);
		final MailBoxActivity box = Robolectric.buildActivity(MailBoxActivity.class, intent).setup().get();
		// Rows exist only after the list task has finished and the progress bar is gone; tapping
		// earlier would find an empty adapter.
		until(() -> box.listMailTask.isFinished() && box.loadingProgress.getVisibility() == View.GONE);
		return box;
	}

	/** Taps a row of the mailbox and opens the reader it starts, shown once the mail is loaded. */
	private ReadMailActivity read(MailBoxActivity box, int row) throws Exception {
		// Clicking with the adapter's own view for the row makes the box start a reader; read then
		// takes that started intent off the shadow.
		box.list.performItemClick(box.adapter.getView(row, null, box.list), row, 0);
		return show(shadowOf(box).getNextStartedActivity());
	}

	/**
	 * Builds whatever class the intent names, because the box may start a subclass such as
	 * ReadEnvelopeMailActivity for encrypted mail.
	 */
	private static ReadMailActivity show(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends ReadMailActivity> screen = (Class<? extends ReadMailActivity>) Class.forName(intent.getComponent().getClassName());
		final ReadMailActivity mail = Robolectric.buildActivity(screen, intent).setup().get();
		// The mail counts as loaded once reply is enabled or the loading bar is hidden. The second
		// condition also ends the wait when a load fails, as it does for a refused signature.
		until(() -> mail.replyButton.isEnabled() || mail.loadmailBar.getVisibility() == View.GONE);
		return mail;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int image(View v, int id) {
		// Gives the resource id the ImageView's drawable was created from, so tests can compare it
		// with R.drawable constants.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void plainMailShowsItsTextAndAttachmentWhichDownloadsAndOpens() throws Exception {
		// Plain mail goes out with both flags false; the signed tests pass true first, and the
		// encrypted ones pass true for both.
		Mails.send(app, Mails.message(email, "附件邮件", "你好", "notes.txt", "附件内容"), false, false);
		final ReadMailActivity mail = read(inbox(), 0);
		assertEquals("你好\n", mail.textContent.getText().toString());
		assertEquals(1, mail.attachmentLayout.getChildCount());
		View row = mail.attachmentLayout.getChildAt(0);
		assertEquals("notes.txt", text(row, R.id.attachment_name));

		row.findViewById(R.id.attachment_download).performClick();
		// The download reports its end by a toast; waiting for any toast ensures the file is
		// written before it is read back.
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		File saved = new File(StorageUtil.getDownloadPath(mail), "notes.txt");
		assertEquals("附件内容", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

		row.findViewById(R.id.attachment_open).performClick();
		Intent open = shadowOf(mail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(saved.getPath(), open.getData().getPath());
		// The server keeps one audit entry per download or open; polling for two entries before
		// comparing the list keeps the check from racing the second request.
		until(() -> inbox(0).audit.size() == 2);
		assertEquals("[download notes.txt, open notes.txt]", inbox(0).audit.toString());
	}

	@Test
	public void signedMailShowsItsSignatureCheckedByTheServer() throws Exception {
		Mails.send(app, Mails.signed(app, name, Mails.message(email, "签名邮件", "已签名")), true, false);
		// The server checks the signature when the mail arrives, so signOk is already set before
		// any reader opens it.
		assertTrue(inbox(0).signOk);
		final ReadMailActivity mail = read(inbox(), 0);
		assertEquals("已签名\n", mail.textContent.getText().toString());
		assertEquals(R.drawable.icon_send_sign_selected, image(mail.attrsLayout, R.id.iv_sign));
	}

	/** A mail the user signed whose text was then changed from "original" to "modified". */
	private MimeMessage tampered() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Mails.signed(app, name, Mails.message(email, "篡改", "original")).writeTo(out);
		// Serialises the signed mail, swaps the body text, and parses it again; the signature
		// still covers "original", so it no longer matches the content.
		return new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(out.toString("UTF-8").replace("original", "modified").getBytes("UTF-8")));
	}

	@Test
	public void aSignatureOrCertificateTheServerRefusesIsReported() throws Exception {
		Mails.send(app, tampered(), true, false);
		assertFalse(inbox(0).signOk);
		read(inbox(), 0);
		assertEquals("邮件签名验证失败，邮件可能已被篡改", ShadowToast.getTextOfLatestToast());

		// a good signature by a certificate that is no longer in use
		Mails.send(app, Mails.signed(app, name, Mails.message(email, "签名邮件", "已签名")), true, false);
		// Disables every certificate of the account after the mail is sent, so the signature
		// itself still verifies but the certificate check fails. That toast arrives later, hence
		// the until.
		for (MailStore.CertEntry c : server.store().certsOf(server.store().account(email)))
			c.enabled = false;
		read(inbox(), 0);
		until(() -> "签名证书无效：证书已停用".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void encryptedMailIsDownloadedCachedAndDecryptedWithTheDevicesKey() throws Exception {
		Mails.send(app, Mails.enveloped(app, name, Mails.signed(app, name, Mails.message(email, "加密邮件", "机密", "plan.txt", "计划"))), true, true);
		final ReadMailActivity mail = read(inbox(), 0);
		// Encrypted mail makes the box start ReadEnvelopeMailActivity, which the generic show
		// helper built from the intent.
		assertTrue(mail instanceof ReadEnvelopeMailActivity);
		assertEquals("机密", mail.textContent.getText().toString().trim());
		assertEquals(R.drawable.icon_send_crypt_selected, image(mail.attrsLayout, R.id.iv_crypt));
		assertEquals(R.drawable.icon_send_sign_selected, image(mail.attrsLayout, R.id.iv_sign));
		assertEquals("plan.txt", text(mail.attachmentLayout.getChildAt(0), R.id.attachment_name));
		// Reading the mail leaves it in the mail cache under the server's mail id.
		assertTrue(CacheManager.getMailCache(app).isCached(inbox(0).id));
	}

	@Test
	public void aTamperedSignatureInsideAnEncryptedMailIsReported() throws Exception {
		Mails.send(app, Mails.enveloped(app, name, tampered()), true, true);
		final ReadMailActivity mail = read(inbox(), 0);
		// Decryption succeeds and shows the swapped text, while the inner signature check still
		// reports the tampering.
		assertEquals("modified", mail.textContent.getText().toString().trim());
		assertEquals("邮件签名验证失败，邮件可能已被篡改", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previousAndNextMailStepThroughTheFolder() throws Exception {
		// Sent oldest first; the test relies on row 0 being the newer mail, whose text is "2".
		Mails.send(app, Mails.message(email, "旧", "1"), false, false);
		Mails.send(app, Mails.message(email, "新", "2"), false, false);
		MailBoxActivity box = inbox();
		ReadMailActivity first = read(box, 0);
		assertEquals("2\n", first.textContent.getText().toString());
		// Stepping left on the first mail shows an alert and stays on the screen instead of
		// starting a reader.
		first.findViewById(R.id.iv_left).performClick();
		assertEquals("现在是第一封邮件！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Stepping right finishes this reader and has the box start the next mail's reader, which
		// show then opens.
		first.findViewById(R.id.iv_right).performClick();
		assertTrue(first.isFinishing());
		ReadMailActivity second = show(shadowOf(box).getNextStartedActivity());
		assertEquals("1\n", second.textContent.getText().toString());
		second.findViewById(R.id.iv_right).performClick();
		assertEquals("现在是最后一封邮件！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		second.findViewById(R.id.iv_left).performClick();
		assertEquals("2\n", show(shadowOf(box).getNextStartedActivity()).textContent.getText().toString());
	}

	@Test
	public void toDoAndDeleteGoToTheServer() throws Exception {
		Mails.send(app, Mails.message(email, "任务", "正文"), false, false);
		final ReadMailActivity mail = read(inbox(), 0);
		mail.todoButton.performClick();
		until(() -> "1".equals(inbox(0).todo));
		mail.findViewById(R.id.bt_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete runs after the dialog's positive button, and the reader finishes only when
		// the server has answered.
		until(mail::isFinishing);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The deleted mail is moved into the server's deleted folder rather than dropped.
		assertEquals("任务", server.listBox(email, "已删除").get(0).subject);
	}

	@Test
	public void replyAndForwardHandTheMailToCompose() throws Exception {
		Mails.send(app, Mails.message(email, "原件", "原文", "a.txt", "附件"), false, false);
		final ReadMailActivity mail = read(inbox(), 0);
		mail.findViewById(R.id.bt_reply).performClick();
		Intent reply = shadowOf(mail).getNextStartedActivity();
		assertEquals(ComposeMailActivity.class.getName(), reply.getComponent().getClassName());
		// Compose is told type 2 for reply and 3 for forward; the source mail itself travels
		// through the app's mail context, not the intent.
		assertEquals(2, reply.getIntExtra("type", 0));
		assertEquals(email, app.getMailContext().getReplySourceMail().getTo());
		mail.findViewById(R.id.bt_forward).performClick();
		// Forward starts compose only after its own work, so the test polls with peek, which
		// leaves the intent in place for getNextStartedActivity.
		until(() -> shadowOf(mail).peekNextStartedActivity() != null);
		Intent forward = shadowOf(mail).getNextStartedActivity();
		assertEquals(3, forward.getIntExtra("type", 0));
		assertEquals("a.txt", app.getMailContext().getForwardSourceMail().getAttachments().get(0).getName());
		assertEquals("原件", app.getMailContext().getForwardSourceMail().getSubject());
	}

	@Test
	public void traceTreeShowsWhoHasReadASentMail() throws Exception {
		// The second recipient reuses the current counter value, so its name is unique among this
		// class's users as well.
		LoggedIn.newUser(app, server, "qian" + users);
		String other = LoggedIn.email("qian" + users);
		MimeMessage msg = Mails.message(email, "追踪", "正文");
		msg.setRecipients(javax.mail.Message.RecipientType.TO, email + "," + other);
		Mails.send(app, msg, false, false);
		// Only the user's own copy is marked read on the server, so the tree has one read node and
		// one unread node.
		inbox(0).unread = false;
		Intent intent = new Intent(app, MailTraceActivity.class).putExtra("mailId", server.listBox(email, "已发送").get(0).id);
		final MailTraceActivity trace = Robolectric.buildActivity(MailTraceActivity.class, intent).setup().get();
		final ListView tree = (ListView) trace.findViewById(R.id.id_tree);
		until(() -> tree.getAdapter() != null);
		// The tree shows three rows: the sender as root, then one node per recipient.
		assertEquals(3, tree.getAdapter().getCount());
		assertEquals(email, text(tree.getAdapter().getView(0, null, tree), R.id.id_treenode_label));
		View read = tree.getAdapter().getView(1, null, tree), unread = tree.getAdapter().getView(2, null, tree);
		assertEquals(email, text(read, R.id.id_treenode_label));
		assertEquals(R.drawable.icon_track_read, image(read, R.id.id_treenode_state));
		assertEquals(other, text(unread, R.id.id_treenode_label));
		assertEquals(R.drawable.icon_track_unread, image(unread, R.id.id_treenode_state));
	}
}
