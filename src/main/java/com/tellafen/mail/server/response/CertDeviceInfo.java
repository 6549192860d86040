/*
 * Holds one certificate/device pairing that can be built from JSON by parse() or passed between
 * Android components as a Parcelable. The selected flag is UI-side state only: it is neither read
 * from JSON nor written to the parcel.
 */
package com.tellafen.mail.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CertDeviceInfo implements Parcelable{
	
	private String certCN;
	private String deviceModel;
	private String phoneId;
	private String endTime;
	/**
	 * Not parcelled, so an instance recreated through CREATOR always has selected == false.
	 */
	private boolean selected;
	
	public CertDeviceInfo(){}
	/**
	 * Reads the strings in the same order writeToParcel writes them (certCN, deviceModel, phoneId,
	 * endTime); reordering either side shifts every field.
	 */
	public CertDeviceInfo(Parcel in){
		this.certCN = in.readString();
		this.deviceModel = in.readString();
		this.phoneId = in.readString();
		this.endTime = in.readString();
	}
	
	public String getCertCN() {
		return certCN;
	}
	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}
	public String getDeviceModel() {
		return deviceModel;
	}
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public String getPhoneId() {
		return phoneId;
	}
	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Missing keys become "" rather than null, because optString is used.
	 */
	public static CertDeviceInfo parse(JSONObject obj){
		CertDeviceInfo info = new CertDeviceInfo();
		info.setCertCN(obj.optString("certCN"));
		info.setDeviceModel(obj.optString("deviceModel"));
		info.setPhoneId(obj.optString("phoneId"));
		info.setEndTime(obj.optString("endTime"));
		return info;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.certCN);
		parcel.writeString(this.deviceModel);
		parcel.writeString(this.phoneId);
		parcel.writeString(this.endTime);
	}
	
	/**
	 * Required by the Parcelable contract; it rebuilds instances through the Parcel constructor.
	 */
	public static final Creator<CertDeviceInfo> CREATOR = new Creator<CertDeviceInfo>(){

		@Override
		public CertDeviceInfo createFromParcel(Parcel in) {
			return new CertDeviceInfo(in);
		}

		@Override
		public CertDeviceInfo[] newArray(int size) {
			return new CertDeviceInfo[size];
		}
	};

}
