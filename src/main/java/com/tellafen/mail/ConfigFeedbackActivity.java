/*
 * Collects a feedback title and body, checks that neither is empty, and sends them with the user's
 * email through ServerManager in a background Task. On success it shows a toast and calls
 * confirmQuit; on an exception it shows a busy-server toast and leaves the form filled so the user
 * can retry. The clear button empties both fields only after the user confirms in a dialog.
 */
package com.tellafen.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.FeedbackRequest;
import com.tellafen.mail.task.Task;
import com.tellafen.mail.task.TaskManager;
import com.tellafen.mail.ui.BottomButton;

public class ConfigFeedbackActivity extends ConfigActivity
{
    private EditText titleText;
    private EditText contentText;
    private BottomButton submitButton;
    private BottomButton clearButton;

    @Override
    protected void initLayout()
    {
        super.initLayout();
        setContentView(R.layout.config_feedback);
        initTitle("用户反馈", "设置");

        titleText = (EditText)findViewById(R.id.et_title);
        contentText = (EditText)findViewById(R.id.et_content);
        submitButton = (BottomButton)findViewById(R.id.bt_confirm);
        clearButton = (BottomButton)findViewById(R.id.bt_clear);

    }

    @Override
    protected void initContent()
    {
        super.initContent();

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Validation runs on the click, before any task is submitted, so an empty title or
                // body never reaches the server.
                if (checkForm())
                {
                    TaskManager.getManager().submit(new Task()
                    {

                        @Override
                        protected void onBegin()
                        {
                            startLoading("正在发送反馈，请稍候...");
                        }

                        @Override
                        protected int doBackground()
                            throws Exception
                        {
                            // The fields are read inside doBackground, so the request holds the
                            // text as it is when the task runs, not when the button was pressed.
                            final FeedbackRequest form = new FeedbackRequest();
                            form.setTitle(titleText.getText().toString());
                            form.setContent(contentText.getText().toString());
                            // The sender is taken from the logged-in user's context rather than
                            // typed in the form.
                            form.setUserEmail(mApplication.getUserContext().getEmail());
                            ServerManager.getManager(mContext).sendFeedback(form);
                            return RESULT_SUCCESS;
                        }

                        @Override
                        protected void onSuccess()
                        {
                            stopLoading();
                            Toast.makeText(getApplicationContext(), "发送成功！感谢您的反馈！", Toast.LENGTH_SHORT).show();
                            // Leaves the screen only after a successful send.
                            confirmQuit();
                        }

                        @Override
                        protected void onException(Exception e)
                        {
                            // The typed text is kept on failure, so the user can press submit
                            // again.
                            stopLoading();
                            Toast.makeText(getApplicationContext(), "服务器繁忙，请稍候再试", Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Only the positive button clears; the negative button just closes the dialog.
                new AlertDialog.Builder(mContext)
                    .setTitle("提示")
                    .setMessage("您确定要清空输入的所有内容吗？")
                    .setPositiveButton("确定",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            titleText.setText("");
                            contentText.setText("");
                        }

                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
        });
    }

    /**
     * Returns false at the first empty field and moves focus there, checking the title before the
     * body; with both empty, only the title toast shows. Only an exactly empty string is rejected,
     * so a title of spaces passes.
     */
    private boolean checkForm()
    {
        String title = titleText.getText().toString();
        if (title == null || "".equals(title))
        {
            Toast.makeText(this, "请填写反馈标题", Toast.LENGTH_LONG).show();
            titleText.requestFocus();
            return false;
        }
        String content = contentText.getText().toString();
        if (content == null || "".equals(content))
        {
            Toast.makeText(this, "请填写反馈内容", Toast.LENGTH_LONG).show();
            contentText.requestFocus();
            return false;
        }
        return true;
    }
}
