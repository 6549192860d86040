/*
 * Holds one mail recipient (display name, address, optional phone and a selection flag) and
 * converts between it and comma-separated address strings. parseOne splits a single "name
 * <address>" token. parseMany, clearUsers and resetUser split on commas and pass each trimmed
 * piece to parseOne; they keep order, drop duplicates through a HashSet, or rebuild a
 * de-duplicated string. Identity rests on the address alone: equals and hashCode use email, and
 * the list helpers compare getEmail strings. Instances cross Android components as Parcelables,
 * and writeToParcel and CREATOR must use the same field order.
 */
package com.tellafen.mail.mime;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeUtility;

/**
 * 邮件地址Bean
 */
public class UserEmailInfo implements Parcelable {
	/** 邮件用户名 */
	private String name;
	/** 邮件地址 */
	private String email;
	/** 手机号码 */
	private String cellphone;

	// 指示该邮件地址是否已经被选择
	private Boolean selected;

	public UserEmailInfo() {

	}

	public UserEmailInfo(String name, String email) {
		this.name = name;
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		// Falls back to the bare address when the name is null or empty, e.g. name "Li" with
		// address A gives "Li <A>", while an empty name gives just "A".
		String temp;
		if (name == null || name.equals("")) {
			temp = email;
		} else {
			temp = name + " <" + email + ">";
		}
		return temp;
	}

	/**
	 * 用于显示收件人名字，只取姓名
	 */
	public String toShortString() {
		String temp;
		if (name == null || name.equals("")) {
			temp = email;
		} else {
			temp = name;
		}
		return temp;
	}

	/**
	 * 对收件人姓名进行编码
	 */
	public String getEncodeString() {
		String temp;
		if (name == null || name.equals("")) {
			temp = email;
		} else {
			try {
				// Only the name is turned into an RFC 2047 "B" encoded word in GB18030, so
				// non-ASCII names survive in headers; the address stays raw.
				temp = MimeUtility.encodeText(name, "GB18030", "B") + " <" + email + ">";
			} catch (Exception e) {
				// If encoding throws, the name is dropped and only the address is returned.
				temp = email;
			}
		}
		return temp;
	}

	@Override
	public boolean equals(Object obj) {
		// Only email is compared; name, phone and selected are ignored, so two entries with the
		// same address and different names are equal.
		boolean result = false;
		if (obj != null) {
			if (this == obj) {
				result = true;
			} else {
				if (obj instanceof UserEmailInfo) {
					UserEmailInfo user = (UserEmailInfo) obj;
					if (user.email.equals(email)) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 按邮件地址计算哈希值，与equals保持一致
	 */
	@Override
	public int hashCode() {
		// Must stay on email to match equals, because clearUsers and resetUser rely on HashSet
		// lookups for de-duplication.
		return email.hashCode();
	}

	/**
	 * 由字符串解析出地址信息，待解析的字符串必须过滤去前后空格 字符串格式 【用户名<邮件地址>】 常见形式【用户名 <邮件地址>】,
	 * 【用户名<邮件地址> 】,【用户名 <邮件地址> 】
	 */
	public static UserEmailInfo parseOne(String userStr) {
		UserEmailInfo USERS = null;
		// Null or empty input returns null, which the splitting methods use to skip empty pieces.
		if (userStr != null && !"".equals(userStr)) {
			USERS = new UserEmailInfo();
			int lindex = userStr.indexOf("<");
			int rindex = userStr.indexOf(">");
			// Needs a '<' before the first '>'. Otherwise the whole string becomes the address
			// with an empty name. Example: "Li <A>" gives lindex 3 and rindex 5, so the name is
			// "Li" and the address is "A".
			if (lindex >= 0 && rindex >= 0 && rindex > lindex) {
				if (lindex > 0) {
					String temp;
					try {
						// The name part is MIME-decoded, so encoded words produced by
						// getEncodeString read back as text; a decode failure keeps the raw
						// trimmed text.
						temp = MimeUtility.decodeText(userStr.substring(0, lindex).trim());
					} catch (Exception e) {
						temp = userStr.substring(0, lindex).trim();
					}
					USERS.setName(temp);
				} else {
					// A '<' at index 0 means there is no name part, so the name is set to empty
					// rather than left null.
					USERS.setName("");
				}
				USERS.setEmail(userStr.substring(lindex + 1, rindex).trim());
			} else {
				USERS.setName("");
				USERS.setEmail(userStr);
			}
		}

		return USERS;
	}

	/**
	 * 由字符串解析出多个地址信息
	 */
	public static List<UserEmailInfo> parseMany(String userStr) {
		List<UserEmailInfo> userList = new ArrayList<UserEmailInfo>();
		// Null or blank input gives an empty list, never null.
		userStr = userStr == null ? null : userStr.trim();
		if (userStr != null && !"".equals(userStr)) {
			String[] users = userStr.split(",");
			for (String user : users) {
				user = user.trim();
				UserEmailInfo USERS = parseOne(user);
				// Empty pieces, such as the one between two adjacent commas, make parseOne return
				// null and are left out.
				if (USERS != null)
					userList.add(USERS);
			}
		}

		return userList;
	}

	/**
	 * 格式化用户(去重复)
	 */
	public static Set<UserEmailInfo> clearUsers(String userStr) {
		// The set keeps one entry per address. HashSet.add does not replace, so the first name
		// seen for a repeated address is kept; input order is not preserved.
		Set<UserEmailInfo> userSet = new HashSet<UserEmailInfo>();
		userStr = userStr == null ? null : userStr.trim();
		if (userStr != null && !"".equals(userStr)) {
			String[] users = userStr.split(",");
			for (String user : users) {
				user = user.trim();
				UserEmailInfo USERS = parseOne(user);
				if (USERS != null) {
					userSet.add(USERS);
				}
			}
		}
		return userSet;
	}

	/**
	 * 重置收件用户（去重）
	 */
	public static String resetUser(String users) {
		Set<UserEmailInfo> userSet = new HashSet<UserEmailInfo>();
		String destUsers = "";
		if (users != null && !"".equals(users)) {
			StringBuffer sb = new StringBuffer();
			String[] userArray = users.split(",");
			for (String user : userArray) {
				// The size is sampled before add, and a change afterwards means the address is
				// new. So only its first occurrence is appended, in input order. Example: "A, Li
				// <A>, B" gives "A,B".
				int size = userSet.size();
				user = user.trim();
				UserEmailInfo USERS = parseOne(user);
				if (USERS != null) {
					userSet.add(USERS);
					if (size != userSet.size()) {
						if (sb.length() != 0) {
							sb.append(",");
						}
						sb.append(USERS.toString());
					}
				}
			}
			// Each kept entry is re-rendered through toString, so spacing is normalised and pieces
			// are joined by a bare comma.
			destUsers = sb.toString();
		}
		return destUsers;
	}

	/**
	 * 向列表中增加邮件地址
	 */
	public static void addToList(List<UserEmailInfo> us, UserEmailInfo info) {
		// Linear scan by address. The entry is appended only if no element has the same address,
		// and an existing element's name is not updated.
		boolean find = false;
		for (UserEmailInfo i : us) {
			if (i.getEmail().equals(info.getEmail())) {
				find = true;
			}
		}
		if (!find) {
			us.add(info);
		}
	}

	/**
	 * 从列表中删除邮件地址，依据邮件地址进行比较
	 */
	public static void removeFromList(List<UserEmailInfo> us, List<UserEmailInfo> infoes) {
		for (UserEmailInfo info : infoes) {
			removeFromList(us, info);
		}
	}

	/**
	 * 从列表中删除邮件地址，依据邮件地址进行比较
	 */
	public static void removeFromList(List<UserEmailInfo> us, UserEmailInfo info) {
		// Matches are collected first and removed in a second loop, because removing inside the
		// for-each would throw ConcurrentModificationException.
		List<UserEmailInfo> toRemove = new ArrayList<UserEmailInfo>();
		for (UserEmailInfo i : us) {
			if (i.getEmail().equals(info.getEmail())) {
				toRemove.add(i);
			}
		}

		for (UserEmailInfo i : toRemove) {
			us.remove(i);
		}
	}

	/**
	 * 将邮件地址列表拼装成字符串
	 */
	public static String toString(List<UserEmailInfo> us) {
		// Joined with commas and no spaces, the form that parseMany and resetUser split.
		StringBuilder sb = new StringBuilder();
		for (UserEmailInfo i : us) {
			if (sb.length() != 0) {
				sb.append(",");
			}
			sb.append(i.toString());
		}
		return sb.toString();
	}

	/**
	 * 将邮件地址列表拼装成编码后的字符串
	 */
	public static String getEncodeString(List<UserEmailInfo> us) {
		// Same joining as toString(List), but each entry uses its header-encoded form.
		StringBuilder sb = new StringBuilder();
		for (UserEmailInfo i : us) {
			if (sb.length() != 0) {
				sb.append(",");
			}
			sb.append(i.getEncodeString());
		}
		return sb.toString();
	}

	/**
	 * 在邮件地址列表中查找邮件地址info
	 */
	public static boolean findInList(List<UserEmailInfo> users, UserEmailInfo info) {
		for (UserEmailInfo user : users) {
			if (user.getEmail().equals(info.getEmail())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 在邮件地址列表中查找邮件地址
	 * 
	 * @param us
	 *            待查找的邮件地址列表
	 * @param email
	 *            待查找的地址
	 * @return 找到的地址信息，未找到时为null
	 */
	public static UserEmailInfo findInList(List<UserEmailInfo> us, String email) {
		for (UserEmailInfo info : us) {
			if (info.getEmail().equals(email)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: name, email, selected, cellphone. Changing
	 * one side without the other shifts every field.
	 */
	public static final Parcelable.Creator<UserEmailInfo> CREATOR = new Parcelable.Creator<UserEmailInfo>() {

		@Override
		public UserEmailInfo createFromParcel(Parcel source) {
			UserEmailInfo att = new UserEmailInfo();
			att.setName(source.readString());
			att.setEmail(source.readString());
			att.setSelected((Boolean) source.readSerializable());
			att.setCellphone(source.readString());
			return att;
		}

		@Override
		public UserEmailInfo[] newArray(int size) {
			return new UserEmailInfo[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(email);
		dest.writeSerializable(selected);
		dest.writeString(cellphone);
	}

}
