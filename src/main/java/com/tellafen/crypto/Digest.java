package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.DigestException;

/**
 * 摘要接口。
 */
public interface Digest {
	/**
	 * 国密摘要算法
	 */
	public static final String SM3 = "SM3";

	/**
	 * 初始化这个digest对象，如果digest算法已经改变一定要重新初始化
	 *
	 * @param alg 使用的摘要
	 */
	void init(String alg);
	
	/**
	 * 用这个对象使用消息继续填充MD，如果算多较大建议使用这个方法
	 * 
	 * @param input
	 * @param offSet
	 * @param len
	 */
	void update(byte[] input,int offSet,int len);
	
	/**
	 * 取得最终摘要结果，并调用update后调用这个方法来取得最终运算结果
	 *
	 * @return 摘要结果
	 */
	byte[] getDigest();

	/**
	 * 利用这个digest对象对一段数据进行摘要
	 *
	 * @param input		要摘要的数据
	 * @param offSet	要摘要数据的起始位置
	 * @param len		要摘要数据的长度
	 * @return 计算摘要的结果
	 */
	byte[] digest(byte[] input, int offSet, int len);

	/**
	 * 利用这个digest对象对一段数据进行摘要
	 *
	 * @param input		要摘要的数据
	 * @return 计算摘要的结果
	 */
	byte[] digest(byte[] input);

	class Creator {
		/**
		 * 创建摘要对象。
		 */
		public static Digest create(Context context, String alg) throws DigestException {
			try {
				Digest d = ObjectFactory.getInstance(context).createDigest();
				d.init(alg);
				return d;
			} catch (Exception e) {
				throw new DigestException(e);
			}
		}
	}
}
