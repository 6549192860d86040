/*
 * Displays the outcome of a sent mail, read from a JSON file that FileManager holds as
 * error/sendMailFailed.json. initContent parses the sendArray, invalidArray, failArray and
 * smsFailArray string arrays and mailID. It then shows the success list, one list combining failed
 * and invalid entries, and the SMS failure list, each layout only when its array has entries.
 */
package com.tellafen.mail;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.tellafen.mail.cache.file.FileManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SendMailResultActivity extends MailBaseActivity {

	private Button backButton;
	
	private FileManager fm; 
	/**
	 * Filled from the JSON arrays of the same names; they stay null if parsing fails before
	 * reaching them.
	 */
	private String[] sendMail;
	private String[] failMail;
	private String[] invalidMail;
	private String[] smsFailMail;
	private int mailID; 

	
	private LinearLayout successLayout;
	private LinearLayout failLayout;
	private LinearLayout smsFailLayout;
	private ListView successList;
	private ListView failList;
	private ListView smsFailList;

	protected void initLayout() {
		super.initLayout();	
		setContentView(R.layout.send_mail_result);
		backButton = (Button) findViewById(R.id.closeButton);
		
		successLayout = (LinearLayout) findViewById(R.id.success_layout);
		failLayout = (LinearLayout) findViewById(R.id.fail_layout);
		smsFailLayout = (LinearLayout) findViewById(R.id.sms_fail_layout);
		
		successList = (ListView) findViewById(R.id.success_list);
		failList = (ListView) findViewById(R.id.fail_list);
		smsFailList = (ListView) findViewById(R.id.sms_fail_list);

	}

	protected void initContent() {
		super.initContent();	
		
		try{
			// A missing file, a missing key or a non-string array element throws and lands in the
			// catch, which shows a toast with the message and carries on with whatever arrays were
			// already filled.
			String content = getFileManager().getFileString("error", "sendMailFailed.json");
			JSONTokener tokener = new JSONTokener(content);
			JSONObject jsonObject = (JSONObject) tokener.nextValue();
			sendMail = new String[jsonObject.getJSONArray("sendArray").length()];
			invalidMail = new String[jsonObject.getJSONArray("invalidArray").length()];
			failMail = new String[jsonObject.getJSONArray("failArray").length()];
			smsFailMail = new String[jsonObject.getJSONArray("smsFailArray").length()];
			for(int i = 0; i < jsonObject.getJSONArray("sendArray").length(); i++) {
				sendMail[i] = (String) jsonObject.getJSONArray("sendArray").get(i);
			}
			for(int i = 0; i < jsonObject.getJSONArray("invalidArray").length(); i++) {
				invalidMail[i] = (String) jsonObject.getJSONArray("invalidArray").get(i);
			}
			for(int i = 0; i < jsonObject.getJSONArray("failArray").length(); i++) {
				failMail[i] = (String) jsonObject.getJSONArray("failArray").get(i);
			}
			for(int i = 0; i < jsonObject.getJSONArray("smsFailArray").length(); i++) {
				smsFailMail[i] = (String) jsonObject.getJSONArray("smsFailArray").get(i);
			}
			mailID= jsonObject.getInt("mailID");
			
			if(sendMail == null && invalidMail == null && failMail == null && smsFailMail == null && mailID == 0){
				Toast.makeText(this, "无法获取邮件发送结果", Toast.LENGTH_LONG).show();
				return;
			}
		}catch (Exception e) {
			Toast.makeText(this, "无法获取邮件发送结果" + e.getMessage(), Toast.LENGTH_LONG).show();
		}	
		
		// Reached after a parse failure too, so the close button still works and only filled,
		// non-empty arrays are shown.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		if(sendMail != null && sendMail.length != 0){
			successLayout.setVisibility(View.VISIBLE);
			successList.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, R.id.text,	sendMail));
		}
		// Failed entries come first, then invalid ones; a null array adds nothing.
		String[] fail = join(failMail, invalidMail);
		if(fail != null && fail.length != 0){
			failLayout.setVisibility(View.VISIBLE);
			failList.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, R.id.text,	fail));
		}
		if(smsFailMail != null && smsFailMail.length != 0){
			smsFailLayout.setVisibility(View.VISIBLE);
			smsFailList.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, R.id.text,	smsFailMail));
		}
	}

	/**
	 * Created on first use and reused after that.
	 */
	private FileManager getFileManager() throws IOException {
		if (fm == null) {
			fm = new FileManager(this);
		}
		return fm;
	}
	
	/**
	 * Concatenates a then b, skipping null arrays; when both are null the result is an empty
	 * array, not null.
	 */
	private String[] join(String[] a, String[] b){
		List<String> ret = new ArrayList<String>();
		if(a != null){
			for(String s: a)
				ret.add(s);
		}
		if(b != null){
			for(String s: b)
				ret.add(s);
		}
		return ret.toArray(new String[0]);
		
	}

}
