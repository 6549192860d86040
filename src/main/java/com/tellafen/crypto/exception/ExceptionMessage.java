/*
 * Keeps a static table from exception class to user-facing message text. The static initializer
 * fills it once, and the exception constructors read from it. Lookups match the exact class and
 * ignore superclasses, so a class with no entry gets the fallback text even if its parent is
 * registered. Some entries are String.format templates. Only getMessageFormat fills their
 * placeholders; getMessage returns them as written.
 */
package com.tellafen.crypto.exception;

import java.util.HashMap;
import java.util.Map;

/**  
 * 自定义异常的错误提示信息
 */
public class ExceptionMessage {
	
	/**-----定义错误提示信息-----**/
	/** 存放异常消息的Map*/
	private static Map<Class<? extends Throwable>, String> messageMap = new HashMap<Class<? extends Throwable>, String>();
	static{
		setMessage(CryptoException.class, "数字证书操作异常");
		setMessage(CancelException.class, "用户取消操作");
		setMessage(DeviceOpenException.class, "设备打开错误");
		setMessage(LoginException.class, "数字证书登录错误");
		setMessage(PasswordException.class, "数字证书密码错误");
		setMessage(PasswordWithRetryTimesException.class, "数字证书密码错误，您还有%d次重试机会");
		setMessage(NoCertExistException.class, "数字证书不存在");
		setMessage(NoDeviceExistException.class, "数字证书设备不存在");
		setMessage(NotFindObjectException.class, "找不到%1$s");
		setMessage(PendingException.class, "%1$s正在进行中，请等待其完成后重试");
		setMessage(CryptoConfigException.class, "加载密码库配置异常");
		setMessage(VersionCheckException.class, "示例数字证书助手安装版本太低，请先升级");
		setMessage(AsymCryptException.class, "非对称加解密异常");
		setMessage(CertException.class, "证书编码或解码过程异常");
		setMessage(VerifyException.class, "签名验证异常");
		setMessage(SignException.class, "签名异常");
		setMessage(CertDetachedContainerException.class, "没有与证书关联的容器");
		setMessage(ImportCertException.class, "证书导入失败");
		setMessage(ImportKeyPairException.class, "导入密钥对失败");
		setMessage(GenKeyPairException.class, "生成密钥对异常");
		setMessage(FormatDeviceException.class, "设备格式化异常");
		setMessage(SetPasswordException.class, "设置密码错误");
		setMessage(ContainerException.class, "容器操作异常");
		setMessage(SymCryptException.class, "对称加解密异常");
		setMessage(KeyException.class, "密钥操作异常");
		setMessage(DataException.class, "数据操作异常");
		setMessage(DeviceException.class, "设备异常");
		setMessage(DigestException.class, "摘要异常");
		setMessage(ObjectCreateException.class, "对象创建异常");
		setMessage(InitAssistorException.class, "初始化数字证书助手异常");
		setMessage(ConnectionException.class, "设备连接异常，请激活设备后重试");
	}
	
	/**
	 * 设置异常消息
	 * @param exClass 异常类
	 * @param message 异常消息
	 */
	public static void setMessage(Class<? extends Throwable> exClass, String message){
		// A later call for the same class replaces the earlier text.
		messageMap.put(exClass, message);
	}
	
	/**
	 * 获得异常提示消息
	 * @param exClass 进行异常字符串值获取的异常类
	 * @return 返回提示消息
	 */
	public static String getMessage(Class<? extends Throwable> exClass) {
		String msg = "未知异常";
		if(messageMap.containsKey(exClass))
			msg = messageMap.get(exClass);
		return msg;
	}
	
	/**
	 * 获得可带入参的异常提示消息
	 * @param exClass 进行异常字符串值获取的异常类
	 * @param params 带入的参数对象
	 * @return 返回提示消息
	 */
	public static String getMessageFormat(Class<? extends Throwable> exClass, Object... params) {
		String msg = "未知异常";
		if(messageMap.containsKey(exClass)){			
			msg = messageMap.get(exClass);
			// For example, the retry-count template with argument 3 puts 3 in place of %d; an
			// argument that does not match a placeholder's type makes String.format throw.
			msg = String.format(msg, params);
		}
		return msg;
	}

}
