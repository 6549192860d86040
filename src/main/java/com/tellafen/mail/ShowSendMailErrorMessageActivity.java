/*
 * Shows the result of sending a mail. Success or failure is decided from the send-error text
 * stored in PrivateMailConfig, not from the intent. initContent relies on the views and the type
 * extra bound in initLayout, so it must run after it. On success it shows the encryption note only
 * when the isEncrypt extra is true and lists at most four recipients from the comma-separated
 * users extra. For types 2, 3 and 4 it also broadcasts a reply/forward success action carrying
 * that type. On failure it shows the failure image and text, and in both cases the close button
 * finishes the activity.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.util.StringUtil;

public class ShowSendMailErrorMessageActivity extends MailBaseActivity {
    private TextView messageText;
    private Button exitButton;
    private TextView usersText;
    private TextView show_users;
    /**
     * Recipients split from the users extra; formatUsers overwrites it with the same split.
     */
    private String[] usersArray;
    private ImageView sendMailImg;
    private String sendType;

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.send_mail_error);
        messageText = (TextView) findViewById(R.id.send_mail_message);
        usersText = (TextView) findViewById(R.id.tv_users);
        show_users = (TextView) findViewById(R.id.users);
        exitButton = (Button) findViewById(R.id.closeButton);
        sendMailImg = (ImageView) findViewById(R.id.send_mail_img);
        // Read here and used in initContent to decide whether to broadcast, so it must be set
        // before initContent runs.
        sendType = getIntent().getStringExtra("type");
    }

    @Override
    protected void initContent() {
        super.initContent();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        PrivateMailConfig config = new PrivateMailConfig(this);
        // Success means the stored send-error text contains the success phrase anywhere, not that
        // it matches exactly.
        if (config.getSendMailError().indexOf("发送成功") != -1) {
            messageText.setText("邮件已加密");
            sendMailImg.setImageDrawable(getResources().getDrawable(R.drawable.sendmail_success));
            String users = getIntent().getStringExtra("users");
            boolean isEncrypt = getIntent().getBooleanExtra("isEncrypt", false);
            if (isEncrypt) {
                messageText.setVisibility(View.VISIBLE);
            } else {
                messageText.setVisibility(View.GONE);
            }
            // A null or empty users extra leaves the recipient views untouched.
            if (!StringUtil.isNullOrEmpty(users)) {
                usersText.setVisibility(View.VISIBLE);
                usersArray = users.split(",");
                int size = usersArray.length;
                usersText.setText("发送成功");
                show_users.setText(formatUsers(users));
            }
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Only types 2, 3 and 4 send the broadcast, and the broadcast carries the same type so
            // receivers can tell them apart.
            if (sendType.equals("4") || sendType.equals("2") || sendType.equals("3")) {
                Intent intent = new Intent("com.tellafen.mail.source.reply_forward.success");
                intent.putExtra("type", sendType);
                sendBroadcast(intent);
            }
        } else {
            // Pushes the failure image down by a fifth of the screen height, for example 384 px on
            // a screen 1920 px high.
            sendMailImg.setPadding(0, height/5, 0, 0);
            messageText.setText("您的邮件发送失败！");
            sendMailImg.setImageDrawable(getResources().getDrawable(R.drawable.sendmail_failed));
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }


    /**
     * Only the ll_back view closes the activity; clicks on any other id are ignored.
     */
    public void onClick(View v) {
        switch ((v.getId())) {
            case R.id.ll_back:
                finish();
                break;
        }
    }

    /**
     * Joins at most four trimmed recipients, each followed by two spaces, and adds an ellipsis
     * when there are more. For example, "a, b, c, d, e" gives "a  b  c  d  ..." and "a,b" gives "a
     * b  ". Exactly four names get no ellipsis.
     */
    private String formatUsers(String users) {
        usersArray = users.split(",");
        int size = usersArray.length;
        StringBuffer sBuffer = new StringBuffer();
        for (int i = 0; i < size; i++) {
            String user = usersArray[i];
            // The fifth entry is never printed; it only triggers the ellipsis and ends the loop.
            if (i >= 4) {
                sBuffer.append("...");
                break;
            } else {
                sBuffer.append(user.trim()).append("  ");
            }
        }
        return sBuffer.toString();
    }
}
