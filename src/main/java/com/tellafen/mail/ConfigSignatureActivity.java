/*
 * Lets the user edit the mail signature stored in the private mail config. Save writes the field's
 * text and leaves through confirmQuit; the clear button reloads the stored signature, dropping
 * unsaved edits rather than emptying the field.
 */
package com.tellafen.mail;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tellafen.mail.ui.BottomButton;

public class ConfigSignatureActivity extends ConfigActivity
{
	private EditText signatureText;
	private BottomButton confirmButton;
	private BottomButton clearButton;
	
	@Override
	protected void initLayout()
	{
		super.initLayout();

		setContentView(R.layout.config_signature);
		initTitle("邮件签名", "设置");
		
		signatureText = (EditText)findViewById(R.id.editTextMailSignature);
		confirmButton = (BottomButton)findViewById(R.id.bt_confirm);
		clearButton = (BottomButton)findViewById(R.id.bt_clear);
		
	}

	@Override
	protected void initContent()
	{
		super.initContent();

		// The field starts with the signature currently saved.
		signatureText.setText(GetPrivateMailConfig().getMailSignature());
		
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Saves the text exactly as typed, including an empty string.
				GetPrivateMailConfig().setMailSignature(signatureText.getText().toString());
				
				Toast.makeText(getApplicationContext(), "邮件签名已保存", Toast.LENGTH_SHORT).show();

				confirmQuit();
			}
		});
		
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restores the last saved signature, so edits made since opening the screen are
				// lost.
				signatureText.setText(GetPrivateMailConfig().getMailSignature());
			}
		});
	}
}
