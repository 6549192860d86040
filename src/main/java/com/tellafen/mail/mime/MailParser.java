/*
 * Turns raw mail, given as a stream, string or bytes, into a MailInfo. It first decrypts an S/MIME
 * enveloped message with the current user's encryption certificate, then walks the decrypted MIME
 * tree. parseMailInfo writes the plaintext to a temporary .eml file and hands it to parseBodyPart,
 * which recurses through nested messages and multiparts. parseSinglePart then sorts each leaf into
 * body text, signed data, read-receipt fields, a skipped detached signature, or a cached
 * attachment. The mailInfo and notificationInfo fields carry state between these recursive calls,
 * so one instance should parse one mail at a time.
 */
package com.tellafen.mail.mime;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.ext.exception.NoSuchAlgException;
import com.tellafen.mail.App;
import com.tellafen.mail.R;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.controler.TempFileControler;
import com.tellafen.mail.server.UserContext;
import com.tellafen.mail.server.response.EnvelopeInfo;
import com.tellafen.mail.util.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.SharedFileInputStream;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org2.bouncycastle.cms.tellafen.TellafenKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.util.Store;

public class MailParser {

	private static final String BC;
	static {
		// Registers the bundled BouncyCastle provider once per class load. BC is the name passed
		// to the certificate converter, the signature verifier and the recipient decryptor below.
		Security.addProvider(new BouncyCastleProvider());
		BC = BouncyCastleProvider.PROVIDER_NAME;
	}

	private Context mContext;
	private MailInfo mailInfo;
	/**
	 * Created when a multipart/report header announces a disposition notification, and read later
	 * when its message/disposition-notification child is reached. It therefore lives across
	 * recursive calls rather than in a local variable.
	 */
	private NotificationInfo notificationInfo = null;

	public MailParser(Context context) {
		super();
		mContext = context;
	}

	public MailInfo parse(InputStream inputStream) throws MessagingException, IOException, CryptoException {
		MimeMessage message = new MimeMessage(getSession(), inputStream);
		return parseMailInfo(message);
	}

	public MailInfo parse(String mail) throws MessagingException, IOException, CryptoException {
		// getBytes() uses the platform default charset to turn the string back into bytes.
		MimeMessage message = new MimeMessage(getSession(), new ByteArrayInputStream(mail.getBytes()));
		return parseMailInfo(message);
	}

	public MailInfo parse(byte[] mail) throws MessagingException, IOException, CryptoException {
		MimeMessage message = new MimeMessage(getSession(), new ByteArrayInputStream(mail));
		return parseMailInfo(message);
	}

	private MailInfo parseMailInfo(MimeMessage message) throws MessagingException, IOException, CryptoException {
		// A fresh MailInfo is made per call, and the helper methods write into this field rather
		// than returning values.
		mailInfo = new MailInfo();
		mailInfo.setMimeMessage(message);

		EnvelopeInfo envInfo = new EnvelopeInfo();
		try {
			SMIMEEnveloped m = new SMIMEEnveloped(message);

			App app = (App) mContext.getApplicationContext();
			UserContext uc = app.getUserContext();

			Cert cryptCert = uc.getCryptCert();
			// Decryption needs the user's encryption certificate and key, so without one the mail
			// is rejected before any CMS work.
			if (cryptCert == null) {
				throw new MessagingException("不是合法的解密人，无法解密邮件");
			}

			X509Certificate cert = cryptCert.getX509Certificate();
			// The recipient id is built from this certificate, so only a RecipientInfo issued to
			// this exact certificate matches. Any other recipient list yields the decrypt-fail
			// message.
			RecipientId recId = new JceKeyTransRecipientId(cert);
			RecipientInformationStore recipients = m.getRecipientInfos();
			RecipientInformation recipient = recipients.get(recId);
			if (recipient == null) {
				throw new MessagingException(mContext.getString(R.string.mail_decrypt_fail));
			}

			CMSTypedStream stream = recipient.getContentStream(new TellafenKeyTransEnvelopedRecipient(cryptCert, BC));
			FileManager fm = new FileManager(mContext);
			// The plaintext is spooled to disk instead of memory, and SharedFileInputStream lets
			// the MimeBodyPart read sections of that file on demand.
			String tempPlainFile = fm.createTempFile("mail_", ".eml");
			SharedFileInputStream fileInputStream = null;
			try {
				fm.writeFile(stream.getContentStream(), tempPlainFile);

				fileInputStream = new SharedFileInputStream(tempPlainFile);
				MimeBodyPart part = new MimeBodyPart(fileInputStream);
				envInfo.setCert(cryptCert.getCertB64());

				// Parsing must finish inside this try, because the finally block closes and
				// deletes the file the part reads from.
				parseBodyPart(part);
			} finally {
				if (fileInputStream != null)
					fileInputStream.close();
				new File(tempPlainFile).delete();
			}
		} catch (NoSuchAlgException e) {
			// The unsupported algorithm's name is only included in the message when the bugreport
			// config value is "true".
			String bugreport = ConfigUtil.optString(mContext, "config", "bugreport", R.string.bugreport);
			if ("true".equals(bugreport)) {
				throw new MessagingException("解密失败，不支持的算法：" + e.getAlg());
			} else {
				throw new MessagingException("解密失败，不支持的算法");
			}
		} catch (CMSException e) {
			throw new MessagingException(e.getMessage());
		}
		// Reached only after successful decryption. Every failure path above throws, so a returned
		// MailInfo always carries envelope info.
		mailInfo.setEnvelopeInfo(envInfo);
		return mailInfo;
	}

	private void parseBodyPart(Part part) throws MessagingException, IOException, CryptoException {
		// An embedded message is unwrapped and parsed as if it were the top level.
		if (part.isMimeType("message/rfc822")) {
			parseBodyPart((Part) part.getContent());
		} else if (part.isMimeType("multipart/*")) {
			try {
				// Signature and report checks run before the children are walked, so
				// notificationInfo exists by the time a disposition-notification child is parsed.
				// Any exception here, including a failed verify rethrown as MessagingException, is
				// caught by the outer handler and only logged.
				if (part.isMimeType("multipart/signed")) {
					try {
						SMIMESigned s = new SMIMESigned((MimeMultipart) part.getContent());
						verify(s);
					} catch (Exception e) {
						throw new MessagingException(e.getMessage());
					}
				} else if (part.isMimeType("multipart/report")) {
					// Example: the Content-Type "multipart/report;
					// report-type=disposition-notification; boundary=x" splits into three items,
					// and the second one marks the mail as a read receipt.
					String header = part.getHeader("Content-Type")[0];
					String[] param = header.split(";");
					for (int i = 0; i < param.length; i++) {
						String item = param[i].trim();
						if (item.startsWith("report-type") && item.contains("disposition-notification")) {
							notificationInfo = new NotificationInfo();
							notificationInfo.setNotification(true);
							mailInfo.setNotificationInfo(notificationInfo);
						}
					}
				}
			} catch (Exception ex) {
				Log.e(MailParser.class.toString(), "Part is mimeType multipart/* but exception occured:"
						+ ex.getMessage());
			}

			try {
				// A failure in one child is logged and ends the loop, so its later siblings are
				// not parsed.
				Multipart mp = (Multipart) part.getContent();
				int count = mp.getCount();
				for (int i = 0; i < count; i++) {
					parseBodyPart(mp.getBodyPart(i));
				}
			} catch (Exception ex) {
				Log.e(MailParser.class.toString(), "Part is mimeType multipart/* but exception occured:"
						+ ex.getMessage());
			}
		} else {
			parseSinglePart(part);
		}
	}

	private void parseSinglePart(Part part) throws MessagingException, IOException, CryptoException {
		String d = part.getDisposition();
		boolean isTextAttach = false;
		// Text parts with attachment disposition skip the body branch and fall through to the
		// attachment case.
		if (d != null && d.equals(Part.ATTACHMENT)) {
			isTextAttach = true;
		}

		// Branch order matters: text bodies come first, then opaque signed data, receipt fields,
		// detached signatures, and everything else as an attachment. A later text or HTML part
		// overwrites an earlier one of the same kind.
		if (part.isMimeType("text/*") && !part.isMimeType("text/rfc822-headers") && !isTextAttach) {
			fetchTextPart(part);
		} else if (isSignedPart(part)) {
			try {
				SMIMESigned s = new SMIMESigned(part);
				verify(s);
			} catch (Exception e) {
				throw new MessagingException(e.getMessage());
			}
		} else if (part.isMimeType("message/disposition-notification")) {
			// Original-Message-ID is one of the notification's fields, in the part's body.
			String[] omi = new InternetHeaders(part.getInputStream()).getHeader("Original-Message-ID");
			// Only the first Original-Message-ID value is kept.
			if (omi != null && omi.length != 0)
				notificationInfo.setOriginMessageId(omi[0]);
		} else if (isP7SStream(part)) {
			// p7s附件不必保存
		} else {

			AttachmentInfo info = new AttachmentInfo();
			// The decoded file name is also the map key, so same-named attachments replace one
			// another.
			String filename = MimeUtil.decodeText(part.getFileName());
			info.setSize(part.getSize());
			info.setName(filename);
			info.setInputStream(part.getInputStream());
			try {
				// A failed cache save is printed and ignored, and the attachment is still
				// recorded.
				info.saveAttachmentToCacheFolder(mContext);
				TempFileControler.getInstance(mContext).addTempFile(info.getTempFile());
			} catch (Exception e) {
				e.printStackTrace();
			}
			mailInfo.putAttachment(filename, info);
		}
	}

	private void fetchTextPart(Part part) throws MessagingException, IOException {

		// The bytes are read whole first and decoded afterwards, so the charset named in the
		// Content-Type header decides the text.
		String charset = parseContentCharset(part.getContentType());
		InputStream is = part.getInputStream();
		String content = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			while (true) {
				// An IOException mid-read is printed, and the bytes read so far are still decoded.
				int c = is.read();
				if (c == -1) {
					break;
				}
				baos.write(c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null)
				is.close();
		}

		if (charset == null) {
			// With no charset parameter, the platform default charset is used.
			content = new String(baos.toByteArray());
		} else {
			// GBK is a superset of GB2312, so mail labelled GB2312 that uses extra GBK characters
			// still decodes.
			if (charset.equalsIgnoreCase("GB2312"))
				charset = "GBK";
			content = new String(baos.toByteArray(), charset);
		}
		if (part.isMimeType("text/html")) {
			mailInfo.setHtmlContent(content);
		} else {
			mailInfo.setTextContent(content);
		}
	}

	/**
	 * Builds one SignInfo per signer and replaces any earlier list, so when several signed parts
	 * appear only the last one's results remain.
	 */
	private void verify(SMIMESigned s) throws Exception {
		ArrayList<SignInfo> signInfoes = new ArrayList<SignInfo>();
		Store certs = s.getCertificates();
		SignerInformationStore signers = s.getSignerInfos();

		Collection c = signers.getSigners();
		Iterator it = c.iterator();
		while (it.hasNext()) {
			SignerInformation signer = (SignerInformation) it.next();
			SignInfo si = new SignInfo();
			// The first certificate in the message's store that matches the signer id is used both
			// for the stored copy and for verification.
			Collection certCollection = certs.getMatches(signer.getSID());
			Iterator certIt = certCollection.iterator();
			X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
					(X509CertificateHolder) certIt.next());
			// Stored as the Base64 text of the certificate's DER encoding.
			si.setCert(Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT));
			try {
				SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert);
				if (signer.verify(verifier)) {
					si.setVerified(true);
				} else {
					si.setVerified(false);
				}
			} catch (Exception e) {
				si.setVerified(false);
				si.setVerifiedException(e);
			}
			signInfoes.add(si);
		}
		mailInfo.setSignInfoes(signInfoes);
	}

	private Session getSession() {
		// getDefaultInstance returns one process-wide session, created from the system properties
		// on first use. No authenticator is passed because parsing needs none.
		return Session.getDefaultInstance(System.getProperties(), null);
	}

	/**
	 * Example: "text/html; charset=utf-8" gives "text/html". Null or empty input is returned
	 * unchanged.
	 */
	private String parseContentType(String contentType) {
		if (contentType == null || contentType.length() == 0) {
			return contentType;
		} else {
			StringTokenizer st = new StringTokenizer(contentType, ";");
			contentType = st.nextToken().trim();
			return contentType;
		}
	}

	/**
	 * Example: for "text/plain; charset=\"UTF-8\"", the second token trims and lowercases to
	 * charset="utf-8", and stripping the quotes leaves utf-8. An empty value or a missing charset
	 * parameter gives null.
	 */
	private String parseContentCharset(String contentType) {
		if (contentType == null || contentType.length() == 0) {
			return null;
		} else {
			StringTokenizer st = new StringTokenizer(contentType, ";");
			while (st.hasMoreTokens()) {
				String t = st.nextToken();
				t = t.trim().toLowerCase();
				if (t.startsWith("charset=")) {
					t = t.substring("charset=".length());
					if (t.length() == 0) {
						return null;
					} else {
						return t.replaceAll("\"", "").replaceAll("'", "");
					}
				}
			}
		}
		return null;
	}

	/**
	 * Matches opaque S/MIME data by MIME type only.
	 */
	private boolean isSignedPart(Part message) throws MessagingException {
		if (message != null
				&& (message.isMimeType("application/pkcs7-mime") || message.isMimeType("application/x-pkcs7-mime"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Detached signatures are recognised either by a pkcs7-signature content type or by an
	 * octet-stream part whose name ends in .p7s. These parts are dropped rather than saved.
	 */
	private boolean isP7SStream(Part message) throws MessagingException {
		boolean result = false;
		if (message != null) {
			String contentType = message.getContentType();
			String filename = message.getFileName();
			boolean byContentType = contentType != null
					&& (contentType.indexOf("application/pkcs7-signature") >= 0 || contentType.indexOf("application/x-pkcs7-signature") >= 0);
			boolean byFilename = contentType != null && contentType.indexOf("application/octet-stream") >= 0
					&& filename != null && filename.endsWith(".p7s");
			if (byContentType || byFilename) {
				result = true;
			}
		}
		return result;
	}

	private boolean isEnvelopedPart(Part message) throws MessagingException {
		boolean result = false;
		if (message != null) {
			String contentType = message.getContentType();
			String filename = message.getFileName();
			// The content type must name pkcs7-mime and carry the enveloped-data parameter.
			boolean byContentType = contentType != null
					&& (contentType.indexOf("application/x-pkcs7-mime") >= 0 || contentType.indexOf("application/pkcs7-mime") >= 0)
					&& contentType.indexOf("enveloped-data") >= 0;

			boolean byFilename = contentType != null && contentType.indexOf("application/ocet-stream") >= 0
					&& filename != null && filename.endsWith(".p7m");
			if (byContentType || byFilename) {
				result = true;
			}
		}
		return result;
	}
}
