/*
 * Shows the service agreement screen with a title and back label, and makes the agreement text
 * view scroll its own content.
 */
package com.tellafen.mail;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

/**
 * 服务协议
 *
 */
public class AboutDealActivity extends BaseActivity {

  private TextView content;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_deal);
    initTitle("服务协议", "返回");
    animationQuit = false;

    content = (TextView) findViewById(R.id.contents);
    // Without this movement method, text longer than the view could not be scrolled.
    content.setMovementMethod(ScrollingMovementMethod.getInstance());
  }

}
