package com.tellafen.crypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 组装证书名称的类。
 */
public class DN {
	/**
	 * The common name of certificate
	 */
	public static final String COMMON_NAME = "CN";
	/**
	 * The country of certificate, CN
	 */
	public static final String COUNTRY = "C";
	/**
	 * The organization of certificate
	 */
	public static final String ORG = "O";
	/**
	 * The organization unit of certificate
	 */
	public static final String ORG_UNIT = "OU";
	/**
	 * The state of certificate, like 河北省
	 */
	public static final String STATE = "S";
	/**
	 * The locality of certificate, like 河北省石家庄市
	 */
	public static final String LOCALITY = "L";
	/**
	 * The email address of certificate
	 */
	public static final String EMAIL = "EMAILADDRESS";
	/**
	 * The given name of certificate
	 */
	public static final String GIVEN_NAME = "GIVENNAME";
	/**
	 * The alias of certificate, OID 2.5.4.1
	 */
	public static final String ALIAS = "2.5.4.1";
	/**
	 * The title of certificate, like 法人代表
	 */
	public static final String TITLE = "T";
	/**
	 * The surname of certificate
	 */
	public static final String SURNAME = "SURNAME";
	/**
	 * The phone of certificate, OID 2.5.4.20;
	 */
	public static final String PHONE = "2.5.4.20";
	/**
	 * 工商注册号, OID 1.2.156.112586.1.1;
	 */
	public static final String DS_GLJG = "1.2.156.112586.1.1";
	/**
	 * 机构代码, OID 1.2.156.112586.1.2;
	 */
	public static final String DS_JSJDM = "1.2.156.112586.1.2";

	/**
	 * The common name of certificate
	 */
	public static final int ID_COMMON_NAME = 0;
	/**
	 * The country of certificate, CN
	 */
	public static final int ID_COUNTRY = 1;
	/**
	 * The organization of certificate
	 */
	public static final int ID_ORG = 2;
	/**
	 * The organization unit of certificate
	 */
	public static final int ID_ORG_UNIT = 3;
	/**
	 * The state of certificate, like 河北省
	 */
	public static final int ID_STATE = 4;
	/**
	 * The locality of certificate, like 河北省石家庄市
	 */
	public static final int ID_LOCALITY = 5;
	/**
	 * The email address of certificate
	 */
	public static final int ID_EMAIL = 6;
	/**
	 * The given name of certificate
	 */
	public static final int ID_GIVEN_NAME = 7;
	/**
	 * The alias of certificate, OID 2.5.4.1
	 */
	public static final int ID_ALIAS = 8;
	/**
	 * The title of certificate, like 法人代表
	 */
	public static final int ID_TITLE = 9;
	/**
	 * The surname of certificate
	 */
	public static final int ID_SURNAME = 10;
	/**
	 * The phone of certificate, OID 2.5.4.20;
	 */
	public static final int ID_PHONE = 15;
	/**
	 * 工商注册号, OID 1.2.156.112586.1.1;
	 */
	public static final int ID_DS_GLJG = 16;
	/**
	 * 机构代码, OID 1.2.156.112586.1.2;
	 */
	public static final int ID_DS_JSJDM = 17;

    private Map<String, List<String>> dns = new HashMap<String, List<String>>();

	private static final String dnNamesSignCtrl[] = new String[] { "CN=", "C=",
			"O=", "OU=", "S=", "L=", "E=", "G=", "ALIAS=", "T=", "SN=", null, null, null, null,
			"PHONE=" };
	
	private static final Map<Integer,String> idMap = new HashMap<Integer,String>();

	static{
		idMap.put(ID_COMMON_NAME, COMMON_NAME);
		idMap.put(ID_COUNTRY, COUNTRY);
		idMap.put(ID_ORG, ORG);
		idMap.put(ID_ORG_UNIT, ORG_UNIT);
		idMap.put(ID_STATE, STATE);
		idMap.put(ID_LOCALITY, LOCALITY);
		idMap.put(ID_EMAIL, EMAIL);
		idMap.put(ID_GIVEN_NAME, GIVEN_NAME);
		idMap.put(ID_ALIAS, ALIAS);
		idMap.put(ID_TITLE, TITLE);
		idMap.put(ID_SURNAME, SURNAME);
		idMap.put(ID_PHONE, PHONE);
		idMap.put(ID_DS_GLJG, DS_GLJG);
		idMap.put(ID_DS_JSJDM, DS_JSJDM);
	}
	
	/**
	 * 用dn的字符串构造函数。
	 *
	 * @param dn dn description
	 */
	public DN(String dn) {
		String[] tokens = dn.split(",");
		for (String token : tokens) {
			String[] nv = token.trim().split("=");
			if (nv.length != 2) {
				continue;
			}

			nv[0] = nv[0].trim().toUpperCase();
			nv[1] = nv[1].trim();
			if (nv[0].isEmpty() || nv[1].isEmpty()) {
				continue;
			}

			String name = nv[0];
			String value = nv[1];

			if (this.dns.containsKey(name)) {
				List<String> valueList = this.dns.get(name);
				if (valueList == null) {
					valueList = new ArrayList<String>();
					valueList.add(value);
					this.dns.put(name, valueList);
				} else {
					this.dns.get(name).add(value);
				}
			} else {
				List<String> valueList = new ArrayList<String>();
				valueList.add(value);
				this.dns.put(name, valueList);
			}
		}
	}

	/**
	 * get dn item on itemName and itemPosition
	 *
	 * @param itemName item name
	 * @param itemPosition item position
	 * @return item value
	 */
	public String getItem(String itemName, int itemPosition) {
		if (this.dns.containsKey(itemName)) {
			List<String> valueList = this.dns.get(itemName);
			if (valueList == null) {
				return "";
			}

			return itemPosition < 0 || itemPosition >= valueList.size() ? ""
					: valueList.get(itemPosition);
		}

		return "";
	}
	
	/**
	 * get dn item on specify id and itemPosition
	 *
	 * @param id item id
	 * @param itemPosition item position
	 * @return item value
	 */
	public String getItem(int id,int itemPosition){
		
		if(idMap.containsKey(id)){
			return this.getItem(idMap.get(id),itemPosition);
		}else{
			return "";
		}
		
	}

	/**
	 * return all the dn items at itemName
	 *
	 * @param itemName item name
	 * @return all items
	 */
	public List<String> getItem(String itemName) {
		return this.dns.containsKey(itemName) ? this.dns.get(itemName) : null;
	}

	/**
	 * return all the dn items at itemId
	 *
	 * @param id item id
	 * @return all items
	 */
	public List<String> getItem(int id) {
		if (idMap.containsKey(id)) {
			return this.getItem(idMap.get(id));
		} else {
			return null;
		}
	}

	/**
	 * return dn item count at the specified itemName
	 *
	 * @param itemName item name
	 * @return item count
	 */
	public int getItemCount(String itemName) {
		if (this.dns.containsKey(itemName)) {
			List<String> valueList = this.dns.get(itemName);
			if (valueList != null) {
				return valueList.size();
			}
		}

		return 0;
	}

	/**
	 * return dn item count at the specified itemID
	 *
	 * @param id item id
	 * @return item count
	 */
	public int getItemCount(int id) {
		if (idMap.containsKey(id)) {
			return this.getItemCount(idMap.get(id));
		} else {
			return 0;
		}
	}

	/**
	 * return all items in this dn
	 *
	 * @return all items item name set
	 */
	public Set<String> itemSet() {
		return this.dns.keySet();
	}

    /**
     * 返回按签章控件要求排列顺序的联合名称。
     *
     * @return dn
     */
	public String toStringSameWithSignCtrl()
	{

		String dn = "";
		for (int i = 0; i < dnNamesSignCtrl.length; i++) {
			String item = this.getItem(i, 0);

			if (!item.equals("")) {
				if (dn.length() != 0) {
					dn += ",";
				}
				dn += dnNamesSignCtrl[i] + item;
			}

		}


		return dn;
	}
}
