/*
 * Stand-in for javax.activation.HebcaCommandMap, which the app installs as the default CommandMap
 * (App.onCreate) and which can't be had: a MailcapCommandMap that knows the JavaMail content
 * handlers and BouncyCastle's S/MIME handlers, since jar mailcap files are not read on Android and
 * bcmail ships none.
 */
package javax.activation;

public class HebcaCommandMap extends MailcapCommandMap {
	public HebcaCommandMap() {
		add("text/plain", "com.sun.mail.handlers.text_plain");
		add("text/html", "com.sun.mail.handlers.text_html");
		add("text/xml", "com.sun.mail.handlers.text_xml");
		add("multipart/*", "com.sun.mail.handlers.multipart_mixed; x-java-fallback-entry=true");
		add("message/rfc822", "com.sun.mail.handlers.message_rfc822");
		add("application/pkcs7-signature", "org.bouncycastle.mail.smime.handlers.pkcs7_signature");
		add("application/pkcs7-mime", "org.bouncycastle.mail.smime.handlers.pkcs7_mime");
		add("application/x-pkcs7-signature", "org.bouncycastle.mail.smime.handlers.x_pkcs7_signature");
		add("application/x-pkcs7-mime", "org.bouncycastle.mail.smime.handlers.x_pkcs7_mime");
		add("multipart/signed", "org.bouncycastle.mail.smime.handlers.multipart_signed");
	}

	private void add(String type, String handler) {
		addMailcap(type + ";; x-java-content-handler=" + handler);
	}
}
