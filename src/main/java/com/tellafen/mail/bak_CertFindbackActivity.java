/*
 * Runs a four-page wizard for getting protected certificates back from the server. The start page
 * checks the account and whether it has protected certificates. The validate page requests a code,
 * counts down 60 seconds and exchanges the code for the list of protected certificate names. The
 * download page lists those names against the local signing certificates and saves a chosen one as
 * a keystore file, and the result page shows a message. Pages share data only through the outer
 * fields userName, protectedCerts and resultMessage, so each page needs the earlier ones to have
 * set them; every server call runs in a Task submitted to TaskManager.
 */
package com.tellafen.mail;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetBackCertRequest;
import com.tellafen.mail.server.request.GetUserCertRequest;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.RegexUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class bak_CertFindbackActivity extends BaseFragmentActivity
{
    /**
     * Names of the protected certificates returned for the entered code. Set on the validate page
     * and read when the download page builds its rows.
     */
    private List<String> protectedCerts;
    /**
     * Account entered on the start page. The validate page sends it with both the code request and
     * the certificate request.
     */
    private String userName;
    /**
     * Text shown by the result page. It is set just before each change to RESULT.
     */
    private String resultMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initLayout();
        initContent();
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();
        setContentView(R.layout.protect);
        initTitle("证书找回", "返回");
        confirmQuit = true;
        animationQuit = false;
        confirmQuitMessage = "是否退出证书找回?";
    }

    @Override
    protected void initContent()
    {
        super.initContent();

        // Starts at the first page. START has no branch of its own in getFragment and is served by
        // its fallback.
        currentIndex = 0;
        initFragmentPage("START");
    }

    @Override
    protected BaseFragment getFragment(String pageTag)
    {
        // Builds a new fragment for each tag. Any tag other than VALIDATE, LIST_CERT or RESULT,
        // including START or an unknown tag, yields a StartFragment.
        return "VALIDATE".equals(pageTag) ? new ValidateFragment() : "LIST_CERT".equals(pageTag) ? new DownloadCertFragment()
                : "RESULT".equals(pageTag) ? new ResultFragment() : new StartFragment();
    }

    /**
     * First page: reads the account, checks its form locally, then asks the server whether it
     * exists and is protected, and routes to VALIDATE or RESULT.
     */
    class StartFragment extends BaseFragmentActivity.BaseFragment
    {
        private View mMainView;
        private EditText mUserNameText;
        boolean singleLine = true;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            mMainView = inflater.inflate(R.layout.findback_start, container, false);
            mUserNameText = (EditText) mMainView.findViewById(R.id.et_username);
            mErrorMessageText = (TextView) mMainView.findViewById(R.id.tv_error_message);
            return mMainView;
        }

        @Override
        public void nextPage()
        {
            super.nextPage();
            //输入安全邮账号

            userName = mUserNameText.getText().toString();
            // Both checks stop before any server call, so a blank or badly formed address never
            // reaches the network.
            if (userName == null || "".equals(userName))
            {
                showErrorMessage("安全邮账号不能为空！");
                return;
            }

            //判断邮箱格式是否正确
            if (!RegexUtil.checkEmail(userName))
            {
                showErrorMessage("安全邮账号格式不正确！");
                return;
            }

            TaskManager.getManager().submit(new Task()
            {
                // Written in doBackground and read in onSuccess, so these live on the task rather
                // than as locals.
                int isRepeated = 0;
                int isProtected = 0;
                @Override
                protected void onBegin()
                {
                    super.onBegin();
                    startLoading("验证中，请稍候...");
                    hideErrorMessage();
                }
                @Override
                protected int doBackground() throws Exception
                {
                    isRepeated = ServerManager.getManager(mContext).checkUserRepeated(userName);
                    // checkUserRepeated returns a code. 2 and 0 end the task with RESULT_ERROR and
                    // a message for the user; any other value goes on to the protection check.
                    if (isRepeated == 2) {
                        publishError(0, "您输入的域名有误，请重新输入");
                        return RESULT_ERROR;
                    } else if (isRepeated == 0) {
                        publishError(0, "您输入的账号不存在，请重新输入");
                        return RESULT_ERROR;
                    }
                    //判断用户是否有保护的证书
                    isProtected = ServerManager.getManager(mContext).checkUserProtected(userName);
                    return RESULT_SUCCESS;
                }
                @Override
                protected void onSuccess()
                {
                    stopLoading();
                    //判断是否保护证书，保护-->下一步
                    if(isProtected ==1){
                        changePage("VALIDATE", 1);
                    }else {
                        resultMessage = "您还没有保护的证书";
                        changePage("RESULT", 1);
                    }
                }
                @Override
                protected void onError(int errorCode, String errorMessage)
                {
                    stopLoading();
                    showErrorMessage(errorMessage);
                    // Puts focus back on the account field so the user can correct the entry.
                    mUserNameText.requestFocus();
                }
                @Override
                protected void onException(Exception ex)
                {
                    stopLoading();
                    showErrorMessage("无法连接服务器，请稍后再试");
                }
            });
        }

        @Override
        public void onClick(View v)
        {
            super.onClick(v);
            switch (v.getId())
            {
                // Back on the first page leaves the whole activity.
                case R.id.bt_back:
                    finish();

                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Second page: requests a validation code for userName and shows a 60-second countdown before
     * offering retry. It then exchanges the entered code for the protected certificate names.
     */
    class ValidateFragment extends BaseFragmentActivity.BaseFragment
    {
        private Button mRetryButton;
        private EditText mValidatorText;
        private String validator;
        private TextView mTimerText;
        private RelativeLayout mTimerLayout;
        private Task recountTask;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            mMainView = inflater.inflate(R.layout.findback_validate, container, false);
            mTimerText = (TextView) mMainView.findViewById(R.id.tv_timer);
            mTimerLayout = (RelativeLayout) mMainView.findViewById(R.id.ll_timer);
            mErrorMessageText = (TextView) mMainView.findViewById(R.id.tv_error_message);
            mRetryButton = (Button) mMainView.findViewById(R.id.bt_retry);
            mValidatorText = (EditText) mMainView.findViewById(R.id.et_validator);

            // Requesting the code while building the view means a new code and countdown start
            // every time this page is created; reloadPage does the same.
            getValidator();

            return mMainView;
        }


        @Override
        public void reloadPage()
        {
            super.reloadPage();
            getValidator();
        }

        @Override
        public void nextPage()
        {
            super.nextPage();

            validator = mValidatorText.getText().toString();

            // An empty code only shows an error and submits nothing.
            if (validator == null || "".equals(validator))
            {
                showErrorMessage("验证码不能为空");

            }
            else
            {
                TaskManager.getManager().submit(new Task()
                {

                    @Override
                    protected void onBegin()
                    {
                        super.onBegin();
                        startLoading("验证中，请稍候...");
                    }

                    @Override
                    protected int doBackground() throws Exception
                    {

                        GetBackCertRequest form = new GetBackCertRequest();

                        form.setUserName(userName);
                        form.setValidateCode(validator);

                        // Stored on the outer activity so the download page can read it after the
                        // page change.
                        protectedCerts = ServerManager.getManager(mContext).getBackCert(form);

                        return RESULT_SUCCESS;
                    }

                    @Override
                    protected void onSuccess()
                    {
                        stopLoading();

                        // A null or empty list is treated as nothing to get back and routes to the
                        // result page.
                        if(protectedCerts != null && protectedCerts.size() > 0){
                            //可以找回
                            changePage("LIST_CERT", 1);
                        }else {
                            resultMessage = "您还没有保护的证书";
                            changePage("RESULT", 1);
                        }
                    }

                    @Override
                    protected void onException(Exception ex)
                    {
                        stopLoading();

                        showErrorMessage(ex.getMessage());

                        ex.printStackTrace();
                    }
                });
            }
        }

        @Override
        public void onClick(View v)
        {
            super.onClick(v);

            switch (v.getId()){
                case R.id.bt_retry:
                    getValidator();
                    break;
                default:
                    break;
            }
        }

        /**
         * Submits the code request and starts the countdown at once, without waiting for the
         * request to finish. If the request throws, onException stops the countdown and brings
         * back the retry button so the user can ask for a new code.
         */
        public void getValidator(){
            TaskManager.getManager().submit(new Task()
            {
                @Override
                protected int doBackground() throws Exception
                {
                    ServerManager.getManager(mContext).getValidateCode(userName);
                    return RESULT_SUCCESS;
                }

                @Override
                protected void onException(Exception ex)
                {
                    if (recountTask != null)
                    {
                        recountTask.cancel();
                        recountTask = null;
                    }

                    mTimerLayout.setVisibility(View.GONE);
                    mRetryButton.setVisibility(View.VISIBLE);

                    showErrorMessage(ex.getMessage());

                    ex.printStackTrace();
                }
            });

            startTimer();
        }

        public void startTimer()
        {
            // Cancelling any running countdown first keeps a single timer driving the shared timer
            // views when retry or reload is used.
            if (recountTask != null)
            {
                recountTask.cancel();
            }
            recountTask = new Task()
            {
                @Override
                protected void onBegin()
                {
                    super.onBegin();
                    hideErrorMessage();
                    mTimerLayout.setVisibility(View.VISIBLE);
                    mRetryButton.setVisibility(View.GONE);
                    // Set here so the label shows the starting value before the first progress
                    // update arrives.
                    mTimerText.setText("60");

                }

                @Override
                protected int doBackground() throws Exception
                {
                    int result = RESULT_SUCCESS;
                    int recount = 60;
                    // Publishes 60, 59 and so on down to 1, sleeping one second after each, so a
                    // full run takes about 60 seconds. Cancellation is checked once per tick,
                    // before the value is shown.
                    while (recount > 0)
                    {
                        if (isCanceled())
                        {
                            result = Task.RESULT_CANCELED;
                            break;
                        }
                        // The current count goes to onProgress as its progress value and becomes
                        // the label text.
                        publishProgress(recount, 1);
                        Thread.sleep(1000);
                        recount--;
                    }

                    return result;
                }

                @Override
                protected void onProgress(int progress, int extra)
                {
                    super.onProgress(progress, extra);
                    //更新countdown
                    mTimerText.setText("" + progress);
                }

                @Override
                protected void onSuccess()
                {

                    // After the countdown, hides the timer and shows the retry button so another
                    // code can be requested.
                    super.onSuccess();
                    hideErrorMessage();
                    mTimerLayout.setVisibility(View.GONE);
                    mRetryButton.setVisibility(View.VISIBLE);

                }
            };
            TaskManager.getManager().submit(recountTask);
        }

        @Override
        public void prevPage()
        {
            super.prevPage();
            // Going back stops the countdown and drops the reference, so a later visit starts a
            // fresh timer.
            if (recountTask != null) {
                recountTask.cancel();
                recountTask = null;
            }
        }
    }

    /**
     * Third page: compares the protected certificate names with the local signing certificates and
     * lets the user download any that are missing.
     */
    class DownloadCertFragment extends BaseFragmentActivity.BaseFragment
    {

        private List<String> localCerts;
        private TableLayout userCertTable;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            mMainView = inflater.inflate(R.layout.findback_download, container, false);
            mErrorMessageText = (TextView) mMainView.findViewById(R.id.tv_error_message);
            initView();

            return mMainView;
        }

        /**
         * Builds localCerts from the given names of the device's signing certificates. It then
         * adds one row per protected certificate and marks a row local when its name is in that
         * list.
         */
        private void initView()
        {
            try {
                //获取本地所有的证书 名称
                localCerts = new ArrayList<String>();
                ProviderManager pm = ProviderManager.Factory.getInstance(mContext);
                // The provider manager is configured and initialized only when it is not yet
                // initialized; reset runs every time before the certificates are counted.
                if (!pm.isInited())
                {
                    CryptoConfig cc = CryptoConfigFactory.getInstance(mContext).createFromAssistor(mContext);
                    Log.d("CryptoConfig", cc.toString());
                    pm.addProvidersFromConfig(cc);
                    pm.initialize();
                }
                pm.reset();

                //签名证书数量
                int certCount = pm.getSignCertCount();
                for (int i = 0; i < certCount; i++)
                {
                    String cn = pm.getSignCert(i).getSubjectDN().getItem("GIVENNAME", 0);

                    localCerts.add(cn);
                }

            } catch (Exception e)
            {
                showErrorMessage("本地证书加载失败！"+e.getMessage());
                e.printStackTrace();
            }


            try
            {
                //加载证书
                int size = protectedCerts.size();

                userCertTable = (TableLayout) mMainView.findViewById(R.id.tl_usercerts);
                for (int i = 0; i < size; i++)
                {
                    DownloadTableRow row = new DownloadTableRow(mContext);
                    row.setCertCN(protectedCerts.get(i));
                    // Matching is by exact string equality. For example, protected [A, B] with
                    // local [B] gives an enabled blue row for A and a grey, disabled row for B.
                    if (localCerts.contains(protectedCerts.get(i)))
                    {
                        row.setDownloaded(true);
                    }
                    else
                    {
                        row.setDownloaded(false);
                    }

                    userCertTable.addView(row);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }

        @Override
        public void onClick(View v)
        {
            super.onClick(v);
            switch (v.getId())
            {
                // The finish button closes the activity from the download page.
                case R.id.bt_finish:
                    finish();

                    break;
                default:
                    break;
            }
        }

        /**
         * One table row holding a certificate name and a button that downloads that certificate.
         * The button is disabled once the certificate is local.
         */
        class DownloadTableRow extends TableRow implements View.OnClickListener
        {
            private boolean isDownloaded;
            private TextView mCertCNText;
            private Button mOpeartionButton;
            private String certCN;

            public DownloadTableRow(Context context)
            {
                super(context);
                initView();
            }

            public void initView()
            {

                TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams();
                tableParams.width = TableLayout.LayoutParams.MATCH_PARENT;
                tableParams.height = TableLayout.LayoutParams.WRAP_CONTENT;

                setLayoutParams(tableParams);
                // Both children have width 0 and weights 8 and 2 out of a sum of 10, so the name
                // takes 80% of the row width and the button 20%.
                setWeightSum(10f);

                mCertCNText = new TextView(mContext);
                TableRow.LayoutParams textViewParams = new TableRow.LayoutParams();
                textViewParams.width = 0;
                textViewParams.height = TableRow.LayoutParams.WRAP_CONTENT;
                textViewParams.weight = 8f;
                textViewParams.gravity = Gravity.CENTER_VERTICAL;
                mCertCNText.setLayoutParams(textViewParams);
                mCertCNText.setTextSize(16);

                addView(mCertCNText);

                mOpeartionButton = new Button(mContext);
                TableRow.LayoutParams buttonParams = new TableRow.LayoutParams();
                buttonParams.width = 0;
                buttonParams.height = TableRow.LayoutParams.WRAP_CONTENT;
                buttonParams.weight = 2f;

                mOpeartionButton.setLayoutParams(buttonParams);
                mOpeartionButton.setText("找回");
                mOpeartionButton.setOnClickListener(this);

                addView(mOpeartionButton);

            }

            public String getCertCN()
            {
                return certCN;
            }

            public void setCertCN(String userName)
            {
                this.certCN = userName;
            }

            /**
             * updateView reads certCN, so setCertCN must be called before this, as initView does.
             */
            public void setDownloaded(boolean downloaded)
            {
                isDownloaded = downloaded;

                updateView();
            }

            public void updateView()
            {
                if (isDownloaded)
                {
                    mCertCNText.setText(certCN + "(本地证书)");
                    mCertCNText.setTextColor(Color.GRAY);
                    mOpeartionButton.setEnabled(false);
                }
                else
                {
                    mCertCNText.setText(certCN+"(已保护)");
                    mCertCNText.setTextColor(Color.BLUE);
                    mOpeartionButton.setEnabled(true);
                }
            }

            @Override
            public void onClick(View view)
            {
                // A single shared task serves every row, so the clicked row is handed over through
                // currentRow before the task is submitted.
                currentRow = this;
                hideErrorMessage();
                TaskManager.getManager().trySubmitIfNotRunning(downloadCertTask);
            }
        }

        private DownloadTableRow currentRow;
        /**
         * Downloads the keystore for the row captured at its start, writes it under the app root
         * path and marks that row local on success.
         */
        Task downloadCertTask = new Task()
        {
            private DownloadTableRow row;

            @Override
            protected int doBackground() throws Exception
            {
                // Copies currentRow at the start so onSuccess marks the row that was downloaded,
                // even if another row is clicked later.
                row = currentRow;
                GetUserCertRequest form = new GetUserCertRequest();

                form.setCertCN(row.getCertCN());
                form.setDownloadUsage(1);

                App appliction = (App) getApplicationContext();
                String targetPath = appliction.getRootPath();
                // For a certificate named abc, the file is written to the app root path as
                // abc.keystore.
                String targetFileName = row.getCertCN() + ".keystore";

                InputStream is = null;
                List temp = ServerManager.getManager(mContext).getUserCert(form);
                is = (InputStream) temp.get(0);

                OutputStream os = null;
                boolean completed = false;

                try
                {
                    os = new FileOutputStream(targetPath + "/" + targetFileName);
                    byte[] buffer = new byte[4 * 1024];
                    int length = 0;
                    // read returns -1 at end of stream, which ends the loop. Data is copied in 4
                    // KB chunks, and cancellation is checked before each chunk is written.
                    while ((length = is.read(buffer)) > 0)
                    {
                        if (isCanceled())
                        {
                            // Returning here skips setting completed, so the finally block deletes
                            // the partial file.
                            return Task.RESULT_CANCELED;
                        }

                        os.write(buffer, 0, length);
                    }
                    completed = true;
                }
                finally
                {
                    //关闭输入输出流
                    try
                    {
                        is.close();
                    }
                    finally
                    {
                        if (os != null)
                        {
                            try
                            {
                                os.flush();
                                os.close();
                            }
                            finally
                            {
                                // completed is false after a cancel or any exception during the
                                // copy, so no half-written keystore is left behind.
                                if (!completed)
                                {
                                    new File(targetPath + "/" + targetFileName).delete();
                                }
                            }
                        }
                    }

                }

                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess()
            {
                Toast.makeText(mContext, "证书找回成功！", Toast.LENGTH_LONG).show();

                // Marks the row local, which greys it and disables its button.
                row.setDownloaded(true);

                //清空缓存
                ((App) getApplicationContext()).setDomainMap(null);

            }

            @Override
            protected void onException(Exception ex)
            {

                // Shows the exception's own message on the page; the row stays enabled for another
                // try.
                showErrorMessage(ex.getMessage());
            }
        };
    }


    /**
     * Last page: shows resultMessage and closes the activity on finish.
     */
    class ResultFragment extends BaseFragmentActivity.BaseFragment {
        private View mMainView;
        private TextView resultText;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mMainView = inflater.inflate(R.layout.findback_result, container, false);
            resultText = (TextView) mMainView.findViewById(R.id.tv_result);
            // Shows whichever message the previous page set before routing here.
            resultText.setText(resultMessage);
            return mMainView;
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            switch (v.getId()) {
                case R.id.bt_finish:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

}
