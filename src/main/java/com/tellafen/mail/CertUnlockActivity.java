/*
 * Unlocks a locked certificate once the user proves their identity. Name, ID card and phone are
 * validated, a server request sends an SMS code and may return a security question, and a reset
 * task then confirms the code with the server and unlocks the certificate locally. Three Tasks
 * share the activity's fields. getCheckCodeTask stores the identity it sent in the code* fields,
 * recountTask runs a 60-second cooldown on the re-request button, and resetTask combines certCN
 * from the intent with that stored identity. The focus listeners and buttons call the check
 * methods, which both validate the input and copy the text into the fields that the tasks read.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetUnlockCodeRequest;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.util.CertManager;
import com.tellafen.mail.util.RegexUtil;
import com.tellafen.mail.util.StringUtil;

public class CertUnlockActivity extends BaseActivity {
    private EditText nameText;
    private EditText idCardText;
    private EditText phoneText;
    private EditText checkCodeText;
    private TextView deviceText;
    private TextView nameMsg;
    private TextView idCardMsg;
    private TextView phoneMsg;
    private TextView checkCodeMsg;
    private ImageView nameImage;
    private ImageView idCardImage;
    private ImageView phoneImage;
    private ImageView checkcodeImage;
    private RelativeLayout checkCodeLayout;
    private Button getCodeButton;
    private Button resetButton;
    private Button regetCodeButton;

    /**
     * These four fields are written only by the check methods, so the requests send whatever the last
     * check read from the text boxes; the local unlock uses the identity sent with the last code.
     */
    private String fullName;
    private String idCard;
    private String phoneNumber;
    private String checkCode;

    /**
     * Assigned only after getUnlockCode returns without throwing, so a failed request leaves the
     * identity from the previous successful request in place. They are null until the first
     * success.
     */
    private String codeFullName;
    private String codeIdCard;
    private String codePhoneNumber;

    /**
     * Both come from the launching intent. certCN selects the certificate for doUnlock, and certGN
     * is only displayed in deviceText.
     */
    private String certCN;
    private String certGN;
    /**
     * question holds the server's reply to the code request, and a non-empty value stops the reset
     * button from submitting. answer is sent to unlockCert together with the code.
     */
    private String question;
    private String answer;

    /**
     * Built once in initTasks, which onCreate calls after initContent. The listeners read these
     * fields only when clicked, by which time they are set.
     */
    private Task getCheckCodeTask;
    private Task recountTask;
    private Task resetTask;

    /**
     * Created lazily on the first reset, inside the background work of resetTask.
     */
    private CertManager certManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        initContent();
        initTasks();
        initTitle("重置密码", "返回");
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.cert_unlock);

        nameText = (EditText) findViewById(R.id.et_name);
        idCardText = (EditText) findViewById(R.id.et_idcard);
        phoneText = (EditText) findViewById(R.id.et_phone);
        checkCodeText = (EditText) findViewById(R.id.et_checkcode);
        deviceText = (TextView) findViewById(R.id.tv_device);
        nameMsg = (TextView) findViewById(R.id.tv_namemsg);
        idCardMsg = (TextView) findViewById(R.id.tv_idcardmsg);
        phoneMsg = (TextView) findViewById(R.id.tv_phonemsg);
        checkCodeMsg = (TextView) findViewById(R.id.tv_codemsg);
        nameImage = (ImageView) findViewById(R.id.iv_name);
        idCardImage = (ImageView) findViewById(R.id.iv_idcard);
        phoneImage = (ImageView) findViewById(R.id.iv_phone);
        checkcodeImage = (ImageView) findViewById(R.id.iv_checkcode);
        checkCodeLayout = (RelativeLayout) findViewById(R.id.layout_checkcode);
        getCodeButton = (Button) findViewById(R.id.bt_getcode);
        resetButton = (Button) findViewById(R.id.bt_reset);
        regetCodeButton = (Button) findViewById(R.id.bt_regetcode);
    }

    @Override
    protected void initContent() {
        super.initContent();
        certCN = getIntent().getStringExtra("certCN");
        certGN = getIntent().getStringExtra("certGN");
        deviceText.setText(String.format(getResources().getString(R.string.alert_certname), certGN));
        // Each field follows the same pattern. On focus it shows a blue hint (no error image). On
        // blur it validates again and, if the input is valid, hides the message and shows the pass
        // icon. Invalid input keeps the red error that the check method set.
        nameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showMessage(nameMsg, "请填写您的真实姓名", null);
                    nameImage.setImageResource(R.drawable.icon_name_focused);
                } else {
                    if (checkFullName()) {
                        nameImage.setImageResource(R.drawable.icon_pass);
                        nameMsg.setVisibility(View.GONE);
                    }
                }
            }
        });
        idCardText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showMessage(idCardMsg, "身份证号用于找回您的邮箱时使用，请正确填写", null);
                    idCardImage.setImageResource(R.drawable.icon_idcard_focused);
                } else {
                    if (checkIdCard()) {
                        idCardImage.setImageResource(R.drawable.icon_pass);
                        idCardMsg.setVisibility(View.GONE);
                    }
                }
            }
        });
        phoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showMessage(phoneMsg, "请输入您常用的手机号码", null);
                    phoneImage.setImageResource(R.drawable.icon_phone_focused);
                } else {
                    if (checkPhoneNumber()) {
                        phoneImage.setImageResource(R.drawable.icon_pass);
                        phoneMsg.setVisibility(View.GONE);
                    }
                }
            }
        });
        checkCodeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showMessage(checkCodeMsg, "请输入您手机收到的验证码", null);
                    checkcodeImage.setImageResource(R.drawable.icon_phone_focused);
                } else {
                    if (checkCode()) {
                        checkcodeImage.setImageResource(R.drawable.icon_pass);
                        checkCodeMsg.setVisibility(View.GONE);
                    }
                }
            }
        });
        // All three checks run even after one fails, so every invalid field shows its error at
        // once. Each message is hidden first, so a field that is now valid loses its old text
        // while an invalid one shows it again.
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean result = true;
                nameMsg.setVisibility(View.GONE);
                if (!checkFullName()) {
                    result = false;
                }
                idCardMsg.setVisibility(View.GONE);
                if (!checkIdCard()) {
                    result = false;
                }
                phoneMsg.setVisibility(View.GONE);
                if (!checkPhoneNumber()) {
                    result = false;
                }
                if (result) {
                    TaskManager.getManager().trySubmitIfNotRunning(getCheckCodeTask);
                }
            }
        });
        // Same validation and task as getCodeButton. It becomes usable again when recountTask's
        // countdown finishes.
        regetCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean result = true;
                nameMsg.setVisibility(View.GONE);
                if (!checkFullName()) {
                    result = false;
                }
                idCardMsg.setVisibility(View.GONE);
                if (!checkIdCard()) {
                    result = false;
                }
                phoneMsg.setVisibility(View.GONE);
                if (!checkPhoneNumber()) {
                    result = false;
                }
                if (result) {
                    TaskManager.getManager().trySubmitIfNotRunning(getCheckCodeTask);
                }
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCodeMsg.setVisibility(View.GONE);
                if (checkCode()) {
                    // The reset is submitted only when the server returned no security question.
                    // Otherwise the user is told to answer it, and nothing is sent.
                    if (StringUtil.isNullOrEmpty(question)) {
                        TaskManager.getManager().trySubmitIfNotRunning(resetTask);
                    } else {
                        Toast.makeText(mContext, "请回答密保问题",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    private void initTasks() {
        getCheckCodeTask = new Task() {
            @Override
            protected int doBackground() throws Exception {
                // Copies the fields into locals before the network call, so the code* snapshot
                // matches exactly what was sent, even if a check method rewrites the fields while
                // the request runs.
                String name = fullName;
                String card = idCard;
                String phone = phoneNumber;
                GetUnlockCodeRequest form = new GetUnlockCodeRequest();
                form.setFullName(name);
                form.setIdentityCard(card);
                form.setPhoneNumber(phone);
                // If this call throws, the snapshot lines below are skipped and onException runs,
                // so the code* fields only ever describe a request that succeeded.
                question = ServerManager.getManager(mContext).getUnlockCode(form);
                codeFullName = name;
                codeIdCard = card;
                codePhoneNumber = phone;
                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess() {
                super.onSuccess();
                // Hides the first button and reveals the code area. This is the only place that
                // makes checkCodeLayout visible, which is what lets checkCode() pass. The cooldown
                // starts at once.
                phoneImage.setImageResource(R.drawable.icon_pass);
                phoneMsg.setVisibility(View.GONE);
                getCodeButton.setVisibility(View.GONE);
                checkCodeLayout.setVisibility(View.VISIBLE);
                TaskManager.getManager().submit(recountTask);
            }

            @Override
            protected void onException(Exception e) {
                super.onException(e);
                // The server's error text appears in red under the phone field, because an image
                // is passed.
                showMessage(phoneMsg, e.getMessage(), phoneImage);
            }
        };
        recountTask = new Task() {
            @Override
            protected void onBegin() {
                super.onBegin();
                regetCodeButton.setEnabled(false);
                regetCodeButton.setText("重新获取(60)");
            }

            // Counts down from 60 to 1, publishing one value per second, so the button is disabled
            // for about 60 s. On cancel it stops early and returns RESULT_CANCELED.
            @Override
            protected int doBackground() throws Exception {
                int result = RESULT_SUCCESS;
                int i = 60;
                while (i > 0) {
                    if (isCanceled()) {
                        result = Task.RESULT_CANCELED;
                        break;
                    }
                    publishProgress(i, 1);
                    Thread.sleep(1000);
                    i--;
                }
                return result;
            }

            @Override
            protected void onProgress(int progress, int step) {
                super.onProgress(progress, step);
                // For example, the value 42 from publishProgress turns the label into "重新获取(42)".
                regetCodeButton.setText("重新获取(" + progress + ")");
            }

            @Override
            protected void onSuccess() {
                super.onSuccess();
                // Re-enables the button and drops the number from its label, so a new code can be
                // requested.
                regetCodeButton.setEnabled(true);
                regetCodeButton.setText("重新获取");
            }
        };
        resetTask = new Task() {
            @Override
            protected void onBegin() {
                super.onBegin();
                startLoading("处理中，请稍候...");
            }

            @Override
            protected int doBackground() throws Exception {
                // The server-side unlock runs first. If it throws, the local doUnlock is never
                // reached.
                ServerManager.getManager(mContext).unlockCert(checkCode, answer);
                if (certManager == null) {
                    certManager = new CertManager(mContext);
                }
                // Uses the identity from the last successful code request, not the current
                // contents of the text boxes.
                certManager.doUnlock(certCN, codeFullName, codePhoneNumber, codeIdCard);
                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess() {
                // The success screen opens, and finish() removes this form, so going back does not
                // return to it.
                Intent intent = new Intent(mContext, UnlockSuccessActivity.class);
                startAnimActivity(intent, 1);
                stopLoading();
                finish();
            }

            @Override
            protected void onException(Exception e) {
                stopLoading();
                // Exceptions are routed in order. The exact verification-failed message from the
                // server becomes a red hint under the code field, an OnlineException shows its
                // detail message, and anything else shows its plain message.
                if ("验证不通过".equals(e.getMessage())) {
                    showMessage(checkCodeMsg, "验证码不正确，请重新输入", checkcodeImage);
                } else if(e instanceof OnlineException){
                    OnlineException ex = (OnlineException)e;
                    showErrorTip(ex.getDetailMessage());
                }else {
                    showErrorTip(e.getMessage());
                }
            }
        };
    }

    /**
     * The text is copied into fullName before it is validated, so the field can hold invalid input
     * after a failed check. Empty input and input that fails the pattern get different red
     * messages. checkIdCard and checkPhoneNumber follow the same pattern.
     */
    private boolean checkFullName() {
        boolean result = false;
        fullName = nameText.getText().toString();
        if (StringUtil.isNullOrEmpty(fullName)) {
            showMessage(nameMsg, "请输入您的姓名", nameImage);
        } else if (!RegexUtil.checkFullName(fullName)) {
            showMessage(nameMsg, "姓名只能由25位以内的中文字符，或50位以内的英文字符组成", nameImage);
        } else {
            result = true;
        }
        return result;
    }

    private boolean checkIdCard() {
        boolean result = false;
        idCard = idCardText.getText().toString();
        if (StringUtil.isNullOrEmpty(idCard)) {
            showMessage(idCardMsg, "请输入您的身份证号码", idCardImage);
        } else if (!RegexUtil.checkIdentityCard(idCard)) {
            showMessage(idCardMsg, "请输入正确的身份证号码", idCardImage);
        } else {
            result = true;
        }
        return result;
    }

    private boolean checkPhoneNumber() {
        boolean result = false;
        phoneNumber = phoneText.getText().toString();
        if (StringUtil.isNullOrEmpty(phoneNumber)) {
            showMessage(phoneMsg, "请输入您的手机号码", phoneImage);
        } else if (!RegexUtil.checkMobile(phoneNumber)) {
            showMessage(phoneMsg, "手机号码格式不正确，请重新输入", phoneImage);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Until the code area is visible, this fails with a prompt to request a code first, and
     * checkCode is not read. After that, any non-empty text passes, with no format check.
     */
    private boolean checkCode() {
        boolean result = false;
        if (checkCodeLayout.getVisibility() != View.VISIBLE) {
            showMessage(checkCodeMsg, "请先获取验证码", checkcodeImage);
        } else {
            checkCode = checkCodeText.getText().toString();
            if (StringUtil.isNullOrEmpty(checkCode)) {
                showMessage(checkCodeMsg, "请输入验证码", checkcodeImage);
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * A non-null errorImage marks an error: the image is set to icon_invalid and the text turns
     * opaque red (ARGB 0xffff0000). Null means a hint, shown in text_blue. An empty or null
     * message keeps the view's previous text but still makes it visible.
     */
    private void showMessage(TextView targetMsg, String message, ImageView errorImage) {
        targetMsg.setVisibility(View.VISIBLE);
        if (!StringUtil.isNullOrEmpty(message)) {
            targetMsg.setText(message);
        }
        if (errorImage != null) {
            errorImage.setImageResource(R.drawable.icon_invalid);
            targetMsg.setTextColor(0xffff0000);
        } else {
            targetMsg.setTextColor(getResources().getColor(R.color.text_blue));
        }
    }
}
