/*
 * Shows the service agreement in a scrolling text view. Accept stores a flag in the "LOGIN"
 * preferences and opens GuideActivity, passing on the certCount and expireList extras this
 * activity received. Refuse closes the screen without storing anything. onCreate runs initLayout
 * before initContent, because initContent attaches listeners to views found in initLayout.
 */
package com.tellafen.mail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.tellafen.mail.ui.BottomButton;

public class DealActivity extends BaseActivity{
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private TextView content;
	private BottomButton acceptButton;
	private BottomButton refuseButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initLayout();
		initContent();
		initTitle("服务协议",null);
	}

	@Override
	public void initLayout()
	{
		setContentView(R.layout.deal);
		content = (TextView) findViewById(R.id.contents);
		acceptButton = (BottomButton) findViewById(R.id.bt_confirm);
		refuseButton = (BottomButton) findViewById(R.id.bt_clear);
	}
	
	@Override
	public void initContent()
	{
		sharedPreferences = getSharedPreferences("LOGIN", Context.MODE_WORLD_READABLE);
		
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		acceptButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				editor = sharedPreferences.edit();
				// The flag is stored as the string "true" under the key exactly as spelled here.
				editor.putString("isFristLogin","true");
				// commit writes synchronously, so the flag is saved before the next activity
				// starts.
				editor.commit();
				
				Intent intent = new Intent(DealActivity.this,GuideActivity.class);
				// certCount falls back to 0 when absent; expireList is passed on unchanged, null
				// if this activity got none.
				intent.putExtra("certCount", getIntent().getIntExtra("certCount", 0));
				intent.putStringArrayListExtra("expireList", getIntent().getStringArrayListExtra("expireList"));
				startActivity(intent);
				// Finishing removes the agreement screen, so Back from the guide does not return
				// to it.
				finish();
			}
		});
		
		refuseButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Refusing closes the screen without writing the flag.
				finish();
			}
		});
	}
}
