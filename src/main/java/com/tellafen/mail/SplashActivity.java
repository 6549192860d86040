/*
 * Drives the startup screen. It shows a background image, then runs a chain of background Tasks
 * and dialogs that ends by launching the next screen. onStart calls initData, which submits either
 * moveToSDTask (whose success submits serverCheckTask) or serverCheckTask directly.
 * serverCheckTask sets up the crypto ProviderManager, reads the signing certificates and sends an
 * InitRequest, keeping the InitResponse in the response field. On success the flow runs through an
 * optional WAP access-point prompt to checkImage, which may submit downloadImagesTask, then to
 * checkUpdate, which may offer downloadAPKTask, then checkCert and finally startIntent, all of
 * which read response.
 */
package com.tellafen.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.ApplyInfo;
import com.tellafen.mail.server.request.InitRequest;
import com.tellafen.mail.server.response.ApplyAudit;
import com.tellafen.mail.server.response.ImageInfo;
import com.tellafen.mail.server.response.InitResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.ConfigUtil;
import com.tellafen.mail.util.StorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * Content URI of the preferred APN row, queried by updateCurrentAPN.
     */
    private static final Uri APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    /**
     * Audit outcome codes held in auditType. NOT_APPLY is the starting value and makes checkCert
     * go straight to startIntent. APPLY_SUCCESS is also the server audit state that checkCert
     * matches.
     */
    private static final int NOT_APPLY = -1;
    private static final int NOT_AUDITED = 0;
    private static final int APPLY_SUCCESS = 1;
    private static final int APPLY_FAILED = 3;
    /**
     * Error codes passed to publishError by serverCheckTask. Its onError shows only the message
     * text, not the code.
     */
    private static final int ERROR_NETWORK = 1;
    private static final int ERROR_GET_RANDOM = 2;
    /**
     * True while downloadAPKTask is streaming the APK. onKeyDown uses it to intercept the back
     * key, and the task's onSuccess and onException reset it.
     */
    private boolean downloading;
    private TextView loadingText;
    private ImageView refreshImage;
    private ProgressBar loadingBar;
    private ProviderManager manager;
    private App mApplication;
    private String downloadURL;
    /**
     * Server image entries whose update marker differs from the local record. checkImage fills it
     * and downloadImagesTask reads it.
     */
    List<ImageInfo> updateInfos = new ArrayList<ImageInfo>();
    private LinearLayout splash_layout;


    /**
     * checkCert sets this from the server audit or from a pending application, then switches on it
     * to choose the notice.
     */
    private int auditType = NOT_APPLY;
    private AlertDialog dialog;
    /**
     * serverCheckTask sets this when a certificate has a stored applyType of "regist", and the
     * last such certificate wins. checkCert treats a non-null value with no server audit as a
     * cancelled application.
     */
    private ApplyInfo applyInfo;
    /**
     * The server reply from serverCheckTask. checkImage, checkUpdate, checkCert, startIntent and
     * downloadImagesTask all read it, so none of them may run before serverCheckTask succeeds.
     */
    private InitResponse response;
    /**
     * Flag from the LOGIN preferences. Only the exact value "true" sends startIntent to the
     * registration or login screens.
     */
    private String isFristLogin;
    private SharedPreferences sharedPreferences;
    /**
     * Number of signing certificates found by serverCheckTask. startIntent routes a count of zero
     * or less to registration.
     */
    private int certCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must come first, because initContent attaches a listener to refreshImage,
        // which initLayout looks up.
        initLayout();
        initContent();
    }

    private void initLayout() {
        setContentView(R.layout.splash);
        loadingText = (TextView) findViewById(R.id.tv_loading);
        refreshImage = (ImageView) findViewById(R.id.iv_refresh);
        loadingBar = (ProgressBar) findViewById(R.id.pb_loading);
        splash_layout = (LinearLayout) findViewById(R.id.splash_layout);
        setImage();
    }

    private void initContent() {
        sharedPreferences = getSharedPreferences("LOGIN", Activity.MODE_WORLD_READABLE);
        isFristLogin = sharedPreferences.getString("isFristLogin", null);

        mApplication = (App) getApplicationContext();
        // The refresh icon appears only after an error or exception. Tapping it hides the icon and
        // restarts the whole startup chain through initData.
        refreshImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                view.setVisibility(View.INVISIBLE);
                initData();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so coming back to this screen restarts the
        // chain. The submission checks in initData keep a running serverCheckTask from being
        // queued a second time.
        initData();
    }

    /**
     * 业务数据入口，初始化
     */
    private void initData() {
        // Put the UI back into the loading state, hiding the refresh icon that the error handlers
        // show.
        refreshImage.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        loadingText.setText("加载中，请稍候...");
        // With external storage present, a pending moveToSD flag means internal files must be
        // moved first, and moveToSDTask then submits serverCheckTask itself. Without external
        // storage the flag is set, so the move runs on a later start once storage is available.
        if (StorageUtil.isExternalStorageAvalible()) {
            String moveToSD = ConfigUtil.getString(this, "config", "moveToSD");
            if (moveToSD != null && "true".equals(moveToSD)) {
                TaskManager.getManager().submit(moveToSDTask);
            } else {
                // Submit only if the task was never submitted or its last run has finished.
                if (!serverCheckTask.isSubmited() || serverCheckTask.isFinished()) {
                    TaskManager.getManager().submit(serverCheckTask);
                }
            }
        } else {
            ConfigUtil.putString(this, "config", "moveToSD", "true");
            if (!serverCheckTask.isSubmited() || serverCheckTask.isFinished()) {
                TaskManager.getManager().submit(serverCheckTask);
            }

        }

        // Copies the bundled keystore asset into the external file path on every call. A
        // FileNotFoundException is only logged, other IO errors only print a stack trace, and
        // startup carries on in both cases.
        try {// 将assets目录下的keystore文件写入存储区

            String fileName = "sanxing.keystore";
            InputStream in = getResources().getAssets().open(fileName);
            String targetFolder = StorageUtil.getExternalFilePath();
            String targetFile = fileName;
            FileManager manager = new FileManager();
            manager.writeFile(in, targetFolder, targetFile);
        } catch (FileNotFoundException e) {
            Log.d("LoadingInfoActivity", "Load Complete");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Compares the locally recorded image versions with those in the server response to decide
     * what to download. Local records are a JSON array in the "update" file under the image
     * folder, each entry holding name, url and update. If that file is missing or empty, default
     * records with update "0" are written along with bundled images, but localInfos stays null, so
     * every server entry is queued. Otherwise a server entry is queued only when a local entry
     * with the same name has a different update value.
     */
    public void checkImage() {
        List<ImageInfo> localInfos = null;
        try {
            FileManager fm = new FileManager();
            String imageRoot = fm.getImageFolder(this);
            JSONArray array = fm.getFileJsonString(imageRoot + "/" + "update");
            if (array != null && array.length() != 0) {
                localInfos = new ArrayList<ImageInfo>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tempObj = array.getJSONObject(i);
                    ImageInfo temp = new ImageInfo();
                    temp.setName(tempObj.getString("name"));
                    temp.setUrl(tempObj.getString("url"));
                    temp.setUpdate(tempObj.getString("update"));
                    localInfos.add(temp);
                }
            }
            // Seed the default records. No startBG file is written here because setImage already
            // writes it.
            if (localInfos == null) {
                JSONArray defaultInfos = new JSONArray();
                JSONObject startBg = new JSONObject();
                startBg.put("name", "sysconfig.mobile.skin.startBG");
                startBg.put("url", "");
                startBg.put("update", "0");
                defaultInfos.put(startBg);

                InputStream is = this.getResources().openRawResource(R.drawable.main_bg);
                fm.writeFile(is, imageRoot + "/" + "sysconfig.mobile.skin.loginBG");

                JSONObject loginBg = new JSONObject();
                loginBg.put("name", "sysconfig.mobile.skin.loginBG");
                loginBg.put("url", "");
                loginBg.put("update", "0");
                defaultInfos.put(loginBg);

                is = this.getResources().openRawResource(R.drawable.login_text);
                fm.writeFile(is, imageRoot + "/" + "sysconfig.mobile.skin.loginLogo");

                JSONObject loginLogo = new JSONObject();
                loginLogo.put("name", "sysconfig.mobile.skin.loginLogo");
                loginLogo.put("url", "");
                loginLogo.put("update", "0");
                defaultInfos.put(loginLogo);

                // This entry holds a colour string in its url field instead of a download address,
                // which is why downloadImagesTask skips this name.
                JSONObject loginBtnColor = new JSONObject();
                loginBtnColor.put("name", "sysconfig.mobile.skin.loginBtnColor");
                loginBtnColor.put("url", "#94b528");
                loginBtnColor.put("update", "0");
                defaultInfos.put(loginBtnColor);
                fm.writeFileString(defaultInfos.toString(), imageRoot + "/" + "update");
            }
            // Example: local {loginLogo, "3"} and server {loginLogo, "4"} queues loginLogo. When
            // local records exist, a server name with no local match is not queued.
            List<ImageInfo> serverInfos = response.getImageInfos();
            if (serverInfos != null && serverInfos.size() != 0) {
                if (localInfos != null && localInfos.size() != 0) {
                    for (ImageInfo serverInfo : serverInfos) {
                        for (ImageInfo localInfo : localInfos) {
                            if (serverInfo.getName().equals(localInfo.getName())) {
                                if (!serverInfo.getUpdate().equals(localInfo.getUpdate())) {
                                    updateInfos.add(serverInfo);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    updateInfos.addAll(serverInfos);
                }
            } else {
                // With no image data from the server, reload the background from what is stored
                // locally.
                setImage();
            }
        } catch (Exception e) {
            // An exception is printed and the method still goes on to the branch below, so the
            // startup chain continues.
            e.printStackTrace();
        }
        // Both paths end at checkUpdate, either here or from downloadImagesTask's onSuccess,
        // onError or onException.
        if (updateInfos.size() != 0) {
            TaskManager.getManager().submit(downloadImagesTask);
        } else {
            checkUpdate();
        }
    }

    /**
     * Makes sure a startBG file exists in the image folder, writing the bundled splash image the
     * first time, then loads that file as the layout background. An IOException leaves the
     * background unchanged.
     */
    public void setImage() {
        try {
            FileManager fm = new FileManager();
            String imageRoot = fm.getImageFolder(this);
            String startBgPath = imageRoot + "/" + "sysconfig.mobile.skin.startBG";
            File startBgFile = new File(startBgPath);
            if (!startBgFile.exists()) {
                InputStream is = this.getResources().openRawResource(R.drawable.splash_bg);
                fm.writeFile(is, startBgPath);
            }
            splash_layout.setBackground(Drawable.createFromPath(imageRoot + "/" + "sysconfig.mobile.skin.startBG"));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Canonicalises both paths and returns null unless the result lies strictly below folder. For
     * example, a name of "../x" or "." fails the prefix check. downloadImagesTask uses this so
     * image names from the server cannot write outside the image folder.
     */
    private static File resolveInFolder(String folder, String name) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            return null;
        }
        return target;
    }

    /**
     * Queries the preferred APN and, if a row comes back, opens the system APN settings screen.
     * Any exception from the query or cursor is printed. The return value is 1 in every case.
     */
    public int updateCurrentAPN(ContentResolver resolver, String newAPN) {
        Cursor c = null;

        try {
            c = resolver.query(APN_URI,
                    new String[]{"_id", "name", "apn", "type"},
                    String.valueOf(1), null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return 1;
    }

    /**
     * Moves each file under the internal file root to the same relative path under the external
     * file path, deleting each source after it is copied. Success clears the moveToSD flag and
     * goes on to serverCheckTask. An exception shows its message and the refresh icon so the user
     * can retry through initData.
     */
    Task moveToSDTask = new Task() {
        FileManager manager = null;

        @Override
        protected int doBackground() throws Exception {
            manager = new FileManager();
            File rootFile = new File(StorageUtil.getInternalFilePath(SplashActivity.this));
            if (rootFile != null && rootFile.exists()) {
                copyFiles(rootFile);
            }
            return RESULT_SUCCESS;
        }

        @Override
        protected void onSuccess() {
            ConfigUtil.putString(SplashActivity.this, "config", "moveToSD", null);
            if (!serverCheckTask.isSubmited() || serverCheckTask.isFinished()) {
                TaskManager.getManager().submit(serverCheckTask);
            }
        }

        @Override
        protected void onException(Exception e) {
            super.onException(e);
            e.printStackTrace();
            loadingText.setText(e.getMessage());
            loadingBar.setVisibility(View.GONE);
            refreshImage.setVisibility(View.VISIBLE);
        }

        /**
         * 复制文件夹
         *
         * @param folder
         * @throws Exception
         */
        private void copyFiles(File folder) throws Exception {
            String[] fileList = folder.list();
            for (String fileName : fileList) {
                File file = new File(folder.getAbsolutePath() + "/" + fileName);
                if (file.isDirectory()) {
                    copyFiles(file);
                } else {
                    String sourceFile = file.getAbsolutePath();
                    // Path of the current folder below the internal root. For example, root
                    // /data/x/files and folder /data/x/files/img/a give /img/a, so the target
                    // becomes the external path plus /img/a.
                    String relative = folder.getAbsolutePath().substring(new File(StorageUtil.getInternalFilePath(SplashActivity.this)).getAbsolutePath().length());
                    String targetFolder = StorageUtil.getExternalFilePath() + relative;
                    // Create the whole target folder chain before copying into it.
                    new File(targetFolder).mkdirs();
                    String targetFile = fileName;
                    manager.copyFile(sourceFile, targetFolder, targetFile);
                    // The source is deleted only after copyFile returns. If copyFile throws, the
                    // file stays and the exception ends the recursion.
                    file.delete();
                }
            }
        }
    };

    /**
     * Checks the network, sets up the crypto providers, gathers the signing certificate CNs and
     * any pending registration, and asks the server to initialise the environment. The reply, the
     * optional APK download URL and the random string are stored for the steps that follow.
     */
    Task serverCheckTask = new Task() {
        @Override
        protected void onBegin() {
            // Close a leftover update dialog from an earlier run before the check starts again.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected int doBackground() throws Exception {
            int ret;
            // With no usable network the task reports ERROR_NETWORK through the error path instead
            // of throwing.
            if (!checkNetwork()) {
                publishError(ERROR_NETWORK, "您没有连接网络,请接入网络后重试");
                ret = RESULT_ERROR;
            } else {
                InitRequest form = new InitRequest();
                List<Cert> certs = new ArrayList<Cert>();
                List<String> cnList = new ArrayList<String>();
                // The provider manager is set up in a fixed order: license, issuer filter,
                // providers from crypto.xml, context, then initialize and reset. Signing
                // certificates are read only after all of that.
                manager = ProviderManager.Factory.getInstance(SplashActivity.this);
                manager.setLicense(mApplication.getProperty("license"));
                String issuerCNs = mApplication.getProperty("issuerFilter");
                // issuerFilter is a semicolon-separated list of issuer CNs. For example, "CA1;CA2"
                // adds two entries to the shared certFilter.
                if(issuerCNs != null && !issuerCNs.trim().equals("")) {
                    String[] cns = issuerCNs.split(";");
                    for(String cn : cns) {
                        ProviderManager.certFilter.addIssuerCN(cn);
                    }
                }
                CryptoConfig config = CryptoConfigFactory.getInstance(SplashActivity.this).create(SplashActivity.this, getAssets().open("crypto.xml"));
                List<Provider> providers = config.createProviders();
                for (int i = 0; i < providers.size(); i++) {
                    manager.addProvider(providers.get(i));
                }
                manager.setContext(SplashActivity.this);
                manager.initialize();
                manager.reset();
                mApplication.startProviderCheckServer(manager);
                certCount = manager.getSignCertCount();
                // The GIVENNAME item of each certificate's subject serves as its CN. That CN keys
                // the per-certificate config where a pending registration is recorded.
                for (int i = 0; i < certCount; i++) {
                    Cert cert = manager.getSignCert(i);
                    String certCN = cert.getSubjectDN().getItem("GIVENNAME", 0);
                    certs.add(cert);
                    cnList.add(certCN);
                    String applyType = ConfigUtil.getString(SplashActivity.this, certCN, "applyType");
                    if (applyType != null && "regist".equals(applyType)) {
                        String fullName = ConfigUtil.getString(SplashActivity.this, certCN, "fullName");
                        applyInfo = new ApplyInfo();
                        applyInfo.setFullName(fullName);
                        applyInfo.setCertCN(certCN);
                        form.setApplyInfo(applyInfo);
                    }
                }
                form.setCertList(cnList);
                // The request also carries the installed version name and the CHANNEL meta-data
                // value from the manifest.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                form.setApkVersion(packageInfo.versionName);
                PackageManager pm = mApplication.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(mApplication.getPackageName(), PackageManager.GET_META_DATA);
                String market = appInfo.metaData.getString("CHANNEL");
                form.setMarket(market);
                response = ServerManager.getManager(SplashActivity.this).initEnvironment(form);
                // When the update flag is 1, the APK download URL is fetched now so
                // downloadAPKTask can use downloadURL later.
                if (response.getIsUpdate() == 1) {
                    downloadURL = ServerManager.getManager(SplashActivity.this).getDownloadUrl(response.getApkID());
                }
                mApplication.setRandomString(response.getRandomString());
                ret = RESULT_SUCCESS;
            }
            return ret;
        }

        @Override
        protected void onSuccess() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            String apn = info.getExtraInfo();
            if (apn != null && (apn.equals("cmwap") || apn.equals("3gwap") || apn.equals("ctwap"))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                builder.setTitle("提示");
                builder.setMessage("当前接入点为wap接入点，可能无法发送邮件或下载附件，需要更换接入点么？");
                builder.setPositiveButton("立即更换", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCurrentAPN(getContentResolver(), "cmnet");
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("暂不更换", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkUpdate();
                    }
                });
                builder.create().show();
            } else {
                //检测相应的图片信息
                checkImage();
            }
        }

        @Override
        protected void onError(int errorCode, String errorMsg) {
            refreshImage.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            loadingText.setText(errorMsg);
        }

        @Override
        protected void onException(Exception e) {
            // The exception message is passed on as the error text under ERROR_GET_RANDOM.
            e.printStackTrace();
            publishError(ERROR_GET_RANDOM, e.getMessage());
        }

        @Override
        protected void onMessage(String msg) {
            loadingText.setText(msg);
        }

        // Connected means an active network exists and reports itself available. No active network
        // returns false.
        private boolean checkNetwork() {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isAvailable();
        }
    };


    /**
     * Downloads each queued image except the button colour entry into the image folder, named
     * after the entry, and skips names that resolve outside the folder. On success the full server
     * image list is saved as the new "update" record for the next checkImage. Success, error and
     * exception all continue to checkUpdate.
     */
    Task downloadImagesTask = new Task() {
        @Override
        protected int doBackground() throws Exception {
            FileManager fm = new FileManager();
            String imageRoot = fm.getImageFolder(SplashActivity.this);
            for (ImageInfo temp : updateInfos) {
                if (!temp.getName().equals("sysconfig.mobile.skin.loginBtnColor")) {
                    File target = resolveInFolder(imageRoot, temp.getName());
                    if (target == null) {
                        continue;
                    }
                    // The first element of the returned list is the content stream.
                    // downloadAPKTask also reads the size from the second element.
                    List list = ServerManager.getManager(SplashActivity.this).getDownloadFileInfo(temp.getUrl());
                    fm.writeFile((InputStream) list.get(0), target.getPath());
                }
            }
            return RESULT_SUCCESS;
        }

        @Override
        protected void onSuccess() {
            // The whole server list is saved, not only the downloaded entries, so entries that
            // were already current keep their markers.
            List<ImageInfo> serverInfos = response.getImageInfos();

            Gson gson = new Gson();
            String gsonStr = gson.toJson(serverInfos);
            try {
                FileManager fm = new FileManager();
                String imageRoot = fm.getImageFolder(SplashActivity.this);
                fm.writeFileString(gsonStr, imageRoot + "/" + "update");
            } catch (IOException e) {
                e.printStackTrace();
            }
            checkUpdate();
        }

        @Override
        protected void onError(int errorCode, String errorMsg) {
            checkUpdate();
        }

        @Override
        protected void onException(Exception e) {
            checkUpdate();
        }
    };

    /**
     * Downloads the APK from downloadURL to safemail.apk under the application root path and shows
     * percentage progress. On success it opens the package installer and closes this screen. The
     * back key can cancel the download through onKeyDown.
     */
    Task downloadAPKTask = new Task() {
        private String fileName;
        private String filePath;

        @Override
        protected void onBegin() {
            loadingBar.setVisibility(View.GONE);
            refreshImage.setVisibility(View.GONE);
        }

        @Override
        protected int doBackground() throws Exception {
            filePath = mApplication.getRootPath();
            fileName = "safemail.apk";
            List list = ServerManager.getManager(SplashActivity.this).getDownloadFileInfo(downloadURL);
            InputStream fileStream = (InputStream) list.get(0);
            // The second element is the expected size, used to compute the progress percentage.
            int fileSize = Integer.parseInt(list.get(1).toString());
            downloading = true;
            OutputStream os;
            // If the output file can't be opened, the input stream is closed before the exception
            // is rethrown.
            try {
                os = new FileOutputStream(filePath + "/" + fileName);
            } catch (Exception e) {
                fileStream.close();
                throw e;
            }
            try {
                byte buffer[] = new byte[1024 * 4];
                int currentLen = 0;
                int len;
                // Copies in 4 KB chunks and checks for cancellation before each write. A cancel
                // returns RESULT_CANCELED, and the finally block still closes both streams.
                while ((len = fileStream.read(buffer)) > 0) {
                    if (isCanceled()) {
                        return Task.RESULT_CANCELED;
                    }
                    currentLen += len;
                    os.write(buffer, 0, len);
                    publishProgress(fileSize, currentLen);
                }
            } finally {
                fileStream.close();
                os.flush();
                os.close();
            }
            return RESULT_SUCCESS;
        }

        @Override
        protected void onProgress(int max, int progress) {
            // The percentage is computed in long so large files don't overflow int. For example,
            // 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25%. A size of zero
            // or less shows 0%.
            loadingText.setText("下载进度：" + (max > 0 ? (int) ((long) progress * 100 / max) : 0) + "%");
        }

        @Override
        protected void onSuccess() {
            downloading = false;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(filePath + "/" + fileName)), "application/vnd.android.package-archive");
            startActivity(intent);
            SplashActivity.this.finish();
        }

        @Override
        protected void onException(Exception e) {
            downloading = false;
            loadingText.setText(e.getMessage());
            refreshImage.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCanceled() {
            Toast.makeText(SplashActivity.this, "下载已取消！", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Offers an app update when the response reports one, and otherwise goes on to checkCert.
     * Nothing happens while downloadAPKTask is submitted and not finished. The dialog is built
     * once and reused, so later calls show the text from the first build.
     */
    private void checkUpdate() {
        Log.d(SplashActivity.class.toString(), "load success, go to login activtiy");
        if (!downloadAPKTask.isSubmited() || downloadAPKTask.isFinished()) {
            if (response.getIsUpdate() == 1) {
                String title = getString(R.string.update_title);
                String message = getString(R.string.update_message);
                String remarks = response.getRemarks();
                if (remarks != null && !"".equals(remarks)) {
                    message = message + "\n更新说明：" + remarks;
                }
                String positiveText = getString(R.string.update);
                String nagativeText = getString(R.string.later);
                // A forced update replaces the whole message, dropping the remarks added above,
                // and turns the negative button into exit.
                if (response.getIsForceUpdate() == 1) {
                    message = getString(R.string.force_update_message);
                    nagativeText = getString(R.string.exit);
                }
                if (dialog == null) {
                    dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TaskManager.getManager().submit(downloadAPKTask);
                        }
                    }).setNegativeButton(nagativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (response.getIsForceUpdate() == 1) {
                                SplashActivity.this.finish();
                            } else {
                                checkCert();
                            }
                        }
                    }).show();
                } else {
                    dialog.show();
                }
            } else {
                checkCert();
            }
        }
    }


    /**
     * Sets auditType from the server audit or from a pending local application, then shows the
     * matching notice before calling startIntent. A server state of 1 means success, 0 means
     * rejection with the server's reason, and any other value means still under review. With no
     * server audit but a pending applyInfo, the application is reported as cancelled. With
     * neither, auditType keeps its earlier value, NOT_APPLY on a first run, and startIntent is
     * called directly.
     */
    private void checkCert() {
        String message = null;
        ApplyAudit applyAudit = response.getApplyAudit();
        if (applyAudit != null) {
            switch (applyAudit.getAuditState()) {
                case APPLY_SUCCESS:
                    auditType = APPLY_SUCCESS;
                    message = "您申请的账号已通过审核，请登录使用";
                    break;
                case 0:
                    auditType = APPLY_FAILED;
                    message = "抱歉，您申请的信息未通过审核，请重新申请。\n原因：" + applyAudit.getAuditMessage();
                    break;
                default:
                    auditType = NOT_AUDITED;
                    message = "您的账号正在审核中，若审核通过，则在下次登录时会提醒您";
                    break;
            }
        } else if (applyInfo != null) {
            auditType = APPLY_FAILED;
            message = "抱歉，您申请的信息未通过审核，请重新申请。\n原因：用户取消申请";
        }
        switch (auditType) {
            case NOT_AUDITED:
                // The under-review notice stops appearing once the user picks "不再提醒", which stores
                // alertAudit as "false".
                String alertAudit = ConfigUtil.getString(this, "config", "alertAudit");
                if (alertAudit != null && "false".equals(alertAudit)) {
                    startIntent();
                } else {
                    new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startIntent();
                        }
                    }).setNegativeButton("不再提醒", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ConfigUtil.putString(SplashActivity.this, "config", "alertAudit", "false");
                            dialog.dismiss();
                            startIntent();
                        }
                    }).show();
                }
                break;
            case APPLY_SUCCESS:
            case APPLY_FAILED:
                // A final outcome clears the suppression flag so a later review is announced
                // again. Confirming also clears the certificate's applyType, ending the pending
                // registration.
                ConfigUtil.putString(this, "config", "alertAudit", null);
                new AlertDialog.Builder(this).setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String certCN = applyInfo.getCertCN();
                        ConfigUtil.putString(SplashActivity.this, certCN, "applyType", null);
                        dialog.dismiss();
                        startIntent();
                    }
                }).show();
                break;
            default:
                startIntent();
                break;
        }
    }


    /**
     * Chooses the next screen. If isFristLogin is "true", no certificates lead to
     * FindBackEmailActivity or RegistChooseActivity depending on hideReg, and any certificate
     * leads to LoginActivity. Otherwise DealActivity opens with certCount as an extra. The
     * response's domain map is stored on the application before this activity finishes.
     */
    private void startIntent() {
        Intent intent = new Intent();
        if ("true".equals(isFristLogin) && isFristLogin != null) {
            if (certCount <= 0) {
                String hideReg = mApplication.getProperty("hideReg");
                if (hideReg != null && hideReg.equals("true")) {
                    intent.setClass(this, FindBackEmailActivity.class);
                } else {
                    intent.setClass(this, RegistChooseActivity.class);
                }
            } else {
                intent.setClass(this, LoginActivity.class);
            }
        } else {
            intent.setClass(this, DealActivity.class);
            intent.putExtra("certCount", certCount);
        }
        mApplication.setDomainMap(response.getDomainMap());
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (downloading && keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this).setTitle("提醒").setMessage("文件正在下载中，您确定要退出吗？").setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadAPKTask.cancel();
                    dialog.dismiss();
                    finish();
                }
            }).setNegativeButton("暂不退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // JPush receives matching resume and pause calls for this activity.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
}
