/*
 * Encrypts or decrypts a buffer with the key pair of one device container through the device's SOF
 * application interface, the direction being fixed at construction. Encryption exports the
 * container's public key blob and encrypts with it, while decryption uses the private key inside
 * the device. SM2 ciphertext travels outside as a DER SEQUENCE of X, Y, hash and cipher, but the
 * device uses a fixed raw layout. getAsn1Encrypt and getPlainEncrypt convert between the two,
 * sized by the container's signing-key length and using its little-endian intToByte, which
 * byteToInt mirrors.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public class AsymCrypterLmkj implements AsymCrypter
{

    private ContainerLmkj container = null;
    private boolean encrypt;

	public AsymCrypterLmkj(ContainerLmkj container, boolean encrypt, String containerType)
    {
        this.container = container;
        this.encrypt = encrypt;
    }

	@Override
	public byte[] crypt(byte[] inputBuffer) throws AsymCryptException, ConnectionException
	{
        try
        {
            SOF_AppLib app = ((DeviceLmkj)container.getDevice()).GetApp();

            byte[] result = null;
            // algorithm identifier passed to SOF_ExtPublicEncrypt
            int algCode = 0;
            // A type other than RSA or SM2 leaves algCode at 0.
            if("RSA" == container.getType())
            {
                algCode = 65536;
            }
            else if("SM2" ==container.getType())
            {
                algCode = 131328;
            }

            // The exception thrown here is caught below and wrapped again in a new
            // AsymCryptException.
            if (inputBuffer == null || inputBuffer.length <= 0)
            {
                throw new AsymCryptException();
            }
            else
            {
            	byte[] output;
            	int[] outputLen;
                if (encrypt)
                {
                	byte[] pubKeyBlob = new byte[512];
                    int []blobLen = new int[1];
                    int rtn = app.SOF_ExportPublicKeyBlob(container.getContainerName(), 0, pubKeyBlob,blobLen);
                    // Any exception the check throws other than ConnectionException ends up
                    // wrapped in AsymCryptException by the catch below.
                    if(rtn !=0)
                    {
                        int errCode = SOF_DeviceLib.SOF_GetLastError();
                        LogUtil.error(container.getType(),"导出公钥失败，错误码:" + errCode);
                        ErrorMessage.checkMessage(errCode, (DeviceLmkj) container.getDevice());
                    }
                    output = new byte[1024];
                    outputLen = new int[1];
                    // The blob length reported by the export, not the 512-byte buffer size, is
                    // passed on, and outputLen[0] receives the ciphertext length.
                    if(app.SOF_ExtPublicEncrypt(pubKeyBlob, blobLen[0], algCode, inputBuffer,inputBuffer.length, output,outputLen) !=0)
                    {
                        int errCode = SOF_DeviceLib.SOF_GetLastError();
                        LogUtil.error(container.getType(),"加密失败，错误码:" + errCode);
                        ErrorMessage.checkMessage(errCode, (DeviceLmkj) container.getDevice());
                    }
                    // SM2 output is reshaped into DER, while RSA output is only trimmed to
                    // outputLen[0].
                    if("SM2" ==container.getType())
                    {
                        result = getAsn1Encrypt(output, outputLen[0]);
                    }
                    else
                    {
                        result = new byte[outputLen[0]];
                        System.arraycopy(output, 0, result, 0, outputLen[0]);
                    }
                }
                else
                {
                    // Incoming SM2 ciphertext is DER and must be rebuilt into the device's raw
                    // layout before decryption.
                    if("SM2" ==container.getType())
                    {
                        inputBuffer = getPlainEncrypt(inputBuffer);
                    }
                    output = new byte[inputBuffer.length];
                    outputLen = new int[1];
                    int rtn = app.SOF_PrivateDecrypt(container.getContainerName(), 0, inputBuffer,inputBuffer.length,output,outputLen);
                    if(rtn != 0)
                    {
                        int errCode = SOF_DeviceLib.SOF_GetLastError();
                        LogUtil.error(container.getType(),"解密失败，错误码:" + errCode);
                        ErrorMessage.checkMessage(errCode,(DeviceLmkj)this.container.getDevice());
                    }
                    result = new byte[outputLen[0]];
                    System.arraycopy(output, 0, result, 0, outputLen[0]);

                }
                return result;

            }
        }
        catch (ConnectionException e)
        {
            // Connection errors keep their type, and every other exception is wrapped in
            // AsymCryptException.
            throw e;
        }
        catch (Exception ex)
        {
            throw new AsymCryptException(ex);
        }
    }

    /**
     * Reads the raw SM2 block with X right-aligned in bytes 0 to 63, Y in bytes 64 to 127, a
     * 32-byte hash at 128, a little-endian cipher length at 160 and the cipher from 164. With a
     * 256-bit signing key, module is 32, so X comes from offset 32 and Y from offset 96. The
     * coordinates are read as unsigned numbers.
     */
    private byte[] getAsn1Encrypt(byte[] encrypted, int len)
    {
       // Depends on setKeyLen(true, …) having been called, and module is the number of bytes per
       // coordinate.
       int  module = container.getKeyLen(true)/8;
        //X
        byte[] br = new byte[module];
        System.arraycopy(encrypted, 64 - module, br, 0, module);

        //Y
        byte[] bs = new byte[module];
        System.arraycopy(encrypted, 128 - module, bs, 0, module);

        //hash
        byte[] hash = new byte[32];
        System.arraycopy(encrypted, 128, hash, 0, 32);

        //cipherLen
        byte[] lenCipher = new byte[4];
        System.arraycopy(encrypted, 128 + 32, lenCipher, 0, 4);

        //密文cipher
        byte[] cipher = new byte[byteToInt(lenCipher)];
        System.arraycopy(encrypted, 132+32, cipher, 0, cipher.length);

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(new BigInteger(1, br)));

        v.add(new DERInteger(new BigInteger(1, bs)));

        v.add(new DEROctetString(hash));

        v.add(new DEROctetString(cipher));

        DERSequence result = new DERSequence(v);
        return result.getDEREncoded();

    }

    /**
     * Inverse of getAsn1Encrypt: the sequence must hold X, Y, hash and cipher in that order. The
     * raw block is 164 header bytes plus the cipher, so a 16-byte cipher gives 180 bytes. The
     * bytes in front of each coordinate's module bytes stay zero.
     */
    private byte[] getPlainEncrypt(byte[] encrypt){

        int module = container.getKeyLen(true)/8;
        ASN1Sequence seq= ASN1Sequence.getInstance(encrypt);

        //X
        DERInteger dr = DERInteger.getInstance(seq.getObjectAt(0));

        //Y
        DERInteger ds = DERInteger.getInstance(seq.getObjectAt(1));

        //密文hash
        ASN1OctetString dhash = DEROctetString.getInstance(seq.getObjectAt(2));

        //密文cipher
        ASN1OctetString dcipher = DEROctetString.getInstance(seq.getObjectAt(3));

        int cipherLen = dcipher.getOctets().length;
        int len = cipherLen+132+32;
        byte[] result = new byte[len];

        //X
        copyCoordinate(dr.getValue(), result, 64, module);

        //Y
        copyCoordinate(ds.getValue(), result, 128, module);

        //hash
        byte[] hash = dhash.getOctets();
        // Exactly 32 bytes are copied, so a shorter hash octet string makes arraycopy throw.
        System.arraycopy(hash, 0, result, 128, 32);

        //cipherLen
        byte[] lenCipher = container.intToByte(cipherLen);
        System.arraycopy(lenCipher, 0, result, 128+32, 4);

        //密文cipher
        byte[] cipher = dcipher.getOctets();
        System.arraycopy(cipher, 0, result, (132+32), cipher.length);

        return result;
    }

    /**
     * Writes the coordinate's module bytes so that they end at end. toByteArray gives the
     * minimal two's complement, which can be shorter (a leading 0x00 or 0xFF dropped) or carry
     * an extra sign byte, so it is right-aligned and padded with its sign.
     */
    private static void copyCoordinate(BigInteger v, byte[] result, int end, int module) {
        byte[] b = v.toByteArray();
        // For module 32, an X with its top bit set gives 33 bytes from toByteArray, and the loop
        // keeps the last 32. A 31-byte value gets one zero pad at the front.
        for (int i = 0; i < module; i++)
            result[end - 1 - i] = i < b.length ? b[b.length - 1 - i] : (byte) (v.signum() < 0 ? 0xFF : 0);
    }

    public int byteToInt(byte[] b) {

        // little-endian, inverse of ContainerLmkj.intToByte
        int s = 0;
        // Bytes 2C 01 00 00 give 0x2C + 0x100 = 300, and a top byte of 0x80 or more makes the sum
        // negative.
        int s0 = b[0] & 0xFF;
        int s1 = (b[1] & 0xFF) << 8;
        int s2 = (b[2] & 0xFF) << 16;
        int s3 = (b[3] & 0xFF) << 24;
        s = s0+s1+s2+s3;
        return s;
    }
}
