/*
 * Builds an outgoing MIME message: setters fill the sender, recipient, subject and date headers,
 * while body text and attachments collect as body parts in parts. writeToMimeMessage can sign the
 * parts with S/MIME and can encrypt the result for each receiver certificate. It then chooses a
 * single-part or multipart body and writes the message to a stream. Signing and enveloping replace
 * parts with their own output, so all content must be added before writing.
 */
package com.tellafen.mail.mime;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.mail.App;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org2.bouncycastle.cms.tellafen.TellafenCMSContentEncryptorBuilder;
import org2.bouncycastle.cms.tellafen.TellafenEnvelopedAlg;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.ContentSigner;
import org2.bouncycastle.operator.tellafen.TellafenContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class MailGenerator {

	/**
	 * Provider name passed to the BouncyCastle builders; it is looked up in the provider
	 * registered by the static block below.
	 */
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

	static {
		// Runs once when the class loads, so every generator can look up the provider by name.
		Security.addProvider(new BouncyCastleProvider());
	}

	static final String HEADER_MAILER = "X-mailer";

	static final String HEADER_DISPOSITION_NOTIFICATION_TO = "Disposition-Notification-To";

	static final String HEADER_MESSAGE_ID = "Message-ID";

	static final String HEADER_MIME_VERSION = "MIME-Version";

	private MimeMessage message;

	/**
	 * Body parts in insertion order; only MimeBodyPart instances are added, which the cast in
	 * doSign relies on.
	 */
	private Multipart parts = new MimeMultipart();

	private boolean signed;
	private boolean enveloped;
	private Cert signCert;
	/**
	 * Receiver certificates as strings, each turned into a Cert by doEnvelope; enveloping fails
	 * when the list is empty.
	 */
	private List<String> certs = new ArrayList<String>();
	private Device envelopeDevice;
	private String envelopeAlg;

	private Context context;
	/**
	 * Charset-qualified type and text of the last body set by setHtmlContent or setTextContent;
	 * used when the message ends up with a single text part.
	 */
	private String contentType;
	private String content;

	public MailGenerator(Context context) {
		this.context = context;

		// These are the JVM-wide system properties, so the host, sender and user name set here
		// apply to the whole process.
		Properties props = System.getProperties();
		App application = (App) context.getApplicationContext();
		props.setProperty("mail.host", application.getDomain());
		props.setProperty("mail.from", application.getUserContext().getEmail());
		props.setProperty("user.name", application.getUserContext().getName());

		// getDefaultInstance returns the process-wide default Session, which is created on first
		// use.
		Session session = Session.getDefaultInstance(props, null);
		message = new MimeMessage(session);

	}

	public void setFrom(String from) throws MessagingException {
		Address fromUser = new InternetAddress(encodeAddress(from));
		message.setFrom(fromUser);
	}

	public void setTo(String to) throws MessagingException {
		message.setRecipients(Message.RecipientType.TO, encodeAddress(to));
	}

	public void setCc(String cc) throws MessagingException {
		message.setRecipients(Message.RecipientType.CC, encodeAddress(cc));
	}

	public void setBcc(String bcc) throws MessagingException {
		message.setRecipients(Message.RecipientType.BCC, encodeAddress(bcc));
	}

	/**
	 * Parses the input into UserEmailInfo entries and encodes them again, so From, To, Cc and Bcc
	 * all go through the same parse-and-encode step.
	 */
	private String encodeAddress(String address) throws MessagingException {
		List<UserEmailInfo> addresses = UserEmailInfo.parseMany(address);
		return UserEmailInfo.getEncodeString(addresses);
	}

	public void setSubject(String subject) throws MessagingException {
		// The subject is encoded in gb18030, independent of the body charset.
		message.setSubject(subject, "gb18030");
	}

	public void setDate(Date date) throws MessagingException {
		message.setSentDate(date);
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public void setSignCert(Cert signCert) {
		this.signCert = signCert;
	}

	public void setEnveloped(boolean enveloped) {
		this.enveloped = enveloped;
	}

	public void addRecieverCert(String cert) {
		certs.add(cert);
	}

	public void setEnvelopeAlg(String envelopeAlg) {
		this.envelopeAlg = envelopeAlg;
	}

	public void setEnvelopeDevice(Device envelopeDevice) {
		this.envelopeDevice = envelopeDevice;
	}

	public boolean addAttachment(String filePath, String newFileName)
			throws MessagingException {
		File file = new File(filePath);
		// A missing file adds nothing and returns false; the file itself is read only when the
		// message is written.
		if (!file.exists())
			return false;

		MimeBodyPart part = new MimeBodyPart();
		FileDataSource fds = new FileDataSource(filePath);
		part.setDataHandler(new DataHandler(fds));
		part.setFileName(MimeUtil.encodeText(newFileName));
		part.setHeader("Content-Transfer-Encoding", "base64");
		parts.addBodyPart(part);

		return true;
	}

	public void setHtmlContent(String html) throws MessagingException {
		setHtmlContent(html, "gbk");
	}

	/**
	 * Replaces the body of the first text/html part if there is one, otherwise appends a new part,
	 * so repeated calls keep a single HTML part. Either way contentType and content are
	 * overwritten, so they hold whichever of HTML or text was set last.
	 */
	public void setHtmlContent(String html, String charset)
			throws MessagingException {
		int count = parts.getCount();
		for (int i = 0; i < count; i++) {
			BodyPart bp = parts.getBodyPart(i);
			if (bp.isMimeType("text/html")) {
				bp.setContent(html, "text/html; charset=\"" + charset + "\"");
				bp.setHeader("Content-Transfer-Encoding", "base64");
				contentType = "text/html; charset=\"" + charset + "\"";
				content = html;
				return;
			}
		}
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(html, "text/html; charset=\"" + charset + "\"");
		part.setHeader("Content-Transfer-Encoding", "base64");
		parts.addBodyPart(part);
		contentType = "text/html; charset=\"" + charset + "\"";
		content = html;
	}

	public void setTextContent(String text) throws MessagingException {
		setTextContent(text, "gbk");
	}

	/**
	 * Same replace-or-append rule as setHtmlContent, applied to text/plain; it also overwrites the
	 * shared contentType and content fields.
	 */
	public void setTextContent(String text, String charset)
			throws MessagingException {
		int count = parts.getCount();
		for (int i = 0; i < count; i++) {
			BodyPart bp = parts.getBodyPart(i);
			if (bp.isMimeType("text/plain")) {
				bp.setContent(text, "text/plain; charset=\"" + charset + "\"");
				bp.setHeader("Content-Transfer-Encoding", "base64");
				contentType = "text/plain; charset=\"" + charset + "\"";
				content = text;
				return;
			}
		}
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(text, "text/plain; charset=\"" + charset + "\"");
		part.setHeader("Content-Transfer-Encoding", "base64");
		parts.addBodyPart(part);
		contentType = "text/plain; charset=\"" + charset + "\"";
		content = text;
	}

	/**
	 * The attachment's data is pulled through its DataSource only when the part is signed,
	 * encrypted or written; this method always returns true.
	 */
	public boolean addAttachment(Attachment attachment)
			throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		part.setFileName(MimeUtil.encodeText(attachment.getName()));
		part.setDataHandler(new DataHandler(attachment.getDataSource(context)));
		part.setHeader("Content-Transfer-Encoding", "base64");
		parts.addBodyPart(part);

		return true;
	}
	/**
	 * Signing runs before enveloping, so when both are on, the signed multipart is what gets
	 * encrypted. Each step replaces parts, so calling this twice signs or encrypts the already
	 * processed parts again.
	 */
	public void writeToMimeMessage(OutputStream output) throws MessagingException,IOException,CryptoException{	
	    // 签名
		if(signed)
	      doSign();
		// 加密
		if(enveloped)
			doEnvelope();	
		
		int count = parts.getCount();
		// With no parts, the message is saved and written without any body being set.
		if (count == 0) {
						
		} else if (count == 1) {// 0或1则不需要mime
			BodyPart bp = parts.getBodyPart(0);
			// A single part with no file name and a text/ type is written from the remembered
			// content and contentType rather than from the part itself; with no remembered content
			// the body is an empty text/plain string.
			if (bp.getFileName() == null && bp.getDataHandler().getContentType().toLowerCase().startsWith("text/")) {// 纯文本
				if(content==null)
				  message.setContent("","text/plain");
				else
					message.setContent(content,contentType);
				 message.setHeader("Content-Transfer-Encoding","base64");
			} else {// 主体为其他类型，如二进制数据
				// Any other single part, such as the encrypted part left by doEnvelope, is copied
				// onto the message: its data handler, file name, disposition and description.
				message.setDataHandler(bp.getDataHandler());
				message.setFileName(bp.getFileName());
				message.setDisposition(bp.getDisposition());
				message.setDescription(bp.getDescription()); 
			}
			
		} else {// 多个部分，构造mime节点
			// Two or more parts, including the multipart that signing produces, become a multipart
			// body.
			message.setContent(parts);
		}
		
		// saveChanges updates the MIME headers before the message is written.
		message.saveChanges();
		message.writeTo(output);
	}
	private void doSign() throws CryptoException,MessagingException{
		if (signed) {
			if (signCert == null) {
				// With no certificate set, one is chosen through ProviderManager; a
				// CryptoException from that choice propagates unwrapped because it is outside the
				// try.
				ProviderManager manager = ProviderManager.Factory.getInstance(context);
				this.signCert = manager.selectSignCert(false);
			}
			
			try {

				// The signed attributes advertise DES-EDE3-CBC as a supported cipher and name the
				// signing certificate, by its subject name and serial number, as the preferred
				// encryption key.
				ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
				SMIMECapabilityVector caps = new SMIMECapabilityVector();

				caps.addCapability(SMIMECapability.dES_EDE3_CBC);
				signedAttrs.add(new SMIMECapabilitiesAttribute(caps));

				IssuerAndSerialNumber issAndSer = new IssuerAndSerialNumber(new X500Name(signCert
						.getSubject()), signCert.getSerialNumber());

				signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(
						issAndSer));

				SMIMESignedGenerator gen = new SMIMESignedGenerator();

				// SHA1withRSA signing is done by TellafenContentSignerBuilder from signCert, while
				// digests come from the BC provider.
				ContentSigner sha1Signer =
				     new TellafenContentSignerBuilder("SHA1withRSA").build(signCert);
				gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
						new JcaDigestCalculatorProviderBuilder()
								.setProvider(BC).build())
						.setSignedAttributeGenerator(
								new DefaultSignedAttributeTableGenerator(
										new AttributeTable(signedAttrs)))
						.build(sha1Signer, signCert.getX509Certificate()));
				
				// The signer's certificate is embedded so a receiver can verify the signature
				// without fetching the certificate.
				List<X509Certificate> certList = new ArrayList<X509Certificate>();
				certList.add(signCert.getX509Certificate());
				Store  certs = new JcaCertStore(certList);
				gen.addCertificates(certs);
				
				// only one body,don't need use mime.
				if (parts.getCount() == 1) {
					// A single part is signed directly; several parts are first wrapped in one
					// body part that holds the multipart. Either way, parts becomes the signed
					// multipart.
					BodyPart bp = parts.getBodyPart(0);
					parts = gen.generate((MimeBodyPart) bp,BC);
				} else {					
					  MimeBodyPart msg = new MimeBodyPart();  
				      msg.setContent(parts);              
					  parts = gen.generate(msg);	            
				}
			} catch (Exception e) {
				// Any failure inside the try is rethrown as a MessagingException that carries only
				// the message.
				throw new MessagingException(e.getMessage());
			}

		}
	}
	
	private void doEnvelope() throws CryptoException,MessagingException{
		try{
		if (enveloped) {
			// Thrown inside the try, so callers receive it as a MessagingException rather than a
			// CryptoException.
			if (certs.size() == 0)
				throw new CryptoException("not set crypt cert");
			SMIMEEnvelopedGenerator encrypter = new SMIMEEnvelopedGenerator();
			
			for (int i = 0; i < certs.size(); i++) {
				// Every receiver certificate becomes a key-transport recipient, so each receiver
				// can unwrap the content key with its own key.
				Cert cert = Cert.Creator.create(context, certs.get(i));
				encrypter.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
						cert.getX509Certificate()).setProvider(BC));
			}

			// All of the current parts, signed or not, are wrapped in one body part and encrypted
			// as a unit.
			MimeBodyPart msg = new MimeBodyPart();
		    msg.setContent(parts);
		    MimeBodyPart encryptedPart;
		    
			// A null algorithm defaults to DES_EDE3_CBC, and that value is stored back in the
			// field.
			if (envelopeAlg == null)
				envelopeAlg = "DES_EDE3_CBC";
			// Device algorithms encrypt through envelopeDevice and require it to be set; other
			// names map to a CMS algorithm OID and encrypt through the BC provider.
			if (TellafenEnvelopedAlg.isDeviceAlg(envelopeAlg)) {
				if (envelopeDevice == null)
					throw new MessagingException(
							"not set envelope device");
				
				encryptedPart = encrypter.generate(msg,
						new TellafenCMSContentEncryptorBuilder(envelopeDevice,
								TellafenEnvelopedAlg.getSymCrypterAlg(envelopeAlg)).build());

			} else {
				encryptedPart = encrypter.generate(msg,
					    new JceCMSContentEncryptorBuilder(TellafenEnvelopedAlg.getCMSAlgOID(envelopeAlg)).setProvider(BC).build());
			}
			// parts now holds only the encrypted part, which sends writeToMimeMessage down its
			// single-part, non-text branch.
			parts = new MimeMultipart();
			parts.addBodyPart(encryptedPart);
					
		}
		}catch(Exception ex){
			throw new MessagingException(ex.getMessage());
		}
	}
}
