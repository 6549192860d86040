/*
 * Stand-in for the fork's org2.bouncycastle.cms.tellafen.TellafenCMSContentEncryptorBuilder (can't
 * be had): encrypts an S/MIME envelope's content on the crypto device (SM4-CBC) with a random key
 * and IV from the device; BouncyCastle wraps that key for each recipient.
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.ext.crypto.sm4.SM4Key;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OutputEncryptor;

public class TellafenCMSContentEncryptorBuilder {
	private final Device device;
	private final String symAlg;

	public TellafenCMSContentEncryptorBuilder(Device device, String symAlg) {
		this.device = device;
		this.symAlg = symAlg;
	}

	public OutputEncryptor build() throws CMSException {
		try {
			final byte[] cek = device.getRandom(16);
			final byte[] iv = device.getRandom(16);
			final SKey key = device.importKey("_tmp_cms_cek", symAlg, cek);
			final SymCrypter crypter = device.createSymCrypter(symAlg, true, key, iv);
			return new OutputEncryptor() {
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return new AlgorithmIdentifier(TellafenEnvelopedAlg.SM4_CBC, new DEROctetString(iv));
				}

				public GenericKey getKey() {
					return new GenericKey(new SM4Key(cek));
				}

				/** Closing it writes the last block, closes out and drops the key from the device. */
				public OutputStream getOutputStream(final OutputStream out) {
					return new OutputStream() {
						public void write(int b) throws IOException {
							write(new byte[] { (byte) b }, 0, 1);
						}

						public void write(byte[] b, int off, int len) throws IOException {
							try {
								put(crypter.symCryptUpdate(b, off, len));
							} catch (Exception e) {
								throw new IOException(e.getMessage(), e);
							}
						}

						public void close() throws IOException {
							try {
								put(crypter.symCryptFinal());
								device.deleteKey(key);
							} catch (Exception e) {
								throw new IOException(e.getMessage(), e);
							}
							out.close();
						}

						private void put(byte[] data) throws IOException {
							if (data != null)
								out.write(data);
						}
					};
				}
			};
		} catch (Exception e) {
			throw new CMSException("device envelope encryption failed: " + e.getMessage(), e);
		}
	}
}
