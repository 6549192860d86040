/*
 * Drives the compose flow end to end under Robolectric, working the real screens by clicking views
 * and passing activity results between them by hand. Each test logs in a fresh alice against one
 * mail server shared by the class, then checks what the server's mailboxes or the local draft
 * cache end up holding. Static helpers start activities, poll the main looper with a time limit,
 * and wait for a given screen to be launched. Setup also clears the cache database and the
 * singleton fields of three controllers, so no test sees another's state.
 */
package com.tellafen.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.tellafen.crypto.Cert;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.mailserver.MailServer;
import stub.mailserver.MailStore;

@RunWith(RobolectricTestRunner.class)
public class ComposeMailActivityTest {
	/**
	 * Started by the first logIn and shared by every test of the class; stopServer ends it after
	 * the last test.
	 */
	static MailServer server;
	/**
	 * Counts the tests run so far. It is appended to user names, so each test gets accounts that
	 * no earlier test touched on the shared server; for example, the third test logs in as alice3.
	 */
	private static int run;
	App app;
	/** This test's users (new names each test, on the one server of the class): alice is logged in. */
	String alice, bob, carol;

	/**
	 * Runs once after every test of the class. It also sets the field back to null, so the null
	 * check in logIn would start a new server.
	 */
	@AfterClass
	public static void stopServer() {
		server.stop();
		server = null;
	}

	/**
	 * Runs before each test: makes sure the server is up, creates three users with this run's
	 * suffix, keeps their addresses, and logs in as alice with the certificate newUser returned
	 * for her.
	 */
	@Before
	public void logIn() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		if (server == null)
			server = LoggedIn.startMailServer(app);
		// Incremented before the names are built, so the first test uses suffix 1.
		run++;
		// Only alice's certificate is kept, since only she logs in. Bob and carol exist so that
		// mail sent to them is accepted and can be read back from their inboxes.
		Cert cert = LoggedIn.newUser(app, server, "alice" + run);
		LoggedIn.newUser(app, server, "bob" + run);
		LoggedIn.newUser(app, server, "carol" + run);
		alice = LoggedIn.email("alice" + run);
		bob = LoggedIn.email("bob" + run);
		carol = LoggedIn.email("carol" + run);
		LoggedIn.login(app, "alice" + run, cert);
		// the controllers and the cache's database are process singletons holding the first context: each test is a new process
		com.tellafen.mail.cache.CacheManager.cleanDB();
		com.tellafen.mail.cache.db.DatabaseHelper.closeDatabase();
		// Any field typed as the controller class itself is taken as its singleton and set to
		// null. The null receiver passed to set works only for static fields.
		for (Class<?> c : new Class<?>[] { com.tellafen.mail.controler.ContactsControler.class,
				com.tellafen.mail.controler.TemplateController.class, com.tellafen.mail.controler.TempFileControler.class })
			for (java.lang.reflect.Field f : c.getDeclaredFields())
				if (f.getType() == c) {
					// Lifts access checks so that private fields can be written too.
					f.setAccessible(true);
					f.set(null, null);
				}
	}

	/**
	 * Polls until done returns true. Each round runs all queued main-looper work, so callbacks
	 * posted by background tasks are delivered; then it checks the condition and sleeps 20 ms.
	 * After 15 s it fails, putting the latest toast text in the message.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The looper is idled before the first check, so a condition already met by queued
			// work passes without sleeping.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out, last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			Thread.sleep(20);
		}
	}

	/** Waits for the activity to start one of the given class, and gives its intent. */
	static Intent awaitStarted(android.app.Activity from, Class<?> c) throws Exception {
		// A one-element array, because a local captured by the lambda must be effectively final
		// but the match still has to be stored.
		Intent[] found = new Intent[1];
		await(() -> {
			// Drains the queue of started activities in order and stops at the first intent for
			// class c. Intents for other classes are consumed along the way. Later rounds read the
			// queue again as new starts arrive.
			for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * setup runs the activity through create, start and resume, then returns the live instance.
	 */
	static <T extends android.app.Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The activity's result handed back to the caller that started it for a result. */
	static void handBack(android.app.Activity from, android.app.Activity to) {
		// Takes the next unconsumed startActivityForResult request of to, so its onActivityResult
		// gets back the request code it used. The caller must have peeked rather than taken that
		// request, and from must already have set its result, for example through its back or
		// confirm button.
		Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/**
	 * Writes the 8 bytes of "attached" and then sets the length. With size 100 the file is
	 * extended to 100 bytes; a size under 8 would cut the text. An earlier file of the same name
	 * in the cache dir is reused.
	 */
	static File file(App app, String name, int size) throws Exception {
		File f = new File(app.getCacheDir(), name);
		java.io.RandomAccessFile r = new java.io.RandomAccessFile(f, "rw");
		r.write("attached".getBytes());
		r.setLength(size);
		r.close();
		return f;
	}

	/** Picks the file from the phone through the attach menu, as the user does. */
	private void attach(ComposeMailActivity a, File f) {
		// The attach button opens a popup, and the first row of its menu list starts a picker for
		// a result. The file's URI is then fed back as RESULT_OK, the way a system picker answers.
		a.findViewById(R.id.btn_attach).performClick();
		android.widget.ListView menu = (android.widget.ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_menu);
		shadowOf(menu).performItemClick(0);
		Intent picked = new Intent().setData(Uri.fromFile(f));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, picked);
	}

	@Test
	public void composeAndSend() throws Exception {
		server.addContact(alice, "Carol", carol, "13900000001");
		ComposeMailActivity a = start(ComposeMailActivity.class, new Intent());
		((EditText) a.findViewById(R.id.toText)).setText(bob);
		a.findViewById(R.id.toButton).performClick();
		// peek, not get: the request stays queued so that handBack can later pair choose's result
		// with it. The same holds for the contacts request below.
		ChooseContactActivity choose = start(ChooseContactActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
		choose.findViewById(R.id.iv_right).performClick();
		ListContactActivity contacts = start(ListContactActivity.class, shadowOf(choose).peekNextStartedActivityForResult().intent);
		android.widget.ListView list = (android.widget.ListView) contacts.findViewById(R.id.contacts_list);
		// The contact list fills in from a background load, so the test waits for the adapter
		// before switching to the personal book.
		await(() -> list.getAdapter() != null);
		contacts.findViewById(R.id.bt_personal).performClick();
		// Lays out the rows so that performItemClick has a child view to click.
		shadowOf(list).populateItems();
		// Row 0 is carol, the only personal contact added for alice in this test.
		shadowOf(list).performItemClick(0);
		// Back sets the picked addresses as the screen's result, as contactBooksSearchPickAndCall
		// checks.
		contacts.findViewById(R.id.ll_back).performClick();
		handBack(contacts, choose);
		choose.findViewById(R.id.bt_confirm).performClick();
		handBack(choose, a);
		((EditText) a.findViewById(R.id.subject)).setText("Hello");
		((EditText) a.findViewById(R.id.txt_content)).setText("Body text");
		attach(a, file(app, "report.txt", 100));
		a.findViewById(R.id.bt_sendMail).performClick();
		// The result screen is opened once the send is done; its users view lists the recipients.
		ShowSendMailErrorMessageActivity result = start(ShowSendMailErrorMessageActivity.class, awaitStarted(a, ShowSendMailErrorMessageActivity.class));
		String users = ((android.widget.TextView) result.findViewById(R.id.users)).getText().toString();
		assertTrue(users, users.contains(bob) && users.contains(carol));
		for (String to : new String[] { bob, carol }) {
			// The users are new to this test, so each inbox must hold exactly this one mail.
			List<MailStore.Mail> box = server.listBox(to, MailStore.INBOX);
			assertEquals(1, box.size());
			assertEquals("Hello", box.get(0).subject);
			assertEquals("report.txt", box.get(0).attachments.get(0).name);
		}
	}

	/** A mail from bob with an attachment in alice's inbox, as the server delivers it; returns its id. */
	private int mailFromBob() throws Exception {
		// Builds a multipart/mixed body with a UTF-8 text part and an octet-stream part named
		// plan.txt. The multipart's own content type, which carries the boundary, is passed on
		// with it.
		javax.mail.internet.MimeMultipart mp = new javax.mail.internet.MimeMultipart();
		javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
		text.setText("See the plan", "UTF-8");
		javax.mail.internet.MimeBodyPart att = new javax.mail.internet.MimeBodyPart();
		att.setContent("plan data", "application/octet-stream");
		att.setFileName("plan.txt");
		mp.addBodyPart(text);
		mp.addBodyPart(att);
		return mailFromBob(mp, mp.getContentType());
	}

	/** A mail "Plan" from bob with this content in alice's inbox, as the server delivers it; returns its id. */
	private int mailFromBob(Object content, String type) throws Exception {
		// A Session with empty properties is enough to build and serialize the message; nothing is
		// sent through it.
		javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()));
		m.setFrom(new javax.mail.internet.InternetAddress(bob, "bob"));
		m.setRecipients(javax.mail.Message.RecipientType.TO, alice);
		m.setSubject("Plan", "UTF-8");
		m.setContent(content, type);
		m.saveChanges();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		m.writeTo(out);
		MailStore.Account a = server.store().account(alice);
		// Stored straight into alice's inbox through the server's store, without SMTP; the id of
		// the stored mail is returned.
		return server.store().store(a, a.folder(MailStore.INBOX), out.toByteArray(), true).id;
	}

	/** Opens the first mail of a folder as its row does; gives the intent of the screen it starts. */
	static Intent openFirst(String folder, int folderId) throws Exception {
		// The folder is chosen by both its name and its id extra.
		MailBoxActivity box = start(MailBoxActivity.class, new Intent().putExtra("folderName", folder).putExtra("folderId", folderId));
		android.widget.ListView list = (android.widget.ListView) box.findViewById(R.id.mail_list);
		// Waits until the list has a non-null first item before clicking. The row starts its
		// screen for a result, so the intent is read from the for-result queue.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		return shadowOf(box).getNextStartedActivityForResult().intent;
	}

	/** Reads the mail and presses reply or forward there; gives the compose screen it opens. */
	private ComposeMailActivity replyOrForward(int button) throws Exception {
		// Inbox is opened with folder id 1.
		ReadMailActivity r = start(ReadMailActivity.class, openFirst(MailStore.INBOX, 1));
		// Reply and forward need the loaded mail, so the test waits until the read screen's
		// background load has set both the info response and the content string.
		await(() -> r.getMailInfoResponse != null && r.contentString != null);
		r.findViewById(button).performClick();
		return start(ComposeMailActivity.class, awaitStarted(r, ComposeMailActivity.class));
	}

	private void send(ComposeMailActivity a) throws Exception {
		a.findViewById(R.id.bt_sendMail).performClick();
		// Waits for the result screen as the sign that the send has finished, and starts it so
		// that its own lifecycle runs too.
		start(ShowSendMailErrorMessageActivity.class, awaitStarted(a, ShowSendMailErrorMessageActivity.class));
	}

	@Test
	public void replyAndForwardWithTheSourceAttachments() throws Exception {
		// Bob's mail is the only one in alice's fresh inbox, so openFirst opens it.
		mailFromBob();
		ComposeMailActivity reply = replyOrForward(R.id.bt_reply);
		// The subject is the source subject with the reply prefix, and the quoted body includes
		// the source text.
		assertEquals("回复: Plan", ((EditText) reply.findViewById(R.id.subject)).getText().toString());
		assertTrue(((EditText) reply.findViewById(R.id.txt_content)).getText().toString().contains("See the plan"));
		send(reply);
		assertEquals("回复: Plan", server.listBox(bob, MailStore.INBOX).get(0).subject);

		// Alice's reply went to bob, so her inbox still holds only bob's mail, and the same first
		// row is opened again for the forward.
		ComposeMailActivity forward = replyOrForward(R.id.bt_forward);
		((EditText) forward.findViewById(R.id.toText)).setText(carol);
		send(forward);
		MailStore.Mail got = server.listBox(carol, MailStore.INBOX).get(0);
		assertEquals("转发: Plan", got.subject);
		// The forwarded mail must carry the source attachment under its name, with its bytes
		// unchanged.
		assertEquals("plan.txt", got.attachments.get(0).name);
		assertEquals("plan data", new String(got.attachments.get(0).data));
	}

	@Test
	public void replyToAnHtmlMailLeavesOutItsScript() throws Exception {
		// The HTML calls the page's editMuBanHtml object in three places: an onclick attribute, a
		// script element and a javascript: link.
		mailFromBob("<p onclick=\"window.editMuBanHtml.doSendMail('x')\">See the plan</p><script>window.editMuBanHtml.doSendMail('x')</script>"
				+ "<a href=\"javascript:window.editMuBanHtml.doSendMail('x')\">plan</a>", "text/html; charset=UTF-8");
		ComposeMailActivity reply = replyOrForward(R.id.bt_reply);
		// The reply shows the quoted HTML in a WebView; the data of its last loadDataWithBaseURL
		// call is what gets checked.
		String shown = shadowOf((android.webkit.WebView) reply.findViewById(R.id.web_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown.contains("See the plan</p>") && shown.contains(">plan</a>"));
		// The paragraph and link text must stay, with no trace of the call left in any of its
		// three places.
		assertFalse(shown.contains("editMuBanHtml"));
	}

	/** Picks the row of the latest list dialog (startNewMail's template choices). */
	private static void pick(int position) {
		// Reads the latest AlertDialog's view as the choice list and clicks the given row there.
		android.widget.ListView l = (android.widget.ListView) shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView();
		shadowOf(l).performItemClick(position);
	}

	@Test
	public void fromWordAndWebTemplates() throws Exception {
		// One template with no group and one in a group. The word path takes one pick and the web
		// path takes two: group, then template.
		server.addTemplate(null, "通知", "word template".getBytes());
		server.addTemplate("公文", "请示", "<div editable=\"true\">请示正文</div>".getBytes("UTF-8"));
		DraftBoxActivity home = start(DraftBoxActivity.class, new Intent());
		// With true, one pick leads to the word compose screen checked below; with false, two
		// picks lead to the web one.
		ComposeMailActivity.startNewMail(home, true);
		pick(0);
		ComposeMailActivity word = start(ComposeMailActivity.class, awaitStarted(home, ComposeMailActivity.class));
		// Waits for the status text the screen shows once the word template is ready to edit.
		await(() -> "点击此处编辑正文".equals(((android.widget.TextView) word.findViewById(R.id.status_text)).getText().toString()));
		((EditText) word.findViewById(R.id.toText)).setText(bob);
		((EditText) word.findViewById(R.id.subject)).setText("通知");
		send(word);
		MailStore.Mail m = server.listBox(bob, MailStore.INBOX).get(0);
		// The word mail goes out as an office document: its office name ends in .doc and is also
		// the name of the first attachment, which holds the template bytes.
		assertTrue(m.office.endsWith(".doc"));
		assertEquals(m.office, m.attachments.get(0).name);
		assertEquals("word template", new String(m.attachments.get(0).data));

		ComposeMailActivity.startNewMail(home, false);
		pick(0);
		pick(0);
		ComposeMailActivity web = start(ComposeMailActivity.class, awaitStarted(home, ComposeMailActivity.class));
		// The web template is shown once the WebView becomes visible.
		await(() -> web.findViewById(R.id.web_content).getVisibility() == android.view.View.VISIBLE);
		((EditText) web.findViewById(R.id.toText)).setText(carol);
		((EditText) web.findViewById(R.id.subject)).setText("请示");
		send(web);
		// The text of the editable div must arrive in carol's HTML body.
		assertTrue(server.listBox(carol, MailStore.INBOX).get(0).html.contains("请示正文"));
	}

	/**
	 * Starts a blank compose screen and types all three fields; the caller then decides whether to
	 * send or save.
	 */
	static ComposeMailActivity compose(String to, String subject, String body) {
		ComposeMailActivity a = start(ComposeMailActivity.class, new Intent());
		((EditText) a.findViewById(R.id.toText)).setText(to);
		((EditText) a.findViewById(R.id.subject)).setText(subject);
		((EditText) a.findViewById(R.id.txt_content)).setText(body);
		return a;
	}

	/**
	 * Waits for an adapter holding exactly count items, then lays out the rows for clicking. Any
	 * other final count times out after 15 s.
	 */
	static android.widget.ListView listOf(android.app.Activity a, int id, int count) throws Exception {
		android.widget.ListView l = (android.widget.ListView) a.findViewById(id);
		await(() -> l.getAdapter() != null && l.getAdapter().getCount() == count);
		shadowOf(l).populateItems();
		return l;
	}

	@Test
	public void localDraftListedSearchedDeletedReopenedAndSent() throws Exception {
		// The first save is confirmed by its toast; both saves are then confirmed by the draft
		// cache holding two entries.
		compose(bob, "Draft one", "draft body").findViewById(R.id.bt_saveDraft).performClick();
		await(() -> "草稿保存成功！".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		compose(carol, "Other", "x").findViewById(R.id.bt_saveDraft).performClick();
		await(() -> com.tellafen.mail.cache.CacheManager.getDraftCache(app).getAll().size() == 2);
		DraftBoxActivity box = start(DraftBoxActivity.class, new Intent());
		android.widget.ListView all = listOf(box, R.id.draft_list, 2);
		// drafts checked and then left by leaving edit mode are not deleted later
		box.findViewById(R.id.bt_edit).performClick();
		shadowOf(all).populateItems();
		shadowOf(all).performItemClick(0);
		shadowOf(all).performItemClick(1);
		// The second press leaves edit mode; the two checks made in it must not carry over.
		box.findViewById(R.id.bt_edit).performClick();
		((EditText) box.findViewById(R.id.et_search)).setText("Other");
		box.findViewById(R.id.btn_search).performClick();
		// The search narrows the list to the one draft matching Other.
		android.widget.ListView list = listOf(box, R.id.draft_list, 1);
		// Edit mode is entered again, only the searched draft is checked, and the delete is
		// confirmed in the dialog.
		box.findViewById(R.id.bt_edit).performClick();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		box.findViewById(R.id.bt_delete).performClick();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// One draft remains, Draft one, and clicking it starts compose for a result.
		shadowOf(listOf(box, R.id.draft_list, 1)).performItemClick(0);
		ComposeMailActivity draft = start(ComposeMailActivity.class, shadowOf(box).getNextStartedActivityForResult().intent);
		// The draft's fields fill in after a load, so the test waits for the subject.
		await(() -> "Draft one".equals(((EditText) draft.findViewById(R.id.subject)).getText().toString()));
		send(draft);
		assertEquals("draft body", server.listBox(bob, MailStore.INBOX).get(0).text.trim());
		// Sending a reopened local draft removes it from the draft cache.
		await(() -> com.tellafen.mail.cache.CacheManager.getDraftCache(app).getAll().isEmpty());
	}

	@Test
	public void serverDraftReopenedFromTheDraftFolderAndSavedBack() throws Exception {
		// Builds an S/MIME enveloped draft from alice to bob, encrypted to alice's own crypt
		// certificate so that her app can open it.
		javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()));
		m.setFrom(new javax.mail.internet.InternetAddress(alice));
		m.setRecipients(javax.mail.Message.RecipientType.TO, bob);
		m.setSubject("Kept", "UTF-8");
		// The recipient info comes from the logged-in user's crypt certificate through the BC
		// provider; the content cipher is triple DES in CBC mode.
		org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator g = new org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator();
		g.addRecipientInfoGenerator(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator(
				app.getUserContext().getCryptCert().getX509Certificate()).setProvider("BC"));
		javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
		text.setText("server draft", "UTF-8");
		javax.mail.internet.MimeBodyPart sealed = g.generate(text, new org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder(
				org.bouncycastle.cms.CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build());
		// The enveloped part's content and its pkcs7-mime type are moved onto the message itself.
		m.setContent(sealed.getContent(), sealed.getContentType());
		m.saveChanges();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		m.writeTo(out);
		MailStore.Account a = server.store().account(alice);
		// Stored in alice's drafts folder, with false as the last argument where the inbox stores
		// pass true.
		server.store().store(a, a.folder(MailStore.DRAFTS), out.toByteArray(), false);
		MailBoxActivity box = start(MailBoxActivity.class, new Intent().putExtra("folderName", MailStore.DRAFTS).putExtra("folderId", a.folder(MailStore.DRAFTS).id));
		// adapter and list are the box screen's own fields, read directly.
		await(() -> box.adapter != null && box.adapter.getCount() == 1);
		// a draft's row shows its recipient
		android.view.View row = box.adapter.getView(0, null, box.list);
		assertEquals(bob, ((android.widget.TextView) row.findViewById(R.id.tv_name)).getText().toString());
		// Clicks through the list's own handler, using the row built above for position 0.
		box.list.performItemClick(row, 0, 0);
		Intent open = shadowOf(box).getNextStartedActivityForResult().intent;
		// The flag that marks a draft opened from the server folder rather than the local cache.
		assertEquals(1, open.getIntExtra("isServerDraft", 0));
		ComposeMailActivity draft = start(ComposeMailActivity.class, open);
		EditText body = (EditText) draft.findViewById(R.id.txt_content);
		// Decryption and parsing run in the background; the body text shows once they are done.
		await(() -> body.getText().toString().contains("server draft"));
		assertEquals("Kept", ((EditText) draft.findViewById(R.id.subject)).getText().toString());
		body.setText("server draft, edited");
		// an attachment picked from the phone after reopening
		attach(draft, file(app, "added.txt", 100));
		// Saving writes the draft back to the server: the folder still holds one mail, and it is
		// still enveloped.
		draft.findViewById(R.id.bt_saveDraft).performClick();
		await(() -> "草稿保存成功！".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		List<MailStore.Mail> drafts = server.listBox(alice, MailStore.DRAFTS);
		assertEquals(1, drafts.size());
		assertTrue(drafts.get(0).enveloped);
		// Reopened from the server, the saved draft must list exactly one attachment, the file
		// added after the first opening.
		ComposeMailActivity again = start(ComposeMailActivity.class, openFirst(MailStore.DRAFTS, a.folder(MailStore.DRAFTS).id));
		android.widget.LinearLayout attachments = (android.widget.LinearLayout) again.findViewById(R.id.attachmentsLayout);
		await(() -> attachments.getChildCount() == 1);
		assertEquals("added.txt", ((android.widget.TextView) attachments.getChildAt(0).findViewById(R.id.attachment_name)).getText().toString());
	}

	@Test
	public void encryptFetchesTheRecipientsCertificatesAndSigningIsRefused() throws Exception {
		// No account was ever created for nobody on the server.
		String nobody = LoggedIn.email("nobody" + run);
		ComposeMailActivity a = compose(bob + "," + nobody, "Secret", "for bob");
		((android.widget.CheckBox) a.findViewById(R.id.envelopedCheckBox)).setChecked(true);
		a.findViewById(R.id.bt_sendMail).performClick();
		// A dialog comes up before the send; its positive button lets the send go on.
		await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		start(ShowSendMailErrorMessageActivity.class, awaitStarted(a, ShowSendMailErrorMessageActivity.class));
		MailStore.Mail got = server.listBox(bob, MailStore.INBOX).get(0);
		assertTrue(got.enveloped);
		// The raw bytes stored on the server carry the pkcs7-mime type of an encrypted S/MIME
		// mail.
		assertTrue(new String(got.raw).contains("pkcs7-mime"));

		ComposeMailActivity signed = compose(bob, "Signed", "signed body");
		((android.widget.CheckBox) signed.findViewById(R.id.signedCheckBox)).setChecked(true);
		// A signed send fails: the result screen shows the failure message, and bob's inbox still
		// holds only the encrypted mail.
		signed.findViewById(R.id.bt_sendMail).performClick();
		ShowSendMailErrorMessageActivity error = start(ShowSendMailErrorMessageActivity.class, awaitStarted(signed, ShowSendMailErrorMessageActivity.class));
		assertEquals("您的邮件发送失败！", ((android.widget.TextView) error.findViewById(R.id.send_mail_message)).getText().toString());
		assertEquals(1, server.listBox(bob, MailStore.INBOX).size());
		// the failed send is kept as a local draft
		await(() -> com.tellafen.mail.cache.CacheManager.getDraftCache(app).getAll().size() == 1);
		assertEquals("Signed", com.tellafen.mail.cache.CacheManager.getDraftCache(app).getAll().get(0).getSubject());
	}

	@Test
	public void commonWordsAddedAndInserted() throws Exception {
		// With type 1 the list is edited; it starts empty for this fresh user.
		InsertWordsActivity edit = start(InsertWordsActivity.class, new Intent().putExtra("type", 1));
		listOf(edit, R.id.words_list, 0);
		// The right title button opens an add dialog with a text field.
		edit.onRightBtnClicked();
		android.app.AlertDialog add = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.editText)).setText("会议改期");
		add.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		listOf(edit, R.id.words_list, 1);

		ComposeMailActivity a = compose(bob, "Words", "");
		a.findViewById(R.id.bt_insertWords).performClick();
		InsertWordsActivity insert = start(InsertWordsActivity.class, shadowOf(a).peekNextStartedActivityForResult().intent);
		// In insert mode the list has one more row than the edit list showed, and the added phrase
		// sits at position 1.
		shadowOf(listOf(insert, R.id.words_list, 2)).performItemClick(1);
		handBack(insert, a);
		// The body was empty, so after the insert it equals the phrase exactly.
		assertEquals("会议改期", ((EditText) a.findViewById(R.id.txt_content)).getText().toString());
	}

	@Test
	public void contactBooksSearchPickAndCall() throws Exception {
		// Two personal contacts for alice; the company book is filled separately.
		server.addContact(alice, "Carol", carol, "13900000001");
		server.addContact(alice, "Bob", bob, "13900000002");
		ListContactActivity book = start(ListContactActivity.class, new Intent().putExtra("fromFolderList", true));
		android.widget.ListView list = (android.widget.ListView) book.findViewById(R.id.contacts_list);
		await(() -> list.getAdapter() != null);
		book.findViewById(R.id.bt_company).performClick();
		shadowOf(list).populateItems();
		// The company book shows at least one entry.
		assertTrue(list.getAdapter().getCount() > 0);
		book.findViewById(R.id.bt_personal).performClick();
		// The personal book holds exactly the two contacts added above.
		assertEquals(2, list.getAdapter().getCount());
		book.findViewById(R.id.iv_right).performClick();
		((EditText) book.findViewById(R.id.et_search)).setText(carol);
		book.findViewById(R.id.bt_start_search).performClick();
		// Searching for carol's address leaves one row.
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.ib_call).performClick();
		Intent dial = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000000", dial.getDataString()); // the company book's entry of the same address

		// Without fromFolderList the book works as a picker: clicked rows are checked, and back
		// returns them as the result.
		ListContactActivity pick = start(ListContactActivity.class, new Intent());
		android.widget.ListView l = (android.widget.ListView) pick.findViewById(R.id.contacts_list);
		await(() -> l.getAdapter() != null);
		pick.findViewById(R.id.bt_personal).performClick();
		shadowOf(l).populateItems();
		shadowOf(l).performItemClick(0);
		shadowOf(l).performItemClick(1);
		pick.findViewById(R.id.ll_back).performClick();
		// Both personal contacts were clicked, so the emails array holds two entries.
		assertEquals(2, shadowOf(pick).getResultIntent().getParcelableArrayExtra("emails").length);
	}

	@Test
	public void badAddressSizeLimitAndThePerRecipientResult() throws Exception {
		// A malformed address is refused with a toast as soon as send is pressed.
		ComposeMailActivity a = compose("not an address", "Rules", "x");
		a.findViewById(R.id.bt_sendMail).performClick();
		assertEquals("收件人格式错误", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// 21 MB, or 22,020,096 bytes, is over the 20 MB total limit, so the attachment is refused
		// with a toast once the main looper has run.
		attach(a, file(app, "big.bin", 21 * 1024 * 1024));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("附件总大小超出限制（20M)", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// An address on the example domain with no account behind it.
		String stranger = "stranger" + run + "@tellafen.example";
		ComposeMailActivity b = compose(bob + "," + stranger, "Partly", "x");
		b.findViewById(R.id.bt_sendMail).performClick();
		// Delivery to bob succeeds and delivery to the stranger fails; the mail is kept as one
		// local draft, which the test takes as the end of the send.
		await(() -> com.tellafen.mail.cache.CacheManager.getDraftCache(app).getAll().size() == 1);
		assertEquals(1, server.listBox(bob, MailStore.INBOX).size());
		// Started without extras, the result screen lists one success and one failure.
		SendMailResultActivity result = start(SendMailResultActivity.class, new Intent(app, SendMailResultActivity.class));
		assertEquals(1, ((android.widget.ListView) result.findViewById(R.id.success_list)).getAdapter().getCount());
		assertEquals(1, ((android.widget.ListView) result.findViewById(R.id.fail_list)).getAdapter().getCount());
	}
}
