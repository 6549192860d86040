/*
 * Stand-in for the fork's org2.bouncycastle.operator.tellafen.TellafenContentSignerBuilder (can't be
 * had): a BouncyCastle ContentSigner whose signature is made on the crypto device, through the
 * certificate or the container.
 */
package org2.bouncycastle.operator.tellafen;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;

public class TellafenContentSignerBuilder {
	private final String sigAlg;

	public TellafenContentSignerBuilder(String sigAlg) {
		this.sigAlg = sigAlg;
	}

	public ContentSigner build(final Cert cert) {
		return new DeviceSigner() {
			byte[] sign(byte[] data) throws Exception {
				return cert.sign(sigAlg, data);
			}
		};
	}

	public ContentSigner build(final Container container) {
		return new DeviceSigner() {
			byte[] sign(byte[] data) throws Exception {
				return container.createSigner(sigAlg).sign(data);
			}
		};
	}

	/** Collects what is to be signed; the device signs it all at once. */
	private abstract class DeviceSigner implements ContentSigner {
		private final AlgorithmIdentifier algId = new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlg);
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		abstract byte[] sign(byte[] data) throws Exception;

		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return algId;
		}

		public OutputStream getOutputStream() {
			return data;
		}

		public byte[] getSignature() {
			try {
				return sign(data.toByteArray());
			} catch (Exception e) {
				throw new RuntimeOperatorException("device signing failed: " + e.getMessage(), e);
			} finally {
				data.reset();
			}
		}
	}
}
