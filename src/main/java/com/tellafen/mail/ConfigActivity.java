/*
 * Shows the settings menu as a list of eight labels and turns a tap on a row into either a
 * sub-screen launch or, for the update row, a background update check. The check task asks the
 * server whether a newer build exists and stores the download address in downloadURL. The update
 * dialog's confirm button submits the download task, which reads that field, writes the package to
 * local storage while showing progress in the loading dialog, and then opens the system installer.
 * Both tasks run through TaskManager and share the activity's loading dialog, and subclasses reuse
 * the lazily built mail config through GetPrivateMailConfig.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.InitRequest;
import com.tellafen.mail.server.response.InitResponse;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ConfigActivity extends MailBaseActivity {

    /**
     * The labels are also the list text, and their order in configNames must match the position
     * cases in the click listener.
     */
    public static final String CONFIG_SIGNATURE = "邮件签名";
    public static final String CERT_MANAGER = "证书管理";
    public static final String CONFIG_CACHE = "缓存管理";
    public static final String CONFIG_PERSONAL = "个人设置";
    public static final String CONFIG_CHANGEPWD = "密码修改";
    public static final String CHECK_UPDATE = "检测更新";
    public static final String USER_FEEDBACK = "用户反馈";
    public static final String ABOUT_US = "关于";

    private ListView configList;
    /**
     * Filled in initLayout; the adapter and the click switch both index this array by row
     * position.
     */
    private String[] configNames;
    protected PrivateMailConfig mailConfig;
    /**
     * Written by the check task in the background when the server reports an update and read by
     * the download task; it stays null until an update has been found.
     */
    private String downloadURL;

    /**
     * Submitted from the update row; each run replaces response, which onSuccess and the
     * negative-button handler read afterwards.
     */
    Task checkudpateTask = new Task() {
        private InitResponse response;

        // Counts the device as online only when an active network exists and reports itself
        // available; a null active network counts as offline.
        private boolean checkNetwork() {
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return (info != null && info.isAvailable());
        }

        @Override
        protected void onBegin() {
            startLoading("正在检测更新，请稍候...");
        }

        @Override
        protected int doBackground() throws Exception {
            int result = RESULT_SUCCESS;
            // When offline, the message goes through publishError and the task returns
            // RESULT_ERROR instead of throwing, so no request is sent.
            if (!checkNetwork()) {
                publishError(0, "您没有连接网络,请接入网络后重试");
                result = RESULT_ERROR;
            } else {
                //检测更新任务
                InitRequest form = new InitRequest();
                //获取当前应用的版本号并设置到form中提交到服务端
                PackageInfo packageInfo = getPackageManager().getPackageInfo(
                        getPackageName(), 0);
                // Sends the installed versionName so the server can compare it with its latest
                // build.
                form.setApkVersion(packageInfo.versionName);
                response = ServerManager.getManager(mContext).initEnvironment(form);
                // Only an update flag of exactly 1 fetches a download address; any other value
                // leaves downloadURL as it was.
                if (response.getIsUpdate() == 1) {
                    //获取下载的url地址
                    downloadURL = ServerManager.getManager(mContext).getDownloadUrl(response.getApkID());
                }
            }
            return result;
        }

        @Override
        protected void onSuccess() {
            stopLoading();
            // A flag of 1 shows the update dialog; any other value only reports that the app is
            // current.
            if (response.getIsUpdate() == 1) {
                String title = getString(R.string.update_title);
                String message = getString(R.string.update_message);
                String remarks = response.getRemarks();
                // Server remarks are appended only when they are non-null and non-empty.
                if (remarks != null && !"".equals(remarks)) {
                    message = message + "\n更新说明：" + remarks;
                }
                String positiveText = getString(R.string.update);
                String nagativeText = getString(R.string.later);
                // A forced update replaces the whole message, which drops any remarks, and turns
                // the negative button into exit.
                if (response.getIsForceUpdate() == 1) {
                    message = getString(R.string.force_update_message);
                    nagativeText = getString(R.string.exit);
                }
                new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Submits only if the task was never submitted or its last
                                        // run has finished, so repeated taps cannot start a second
                                        // download while one is running.
                                        if (!downloadAPKTask.isSubmited() || downloadAPKTask.isFinished()) {
                                            TaskManager.getManager().submit(downloadAPKTask);
                                        }
                                    }
                                })
                        .setNegativeButton(nagativeText,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // With a forced update, declining closes every activity
                                        // through closeAllActivity(true) instead of only the
                                        // dialog.
                                        if (response.getIsForceUpdate() == 1) {
                                            closeAllActivity(true);
                                        } else {
                                            dialog.dismiss();
                                        }
                                    }
                                }).show();
            } else {
                Toast.makeText(mContext, "当前程序已经是最新版本！", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onError(int error, String message) {
            stopLoading();
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onException(Exception e) {
            // Reports the exception text with publishError, the same path doBackground uses for
            // the offline case.
            e.printStackTrace();
            publishError(0, "出现错误:" + e.getMessage());
        }

    };

    /**
     * Started from the update dialog; filePath and fileName are set in doBackground and reused by
     * onSuccess to find the saved package.
     */
    Task downloadAPKTask = new Task() {
        private String filePath;
        private String fileName;

        @Override
        protected void onBegin() {
            // restart() is called first because this same task object is submitted again on each
            // confirm tap.
            restart();
            startLoading("下载中，请稍候...");
            // Making the dialog non-cancelable stops the back key from simply closing it, so the
            // key listener below decides what back does.
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    // Only a back-key press while the task is running is consumed and turned into
                    // a confirm dialog; any other key, or back when not running, returns false for
                    // default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        //如果当前正在下载,则提示用户确认是否要取消当前下载
                        if (downloadAPKTask.isRunning()) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle("提醒")
                                    .setMessage("文件正在下载中，您确定要取消下载吗？")
                                    .setPositiveButton("取消下载",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The read loop in doBackground checks isCanceled
                                                    // before each write and stops with RESULT_CANCELED.
                                                    downloadAPKTask.cancel();
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setNegativeButton("继续下载",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                            ret = true;
                        }
                    }
                    return ret;
                }
            });
        }

        @Override
        protected int doBackground() throws Exception {
            int result = RESULT_SUCCESS;
            filePath = mApplication.getRootPath();
            fileName = "safemail.apk";
            //通过服务器获取文件流和长度
            List objs = ServerManager.getManager(mContext).getDownloadFileInfo(downloadURL);
            InputStream is = (InputStream) objs.get(0);
            int length = Integer.parseInt(objs.get(1).toString());
            OutputStream os;
            // If the output file cannot be created, the input stream is closed here before
            // rethrowing, because the finally block below has not been entered yet.
            try {
                os = new FileOutputStream(filePath + "/" + fileName);
            } catch (Exception e) {
                is.close();
                throw e;
            }
            try {
                int readLen = 0;
                int current = 0;
                byte[] bs = new byte[4096];
                // Copies in 4096-byte chunks until read returns 0 or -1; current counts the bytes
                // written and is published with length for the percentage.
                while ((readLen = is.read(bs)) > 0) {
                    // Cancel is checked after a chunk is read but before it is written, so that
                    // chunk is dropped and the loop ends with RESULT_CANCELED.
                    if (this.isCanceled()) {
                        result = Task.RESULT_CANCELED;
                        break;
                    }
                    current += readLen;
                    os.write(bs, 0, readLen);
                    publishProgress(length, current);
                }
            } finally {
                // Runs on success, cancel and error alike, closing the input and flushing and
                // closing the output.
                is.close();
                os.flush();
                os.close();
            }
            return result;
        }

        @Override
        protected void onProgress(int total, int current) {
            // Multiplies in long to avoid int overflow: total 50,000,000 and current 25,000,000
            // give 2,500,000,000 / 50,000,000 = 50, while the int product would wrap; a total of
            // zero or less shows 0.
            int percent = total > 0 ? (int) (current * 100L / total) : 0;
            mLoadingDialog.setMessage("下载中，请稍候..." + percent + "%");
        }

        @Override
        protected void onSuccess() {
            stopLoading();
            Toast.makeText(mContext, "下载成功！", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Points the installer at the same path doBackground wrote, with the Android package
            // MIME type, so the system package installer opens it.
            intent.setDataAndType(Uri.fromFile(new File(filePath + "/" + fileName)),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        }

        @Override
        protected void onException(Exception e) {
            stopLoading();
            Toast.makeText(mContext, "下载出现错误！" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCanceled() {
            stopLoading();
            Toast.makeText(mContext, "下载已取消！", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.mail_config);
        initTitle("设置", "文件夹");
        configList = (ListView) this.findViewById(R.id.config_list);
        // ItemAdapter reads this array when initContent builds it, so initLayout must have filled
        // it first.
        configNames = new String[8];
        configNames[0] = CONFIG_SIGNATURE;
        configNames[1] = CERT_MANAGER;
        configNames[2] = CONFIG_CACHE;
        configNames[3] = CONFIG_PERSONAL;
        configNames[4] = CONFIG_CHANGEPWD;
        configNames[5] = CHECK_UPDATE;
        configNames[6] = USER_FEEDBACK;
        configNames[7] = ABOUT_US;
    }

    @Override
    protected void initContent() {
        super.initContent();
        configList.setAdapter(new ItemAdapter());
        configList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = null;
                // Positions follow configNames order; every row except 5 builds an intent for a
                // sub-screen, while 5 submits the update check and leaves intent null so nothing
                // is launched.
                switch (position) {
                    case 0:
                        intent = new Intent(mContext, ConfigSignatureActivity.class);
                        break;
                    case 1:
                        intent = new Intent(mContext, ConfigCertManagerActivity.class);
                        break;
                    case 2:
                        intent = new Intent(mContext, ConfigCacheActivity.class);
                        break;
                    case 3:
                        intent = new Intent(mContext, ConfigPersonalActivity.class);
                        break;
                    case 4:
                        intent = new Intent(mContext, ChangePasswordActivity.class);
                        break;
                    case 5:
                        // Same guard as the download task: submits only when never submitted or
                        // when the last run has finished.
                        if (!checkudpateTask.isSubmited() || checkudpateTask.isFinished()) {
                            TaskManager.getManager().submit(checkudpateTask);
                        }
                        break;
                    case 6:
                        intent = new Intent(mContext, ConfigFeedbackActivity.class);
                        break;
                    case 7:
                        intent = new Intent(mContext, ConfigAboutActivity.class);
                        break;
                }
                if (intent != null) {
                    startAnimActivity(intent, 1);
                }
            }

        });
    }

    /**
     * Renders each label with an arrow, reusing convertView when the list passes one back and
     * inflating config_item otherwise.
     */
    class ItemAdapter extends ArrayAdapter<String> {

        public ItemAdapter() {
            super(mContext, R.layout.config_item, configNames);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.config_item, null);
            }
            TextView text = (TextView) itemView.findViewById(R.id.config_name);
            text.setText(configNames[position]);
            ImageView arrows = (ImageView) itemView.findViewById(R.id.arrow_right);
            // The update row hides its arrow because tapping it runs a check instead of opening a
            // screen.
            if (CHECK_UPDATE.equals(text.getText())) {
                arrows.setVisibility(View.GONE);
            } else {
                arrows.setVisibility(View.VISIBLE);
            }
            return itemView;
        }

    }

    /**
     * Builds the config on the first call and returns the same object afterwards;
     * ConfigCacheActivity reads and saves the cache limit through it.
     */
    protected PrivateMailConfig GetPrivateMailConfig() {
        if (mailConfig == null) {
            mailConfig = new PrivateMailConfig(this);
        }
        return mailConfig;
    }

}
