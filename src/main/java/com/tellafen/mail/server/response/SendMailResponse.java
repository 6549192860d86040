/*
 * Carries the outcome of sending a mail: recipient arrays for sent, certificate-invalid, failed
 * and SMS-failed addresses, plus the server's mail id. parse fills the arrays through
 * JSONUtil.getStringArray and requires mailId. The class implements Parcelable so it can be passed
 * between Android components. writeToParcel and CREATOR must handle the fields in the same order.
 */
package com.tellafen.mail.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellafen.mail.server.ResponseDataException;
import com.tellafen.mail.util.JSONUtil;

import org.json.JSONObject;

public class SendMailResponse implements android.os.Parcelable {
	
	/** 可以发送给用户的列表. */
	private String[] send;
	
	/** 证书无效的用户列表. */
	private String[] invalid;
	
	/** 发送失败的用户列表. */
	private String[] fail;
	
	/** 短信发送失败的列表. */
	private String[] smsFail;
	
	//邮件id
	private int mailID;

	public String[] getSend() {
		return send;
	}

	public void setSend(String[] send) {
		this.send = send;
	}

	public String[] getInvalid() {
		return invalid;
	}

	public void setInvalid(String[] invalid) {
		this.invalid = invalid;
	}

	public String[] getFail() {
		return fail;
	}

	public void setFail(String[] fail) {
		this.fail = fail;
	}
	
	public String[] getSmsFail() {
		return smsFail;
	}
	
	public void setSmsFail(String[] smsFail) {
		this.smsFail = smsFail;
	}
	
	public boolean isAllSend(){
		// Only fail and invalid decide the result, and a null or empty array counts as none.
		// Failures listed only in smsFail therefore still give true.
		return (getFail()==null||getFail().length==0)&&(getInvalid()==null||getInvalid().length==0);
	}
	
	public int getMailID() {
		return mailID;
	}

	public void setMailID(int mailID) {
		this.mailID = mailID;
	}
	
	public static SendMailResponse parse(JSONObject obj)
			throws ResponseDataException {
		try {
			SendMailResponse r = new SendMailResponse();
			r.setSend(JSONUtil.getStringArray(obj, "send"));
			r.setInvalid(JSONUtil.getStringArray(obj, "invalid"));
			r.setFail(JSONUtil.getStringArray(obj, "fail"));
			r.setSmsFail(JSONUtil.getStringArray(obj, "smsFail"));
			r.setMailID(obj.getInt("mailId"));
			return r;
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
	
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so the flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (send, invalid, fail, smsFail, mailID) must match the reads in
		// createFromParcel. writeStringArray also handles null arrays, which createStringArray
		// reads back as null.
		dest.writeStringArray(send);
		dest.writeStringArray(invalid);
		dest.writeStringArray(fail);
		dest.writeStringArray(smsFail);
		dest.writeInt(mailID);
	}
	
	public static final android.os.Parcelable.Creator<SendMailResponse> CREATOR = new Parcelable.Creator<SendMailResponse>() {

		@Override
		public SendMailResponse createFromParcel(
				Parcel source) {
			SendMailResponse att = new SendMailResponse();
			att.setSend(source.createStringArray());
			att.setInvalid(source.createStringArray());
			att.setFail(source.createStringArray());
			att.setSmsFail(source.createStringArray());
			att.setMailID(source.readInt());
			return att;
		}

		@Override
		public SendMailResponse[] newArray(int size) {
			return new SendMailResponse[size];
		}
	};
	
}
