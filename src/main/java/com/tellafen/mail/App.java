/*
 * Holds process-wide session state for the mail client for as long as the process lives. Some
 * values load lazily on first get: the user context and domain from the "cache" store, the
 * hide-cert-name flag from the "config" store, settings from the mail.properties asset, and the
 * storage root path. The user context and domain setters also write through to storage, while the
 * other setters only change memory. It also schedules a one-hour auto-logout broadcast alarm and
 * keeps a stack of pushed activities that can be finished newest first.
 */
package com.tellafen.mail;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import cn.jpush.android.api.JPushInterface;

import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.util.ProviderCheckServer;
import com.tellafen.mail.controler.MailContext;
import com.tellafen.mail.server.UserContext;
import com.tellafen.mail.server.response.GroupInfo;
import com.tellafen.mail.server.response.ListFolderInfo;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.StorageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.activation.CommandMap;
import javax.activation.HebcaCommandMap;

public class App extends Application {
  
  public static final String ONLINE_URL = "online_url";
  public static final String SERVER_BASE_URL = "server_base_url";
  public static final String DOMAIN = "domain";
  public static final String UNIT_DOMAIN = "unitDomain";
  public static final String PROJECT_ID = "project_id";
  
  /**
   * Action of the broadcast Intent sent when the auto-logout alarm fires; receivers match on this
   * string.
   */
  public static final String AUTO_LOGOUT_ACTION = "AUTO_LOGOUT";
  
  private UserContext userContext;
  private MailContext mailContext;
  private String domain;
  private Map<String,List<String>> domainMap;
  
  private GroupInfo groupInfo;
  
  private Properties props;
  
  private List<ListFolderInfo> folderList ;
  private String imageSign;
  private String randomString;
  private String rootPath;
  private int smsCount = 0;
  private int pushEnabled = 1;
  private boolean strictMode = true;
  private boolean directInput = false;
  private boolean login = false;
  private boolean autoLogout;
  private boolean hideCertName = true;
  
  private AlarmManager alarmMgr;
  private PendingIntent autoLogoutIntent;
  private Stack<BaseActivity> activityStack;
  
  private ProviderCheckServer providerCheckServer;
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    // 异常捕获
    CrashHandler crashHandler = CrashHandler.getInstance();
    
    // Runs once per process: initialises push, registers the crash handler and sets the activation
    // framework's default command map.
    JPushInterface.init(getApplicationContext());
    // 注册crashHandler
    crashHandler.init(getApplicationContext());
    
    // 设置activation框架的默认CommandMap
    CommandMap.setDefaultCommandMap(new HebcaCommandMap());
  }
  
  public UserContext getUserContext() {
    // Restored from the "cache" store when the field is empty; if that yields null, the lookup
    // repeats on every call.
    if (userContext == null) {
    	userContext = (UserContext) ConfigUtil.getObject(this, "cache", "userContext");
    }
    return userContext;
  }

  public void setUserContext(UserContext userContext) {
    this.userContext = userContext;
    // Written through so getUserContext can restore it after the in-memory field is lost.
    ConfigUtil.putObject(this, "cache", "userContext", userContext);
  }
  

  public MailContext getMailContext() {
    // Created on first use; setting null makes the next call build a new one.
    if (mailContext == null) {
      mailContext = new MailContext(this);
    }
    return mailContext;
  }
  
  public void setMailContext(MailContext mailContext) {
    this.mailContext = mailContext;
  }
  
  public GroupInfo getGroupInfo() {
    return groupInfo;
  }
  
  public void setGroupInfo(GroupInfo groupInfo) {
    this.groupInfo = groupInfo;
  }
  
  /**
   * 获取配置文件内容
   */
  public String getProperty(String key) {
    if (props == null) {
      InputStream in = null;
      try {
        // props is assigned before the asset is opened, so if loading fails it stays an empty
        // Properties and later calls return null for every key without retrying.
        props = new Properties();
        in = this.getResources().getAssets().open("mail.properties");
        props.load(in);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return props.getProperty(key);
  }

  public String getDomain() {
    // Uses the same lazy read as the user context, under the DOMAIN key.
    if(domain == null) domain = ConfigUtil.getString(this, "cache", DOMAIN);
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
    ConfigUtil.putString(this, "cache", DOMAIN, domain);
  }

  public Map<String,List<String>> getDomainMap() {
    return domainMap;
  }

  public void setDomainMap(Map<String,List<String>> domainMap) {
    this.domainMap = domainMap;
  }

  public List<ListFolderInfo> getFolderList() {
    return folderList;
  }

  public void setFolderList(List<ListFolderInfo> folderList) {
    this.folderList = folderList;
  }

  public String getImageSign() {
    return imageSign;
  }

  public void setImageSign(String imageSign) {
    this.imageSign = imageSign;
  }

  public String getRandomString() {
    return randomString;
  }

  public void setRandomString(String randomString) {
    this.randomString = randomString;
  }

  public String getRootPath() {
    if (rootPath == null) {
      // Computed once through StorageUtil unless setRootPath has already set it.
      rootPath = StorageUtil.getStorageFilePath(this);
    }
    return rootPath;
  }
  public void setRootPath(String rootPath) {
    this.rootPath = rootPath;
  }

  public int getSmsCount() {
    return smsCount;
  }

  public void setSmsCount(int smsCount) {
    this.smsCount = smsCount;
  }
  
  public int getPushEnabled() {
    return pushEnabled;
  }

  public void setPushEnabled(int pushEnabled) {
    this.pushEnabled = pushEnabled;
  }

  public boolean isStrictMode() {
    return strictMode;
  }

  public void setStrictMode(boolean strictMode) {
    this.strictMode = strictMode;
  }
  
  public boolean isDirectInput() {
    return directInput;
  }

  public void setDirectInput(boolean directInput) {
    this.directInput = directInput;
  }

  public boolean isLogin() {
    return login;
  }

  public void setLogin(boolean login) {
    this.login = login;
  }
  
  public boolean isAutoLogout() {
  	return autoLogout;
  }
  
  public void setAutoLogout(boolean autoLogout) {
  	this.autoLogout = autoLogout;
  }
  
  public boolean isHideCertName() {
    String tmp = ConfigUtil.getString(this, "config", "hide_certName");
    if (tmp == null) {
      // On the first call nothing is stored, so the current field value is saved as "true" or
      // "false". After that the stored value replaces the field on each call, so setHideCertName
      // only matters before that first call.
      tmp = String.valueOf(hideCertName);
      ConfigUtil.putString(this, "config", "hide_certName", tmp);
    }
    // Any stored text other than exactly "true" reads as false.
    hideCertName = tmp.equals("true");
    return hideCertName;
  }
  
  public void setHideCertName(boolean hideCertName) {
    this.hideCertName = hideCertName;
  }

  public void sendAutoLogoutAlerm() {
    if (alarmMgr == null) {
      alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }
    // Cancelling the earlier alarm first means each call restarts the countdown instead of keeping
    // an older deadline.
    cancelAutoLogoutAlerm();
    Intent intent = new Intent(AUTO_LOGOUT_ACTION);
    autoLogoutIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // 60 * 60 * 1000 = 3,600,000 ms, one hour on the elapsed-realtime clock, which keeps counting
    // during sleep and ignores wall-clock changes; WAKEUP wakes the device to deliver it.
    long triggerAtTime = SystemClock.elapsedRealtime() + 60 * 60 * 1000;
    alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, autoLogoutIntent);
  }
  
  public void cancelAutoLogoutAlerm() {
    if (alarmMgr == null) {
      alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }
    // Before any alarm has been set, there is no PendingIntent to cancel.
    if (autoLogoutIntent != null) {
      alarmMgr.cancel(autoLogoutIntent);
    }
  }

  public void startProviderCheckServer(ProviderManager provider) {
    providerCheckServer = ProviderCheckServer.getInstance(this, provider);
    providerCheckServer.startScreenBroadcastReceiver();
  }
    
  public void stopProviderCheckServer() {
    // Does nothing if startProviderCheckServer was never called.
    if (providerCheckServer != null) providerCheckServer.stopScreenStateUpdate();
  }
  
  public void pushActivity(BaseActivity activity) {
    if (activityStack == null) {
      activityStack = new Stack<BaseActivity>();
    }
    activityStack.push(activity);
  }
  

  public void finishActivity() {
    // Needs at least one pushed activity: before any push the stack is null, and popping an empty
    // Stack throws EmptyStackException.
    BaseActivity activity = activityStack.pop();
    activity.finish();
  }

  public void finishAllActivity() {
    // Size is read once because each finishActivity pops. With 3 activities the loop finishes all
    // 3, newest first, whereas rechecking size on each pass would stop after 2.
    int size = activityStack.size();
    for (int i = 0; i < size; i++) {
      finishActivity();
    }
  }
  
  
  
}
