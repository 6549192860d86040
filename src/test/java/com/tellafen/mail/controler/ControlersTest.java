package com.tellafen.mail.controler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tellafen.crypto.Cert;
import com.tellafen.mail.App;
import com.tellafen.mail.LoggedIn;
import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.CertCache;
import com.tellafen.mail.cache.db.DatabaseHelper;
import com.tellafen.mail.mime.UserEmailInfo;
import com.tellafen.mail.server.response.TemplateInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import stub.mailserver.MailServer;

/** The controllers the compose screen uses, against the stand-in mail server, signed in as Alice. */
@RunWith(RobolectricTestRunner.class)
public class ControlersTest {
	private App app;
	private MailServer server;
	private final Map<String, Cert> signCerts = new HashMap<String, Cert>();

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		// a fresh process: no database handles left by an earlier test
		CacheManager.cleanDB();
		DatabaseHelper.closeDatabase();
		server = LoggedIn.startMailServer(app);
		for (String name : new String[] { "Alice", "Bob", "Carol" }) {
			signCerts.put(name, LoggedIn.newUser(app, server, name));
		}
		LoggedIn.login(app, "Alice", signCerts.get("Alice"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String cryptCert(String name) throws Exception {
		return signCerts.get(name).getContainer().getDevice().getEncryptCert(0).getCertB64();
	}

	/**
	 * Recipients' encryption certificates: hashes from the server, the certificates fetched once
	 * and then taken from CertCache; an address with none is reported back.
	 */
	@Test
	public void recipientCertificatesFetchedByHashThenFromTheCache() throws Exception {
		CertControler controler = new CertControler(app);
		List<UserEmailInfo> to = UserEmailInfo.parseMany("Bob <bob@tellafen.example>,carol@tellafen.example,nobody@tellafen.example");
		List<UserEmailInfo> without = new ArrayList<UserEmailInfo>();
		List<String> certs = controler.getCerts(to, without);
		assertEquals(new HashSet<String>(Arrays.asList(cryptCert("Bob").replace("\n", ""),
				cryptCert("Carol").replace("\n", ""))), strip(certs));
		assertEquals("nobody@tellafen.example", without.get(0).getEmail());

		// the next lookup takes what the cache holds under the hash, not the server's copy
		CertCache cache = CacheManager.getCertCache(app);
		String hash = controler.getCryptCertInfo(to.subList(0, 1)).get(0).getHashes().get(0);
		assertTrue(cache.isCached(hash));
		cache.setCert(hash, "cached");
		assertEquals(Arrays.asList("cached"), controler.getCerts(to.subList(0, 1), without));
	}

	private static HashSet<String> strip(List<String> certs) {
		HashSet<String> s = new HashSet<String>();
		for (String c : certs) {
			s.add(c.replace("\n", "").replace("\r", ""));
		}
		return s;
	}

	/** Both address books, kept as JSON and reused while the server reports no change. */
	@Test
	public void contactsFromBothBooksCachedAsJson() throws Exception {
		server.addContact(LoggedIn.email("Alice"), "老王", "wang@other.example", "13900000000");
		ContactsControler contacts = new ContactsControler(app);
		contacts.refreshContacts();
		List<String> emails = new ArrayList<String>();
		for (UserEmailInfo u : contacts.getUserEmailInfoes()) {
			emails.add(u.getEmail());
		}
		assertTrue(emails.toString(), emails.containsAll(Arrays.asList(LoggedIn.email("Bob"), "wang@other.example")));

		// changed behind the books' version: the saved copy is what the app shows
		server.store().account(LoggedIn.email("Alice")).contacts.clear();
		ContactsControler again = new ContactsControler(app);
		assertEquals("老王", again.getPrivateContacts().getContacts().get(0).getName());
	}

	/** Word templates: the list, then each file downloaded once into the template cache. */
	@Test
	public void templatesListedDownloadedAndCached() throws Exception {
		server.addTemplate(null, "请示.doc", "请示模板".getBytes("UTF-8"));
		TemplateController controller = new TemplateController(app);
		List<TemplateInfo> list = controller.getTemplates(TemplateController.WORD_TEMPLATE);
		TemplateInfo t = list.get(list.size() - 1);
		assertEquals("请示.doc", t.getName());
		String path = controller.getTemplateFilePath(t.getTemplateID(), TemplateController.WORD_TEMPLATE);
		assertEquals(t.getDigest() + ".doc", new File(path).getName());
		assertEquals("请示模板", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
		assertTrue(CacheManager.getTemplateCache(app).isCached(t.getDigest() + ".doc"));
	}
}
