/*
 * Exercises the user's local caches under Robolectric, with Alice logged in on a local mail
 * server. The draft cache keeps drafts encrypted for the user's certificate. The mail cache keeps
 * downloaded encrypted mails under a limit set in MB. The words table gets its first rows when the
 * database is created. setUp releases the static database handles before anything else, and each
 * test takes its caches from CacheManager after the login.
 */
package com.tellafen.mail.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.TestKeyStores;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.mail.R;
import com.tellafen.mail.App;
import com.tellafen.mail.LoggedIn;
import com.tellafen.mail.cache.db.DatabaseHelper;
import com.tellafen.mail.cache.db.MailCacheLimitException;
import com.tellafen.mail.cache.db.WordsDB;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.cache.model.DraftAttachmentInfo;
import com.tellafen.mail.cache.model.DraftInfo;
import com.tellafen.mail.cache.model.WordsInfo;
import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.controler.mode.DraftAttachment;
import com.tellafen.mail.mime.MailGenerator;
import com.tellafen.mail.mime.MailParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.mailserver.MailServer;

/** The user's local store: drafts, the encrypted-mail cache and the common words. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private App app;
	private MailServer server;
	/**
	 * Alice's certificate, used for the login, so drafts and the cached mail are wrapped to her
	 * key.
	 */
	private Cert alice;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		// a fresh process: no database handles left by an earlier test
		CacheManager.cleanDB();
		DatabaseHelper.closeDatabase();
		server = LoggedIn.startMailServer(app);
		alice = LoggedIn.newUser(app, server, "Alice");
		LoggedIn.login(app, "Alice", alice);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Copies until read returns 0 or -1, closes the stream, and decodes the bytes as UTF-8.
	 */
	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private static DraftAttachmentInfo attachment(int index, String name, String text) throws Exception {
		DraftAttachmentInfo a = new DraftAttachmentInfo();
		a.setIndex(index);
		a.setName(name);
		a.setContentType("text/plain");
		// An index of -1 marks a local attachment; the server-held one in the first test sets
		// index 0 together with a mail id.
		a.setSourceAttachmentIndex(-1);
		// A null text leaves the stream and sizes unset; this is used for the server-held
		// attachment and for the update whose stream is replaced afterwards.
		if (text != null) {
			a.setInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")));
			a.setSize(text.getBytes("UTF-8").length);
			a.setLocalSize(a.getSize());
		}
		return a;
	}

	private static DraftInfo draft(String subject, String to, DraftAttachmentInfo... attachments) {
		DraftInfo d = new DraftInfo();
		d.setSubject(subject);
		d.setTo(to);
		d.setContent("正文");
		d.setContentType("text/plain");
		d.setEnveloped(true);
		d.setAttachments(new ArrayList<DraftAttachmentInfo>(Arrays.asList(attachments)));
		return d;
	}

	/**
	 * DraftController saves, DraftBoxActivity lists, searches and deletes, ComposeMailActivity
	 * opens: the files are AES-encrypted under a key wrapped to the user's certificate.
	 */
	@Test
	public void draftsSavedEncryptedListedFoundOpenedAndDeleted() throws Exception {
		DraftCache cache = CacheManager.getDraftCache(app);
		// Has no stream and points at attachment 0 of mail 42; after opening, it reports
		// isServerAttachment and still has no stream.
		DraftAttachmentInfo server = attachment(1, "原文附件.doc", null);
		server.setSourceMailId(42);
		server.setSourceAttachmentIndex(0);
		long id = cache.addDraft(draft("周报", LoggedIn.email("Bob"), attachment(0, "a.txt", "附件正文"), server));
		cache.addDraft(draft("会议", LoggedIn.email("Carol")));

		assertEquals(2, cache.getCount());
		// getAll lists the later-added draft first.
		assertEquals(Arrays.asList("会议", "周报"), subjects(cache.getAll()));
		assertEquals(Arrays.asList("周报"), subjects(cache.find("bob")));
		// Only local attachment bytes count toward the size: the four characters are 12 bytes in
		// UTF-8, and the server-held attachment adds nothing.
		assertEquals("附件正文".getBytes("UTF-8").length, cache.getSize());

		FileManager fm = new FileManager(app);
		// The attachment file is named attach_<draft id>_<index>, and its raw bytes do not contain
		// the plain text.
		assertFalse(read(fm.getFileStream("draft", "attach_" + id + "_0")).contains("附件正文"));
		DraftInfo opened = cache.getDraft(id);
		assertEquals("周报", opened.getSubject());
		assertEquals("附件正文", read(opened.getAttachments().get(0).getInputStream()));
		assertTrue(opened.getAttachments().get(1).isServerAttachment());
		assertNull(opened.getAttachments().get(1).getInputStream());

		// an update whose attachment can't be read keeps the draft it was to replace
		DraftInfo update = draft("周报", LoggedIn.email("Bob"), attachment(0, "a.txt", null));
		// This stream throws on the first read, so updateDraft fails with an IOException and the
		// listing still holds the old draft.
		update.getAttachments().get(0).setInputStream(new InputStream() {
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		});
		update.setDraftId(id);
		try {
			cache.updateDraft(update);
			fail();
		} catch (IOException expected) {
		}
		assertEquals(Arrays.asList("会议", "周报"), subjects(cache.getAll()));

		cache.deleteDraft(id);
		assertEquals(Arrays.asList("会议"), subjects(cache.getAll()));
		// Deleting the draft also removes its attachment file.
		assertFalse(fm.existFile("draft", "attach_" + id + "_0"));
	}

	/** An empty draft saves and opens; only the certificate's own key opens a draft. */
	@Test
	public void emptyDraftOpensAndADraftNeedsTheUsersKey() throws Exception {
		DraftCache cache = CacheManager.getDraftCache(app);
		// A bare DraftInfo opens back with a null subject, an empty attachment list and no
		// template stream.
		DraftInfo empty = cache.getDraft(cache.addDraft(new DraftInfo()));
		assertNull(empty.getSubject());
		assertTrue(empty.getAttachments().isEmpty());
		assertNull(empty.getTemplateInputStream());

		long id = cache.addDraft(draft("私密", LoggedIn.email("Bob"), attachment(0, "a.txt", "x")));
		Cert bob = LoggedIn.newUser(app, server, "Bob");
		bob.getContainer().getDevice().login(TestKeyStores.PIN);
		// Switching the user's crypt certificate to Bob's means Alice's wrapped key can't be
		// opened, so getDraft throws AsymCryptException.
		app.getUserContext().setCryptCert(bob.getContainer().getDevice().getEncryptCert(0));
		try {
			CacheManager.getDraftCache(app).getDraft(id);
			fail();
		} catch (AsymCryptException e) {
		}
	}

	/** The compose screen hands draft attachments on through a Parcel. */
	@Test
	public void draftAttachmentSurvivesAParcel() {
		DraftAttachment a = new DraftAttachment();
		a.setName("a.txt");
		a.setContentType("text/plain");
		// 5000000000 is larger than Integer.MAX_VALUE, so the check proves the size crosses the
		// Parcel as a long.
		a.setSize(5000000000L);
		a.setSourceMailId(7);
		a.setSourceAttachmentIndex(2);
		a.setDraftId(9);
		a.setIndex(3);
		Parcel p = Parcel.obtain();
		a.writeToParcel(p, 0);
		// The position is rewound so createFromParcel reads from the start of what was written.
		p.setDataPosition(0);
		DraftAttachment b = DraftAttachment.CREATOR.createFromParcel(p);
		assertEquals(Arrays.asList("a.txt", "text/plain", 5000000000L, 7L, 2, 9L, 3), Arrays.<Object>asList(
				b.getName(), b.getContentType(), b.getSize(), b.getSourceMailId(), b.getSourceAttachmentIndex(),
				b.getDraftId(), b.getIndex()));
	}

	private static List<String> subjects(List<DraftInfo> drafts) {
		List<String> s = new ArrayList<String>();
		for (DraftInfo d : drafts) {
			s.add(d.getSubject());
		}
		return s;
	}

	/** A downloaded mail as ReadEnvelopeMailActivity keeps it: a temp file moved into the cache. */
	private String download(int kb) throws Exception {
		String file = new FileManager(app).createTempFile("1");
		FileOutputStream out = new FileOutputStream(file);
		// Writes kb × 1024 zero bytes, so download(400) makes a 409600-byte file.
		out.write(new byte[kb * 1024]);
		out.close();
		return file;
	}

	@Test
	public void encryptedMailCachedAndReadBack() throws Exception {
		MailGenerator gen = new MailGenerator(app);
		gen.setTo(LoggedIn.email("Alice"));
		gen.setTextContent("缓存的邮件");
		gen.setEnveloped(true);
		// The mail is encrypted to Alice's own crypt certificate, so MailParser can decrypt it
		// with her key when it reads it back.
		gen.addRecieverCert(app.getUserContext().getCryptCert().getCertB64());
		String file = new FileManager(app).createTempFile("5");
		FileOutputStream out = new FileOutputStream(file);
		gen.writeToMimeMessage(out);
		out.close();

		MailCache cache = CacheManager.getMailCache(app);
		new PrivateMailConfig(app).setMailCacheLimit(1);
		assertFalse(cache.isCached(5));
		cache.addMail(5, file, null);
		assertTrue(cache.isCached(5));
		assertEquals("缓存的邮件", new MailParser(app).parse(cache.getMail(5)).getTextContent());
	}

	/** Past the limit (in MB) the least recently read mails go; clean empties the cache. */
	@Test
	public void cacheLimitEvictsTheLeastRecentlyReadAndCleanEmptiesIt() throws Exception {
		MailCache cache = CacheManager.getMailCache(app);
		new PrivateMailConfig(app).setMailCacheLimit(1);
		// With a 1 MB limit, three 400 KB mails (1200 KB) exceed the 1024 KB allowed. The sleeps
		// give each step a distinct time, and touching mail 1 after mail 2 was added leaves mail 2
		// as the least recently read, so it goes and 800 KB remain.
		cache.addMail(1, download(400), null);
		Thread.sleep(5);
		cache.addMail(2, download(400), null);
		Thread.sleep(5);
		cache.setAccessTime(1);
		Thread.sleep(5);
		cache.addMail(3, download(400), null);
		assertEquals(Arrays.asList(true, false, true), Arrays.asList(cache.isCached(1), cache.isCached(2), cache.isCached(3)));
		assertEquals(800 * 1024, cache.getSize());
		try {
			// A single 1100 KB mail exceeds 1024 KB on its own, so nothing can be evicted to make
			// room and addMail throws instead.
			cache.addMail(4, download(1100), null);
			fail();
		} catch (MailCacheLimitException e) {
		}

		cache.clean(null);
		assertEquals(0, cache.getSize());
		assertFalse(cache.isCached(1));
	}

	/** A new database gets the common words of R.array.init_words. */
	@Test
	public void wordsSeededFromTheInitialList() throws Exception {
		List<String> words = new ArrayList<String>();
		// The rows come back in the same order as the resource array, one row per entry.
		for (WordsInfo w : WordsDB.getAll(DatabaseHelper.getDatabase(app))) {
			words.add(w.getWordsText());
		}
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.init_words)), words);
	}
}
