package com.tellafen.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellafen.crypto.TestKeyStores;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.SendMailRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * Test support for the mail screens: mails the test sends through the app's ServerManager
 * (SendMailRequest with a client-built MIME message), signed with the user's key or enveloped to
 * the user's encryption certificate with BouncyCastle 1.46 as the test's own work, and a bounded
 * wait that idles the main looper while the app's tasks run on their threads.
 */
public class Mails {
	static {
		java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}

	/** The stand-in mail server; on this shared machine another run may hold its port for minutes. */
	public static stub.mailserver.MailServer server(App app) throws Exception {
		for (int i = 0;; i++) {
			try {
				return LoggedIn.startMailServer(app);
			} catch (java.net.BindException e) {
				if (i == 4)
					throw e;
			}
		}
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A plain message from the user to the user, with text attachments name=content. */
	public static MimeMessage message(String email, String subject, String text, String... attachments) throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setFrom(new InternetAddress(email));
		msg.setRecipients(Message.RecipientType.TO, email);
		msg.setSubject(subject, "UTF-8");
		msg.setSentDate(new java.util.Date());
		if (attachments.length == 0) {
			msg.setText(text, "UTF-8");
		} else {
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text, "UTF-8");
			mp.addBodyPart(body);
			for (int i = 0; i < attachments.length; i += 2) {
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachments[i + 1].getBytes("UTF-8"), "text/plain")));
				part.setFileName(attachments[i]);
				mp.addBodyPart(part);
			}
			msg.setContent(mp);
		}
		msg.saveChanges();
		return msg;
	}

	/** Sends the message as the logged-in user. */
	public static void send(App app, MimeMessage msg, boolean signed, boolean enveloped) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		SendMailRequest request = new SendMailRequest();
		request.setClientMail(true);
		request.setMail(new ByteArrayInputStream(out.toByteArray()));
		request.setSigned(signed);
		request.setEnveloped(enveloped);
		request.setSendType("1");
		ServerManager.getManager(app).sendMail(request);
	}

	/** The user's keystore on the file device, as LoggedIn.newUser wrote it. */
	public static KeyStore keys(App app, String name) throws Exception {
		KeyStore store = KeyStore.getInstance("BKS", "BC2");
		FileInputStream in = new FileInputStream(new File(new File(app.getFilesDir(), "tellafen"), name + ".keystore"));
		store.load(in, "123456".toCharArray());
		in.close();
		return store;
	}

	/** The message signed (multipart/signed) with the user's sign key. */
	public static MimeMessage signed(App app, String name, MimeMessage msg) throws Exception {
		KeyStore keys = keys(app, name);
		X509Certificate cert = (X509Certificate) keys.getCertificate("sign");
		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		gen.addSigner((PrivateKey) keys.getKey("sign", TestKeyStores.PIN.toCharArray()), cert, SMIMESignedGenerator.DIGEST_SHA1);
		gen.addCertificatesAndCRLs(java.security.cert.CertStore.getInstance("Collection",
				new java.security.cert.CollectionCertStoreParameters(Arrays.asList(cert)), "BC"));
		return wrap(msg, gen.generate(msg, "BC"));
	}

	/** The message enveloped (3DES) to the user's encryption certificate. */
	public static MimeMessage enveloped(App app, String name, MimeMessage msg) throws Exception {
		SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
		gen.addKeyTransRecipient((X509Certificate) keys(app, name).getCertificate("crypt"));
		MimeBodyPart content = new MimeBodyPart();
		content.setContent(msg.getContent(), msg.getContentType());
		MimeBodyPart part = gen.generate(content, CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC");
		MimeMessage out = new MimeMessage(msg);
		out.setContent(part.getContent(), part.getContentType());
		out.setHeader("Content-Transfer-Encoding", "base64");
		out.saveChanges();
		return out;
	}

	private static MimeMessage wrap(MimeMessage msg, MimeMultipart content) throws Exception {
		MimeMessage out = new MimeMessage(msg);
		out.setContent(content);
		out.saveChanges();
		return out;
	}
}
