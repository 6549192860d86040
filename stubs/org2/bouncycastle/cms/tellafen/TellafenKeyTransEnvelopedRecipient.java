/*
 * Stand-in for the fork's org2.bouncycastle.cms.tellafen.TellafenKeyTransEnvelopedRecipient (can't be
 * had): opens an S/MIME envelope with the encryption certificate's private key on the crypto device.
 * SM4 content is decrypted on that device, DES-EDE3-CBC by BouncyCastle through the given provider.
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.ext.exception.NoSuchAlgException;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.operator.InputDecryptor;

public class TellafenKeyTransEnvelopedRecipient extends JceKeyTransEnvelopedRecipient {
	private final Cert cryptCert;

	public TellafenKeyTransEnvelopedRecipient(Cert cryptCert, String provider) {
		// No private key is passed here, unlike the usual BouncyCastle recipient, which unwraps
		// the content key with it; extractSecretKey below is overridden to do that on the device
		// instead.
		super(null);
		this.cryptCert = cryptCert;
		setProvider(provider);
	}

	/** The content key, decrypted on the device that holds the certificate's private key. */
	protected Key extractSecretKey(AlgorithmIdentifier keyEncAlg, AlgorithmIdentifier contentEncAlg,
			byte[] encKey) throws CMSException {
		try {
			return new SecretKeySpec(cryptCert.crypt(false, encKey), "ENC");
		} catch (Exception e) {
			throw new CMSException("content key decryption failed: " + e.getMessage(), e);
		}
	}

	public RecipientOperator getRecipientOperator(final AlgorithmIdentifier keyEncAlg,
			final AlgorithmIdentifier contentEncAlg, byte[] encKey) throws CMSException {
		ASN1ObjectIdentifier alg = contentEncAlg.getAlgorithm();
		// DES-EDE3-CBC takes BouncyCastle's own path, which still gets its content key from the
		// overridden extractSecretKey.
		if (CMSAlgorithm.DES_EDE3_CBC.equals(alg))
			return super.getRecipientOperator(keyEncAlg, contentEncAlg, encKey);
		if (!TellafenEnvelopedAlg.SM4_CBC.equals(alg))
			throw new NoSuchAlgException("unsupported content encryption " + alg.getId(), alg.getId());
		final SymCrypter crypter;
		try {
			String symAlg = TellafenEnvelopedAlg.getSymCrypterAlg("SM4");
			Device device = cryptCert.getContainer().getDevice();
			SKey key = device.importKey("_tmp_cms_cek", symAlg, extractSecretKey(keyEncAlg, contentEncAlg,
					encKey).getEncoded());
			byte[] iv = ASN1OctetString.getInstance(contentEncAlg.getParameters()).getOctets();
			crypter = device.createSymCrypter(symAlg, false, key, iv);
		} catch (CMSException e) {
			throw e;
		} catch (Exception e) {
			throw new CMSException("device envelope decryption failed: " + e.getMessage(), e);
		}
		return new RecipientOperator(new InputDecryptor() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return contentEncAlg;
			}

			public InputStream getInputStream(InputStream in) {
				return new DecryptingStream(in, crypter);
			}
		});
	}

	/** Reads ciphertext from in and hands out what the device decrypts. */
	private static class DecryptingStream extends InputStream {
		private final InputStream in;
		private final SymCrypter crypter;
		private byte[] plain = new byte[0];
		private int pos;
		private boolean done;

		DecryptingStream(InputStream in, SymCrypter crypter) {
			this.in = in;
			this.crypter = crypter;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			while (pos == plain.length) {
				if (done)
					return -1;
				byte[] buf = new byte[4096];
				int n = in.read(buf);
				try {
					byte[] next = n < 0 ? crypter.symCryptFinal() : crypter.symCryptUpdate(buf, 0, n);
					plain = next == null ? new byte[0] : next;
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
				pos = 0;
				done = n < 0;
			}
			int n = Math.min(len, plain.length - pos);
			System.arraycopy(plain, pos, b, off, n);
			pos += n;
			return n;
		}

		public void close() throws IOException {
			in.close();
		}
	}
}
