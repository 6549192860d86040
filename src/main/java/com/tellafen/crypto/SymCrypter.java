package com.tellafen.crypto;

import com.tellafen.crypto.exception.SymCryptException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 此接口用于实现以块为长度单位的对称加密算法的接口。
 * 
 */
public interface SymCrypter {
	/**
	 * DES加密算法
	 */
	static final String DES = "DES";
	/**
	 * DES/ECB/NoPadding算法
	 */
	static final String DES_ECB_NoPadding = "DES/ECB/NoPadding";
	/**
	 * DES/CBC/NoPadding算法
	 */
	static final String DES_CBC_NoPadding = "DES/CBC/NoPadding";
	/**
	 * DES/CBC/PKCS5Padding算法
	 */
	static final String DES_CBC_PKCS5Padding = "DES/CBC/PKCS5Padding";
	/**
	 * DES/ECB/NoPadding算法id
	 */
	static final int ID_DES_ECB_NoPadding = 0;
	/**
	 * DES/CBC/NoPadding算法id
	 */
	static final int ID_DES_CBC_NoPadding = 1;
	/**
	 * DES/CBC/PKCS5Padding算法id
	 */
	static final int ID_DES_CBC_PKCS5Padding = 2;
	/**
	 * DESede加密算法
	 */
	static final String DESede = "DESede";  //DESede
	/**
	 * DESede/ECB/NoPadding算法
	 */
	static final String DESede_ECB_NoPadding = "DESede/ECB/NoPadding";
	/**
	 * DESede/CBC/NoPadding算法
	 */
	static final String DESede_CBC_NoPadding = "DESede/CBC/NoPadding";
	/**
	 * DESede/CBC/PKCS5Padding算法
	 */
	static final String DESede_CBC_PKCS5Padding = "DESede/CBC/PKCS5Padding";
	/**
	 * DESede/ECB/NoPadding算法id
	 */
	static final int ID_DESede_ECB_NoPadding = 3;
	/**
	 * DESede/CBC/NoPadding算法id
	 */
	static final int ID_DESede_CBC_NoPadding = 4;
	/**
	 * DESede/CBC/PKCS5Padding算法id
	 */
	static final int ID_DESede_CBC_PKCS5Padding = 5;
	/**
	 * AES加密算法
	 */
	static final String AES = "AES";
	/**
	 * AES/ECB/NoPadding算法
	 */
	static final String AES_ECB_NoPadding = "AES/ECB/NoPadding";
	/**
	 * AES/CBC/NoPadding算法
	 */
	static final String AES_CBC_NoPadding = "AES/CBC/NoPadding";
	/**
	 * AES/CBC/PKCS5Padding算法
	 */
	static final String AES_CBC_PKCS5Padding = "AES/CBC/PKCS5Padding";
	/**
	 * AES/ECB/NoPadding算法id
	 */
	static final int ID_AES_ECB_NoPadding = 6;
	/**
	 * AES/CBC/NoPadding算法id
	 */
	static final int ID_AES_CBC_NoPadding = 7;
	/**
	 * AES/CBC/PKCS5Padding算法id
	 */
	static final int ID_AES_CBC_PKCS5Padding = 8;
	/**
	 * SSF33算法
	 */
	static final String SSF33 = "SSF33";
	/**
	 * SSF33/ECB/NoPadding算法
	 */
	static final String SSF33_ECB_NoPadding = "SSF33/ECB/NoPadding";
	/**
	 * SSF33/CBC/NoPadding算法
	 */
	static final String SSF33_CBC_NoPadding = "SSF33/CBC/NoPadding";
	/**
	 * SSF33/CBC/PKCS5Padding算法
	 */
	static final String SSF33_CBC_PKCS5Padding = "SSF33/CBC/PKCS5Padding";
	/**
	 * SSF33/ECB/NoPadding算法ID
	 */
	static final int ID_SSF33_ECB_NoPadding = 9;
	/**
	 * SSF33/CBC/NoPadding算法ID
	 */
	static final int ID_SSF33_CBC_NoPadding = 10;
	/**
	 * SSF33/CBC/PKCS5Padding算法ID
	 */
	static final int ID_SSF33_CBC_PKCS5Padding = 11;
	/**
	 * SMS4算法
	 */
	static final String SMS4 = "SMS4"; //SMS4
	/**
	 * SMS4/ECB/NoPadding算法
	 */
	static final String SMS4_ECB_NoPadding = "SMS4/ECB/NoPadding";
	/**
	 * SMS4/CBC/NoPadding算法
	 */
	static final String SMS4_CBC_NoPadding = "SMS4/CBC/NoPadding";
	/**
	 * SMS4/CBC/PKCS5Padding算法
	 */
	static final String SMS4_CBC_PKCS5Padding = "SMS4/CBC/PKCS5Padding";
	/**
	 * SMS4/ECB/NoPadding算法ID
	 */
	static final int ID_SMS4_ECB_NoPadding = 15;
	/**
	 * SMS4/CBC/NoPadding算法ID
	 */
	static final int ID_SMS4_CBC_NoPadding = 16;
	/**
	 * SMS4/CBC/PKCS5Padding算法ID
	 */
	static final int ID_SMS4_CBC_PKCS5Padding = 17;
	
	
	/**
	 * 国密SCB2算法
	 */
	static final String SCB2 = "SCB2"; //SCB2
	/**
	 * SCB2/ECB/NoPadding算法
	 */
	static final String SCB2_ECB_NoPadding = "SCB2/ECB/NoPadding";
	/**
	 * SCB2/CBC/NoPadding算法
	 */
	static final String SCB2_CBC_NoPadding = "SCB2/CBC/NoPadding";
	/**
	 * SCB2/CBC/PKCS5Padding算法
	 */
	static final String SCB2_CBC_PKCS5Padding = "SCB2/CBC/PKCS5Padding";
	/**
	 * SCB2/ECB/NoPadding算法ID
	 */
	static final int ID_SCB2_ECB_NoPadding = 12;
	/**
	 * SCB2/CBC/NoPadding算法ID
	 */
	static final int ID_SCB2_CBC_NoPadding = 13;
	/**
	 * SCB2/CBC/PKCS5Padding算法ID
	 */
	static final int ID_SCB2_CBC_PKCS5Padding = 14;

	/**
	 * 加密算法ID与算法名称映射Map包装类
	 */
	static class AlgMap {
		/**
		 * Maps each ID_ constant to its "algorithm/mode/padding" string. IDs run in families of
		 * three, always ordered ECB/NoPadding, CBC/NoPadding, CBC/PKCS5Padding: DES 0-2, DESede
		 * 3-5, AES 6-8, SSF33 9-11, SCB2 12-14, SMS4 15-17. The map is filled once in the static
		 * initializer and only read afterwards.
		 */
		private static Map<Integer, String> algMap =new HashMap<Integer, String>();
		static {
			// A newly added ID constant must also be put here, or getAlgById rejects it.
			algMap.put(SymCrypter.ID_DES_ECB_NoPadding, SymCrypter.DES_ECB_NoPadding);
			algMap.put(SymCrypter.ID_DES_CBC_NoPadding, SymCrypter.DES_CBC_NoPadding);
			algMap.put(SymCrypter.ID_DES_CBC_PKCS5Padding, SymCrypter.DES_CBC_PKCS5Padding);
			algMap.put(SymCrypter.ID_DESede_ECB_NoPadding, SymCrypter.DESede_ECB_NoPadding);
			algMap.put(SymCrypter.ID_DESede_CBC_NoPadding, SymCrypter.DESede_CBC_NoPadding);
			algMap.put(SymCrypter.ID_DESede_CBC_PKCS5Padding, SymCrypter.DESede_CBC_PKCS5Padding);
			algMap.put(SymCrypter.ID_AES_ECB_NoPadding, SymCrypter.AES_ECB_NoPadding);
			algMap.put(SymCrypter.ID_AES_CBC_NoPadding, SymCrypter.AES_CBC_NoPadding);
			algMap.put(SymCrypter.ID_AES_CBC_PKCS5Padding, SymCrypter.AES_CBC_PKCS5Padding);
			algMap.put(SymCrypter.ID_SSF33_ECB_NoPadding, SymCrypter.SSF33_ECB_NoPadding);
			algMap.put(SymCrypter.ID_SSF33_CBC_NoPadding, SymCrypter.SSF33_CBC_NoPadding);
			algMap.put(SymCrypter.ID_SSF33_CBC_PKCS5Padding, SymCrypter.SSF33_CBC_PKCS5Padding);
			// SCB2 is registered before SMS4 even though its constants are declared later. Every
			// key is distinct, so the order of puts does not matter.
			algMap.put(SymCrypter.ID_SCB2_ECB_NoPadding, SymCrypter.SCB2_ECB_NoPadding);
			algMap.put(SymCrypter.ID_SCB2_CBC_NoPadding, SymCrypter.SCB2_CBC_NoPadding);
			algMap.put(SymCrypter.ID_SCB2_CBC_PKCS5Padding, SymCrypter.SCB2_CBC_PKCS5Padding);
			algMap.put(SymCrypter.ID_SMS4_ECB_NoPadding, SymCrypter.SMS4_ECB_NoPadding);
			algMap.put(SymCrypter.ID_SMS4_CBC_NoPadding, SymCrypter.SMS4_CBC_NoPadding);
			algMap.put(SymCrypter.ID_SMS4_CBC_PKCS5Padding, SymCrypter.SMS4_CBC_PKCS5Padding);
		}
		/**
		 * 通过算法ID获取算法名称
		 * @param alg 算法ID
		 * @return 算法名称
		 * @throws NoSuchAlgorithmException
		 */
		public static  String getAlgById(int alg) throws NoSuchAlgorithmException {
			// An ID outside the registered set, such as 18 or -1, is rejected with
			// NoSuchAlgorithmException instead of returning null.
			if(!algMap.containsKey(alg)){
				throw new NoSuchAlgorithmException("不支持算法ID"+alg);
			}
			// For example, 8 gives "AES/CBC/PKCS5Padding" and 16 gives "SMS4/CBC/NoPadding".
			return algMap.get(alg);
		}

	}
	/**
	 * 多次加密处理过程中每次加密的长度
	 * @return 
	 */
	int getBlockSize();
	
	/**
	 * 由于填充和缓存问题，调用一次symCryptUpdate后，返回可得到的加密
	 * 或解密数据长度，单位字节
	 * @param inputLen 已进行加密或解密数据长度单位字节
	 * @return
	 */
	int getOutputLength(int inputLen);
	

	/**
	 * 将分组密码算法的明文或密文分块进行分组密码算法操作，后级联处理。<br>
	 * 对当前已输入的数据进行加密或解密，输出加密或解密的结果。
	 * @return 加密或解密结果。
	 * 
	 */
	byte[] symCryptUpdate(byte[] inputData) throws SymCryptException;
	/**
	 * 同 {@link com.tellafen.crypto.SymCrypter#symCryptUpdate updateEncrypt}
	 * @param inputData 输入数据
	 * @param inputOffset 输入数据偏移
	 * @param inputLen 输入数据长度
	 * @return 加密结果
	 * 
	 */
	byte[] symCryptUpdate(byte[] inputData,int inputOffset,int inputLen) throws SymCryptException;
	/**
	 * 同 {@link com.tellafen.crypto.SymCrypter#symCryptUpdate updateEncrypt}
	 * @param inputData 输入数据
	 * @param inputOffset 输入数据偏移
	 * @param inputLen 输入数据长度
	 * @param out 输出数据缓冲区
	 * @param outputOffset 输出数据偏移
	 * @return 加密结果
	 * 
	 */
	int symCryptUpdate(byte[] inputData,int inputOffset,int inputLen, byte[] out, int outputOffset) throws SymCryptException;
	
	/**
	 * 将分组密码算法的明文或密文分块进行分组密码算法操作，后级联处理。<br>
	 * 调用update后，始终有数据存留在缓冲区中，调用此函数进行补位处理，并进行最后一轮加密或解密（取决于初始化时状态），返回处理结果。<br>
	 * 并将SymCrypter初始化到未初始化状态。<br>
	 * @param inputData 数据输入缓冲区
	 * @return 加密或解密结果。
	 * @throws SymCryptException
	 * 
	 */
	byte[] symCryptFinal(byte[] inputData) throws SymCryptException;
	
	/**
	 * 同 {@link com.tellafen.crypto.SymCrypter#symCryptFinal symCryptFinal}
	 * @param inputData 输入数据
	 * @param inputOffset 输入数据偏移
	 * @param inputLen 输入数据长度
	 * @param outData 输出数据缓冲区
	 * @param outputOffset 输出数据偏移
	 * @throws SymCryptException
	 * 
	 */
	int symCryptFinal(byte[] inputData,int inputOffset,int inputLen,byte[] outData,int outputOffset) throws SymCryptException;

	/**
	 * 同 {@link com.tellafen.crypto.SymCrypter#symCryptFinal symCryptFinal}
	 * @return 加密或解密结果。
	 * 
	 */
	byte[] symCryptFinal() throws SymCryptException;
	
	/**
	 * 对数据进行分组密码算法操作（加解密）<br>
	 * 不适于超大数据，否则可能导致内存不足
	 * @param inputData 输入缓冲区
	 * @return 加密或解密结果。
	 * 
	 */
	byte[] symCrypt(byte[] inputData) throws SymCryptException;

	/**
	 * 大数据量的加密解密
	 * @param srcFileInputStream 输入缓冲输入流
	 * @param targerFileOutputStream 输出缓冲输出流
	 * 
	 */
	void symCrypt(InputStream srcFileInputStream, OutputStream targerFileOutputStream) throws SymCryptException;
	
}
