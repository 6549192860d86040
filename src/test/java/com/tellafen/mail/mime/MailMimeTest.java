/*
 * Builds mails with MailGenerator and parses them back with MailParser, logged in as whichever of
 * Alice, Bob or Carol is reading. The MailServer started for each test holds all three accounts.
 * Plain output is checked directly with JavaMail, and enveloped output by each recipient's parse.
 * Signing through MailGenerator is expected to fail, so signed mails are built with Bouncy
 * Castle's SMIMESignedGenerator around a ContentSigner that hands the bytes to the certificate's
 * own Signer. envelopedToBob then encrypts them to Bob, and read receipts are enveloped the same
 * way.
 */
package com.tellafen.mail.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.mail.R;
import com.tellafen.mail.App;
import com.tellafen.mail.LoggedIn;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import stub.mailserver.MailServer;

/** Composing mails as SendMailControler does and reading them as ReadEnvelopeMailActivity does. */
@RunWith(RobolectricTestRunner.class)
public class MailMimeTest {
	private App app;
	private MailServer server;
	/**
	 * Each user's signing certificate as returned by newUser. cryptCert reaches the matching
	 * encryption certificate through that certificate's container and device.
	 */
	private final Map<String, Cert> signCerts = new HashMap<String, Cert>();

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		server = LoggedIn.startMailServer(app);
		for (String name : new String[] { "Alice", "Bob", "Carol" }) {
			signCerts.put(name, LoggedIn.newUser(app, server, name));
		}
		// Alice is logged in by default. readAs switches the login before every parse, so
		// decryption uses the reader's own container.
		LoggedIn.login(app, "Alice", signCerts.get("Alice"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Cert cryptCert(String name) throws Exception {
		return signCerts.get(name).getContainer().getDevice().getEncryptCert(0);
	}

	/**
	 * The attachment's bytes are written to data.bin in the cache directory on every call. They
	 * are attached under a display name that differs from the file name.
	 */
	private MailGenerator mail(String to) throws Exception {
		MailGenerator gen = new MailGenerator(app);
		gen.setFrom("Alice <" + LoggedIn.email("Alice") + ">");
		gen.setTo(to);
		gen.setSubject("季度报告");
		gen.setTextContent("报告见附件。");
		File file = new File(app.getCacheDir(), "data.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write("附件内容".getBytes("UTF-8"));
		out.close();
		gen.addAttachment(file.getPath(), "报告.txt");
		return gen;
	}

	private static byte[] write(MailGenerator gen) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The generator writes the complete message, headers included, so the bytes can be parsed
		// as a MimeMessage or handed to MailParser.
		gen.writeToMimeMessage(out);
		return out.toByteArray();
	}

	private MailInfo readAs(String name, byte[] mail) throws Exception {
		// Parsing decrypts with the logged-in user's key, so the login must come first.
		LoggedIn.login(app, name, signCerts.get(name));
		return new MailParser(app).parse(mail);
	}

	private static String text(String file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}

	@Test
	public void plainMailWithAnAttachment() throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(System.getProperties()),
				new ByteArrayInputStream(write(mail("Bob <" + LoggedIn.email("Bob") + ">"))));
		assertEquals("季度报告", m.getSubject());
		assertEquals(LoggedIn.email("Bob"), ((javax.mail.internet.InternetAddress) m.getAllRecipients()[0]).getAddress());
		Multipart parts = (Multipart) m.getContent();
		// The text body comes first and the attachment second.
		assertEquals(2, parts.getCount());
		assertEquals("报告见附件。", parts.getBodyPart(0).getContent());
		Part attachment = parts.getBodyPart(1);
		// The file name is carried encoded in the header, and MimeUtil.decodeText restores the
		// original name.
		assertEquals("报告.txt", MimeUtil.decodeText(attachment.getFileName()));
	}

	/** 3DES to two recipients: each reads it with his own container key, a third can't. */
	@Test
	public void envelopedMailIsReadByEachRecipientOnly() throws Exception {
		MailGenerator gen = mail(LoggedIn.email("Bob") + "," + LoggedIn.email("Carol"));
		gen.setEnveloped(true);
		gen.addRecieverCert(cryptCert("Bob").getCertB64());
		// One certificate is added per recipient, and every recipient's parse below is expected to
		// succeed.
		gen.addRecieverCert(cryptCert("Carol").getCertB64());
		byte[] mail = write(gen);

		for (String reader : new String[] { "Bob", "Carol" }) {
			MailInfo info = readAs(reader, mail);
			assertTrue(info.IsEnveloped());
			// The envelope info names the certificate that opened the mail, which is the reader's
			// own.
			assertEquals(cryptCert(reader).getCertB64(), info.getEnvelopeInfo().getCert());
			assertEquals("报告见附件。", info.getTextContent());
			assertEquals("附件内容", text(info.getAttachment("报告.txt").getTempFile()));
			assertFalse(info.IsSigned());
		}
		// Alice sent the mail but is not a recipient, so parsing fails with the app's
		// decrypt-failure string as the message.
		try {
			readAs("Alice", mail);
			fail();
		} catch (MessagingException e) {
			assertEquals(app.getString(R.string.mail_decrypt_fail), e.getMessage());
		}
		// Bob's next mail with an attachment of that name opens and downloads with its own content
		String downloads = app.getFilesDir().getPath();
		// The first attachment is saved into the files directory. The next mail reuses the same
		// attachment name to show that neither the temp file nor the saved file keeps the old
		// content.
		readAs("Bob", mail).getAttachment("报告.txt").saveLocalAttachment(app, downloads);
		gen = mail(LoggedIn.email("Bob"));
		gen.setEnveloped(true);
		gen.addRecieverCert(cryptCert("Bob").getCertB64());
		// data.bin is overwritten after addAttachment but before write, and the parse shows the
		// new text. So the generator reads the file when the message is written.
		java.nio.file.Files.write(new File(app.getCacheDir(), "data.bin").toPath(), "新附件".getBytes("UTF-8"));
		AttachmentInfo next = readAs("Bob", write(gen)).getAttachment("报告.txt");
		assertEquals("新附件", text(next.getTempFile()));
		next.saveLocalAttachment(app, downloads);
		assertEquals("新附件", text(next.getFilePath()));
	}

	/** Signing goes through Cert.sign, which the licence gate refuses. */
	@Test
	public void signingRefusedBehindTheLicenceGate() throws Exception {
		MailGenerator gen = mail(LoggedIn.email("Bob"));
		gen.setSigned(true);
		gen.setSignCert(signCerts.get("Alice"));
		try {
			// Signing happens while writing, so the SignException comes out wrapped in a
			// RuntimeException. Its detail message must be exactly the licence error string.
			write(gen);
			fail();
		} catch (RuntimeException e) {
			// the signature is made as the signed part is written out
			assertEquals("未设置License,或License错误", ((SignException) e.getCause()).getDetailMessage());
		}
	}

	/**
	 * Behind the gate: a mail signed the way MailGenerator signs, by the device's signer fed
	 * through update/final, then enveloped to Bob. Bob reads the signature result; a changed body
	 * does not verify.
	 */
	@Test
	public void signedEnvelopedMailShowsItsSignatureResult() throws Exception {
		byte[] mail = signedAndEnveloped("签名正文", false);
		MailInfo info = readAs("Bob", mail);
		assertEquals("签名正文", info.getTextContent());
		assertEquals(1, info.getSignInfoCount());
		assertTrue(info.getSignInfo(0).isVerified());
		assertEquals(signCerts.get("Alice").getCertB64(), info.getSignInfo(0).getCert());

		// The same text signed and not altered verifies, which rules out the short body as the
		// cause of the failure below.
		assertTrue(readAs("Bob", signedAndEnveloped("pay 100", false)).getSignInfo(0).isVerified());
		MailInfo tampered = readAs("Bob", signedAndEnveloped("pay 100", true));
		assertEquals("pay 900", tampered.getTextContent());
		// The altered text is shown as it arrived, but the signature no longer verifies.
		assertFalse(tampered.getSignInfo(0).isVerified());
	}

	/** A read receipt for Alice's mail, enveloped to Bob, is marked as one with that mail's id. */
	@Test
	public void envelopedReadReceiptIsMarked() throws Exception {
		// The receipt is a multipart/report holding a readable text part and a
		// disposition-notification part. The parser takes the original message id from the
		// Original-Message-ID field.
		MimeMultipart report = new MimeMultipart("report; report-type=disposition-notification");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("邮件已阅读", "UTF-8");
		report.addBodyPart(text);
		MimeBodyPart fields = new MimeBodyPart();
		fields.setContent("Final-Recipient: rfc822; " + LoggedIn.email("Carol") + "\r\nOriginal-Message-ID: <m1@example.test>\r\n"
				+ "Disposition: manual-action/MDN-sent-manually; displayed\r\n", "message/disposition-notification");
		report.addBodyPart(fields);
		MimeBodyPart content = new MimeBodyPart();
		content.setContent(report);
		NotificationInfo receipt = readAs("Bob", envelopedToBob(content)).getNotificationInfo();
		assertTrue(receipt.getNotification());
		assertEquals("<m1@example.test>", receipt.getOriginMessageId());
	}

	/**
	 * Signs text as Alice with SMIME, optionally alters the signed bytes so "pay 100" reads "pay
	 * 900", and envelopes the result to Bob.
	 */
	private byte[] signedAndEnveloped(String text, boolean tamper) throws Exception {
		final Cert cert = signCerts.get("Alice");
		ContentSigner signer = new ContentSigner() {
			// Bouncy Castle writes the data to be signed into this stream. getSignature then signs
			// all of it in one signUpdate/signFinal pass through the certificate's Signer.
			final ByteArrayOutputStream data = new ByteArrayOutputStream();

			public AlgorithmIdentifier getAlgorithmIdentifier() {
				// This identifier must name the same algorithm that createSigner is given below,
				// or verification would check the wrong kind of signature.
				return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
			}

			public OutputStream getOutputStream() {
				return data;
			}

			public byte[] getSignature() {
				try {
					Signer s = cert.createSigner("SHA1withRSA");
					s.signUpdate(data.toByteArray());
					return s.signFinal();
				} catch (Exception e) {
					// ContentSigner.getSignature declares no checked exceptions, so any failure is
					// rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}
		};
		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
				.setProvider("BC").build()).build(signer, cert.getX509Certificate()));
		// The signer's certificate goes into the signature, where the reader can find it; the test
		// compares it with Alice's.
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert.getX509Certificate())));
		MimeBodyPart body = new MimeBodyPart();
		body.setText(text, "gbk");
		MimeBodyPart content = new MimeBodyPart();
		content.setContent(gen.generate(body));
		// The signed multipart is written out as a whole message and edited as text. ISO-8859-1
		// maps each byte to one character and back, so the replace changes only "pay 100" and
		// leaves every other byte as it was, signature included.
		if (tamper) {
			MimeMessage signed = new MimeMessage(Session.getInstance(System.getProperties()));
			signed.setContent(content.getContent(), content.getContentType());
			signed.saveChanges();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			signed.writeTo(out);
			content = new MimeBodyPart(new ByteArrayInputStream(
					out.toString("ISO-8859-1").replace("pay 100", "pay 900").getBytes("ISO-8859-1")));
		}
		return envelopedToBob(content);
	}

	private byte[] envelopedToBob(MimeBodyPart content) throws Exception {
		SMIMEEnvelopedGenerator env = new SMIMEEnvelopedGenerator();
		// The 3DES key is transported to Bob's encryption certificate only, which is why only
		// Bob's readAs can open these mails.
		env.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
				cryptCert("Bob").getX509Certificate()).setProvider("BC"));
		MimeBodyPart enveloped = env.generate(content,
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build());
		MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
		message.setContent(enveloped.getContent(), enveloped.getContentType());
		// saveChanges sets the headers for the enveloped content before the message is written
		// out.
		message.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.writeTo(out);
		return out.toByteArray();
	}
}
