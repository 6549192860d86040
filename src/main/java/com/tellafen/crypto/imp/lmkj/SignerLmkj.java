/*
 * Collects the data to be signed in memory and signs it on the token in signFinal. signUpdate only
 * appends to a buffer. signFinal hashes the buffer, in software with SM3Digest for SM2 containers
 * and on the device through SOF_DigestData for others. It then passes the hash to SOF_SignData
 * under the container name. For SM2 it returns a DER sequence of r and s; otherwise it returns the
 * raw signature bytes. The buffer is reset in a finally block, so each signFinal call ends one
 * signing session, whether it succeeds or fails.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DigestException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;

/**
 * 签名控制类
 * 
 *
 */
public class SignerLmkj extends SignerBase {
	private ContainerLmkj container = null;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static final int signFlag = 1;
	
	/**
	 * alg and containerType are not stored; the algorithm follows container.getType() at signing
	 * time.
	 */
	public SignerLmkj(ContainerLmkj container,String alg,String containerType){
		this.container = container;
		out.reset();
	}
	
	@Override
	public void signUpdate(byte[] source, int start, int length)
			throws SignException {
		try {
			out.write(source, start, length);
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	@Override
	public byte[] signFinal() throws SignException,ConnectionException {
		try{
			SOF_AppLib app = ((DeviceLmkj)container.getDevice()).GetApp();
			// RSA selects 2 and SM2 selects 1. Any other type keeps -1, which is passed as is to
			// SOF_DigestData and SOF_SignData.
			int hashAlgo=-1;
			if("RSA" == container.getType()){
				hashAlgo=2;
			}else if("SM2" == container.getType()){
				hashAlgo=1;
			}
			
			byte[] buff=out.toByteArray();
			byte[] hashVal;
			int hashValLen[]=new int[1];
			if("SM2" == container.getType()){
				SM3Digest d=new SM3Digest(container.getSignPubKey());	
				hashVal=d.Digest(buff);
				hashValLen[0]=hashVal.length;
			}else{
				// 128-byte buffer for the device digest; hashValLen receives the number of bytes
				// actually written.
				hashVal=new byte[128];
				int rtn=app.SOF_DigestData(hashAlgo, buff,buff.length, hashVal, hashValLen);
				if(rtn != 0){
					int errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(container.getContainerName(), "摘要失败，错误码:" + errCode);
					ErrorMessage.checkMessage(errCode, (DeviceLmkj)container.getDevice());
					throw new DigestException();
				}
			}

			// 2048-byte output buffer; signLen[0] receives the signature length, which then bounds
			// the copy or the r/s extraction below.
			byte[] signature=new byte[2048];
			int signLen[] =new int[1];
			int rtn = app.SOF_SignData(container.getContainerName(), signFlag, hashAlgo, hashVal, hashValLen[0], signature, signLen);
			if(rtn != 0){
				 int errCode = SOF_DeviceLib.SOF_GetLastError();
				 LogUtil.error(container.getContainerName(), "签名失败，错误码:" + errCode);
				 ErrorMessage.checkMessage(errCode, (DeviceLmkj)container.getDevice());
				 throw new DigestException();
			}
			byte[] result;
			if("SM2" == container.getType()){
				app.SOF_SM3Digest(buff, buff.length, hashVal, hashValLen);
				result=getAsn1Signature(signature,signLen[0]);
			}else{
				result=new byte[signLen[0]];
				System.arraycopy(signature, 0, result, 0, signLen[0]);
			}
			return result;
		}catch(ConnectionException e){
			throw e;
		}
		catch(Exception e){
			throw new SignException(e);
		}finally{
			out.reset();
		}
	}
	
	// 从设备返回的签名值中取出r、s，编码为ASN.1序列
	private byte[] getAsn1Signature(byte[] signature, int len) {
		// Takes r as the last module bytes of the first half of the signature and s as the last
		// module bytes of the whole. For a 256-bit key, module is 32: with len 128, r is bytes 32
		// to 63 and s is bytes 96 to 127.
		int module = container.getKeyLen(true)/8;
		byte[] br = new byte[module];
		System.arraycopy(signature,len/2-module, br, 0, module);
		byte[] bs = new byte[module];
		System.arraycopy(signature,len-module, bs, 0, module);

		// r and s are unsigned: as raw bytes a leading bit would read as a negative INTEGER
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(new BigInteger(1, br)));
		v.add(new DERInteger(new BigInteger(1, bs)));
		DERSequence sign = new DERSequence(v);
		return sign.getDEREncoded();
	}
	@Override
	public void cancel() throws SignException {
		// Cancelling is not supported, so this always throws.
		SignException ex=new SignException();
		ex.setDetailMessage("不支持取消操作");
		throw ex;
	}
}
