/*
 * Builds a feedback form from the user's title, text and e-mail, plus the app version, device type
 * and platform that the caller fills in. Each field becomes one pair, in the order the getForm
 * body lists them.
 */
package com.tellafen.mail.server.request;

import com.tellafen.mail.server.HttpException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * User feedback with the app version and the device it came from.
 */
public class FeedbackRequest implements UrlEncodedForm {
	private String title;
	private String content;
	private String userEmail;
	private String packageVersion;
	private String deviceType;
	private String platform;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException {
		// A new list is made on each call, and all six pairs are added whether or not their
		// setters ran.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("title", title));
		param.add(new BasicNameValuePair("content", content));
		param.add(new BasicNameValuePair("userEmail", userEmail));
		// packageVersion, deviceType and platform are not looked up here; they stay null unless
		// the caller sets them.
		param.add(new BasicNameValuePair("packageVersion", packageVersion));
		param.add(new BasicNameValuePair("deviceType", deviceType));
		param.add(new BasicNameValuePair("platform", platform));
		return param;
	}

}
