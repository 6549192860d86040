/*
 * Buffers the whole input and encrypts or decrypts it with a single device call in symCryptFinal.
 * symCryptUpdate only appends to a stream and reports zero output bytes. symCryptFinal appends its
 * last chunk and maps the algorithm string, through algMapLMBlue and GetAlg, to an SDK algorithm
 * ID and padding flag. It then calls SOF_EncryptData or SOF_DecryptData with the stored key and IV
 * and copies the result into the caller's array. The stream is reset afterwards in every case, so
 * the object can handle another message with the same key and IV.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 龙脉对称加解密工具
 * 
 *
 */
public class SymCrypterLmkj extends SymCrypterBase {
	//私有变量
	private DeviceLmkj device;
	/**
	 * true selects SOF_EncryptData and false selects SOF_DecryptData.
	 */
	private boolean encrypt;
	private String alg;
	private byte[] key;
	private byte[] iv;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	//龙脉算法映射
	private static Map<String,Integer> algMapLMBlue = new HashMap<String,Integer>();
	static{
		// Keys are full transformation strings. CBC with NoPadding and CBC with PKCS5Padding map
		// to the same ID, because GetAlg passes the padding separately.
		algMapLMBlue.put("DES/ECB/NoPadding",-2147483119);
		algMapLMBlue.put("DES/CBC/NoPadding",-2147483118);
		algMapLMBlue.put("DES/CBC/PKCS5Padding",-2147483118);
		
		algMapLMBlue.put("DESede/ECB/NoPadding",-2147483071);
		algMapLMBlue.put("DESede/CBC/NoPadding",-2147483070);
		algMapLMBlue.put("DESede/CBC/PKCS5Padding",-2147483070);
		
		algMapLMBlue.put("AES/ECB/NoPadding",-2147483359);
		algMapLMBlue.put("AES/CBC/NoPadding",-2147483358);
		algMapLMBlue.put("AES/CBC/PKCS5Padding",-2147483358);
		
		algMapLMBlue.put("SSF33/ECB/NoPadding",513);
		algMapLMBlue.put("SSF33/CBC/NoPadding",514);
		algMapLMBlue.put("SSF33/CBC/PKCS5Padding",514);
		
		algMapLMBlue.put("SCB2/ECB/NoPadding",257);
		algMapLMBlue.put("SCB2/CBC/NoPadding",258);
		algMapLMBlue.put("SCB2/CBC/PKCS5Padding",258);
		
		algMapLMBlue.put("SMS4/ECB/NoPadding",1025);
		algMapLMBlue.put("SMS4/CBC/NoPadding",1026);
		algMapLMBlue.put("SMS4/CBC/PKCS5Padding",1026);
	}
	
	/**
	 * SymCrypterLmkj构造函数
	 * 
	 * @param device
	 *            设备对象
	 * @param alg
	 *            算法名称
	 * @param encrypt
	 *            是否加密，否表示是解密
	 * @param key
	 *            密钥
	 * @param iv
	 *            初始向量
	 */
	public SymCrypterLmkj(DeviceLmkj device, String alg, boolean encrypt,
			byte[] key, byte[] iv) {
		super(alg);
		this.device = device;
		this.alg = alg;
		this.encrypt = encrypt;
		this.key = key;
		// iv.length is read in symCryptFinal, so a null iv ends in SymCryptException there, even
		// for ECB.
		this.iv = iv;
		out.reset();
	}

	@Override
	public int symCryptUpdate(byte[] input, int inputOffset, int inputLength,
			byte[] output, int outputOffset) throws SymCryptException {
		try{
			out.write(input, inputOffset, inputLength);
			// Returns zero because no output is produced until symCryptFinal.
			return 0;
		}catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	@Override
	public int symCryptFinal(byte[] input, int inputOffset, int inputLength,
			byte[] output, int outputOffset) throws SymCryptException {
		try{
			SOF_AppLib app = device.GetApp();
			int[] algLM = new int[1];
			int[] padding = new int[1];
			int[] outputlen=new int[1];
			
			//龙脉算法参数
			GetAlg(algLM, padding);
			
			out.write(input, inputOffset, inputLength);
			byte[] buffer=out.toByteArray();
			// This local array hides the stream field of the same name. It is sized to the input
			// plus one block so that padded output fits; for example, 20 bytes with a 16-byte
			// block gives a 36-byte array.
			byte[] out = new byte[this.getBlockSize()+buffer.length];
			//加解密
			if(encrypt){
				int rtn=app.SOF_EncryptData(algLM[0], key,key.length, padding[0], iv, iv.length, buffer, buffer.length, out, outputlen);
				if(rtn != 0){
					int errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(alg, "加密失败，错误码:" + errCode);
					ErrorMessage.checkMessage(errCode, device);
					throw new SymCryptException();
				}
				
				//实际加密数据长度
				if(!alg.endsWith("PKCS5Padding")){
					outputlen[0]=this.getOutputLength(buffer.length);
				}
				
			}else{
				int rtn=app.SOF_DecryptData(algLM[0], key,key.length, padding[0], iv, iv.length, buffer, buffer.length, out, outputlen);
				if(rtn != 0){
					int errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(alg, "解密失败，错误码:" + errCode);
					ErrorMessage.checkMessage(errCode, device);
					throw new SymCryptException();
				}
			}
			// output must have room for outputlen[0] bytes from outputOffset. Otherwise arraycopy
			// throws, and that surfaces as SymCryptException.
			System.arraycopy(out, 0, output, outputOffset, outputlen[0]);
			return outputlen[0];
		}catch (Exception e) {
			throw new SymCryptException(e);
		}finally{
			// this.out is the stream field, not the local array, so the buffered input is cleared
			// after every call.
			this.out.reset();
		}
	}

	/**
	 * Fills algLM[0] with the mapped ID and padding[0] with 0 for NoPadding or 1 for PKCS5Padding.
	 * For example, "SMS4/CBC/PKCS5Padding" yields 1026 with padding 1. A transformation missing
	 * from the map throws NoSuchAlgorithmException.
	 */
	public void GetAlg(int[] algLM,int[] padding) throws NoSuchAlgorithmException {
		if(!algMapLMBlue.containsKey(alg)){
			throw new NoSuchAlgorithmException("不支持算法"+alg);
		}
		algLM[0]=algMapLMBlue.get(alg);
		if(alg.endsWith("NoPadding")){
			padding[0]=0;
		}else if(alg.endsWith("PKCS5Padding")){
			padding[0]=1;
		}else{
			throw new NoSuchAlgorithmException("不支持算法"+alg);
		}
	}
}
