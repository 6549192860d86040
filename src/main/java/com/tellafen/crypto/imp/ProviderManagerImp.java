/*
 * Keeps a set of crypto providers and gives one access point to their devices, containers and
 * certificates. Data loads lazily down a chain: listCert calls listContainer when containers is
 * null, which calls listDevice when devices is null, which calls initialize when the manager is
 * not yet initialized. A null list therefore means "not loaded yet". closeAllDevice and reset null
 * those lists and the current selections, so the next query reloads from the providers. The select
 * methods pick directly when exactly one candidate exists and otherwise ask a selection UI for an
 * index, keeping the result in selectDevice or selectCert.
 */
package com.tellafen.crypto.imp;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.imp.config.CryptoConfigFactoryImp;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.ui.DefaultCertSelect;
import com.tellafen.crypto.imp.ui.DefaultDeviceSelect;
import com.tellafen.crypto.imp.ui.DefaultLogin;
import com.tellafen.crypto.imp.ui.DefaultProgress;
import com.tellafen.crypto.imp.ui.UIThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 驱动管理器实现类<br>
 * 管理所有的驱动并提供统一的接口访问
 *
 */
public class ProviderManagerImp implements ProviderManager {
	/**
	 * addProvider keeps one provider per config name, while setProviders replaces this list with
	 * the given one as is.
	 */
	private List<Provider> providers = new ArrayList<Provider>();					//所有的驱动

	/**
	 * Null until listDevice runs and again after closeAllDevice; other methods test for null to
	 * decide when to list devices again.
	 */
	private List<Device> devices;													//设备列表

	/**
	 * Filled by listContainer from every device; null means the containers have not been listed
	 * yet.
	 */
	private List<Container> containers;												//容器列表

	/**
	 * Filled by listCert; checkCertLoaded treats null as "load now".
	 */
	private List<Cert> certs;														//数字证书列表

	/**
	 * One selection is shared by selectCert, selectSignCert and selectEncryptCert.
	 */
	private Cert selectCert = null;													//选择的证书

	private Device selectDevice = null; 											//选择的设备

	private Context context;														//应用的context

	/**
	 * Set only after initialize ran with a non-empty provider list; finalize clears it again.
	 */
	private boolean inited = false;											//是否已初始化

	private Login defaultLogin = null;									//默认登录界面

	private Progress defaultProgress = null;										//默认进度条界面

	/** 用于控制显示设备连接、断开以及签名等操作的进度条*/
	private boolean enableProgress = false;

	/** 设备状态监听器*/
	private DeviceListener listener;

	@Override
	public void clearProviders() {
		providers.clear();
	}

	@Override
	public void addProvider(Provider provider) {
		// The manager is set before the duplicate check, so a provider rejected as a duplicate
		// still points at this manager.
		provider.setManager(this);
		//已经包含驱动就不加了
		for(Provider p:providers){
			// Names are compared with equals, so of two providers with the same config name only
			// the first one added is kept.
			if(p.getConfig().getName().equals(provider.getConfig().getName())){
				return;
			}
		}
		providers.add(provider);
	}

	@Override
	public void addProviders(List<Provider> providers) {
		for(Provider p: providers){
			addProvider(p);
		}
	}

	@Override
	public List<Provider> getProviders() {
		return providers;
	}

	@Override
	public void setProviders(List<Provider> providers) {
		// Unlike addProvider, this does no duplicate check and keeps the caller's list object
		// itself.
		for(Provider p:providers){
			p.setManager(this);
		}
		this.providers = providers;
	}

	@Override
	public void addProvidersFromAssistor(Context context) throws CryptoConfigException {
		// The providers from the config go through addProviders, so any whose name is already
		// present are skipped.
		addProviders(new CryptoConfigFactoryImp().createFromAssistor(context).createProviders());
	}

    @Override
    public void addProvidersFromAssistor(Context context,CryptoConfigListener listener,VersionChecker checker)
    			throws CryptoConfigException,VersionCheckException,PendingException{
    	addProviders(new CryptoConfigFactoryImp().createFromAssistor(context,listener,checker).createProviders());
    }

	@Override
	public void addProvidersFromConfig(CryptoConfig config){
		addProviders(config.createProviders());
	}

	@Override
	public void setDefaultLogin(Login login) {
		this.defaultLogin = login;
	}

	@Override
	public Login getDefaultLogin() {
		// Without a stored login, a new DefaultLogin is built on each call and is not kept.
		if(defaultLogin != null){
			return defaultLogin;
		}
		Login login = new DefaultLogin();
		return login;
	}

	@Override
	public Progress getDefaultProgress() {
		if(defaultProgress != null){
			// The context is applied again on every call, so a progress view stored earlier picks
			// up a context set later.
			defaultProgress.setContext(context);
			return defaultProgress;
		}
		Progress progress = new DefaultProgress();
		setDefaultProgress(progress);
		return defaultProgress;
	}

	@Override
	public void setDefaultProgress(Progress defaultProgress) {
		this.defaultProgress = defaultProgress;
		this.defaultProgress.setContext(context);
	}

	@Override
	public boolean isEnableProgress() {
		return enableProgress;
	}

	@Override
	public void setEnableProgress(boolean enableProgress) {
		this.enableProgress = enableProgress;
	}

	@Override
	public void reset() {
		closeAllDevice();
		// closeAllDevice clears these only when devices is non-null; clearing them here covers the
		// case where devices was never listed.
		containers = null;
		certs = null;
		selectCert = null;
		selectDevice = null;
	}

	@Override
	public void setContext(Context context) {
		// Only providers already in the list get the context, and addProvider does not pass it on,
		// so providers added later need another setContext call.
		this.context = context;
		for(Provider p: providers){
			p.setContext(context);
		}
	}

	/** 应用使用的开发者许可证*/
	private String license;

	@Override
	public void setLicense(String license) throws CryptoConfigException {
		this.license = license;
		// The license singleton receives the current context, so setContext should be called
		// before setLicense.
		LICENSE.getInstance().setContext(context);
		LICENSE.getInstance().setLicense(license);
	}

	public String getLicense(){
		return this.license;
	}

	@Override
	public void initialize(){
		Log.d("inited manager", inited+"");
		// Runs once; with an empty provider list inited stays false and a later call tries again.
		if((!this.isInited()) && (!providers.isEmpty()) ){//检测驱动是否已经初始化完成
			// The shared UI thread is started before the progress view is shown and before any
			// provider initializes.
			UIThread.startUIThread();
			if(this.isEnableProgress()){
				getDefaultProgress().beginProgress("初始化中", "正在初始化数字证书驱动...", 0);
			}
			Log.d("Providers",providers.toString());
			for(Provider p:providers){
				Log.d("Provider",p.toString());
				p.initialize();
			}
			if(this.isEnableProgress()){
				getDefaultProgress().endProgress();
			}
			inited = true;
		}
	}

	/**
	 * 获取全局唯一界面线程
	 * @return 界面线程
	 */
	public UIThread getUIThread(){
		return UIThread.getUIThread();
	}

	@Override
	public void finalize() {
		// Providers are finalized only if they were initialized, but the UI thread is stopped in
		// every case. Clearing inited lets initialize run again. Because this overrides
		// Object.finalize, the garbage collector may also call it.
		if(inited){
			for(Provider p: providers){
				p.finalize();
			}
		}
		UIThread.stopUIThread();
		inited = false;
	}

	@Override
	public boolean isInited() {
		return inited;
	}

	@Override
	public List<Device> listDevice(){
		if(!inited){
			initialize();
		}
		// Closing first also clears containers, certs and both selections, so nothing derived from
		// the old device list survives.
		closeAllDevice();
		devices = new ArrayList<Device>();
		// Devices are appended in provider order, and getDevice and selectDevice index by that
		// order.
		for(Provider p: providers){
			List<? extends Device> ds = p.listDevices();
			for(Device d: ds){
				devices.add(d);
			}
		}
		return devices;
	}

	@Override
	public List<Device> getDevices() {
		return devices;
	}

	@Override
	public List<Container> getContainers() {
		return containers;
	}

	@Override
	public List<Cert> getCerts() {
		return certs;
	}

	@Override
	public void closeAllDevice() {
		if(devices != null){
			for(Device d:devices){
				d.close();
			}
			devices = null;
			certs = null;
			containers = null;
			selectCert = null;
			selectDevice = null;
		}
	}

	@Override
	public List<Container> listContainer()throws DeviceException,ConnectionException {
		if(devices == null){
			// Listing devices also initializes the manager if needed.
			listDevice();
		}
		containers = new ArrayList<Container>();
		// Each device is opened before its containers are listed; an exception from open or
		// listContainer propagates to the caller.
		for(Device d:devices){
			d.open();
			List<? extends Container> cs = d.listContainer();
			for(Container c: cs){
				containers.add(c);
			}
		}
		return containers;
	}

	@Override
	public List<Cert> listCert()throws DeviceException,ConnectionException {
		if(containers == null){
			listContainer();
		}
		certs = new ArrayList<Cert>();
		for(Container c: containers){
			Cert signCert = null;
			Cert cryptCert = null;
			// A container without a signing or encryption certificate may throw or return null
			// here; either way that slot is skipped.
			try{
				signCert = c.getCert(true);
			}catch(Exception e){

			}
			try{
				cryptCert = c.getCert(false);
			}catch(Exception e){

			}
			// A certificate is kept only if it is non-null, accepted by certFilter and not already
			// listed. isExistCert compares by reference, so an object returned for both the sign
			// and encrypt slots is added once.
			if((signCert!=null)&&(certFilter.filter(signCert))&&(!isExistCert(signCert))){
				certs.add(signCert);
			}
			if((cryptCert!=null)&&(certFilter.filter(cryptCert))&&(!isExistCert(cryptCert))){
				certs.add(cryptCert);
			}
		}
		return certs;
	}

	/**
	 * Compares with == over certs, which must already be non-null; equal but distinct objects
	 * count as different.
	 */
	protected boolean isExistCert(Cert cer){
		boolean ret = false;
		for(Cert c:certs){
			if(c == cer){
				ret = true;
				break;
			}
		}
		return ret;
	}

	private void checkCertLoaded() throws DeviceException,ConnectionException	{
		if(certs == null){
			listCert();
		}
	}

	@Override
	public int getCertCount()throws DeviceException,ConnectionException {
		checkCertLoaded();
		return getCerts().size();
	}

	@Override
	public Cert getCert(int index)throws DeviceException,NoCertExistException,ConnectionException  {
		checkCertLoaded();
		// Valid indexes run from 0 to size-1; any other index throws NoCertExistException instead
		// of an IndexOutOfBoundsException.
		if((index < 0) || (index >= certs.size())){
			throw new NoCertExistException();
		}
		return getCerts().get(index);
	}

	@Override
	public int getSignCertCount()throws DeviceException,ConnectionException  {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		for(Cert c: certs){
			if(c.isSignCert()){
				count ++;
			}
		}
		return count;
	}

	@Override
	public Cert getSignCert(int index)throws DeviceException,NoCertExistException,ConnectionException  {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		// index counts only signing certificates: with certs [encrypt, sign, sign], getSignCert(1)
		// returns the third entry. A negative index, or one past the last signing certificate,
		// ends in NoCertExistException.
		for(Cert c: certs){
			if(c.isSignCert()){
				if(count == index){
					return c;
				}
				count++;
			}
		}
		throw new NoCertExistException();
	}

	@Override
	public int getEncryptCertCount()throws DeviceException,ConnectionException  {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		for(Cert c: certs){
			if(c.isEncryptCert()){
				count ++;
			}
		}
		return count;
	}

	@Override
	public Cert getEncryptCert(int index)throws DeviceException,NoCertExistException,ConnectionException  {
		checkCertLoaded();
		int count = 0;
		List<Cert> certs = getCerts();
		for(Cert c: certs){
			if(c.isEncryptCert()){
				if(count == index){
					return c;
				}
				count++;
			}
		}
		throw new NoCertExistException();
	}

	@Override
	public Cert getSelectCert() {
		return selectCert;
	}

	@Override
	public Device getSelectDevice() {
		return selectDevice;
	}

	@Override
	public Cert selectCert(boolean reSelect,CertSelect certSelect)
			throws NoCertExistException,DeviceException,CancelException,ConnectionException {
		checkCertLoaded();
		// With reSelect false, a previous selection is returned without asking the user.
		if((reSelect==false)&&(selectCert!=null)){
			return selectCert;
		}
		int count = getCertCount();
		if(count==0){
			selectCert = null;
			throw new NoCertExistException();
		}
		// A single certificate is chosen without showing certSelect.
		if(count==1){
			selectCert = getCert(0);
			return selectCert;
		}else{
			// The chooser gets a fresh list, and the index it returns is looked up in that same
			// list.
			List<Cert> certs = new ArrayList<Cert>();
			for(int i=0;i<count;i++){
				certs.add(getCert(i));
			}
			certSelect.setContext(context);
			int select = certSelect.select(certs);
			selectCert = certs.get(select);
			return selectCert;
		}
	}

	@Override
	public Cert selectCert(boolean reSelect)
			throws NoCertExistException,DeviceException,CancelException,ConnectionException {
		return selectCert(reSelect,new DefaultCertSelect());
	}

	@Override
	public Cert selectSignCert(boolean reSelect,CertSelect certSelect)
			throws NoCertExistException,DeviceException,CancelException,ConnectionException {
		checkCertLoaded();
		// The shared selection is reused only if it is a signing certificate; otherwise a new
		// choice replaces it.
		if((reSelect==false)&&(selectCert!=null)&&(selectCert.isSignCert())){
			return selectCert;
		}
		int count = getSignCertCount();
		if(count==0){
			selectCert = null;
			throw new NoCertExistException();
		}
		if(count==1){
			selectCert = getSignCert(0);
			return selectCert;
		}else{
			List<Cert> certs = new ArrayList<Cert>();
			for(int i=0;i<count;i++){
				certs.add(getSignCert(i));
			}
			certSelect.setContext(context);
			int select = certSelect.select(certs);
			selectCert = certs.get(select);
			return selectCert;
		}
	}

	@Override
	public Cert selectSignCert(boolean reSelect)
			throws NoCertExistException,DeviceException,CancelException {
		return selectSignCert(reSelect,new DefaultCertSelect());
	}

	@Override
	public Cert selectEncryptCert(boolean reSelect,CertSelect certSelect)
			throws NoCertExistException,DeviceException,CancelException {
		checkCertLoaded();
		// The shared selection is reused only if it is an encryption certificate; otherwise a new
		// choice replaces it.
		if((reSelect==false)&&(selectCert!=null)&&(selectCert.isEncryptCert())){
			return selectCert;
		}
		int count = getEncryptCertCount();
		if(count==0){
			selectCert = null;
			throw new NoCertExistException();
		}
		if(count==1){
			selectCert = getEncryptCert(0);
			return selectCert;
		}else{
			List<Cert> certs = new ArrayList<Cert>();
			for(int i=0;i<count;i++){
				certs.add(getEncryptCert(i));
			}
			certSelect.setContext(context);
			int select = certSelect.select(certs);
			selectCert = certs.get(select);
			return selectCert;
		}
	}

	@Override
	public Cert selectEncryptCert(boolean reSelect)
			throws NoCertExistException,DeviceException,CancelException {
		return selectEncryptCert(reSelect,new DefaultCertSelect());
	}

	@Override
	public int getDeviceCount() {
		if(devices == null){
			listDevice();
		}
		// listDevice always leaves devices non-null, so size() is safe here.
		return devices.size();
	}

	@Override
	public Device getDevice(int index)throws NoDeviceExistException {
		if(devices == null){
			listDevice();
		}
		if((index < 0) || (index >= devices.size())){
			throw new NoDeviceExistException();
		}
		return devices.get(index);
	}

	@Override
	public Device selectDevice(boolean reSelect,DeviceSelect deviceSelect) throws NoDeviceExistException,CancelException {
		if(devices == null){
			listDevice();
		}
		// Devices are listed first even when a cached selection is then returned.
		if((reSelect==false)&&(selectDevice!=null)){
			return selectDevice;
		}
		int count = getDeviceCount();
		if(count==0){
			selectDevice = null;
			throw new NoDeviceExistException();
		}
		// A single device is chosen without showing deviceSelect.
		if(count==1){
			selectDevice = getDevice(0);
			return selectDevice;
		}else{
			List<Device> devices = new ArrayList<Device>();
			for(int i=0;i<count;i++){
				devices.add(getDevice(i));
			}
			deviceSelect.setContext(context);
			int select = deviceSelect.select(devices);
			selectDevice = devices.get(select);
			return selectDevice;
		}
	}

	@Override
	public Device selectDevice(boolean reSelect) throws NoDeviceExistException,CancelException {
		return selectDevice(reSelect,new DefaultDeviceSelect());
	}

	@Override
	public Device createFileDevice(String label, FileType type,FileDevicePosition position) throws DeviceException {
		Device device = null;
		// Every ProviderFile is asked in turn. If several exist, the last one's device is
		// returned, and null is returned if none exists.
		for(Provider p:providers){
			if(p instanceof ProviderFile)
			{
				device = ((ProviderFile)p).createFileDevice(label, type,position);
			}
		}
		return device;
	}

	@Override
	public void deleteFileDevice(Device device) throws DeviceException {
		// The device is passed to every ProviderFile in the list.
		for(Provider p:providers){
			if(p instanceof ProviderFile)
			{
				((ProviderFile)p).deleteFileDevice(device);
			}
		}
	}

	@Override
	public Device createFileDeviceWithPKCS12(String label, FileType type,byte[] pkcs12,String pkcs12Password,FileDevicePosition position) throws DeviceException {
		Device device = null;
		for(Provider p:providers){
			if(p instanceof ProviderFile)
			{
				device = ((ProviderFile)p).createFileDeviceWithPKCS12(label, type,pkcs12,pkcs12Password,position);
			}
		}
		return device;
	}

	@Override
	public void setDeviceListener(DeviceListener listener) {
		this.listener = listener;
	}

	@Override
	public DeviceListener getDeviceListener() {
		return this.listener;
	}

	@Override
	public Version getVersion() {
		// A new Version(2,0) is built on each call.
		return new Version(2,0);
	}
}
