/*
 * Runs online certificate enrollment for issuing, renewing, recovering and unlocking certificates,
 * backed by a provider manager configured from the crypto.xml asset. Each operation fills a
 * RequestForm with the project id from App properties and the user's details, and gets an accept
 * number from the matching request call. It then fetches a one-time code from ServerManager and
 * completes the operation with the enrollment client. Issuing and recovery create a new file
 * device named after the user and pick it through RegistDeviceSelect, which reads the shared
 * certFile field, so those calls must not overlap on one instance.
 */
package com.tellafen.mail.util;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.mail.App;
import com.tellafen.mail.server.ServerManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CertManager {
	private Context mContext;
	private OnlineEnroll enroll;
	private File certFile;
	private App mApplication;
	private ProviderManager mProviderManager;
	
	public CertManager(Context context) throws CryptoException, IOException {
		this.mContext = context;
		this.mApplication = (App)mContext.getApplicationContext();
		enroll = new OnlineEnroll(mContext,mApplication.getProperty("online_url"));
		mProviderManager =  ProviderManager.Factory.getInstance(mContext);
		// Providers from crypto.xml are registered before setContext, initialize and reset run. An
		// unreadable asset or a bad config aborts construction with the thrown exception.
		CryptoConfig config = CryptoConfigFactory.getInstance(mContext).create(mContext, mContext.getAssets().open("crypto.xml"));
		List<Provider> providers = config.createProviders();
		for (int i = 0; i < providers.size(); i++) {
			mProviderManager.addProvider(providers.get(i));
		}
		mProviderManager.setContext(mContext);
		mProviderManager.initialize();
		mProviderManager.reset();
	}
	
	public Device doNew(String cn,String phone, String cid) throws Exception {
		// Cleared first so that a failure before a name is chosen deletes nothing left over from
		// an earlier call.
		certFile = null;
		try {
		RequestForm onlineForm = new RequestForm();
		onlineForm.SetStringItem("ProjectID", mApplication.getProperty("project_id"));
		onlineForm.SetStringItem("DivID", "个人");
		onlineForm.SetStringItem("UserName", cn);
		onlineForm.SetStringItem("OperatorName", cn);
		onlineForm.SetStringItem("OperatorPhone", phone);
		onlineForm.SetStringItem("IdentityCard", cid);
		onlineForm.SetStringItem("appopenmoney","0");
		onlineForm.SetStringItem("SerialNumber", PhoneInfo.get(mContext).getImei());
		
		// The server request runs before any file is created, so a refusal leaves no device
		// behind.
		String acceptNo = enroll.requestNew(onlineForm);

		int i = 1;
		String name = cn;
		certFile = new File(StorageUtil.getStorageFilePath(mContext) + "/"	+ name);
		// Picks the first free name: if alice and alice1 exist, the device becomes alice2.
		while(certFile.exists()){
			name = cn + i;
			certFile = new File(StorageUtil.getStorageFilePath(mContext) + "/"	+ name);
			i++;
		}
		name = certFile.getName();
		mProviderManager.createFileDevice(name, FileType.BKS, ProviderManager.FileDevicePosition.SDCard).format("123456", name);
		mProviderManager.reset();
		// RegistDeviceSelect picks the device whose label equals certFile's name, so certFile must
		// already hold the final name here.
		Device device = mProviderManager.selectDevice(true,new RegistDeviceSelect());
		// The PIN given to login must equal the one passed to format; doUnlock uses the same
		// literal.
		device.login("123456");
		
		String oCode = getOnlineVCode();
		enroll.doNew(acceptNo, device, oCode,cn);
		
		return device;
		}catch (Exception e) {
			// Any failure removes the partly built device directory and its .keystore file, then
			// rethrows the original exception.
			deleteCertFile(certFile);
			throw e;
		}
		
	}
	
	class RegistDeviceSelect implements DeviceSelect{

		@Override
		public void setContext(Context context) {
		}

		@Override
		public int select(List<Device> reviews) throws CancelException {
			int i = 0;
			try {
				for (; i < reviews.size(); i++) {
					Device review = reviews.get(i);
					if(certFile.getName().equals(review.getDeviceInfo().getLabel())){
						return i;
					}
				}
			} catch (DeviceException e) {
				e.printStackTrace();
			}
			return 0;
		}
		
	}

	public void doDelay(String signCertCN, String userName, String userPhone,String userIdCard, 
			Container container) throws Exception {
		try {
			RequestForm onlineForm = new RequestForm();
			onlineForm.SetStringItem("ProjectID", mApplication.getProperty("project_id"));
			onlineForm.SetStringItem("DivID", "个人");
			onlineForm.SetStringItem("UserName", userName);
			onlineForm.SetStringItem("OperatorName", userName);
			onlineForm.SetStringItem("OperatorPhone", userPhone);
			onlineForm.SetStringItem("IdentityCard", userIdCard);
			onlineForm.SetStringItem("appopenmoney", "0");
			
			String oCode = getOnlineVCode();
			Cert signCert = container.getCert(true);
			// The one-time code is signed with the container's signing certificate (SHA1WithRSA,
			// Base64). It is sent together with that certificate and the plain code.
			String signedData = signCert.createSigner("SHA1WithRSA").signB64(oCode.getBytes());
			onlineForm.SetStringItem("SignData", signedData);
			onlineForm.SetStringItem("signCert", signCert.getCertB64());
			onlineForm.SetStringItem("originalData", oCode);
			onlineForm.SetStringItem("Certcn", signCertCN);
			onlineForm.SetStringItem("SerialNumber", PhoneInfo.get(mContext).getImei());
			
			String acceptNo = enroll.requestPostpone(onlineForm);
			enroll.doPostpone(acceptNo, oCode, container,signCertCN);
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	public Device doRegain(String certCN, String cn,String phone, String cid) throws Exception {
		// Same flow and cleanup as doNew, but the form names the certificate to recover, and the
		// server calls are requestRegain and doRegain.
		certFile = null;
		try {
		RequestForm onlineForm = new RequestForm();
		onlineForm.SetStringItem("ProjectID", mApplication.getProperty("project_id"));
		onlineForm.SetStringItem("DivID", "个人");
		onlineForm.SetStringItem("certCN",certCN);
		onlineForm.SetStringItem("userName", cn);
		onlineForm.SetStringItem("operatorName", cn);
		onlineForm.SetStringItem("operatorPhone", phone);
		onlineForm.SetStringItem("identityCard", cid);
		onlineForm.SetStringItem("SerialNumber", PhoneInfo.get(mContext).getImei());
		
		String acceptNo = enroll.requestRegain(onlineForm);

		int i = 1;
		String name = cn;
		certFile = new File(StorageUtil.getStorageFilePath(mContext) + "/"	+ name);
		while(certFile.exists()){
			name = cn + i;
			certFile = new File(StorageUtil.getStorageFilePath(mContext) + "/"	+ name);
			i++;
		}
		name = certFile.getName();
		mProviderManager.createFileDevice(name, FileType.BKS, ProviderManager.FileDevicePosition.SDCard).format("123456", name);
		mProviderManager.reset();
		Device device = mProviderManager.selectDevice(true,new RegistDeviceSelect());
		device.login("123456");
		
		String oCode = getOnlineVCode();
		enroll.doRegain(acceptNo, device, oCode,cn);
		
		return device;
		}catch (Exception e) {
			deleteCertFile(certFile);
			throw e;
		}
	}
	
	public void doUnlock(String signCertCN, String userName, String userPhone,String userIdCard) 
			throws Exception{
		RequestForm onlineForm = new RequestForm();
		onlineForm.SetStringItem("ProjectID", mApplication.getProperty("project_id"));
		onlineForm.SetStringItem("DivID", "个人");
		onlineForm.SetStringItem("certCN",signCertCN);
		onlineForm.SetStringItem("userName", userName);
		onlineForm.SetStringItem("operatorName", userName);
		onlineForm.SetStringItem("operatorPhone", userPhone);
		onlineForm.SetStringItem("identityCard", userIdCard);
		onlineForm.SetStringItem("SerialNumber", PhoneInfo.get(mContext).getImei());
		
		String acceptNo;
		
		Cert userCert = null;
		// Scans signing certificates in index order and takes the first whose subject GIVENNAME
		// item equals signCertCN. No match throws before any server request is made.
		int num = mProviderManager.getSignCertCount();
		for (int i = 0; i < num; i++) {
			Cert signCert = mProviderManager.getSignCert(i);
			String cn = signCert.getSubjectDN().getItem("GIVENNAME", 0);
			if(cn.equals(signCertCN)) {
				userCert = signCert;
				break;
			}
		}
		if (userCert == null) {
			throw new Exception("No sign certificate matches " + signCertCN);
		}
		acceptNo = enroll.requestUnlock(onlineForm);
		String oCode = getOnlineVCode(); 
		// Unlock runs on the device holding that certificate, with the same PIN literal used when
		// devices are formatted.
		enroll.doUnlock(acceptNo, oCode, userCert.getContainer().getDevice(), "123456");
	}
	
	public String getOnlineVCode() throws Exception{
		return ServerManager.getManager(mContext).getOnlineVCode();
	}
	
	/**
	 * Uses the same GIVENNAME match as doUnlock. Only a file-backed device is deleted, and the
	 * scan stops after it; every error is logged and swallowed.
	 */
	public void deleteCertFileByCertId(String certId){
		try {
			int num  = mProviderManager.getSignCertCount();
			for (int i = 0; i < num; i++) {
				Cert sc = mProviderManager.getSignCert(i);
				String cn = sc.getSubjectDN().getItem("GIVENNAME", 0);
				if (cn.equals(certId)) {
					Device device = sc.getContainer().getDevice();
					Provider p = device.getProvider();
					if ( p instanceof ProviderFile) {
						ProviderFile fp = (ProviderFile)p;
						fp.deleteFileDevice(device);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void deleteCertFile(File DeleteFile){
		// Removes the directory's direct children, then the directory, then the sibling
		// name.keystore file. A null or missing path does nothing.
		if(DeleteFile != null && DeleteFile.exists()){
			File[] files = DeleteFile.listFiles();
			for (File file : files) {
				file.delete();
			}
			DeleteFile.delete();
			File keyStore = new File(DeleteFile.getAbsolutePath() + ".keystore");
			if(keyStore != null && keyStore.exists()){
				keyStore.delete();
			}
		}
	}

}
