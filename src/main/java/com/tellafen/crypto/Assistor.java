/*
 * Finds, caches and loads a crypto library jar that ships in the assets of a separately installed
 * helper package. getClassLoader picks a cache directory through getLibPath, then has checkLib
 * copy the jar from the helper's assets when the cached copy is missing or its MD5 differs, and
 * finally builds a DexClassLoader over the cached file. The helper's package Context and the check
 * flag are static and shared by all calls. The position set through setLibCachePosition only takes
 * effect below API 16.
 */
package com.tellafen.crypto;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.util.LogUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

public class Assistor {
	/**
	 * The name of Assistor.
	 */
	public static final String NAME = "河北CA数字证书助手";

	/**
	 * The package name of Assistor.
	 */
	public static final String PACKAGE_NAME = "com.tellafen.client.assistor";

	/**
	 * The candidate crypto lib cache location, it should be one of
	 * SDCard,Memory and Auto.
	 */
	public enum LibCachePosition {
        /**
         * 安全卡
         */
	    SDCard,
		/**
		 * 内存
		 */
		Memory,
		/**
		 * 自动选择
		 */
		Auto
	};

	private static final String CRYPTO_LIB_PATH = "tellafen";
	private static final String CRYPTO_LIB_NAME = "cryptoImpDex.jar";
	private static final String CRYPTO_CONFIG_FILE = "crypto.xml";
	/**
	 * Filled once by getContext and never cleared, so only the Context passed on the first call is
	 * used.
	 */
	private static Context assistorContext = null;
	/**
	 * Set only after checkLib finishes without an exception, so a failed check is retried on the
	 * next getClassLoader call. Once it is set, later calls skip the digest comparison even if the
	 * cached file changes.
	 */
	private static boolean libChecked = false;
	private static LibCachePosition libCachePosition = LibCachePosition.Memory;

	/**
	 * SDK的加密算法库存放的位置。
	 *
	 * @param position
	 * @see LibCachePosition
	 */
	public static void setLibCachePosition(LibCachePosition position) {
		// getLibPath overwrites this with Memory on API 16 and above, so a caller's choice of
		// SDCard or Auto is lost there.
		Assistor.libCachePosition = position;
	}

	/**
	 * 获取Assistor的包Context，通过该Context，用户可以获取Assistor的Resources和加密库等包资源。
	 *
	 * @param context Application level context
	 * @return Context of Assistor
	 * @throws InitAssistorException
	 */
	public static synchronized Context getContext(Context context) throws InitAssistorException {
		if (Assistor.assistorContext == null) {
			try {
				// Any failure, such as the helper package not being installed, is wrapped in
				// InitAssistorException. The result is cached by the null check above.
				Assistor.assistorContext = context.createPackageContext(Assistor.PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);
			} catch (Exception e) {
				throw new InitAssistorException(e);
			}
		}

		return Assistor.assistorContext;
	}

	/**
	 * 取得Assistor的加密库配置文件input流
	 *
	 * @param context Application level context
	 * @return InputStream of crypto config
	 * @throws InitAssistorException
	 */
	public static InputStream getCryptoConfig(Context context) throws InitAssistorException {
		//获取应用层的context来打开Assistor的资源
		//即获取加密库的依赖配置文件的输入流
		InputStream in;
		try {
			in = Assistor.getContext(context).getResources().getAssets().open(Assistor.CRYPTO_CONFIG_FILE);
		} catch (IOException e) {
			throw new InitAssistorException(e);
		}

		// The caller owns the returned stream and must close it.
		return in;
	}

	private static File getLibPath(Context context) throws InitAssistorException {
		//API 16 及以上固定使用应用内部目录
		if (Integer.parseInt(Build.VERSION.SDK) >= 16) {
			Assistor.setLibCachePosition(LibCachePosition.Memory);
		}
		File libPath=null;
		if(Assistor.libCachePosition==LibCachePosition.Memory){
			// Private app directory, so no external storage permission or mount state is involved.
			libPath = context.getDir("crypto",Context.MODE_PRIVATE);
		}else if(Assistor.libCachePosition==LibCachePosition.SDCard){
            String sdcardState = Environment.getExternalStorageState();
            // SDCard mode fails when storage is not mounted, while Auto below falls back to
            // internal storage.
            if (!Environment.MEDIA_MOUNTED.equals(sdcardState))
                throw new InitAssistorException();

            String path = Environment.getExternalStorageDirectory() + File.separator + CRYPTO_LIB_PATH;
            libPath = new File(path);
            if(!libPath.exists())
            {
                // mkdir creates only the last path segment, so the external storage root must
                // already exist.
                if(!libPath.mkdir()){
                    InitAssistorException e =new InitAssistorException();
                    e.setDetailMessage("无法创建文件夹:"+path);
                    throw e;
                }
            }
        }else{
			String sdcardState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
				String path = Environment.getExternalStorageDirectory() + File.separator + CRYPTO_LIB_PATH;
				libPath = new File(path);
				if(!libPath.exists())
				{
					if(!libPath.mkdir()){
						InitAssistorException e =new InitAssistorException();
						e.setDetailMessage("无法创建文件夹:"+path);
						throw e;
					}
				}
			}else{
				// Mode 0 is the same value as MODE_PRIVATE, so this is the same directory that
				// Memory mode uses.
				libPath = context.getDir("crypto", 0);
			}
		}
		return libPath;
	}

	private static void copyFileFromAssistor(Context context, File libFileName) throws InitAssistorException {
		Context acontext = Assistor.getContext(context);

		InputStream in = null;
		OutputStream out = null;
		try {
			in = acontext.getAssets().open(Assistor.CRYPTO_LIB_NAME);
			// FileOutputStream truncates an existing stale copy before it is overwritten.
			out = new FileOutputStream(libFileName);

			byte[] buffer = new byte[4096];
			int readCount = 0;
			// The loop stops when read returns -1 at end of stream. It also stops on a read of 0.
			while((readCount = in.read(buffer)) > 0) {
				out.write(buffer, 0, readCount);
			}
		} catch (Exception e) {
			throw new InitAssistorException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					//  ignore
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					//  ignore
				}
			}
		}
	}

	private static byte[] getDigest(InputStream input) throws InitAssistorException {
		DigestInputStream dis = null;
		try {
			// MD5 is used here only to tell whether two copies of the jar have the same bytes.
			dis = new DigestInputStream(input, MessageDigest.getInstance("MD5"));

			byte[] buffer = new byte[4096];
			int readCount = 0;
			while((readCount = dis.read(buffer)) > 0);

			return dis.getMessageDigest().digest();
		} catch (Exception e) {
			LogUtil.debug("getDigest", e.getMessage());
			throw new InitAssistorException(e);
		} finally {
			if (dis != null) {
				try {
					// Closing the DigestInputStream also closes the wrapped stream that the caller
					// passed in.
					dis.close();
				} catch (Exception e) {
					//  ignore
				}
			}
		}
	}

	private static boolean isCacheLibLastest(Context context, File libFileName) throws InitAssistorException {
		Context acontext = Assistor.getContext(context);
		try {
			// For example, if the helper app updates its bundled jar, the two digests differ and
			// checkLib recopies it over the cache.
			byte[] asstDigest = Assistor.getDigest(acontext.getAssets().open(Assistor.CRYPTO_LIB_NAME));
			byte[] cacheDigest = Assistor.getDigest(new FileInputStream(libFileName));
			return Arrays.equals(asstDigest, cacheDigest);
		} catch (IOException e) {
			LogUtil.debug("cacheLibLastest", e.getMessage());
			throw new InitAssistorException(e);
		}
	}

	private static void checkLib(Context context, File libFileName) throws InitAssistorException {
		// This check is not synchronized, so two threads on a first call may both copy the jar.
		if (!libChecked) {
			try {
				LogUtil.debug("filename", libFileName.getPath());
				String abFileName = libFileName.getAbsolutePath();
				LogUtil.debug("abfilename", abFileName);
				//存储路径中不存在加密库
				//或者本地加密库不是最新的包含了加密库，进行加密库一次更新
				if (!libFileName.exists()) {
					LogUtil.debug(Assistor.class.toString(), "not find crypto lib in cache :"+abFileName);
					Assistor.copyFileFromAssistor(context, libFileName);
					LogUtil.debug(Assistor.class.toString(), "copy assistor lib to " + abFileName);
				} else if (!Assistor.isCacheLibLastest(context, libFileName)) {
					LogUtil.debug(Assistor.class.toString(), "crypto lib in cache is not lastest:" + abFileName);
					//从Assistor复制最新的加密库
					Assistor.copyFileFromAssistor(context, libFileName);
					LogUtil.debug(Assistor.class.toString(), "crypto lib in cache is not lastest:" + abFileName);
				} else {
					LogUtil.debug(Assistor.class.toString(), "find crypto lib in cache : " + abFileName);
				}
			} catch (InitAssistorException e) {
				LogUtil.error(Assistor.class.toString(), "fail to check crypto lib", e);
				throw e;
			}

			libChecked = true;
		}
	}

	/**
	 * 获取构建Assistor中对象的ClassLoader。<aside class="caution">用户不应该直接使用该方法，仅供SDK内部使用</aside>
	 *
	 * @param context Application level context
	 * @return ClassLoader
	 * @throws InitAssistorException
	 */
	public static ClassLoader getClassLoader(Context context) throws InitAssistorException {
		File libPath = Assistor.getLibPath(context);
		// Builds the path <cache dir>/cryptoImpDex.jar.
		File libName =new File(libPath.toString()+File.separator+CRYPTO_LIB_NAME);
		// checkLib must run before the DexClassLoader is built, so the jar exists and is current.
		// The cache directory also serves as the loader's optimized-dex output directory. The
		// parent loader is this class's loader, so the interfaces declared here resolve to the
		// same classes for both sides.
		LogUtil.debug(Assistor.class.toString(),libPath.getPath());
		//检测加密jar库的状态，关键时刻能够进行状态恢复
		Assistor.checkLib(context, libName);

		//构造加密库的class loader
		ClassLoader cl = new DexClassLoader(libName.getAbsolutePath(), libPath.getAbsolutePath(), null,
                Assistor.class.getClassLoader());
		LogUtil.debug(Assistor.class.toString(), "create dexClassLoader on libName:"+libName.getAbsolutePath()+",libPath:"+libPath.getAbsolutePath());
		return cl;
	}
}
