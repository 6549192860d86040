/*
 * Runs SendMailControler's background send task against a MailServer that is started fresh for
 * each test and holds Bob and Alice, with Alice logged in and a ComposeMailActivity as the task's
 * context. Each test builds a SendMail the way compose does, with one local text attachment, and
 * submits the task through TaskManager. It then polls for the running task while idling the main
 * looper. The result is checked in the server's mailboxes, in the temp folder or in the draft
 * cache.
 */
package com.tellafen.mail.controler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.tellafen.mail.ComposeMailActivity;
import com.tellafen.mail.App;
import com.tellafen.mail.LoggedIn;
import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.DraftCache;
import com.tellafen.mail.cache.db.DatabaseHelper;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.cache.model.DraftInfo;
import com.tellafen.mail.controler.mode.ServerAttachment;
import com.tellafen.mail.controler.mode.UriAttachment;
import com.tellafen.mail.task.TaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stub.mailserver.MailServer;
import stub.mailserver.MailStore;

/** Sending from the compose screen in the background, as its send button does. */
@RunWith(RobolectricTestRunner.class)
public class SendMailControlerTest {
	private App app;
	private MailServer server;
	private ComposeMailActivity activity;
	/**
	 * One "current/length" entry per onProgress call, kept in call order so the last report can be
	 * checked.
	 */
	private final List<String> progress = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		// a fresh process: no database handles left by an earlier test
		CacheManager.cleanDB();
		DatabaseHelper.closeDatabase();
		server = LoggedIn.startMailServer(app);
		// Bob only needs an account to receive mail, so his certificate is dropped. Alice's
		// certificate is passed straight to login.
		LoggedIn.newUser(app, server, "Bob");
		LoggedIn.login(app, "Alice", LoggedIn.newUser(app, server, "Alice"));
		// A compose activity that has been set up serves as both the task's activity and the
		// DraftController's context.
		activity = Robolectric.buildActivity(ComposeMailActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private SendMailControler.SendMail mail(String subject) throws Exception {
		SendMailControler.SendMail mail = new SendMailControler.SendMail();
		// as the compose screen fills it for a new mail
		mail.setSendType("1");
		mail.setFrom("Alice <" + LoggedIn.email("Alice") + ">");
		mail.setTo(LoggedIn.email("Bob"));
		mail.setCc("");
		mail.setBcc("");
		mail.setSubject(subject);
		mail.setTextContent("正文");
		File file = new File(app.getCacheDir(), "a.txt");
		FileOutputStream out = new FileOutputStream(file);
		// 20000 zero bytes make a non-empty attachment of known size for the upload and its
		// progress reports.
		out.write(new byte[20000]);
		out.close();
		UriAttachment a = new UriAttachment();
		a.setName("a.txt");
		a.setContentType("text/plain");
		a.setSourceAttachmentIndex(-1);
		a.setUri(Uri.fromFile(file));
		mail.getAttachment().add(a);
		return mail;
	}

	/** SendMailControler.send's task, watched for its progress. */
	private void send(SendMailControler.SendMail mail) throws Exception {
		// The subclass only records each progress call. It still calls super, so the task's own
		// progress handling runs as before.
		TaskManager.getManager().submit(new SendMailControler.SendMailTask(activity, mail, new DraftController(activity)) {
			@Override
			protected void onProgress(int current, int length) {
				progress.add(current + "/" + length);
				super.onProgress(current, length);
			}
		}, false);
		// Waits at most 20 seconds while a task named sendingMailTask is found running. Each round
		// idles the main looper so callbacks the task posts get delivered, and the idle after the
		// loop flushes anything posted as the task finished.
		long end = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (TaskManager.getManager().findRunningTask("sendingMailTask") != null && System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mailSentWithProgressReachesTheRecipient() throws Exception {
		send(mail("周报"));
		List<MailStore.Mail> inbox = server.listBox(LoggedIn.email("Bob"), MailStore.INBOX);
		assertEquals("周报", inbox.get(0).subject);
		assertEquals("a.txt", inbox.get(0).attachments.get(0).name);
		assertFalse(progress.isEmpty());
		String last = progress.get(progress.size() - 1);
		// The last report has current equal to length, for example "n/n", which shows the upload
		// reached its end.
		assertEquals(last.split("/")[0], last.split("/")[1]);

		// the MIME file sent was a registered temp file
		File temp = new File(new FileManager(app).getFolderPath("temp"));
		// After one send the temp folder holds exactly one file. deleteTempFiles then empties it,
		// so that file was registered with TempFileControler.
		assertEquals(1, temp.list().length);
		TempFileControler.getInstance(app).deleteTempFiles();
		assertEquals(0, temp.list().length);
	}

	/** A mail with an attachment already on the server goes by the server path; a file picked beside it is uploaded. */
	@Test
	public void serverAttachmentAndLocalFileBothReachTheRecipient() throws Exception {
		send(mail("周报"));
		MailStore.Mail sent = server.listBox(LoggedIn.email("Alice"), MailStore.SENT).get(0);
		SendMailControler.SendMail mail = mail("转发：周报");
		// Renaming the picked file keeps it apart from a.txt, which comes from the sent mail, so
		// both can be told apart in Bob's inbox.
		mail.getAttachment().get(0).setName("b.txt");
		ServerAttachment original = new ServerAttachment();
		original.setName("a.txt");
		original.setSourceMailId(sent.id);
		original.setSourceAttachmentIndex(1);
		original.setType(ServerAttachment.TYPE_MAIL);
		// The server attachment is placed first, so the uploaded b.txt is expected at index 1 of
		// the forwarded mail's attachments.
		mail.getAttachment().add(0, original);
		send(mail);
		MailStore.Mail forwarded = server.listBox(LoggedIn.email("Bob"), MailStore.INBOX).get(0);
		assertEquals("转发：周报", forwarded.subject);
		assertEquals(2, forwarded.attachments.size());
		assertEquals("b.txt", forwarded.attachments.get(1).name);
	}

	/** With the server gone the mail is not lost: it is kept as a local draft. */
	@Test
	public void mailThatCannotBeSentIsKeptAsADraft() throws Exception {
		DraftCache drafts = CacheManager.getDraftCache(app);
		// With the server stopped the send must fail. The draft is polled for separately below,
		// for up to 20 seconds, because the send helper returns once the task is no longer
		// running.
		server.stop();
		send(mail("未发出"));
		long end = System.currentTimeMillis() + 20000;
		while (drafts.getCount() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The draft keeps both the subject and the attachment that could not be sent.
		DraftInfo draft = drafts.getAll().get(0);
		assertEquals("未发出", draft.getSubject());
		assertEquals("a.txt", draft.getAttachments().get(0).getName());
	}
}
