/*
 * Shows the unlock result screen under its title. A click on the confirm button calls confirmQuit
 * from the base class, and clicks on any other view do nothing.
 */
package com.tellafen.mail;

import android.os.Bundle;
import android.view.View;

public class UnlockSuccessActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlock_success);
        initTitle("操作结果", null);
    }



    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                //关闭
                confirmQuit();
                break;
            default:
                break;
        }
    }
}
