/*
 * Loads the public and the private address book from the server, keeps a JSON copy of each in the
 * "contacts" folder, and flattens both into one list of addresses without repeats. Each fetch
 * sends the last update time saved in PrivateMailConfig; when the server reports no change and a
 * local copy exists that copy is parsed, otherwise the response JSON is written and its update
 * time saved. getInstance hands out one shared instance, and refreshContacts clears and reloads
 * its three cached results.
 */
package com.tellafen.mail.controler;

import android.content.Context;

import com.tellafen.mail.cache.file.FileManager;
import com.tellafen.mail.config.PrivateMailConfig;
import com.tellafen.mail.mime.UserEmailInfo;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetContactsRequest;
import com.tellafen.mail.server.response.GetContactsResponse;
import com.tellafen.mail.server.response.GroupInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactsControler {

	

	private PrivateMailConfig config;
	private Context context;

	private static final String LOCAL_PRIVATE_FILE = "private_contacts.json";
	private static final String LOCAL_PUBLIC_FILE = "public_contacts.json";

	private GroupInfo publicContacts;
	private GroupInfo privateContacts;
	private List<UserEmailInfo> userEmailInfos;
	private FileManager manager;

	
	/**
	 * True only once both address books and the flattened list have been loaded.
	 */
	public boolean isLoaded() {
		return publicContacts != null && privateContacts != null && userEmailInfos!=null;
	}

	public ContactsControler(Context context) {
		this.context = context;
	}
	
	/**
	 * getUserEmailInfoes finds its list cleared and calls getPublicContacts and getPrivateContacts
	 * again, so each address book is requested from the server twice here.
	 */
	public void refreshContacts() throws Exception {
		this.publicContacts = null;
		this.privateContacts = null;
		this.userEmailInfos = null;
		
		getPublicContacts();
		getPrivateContacts();
		getUserEmailInfoes();
	}

	/**
	 * Each call makes a server request; the field only keeps the latest result.
	 */
	public GroupInfo getPublicContacts() throws Exception {
		this.publicContacts = getContacts(true);
		return this.publicContacts;
	}

	public GroupInfo getPrivateContacts() throws Exception {
		this.privateContacts = getContacts(false);
		return this.privateContacts;

	}

	private GroupInfo getContacts(boolean isPublic) throws Exception {

		if (manager == null) {
			this.manager = new FileManager(this.context);
		}

		if (config == null) {
			config = new PrivateMailConfig(this.context);
		}

		String lastUpdate;
		String localFile;

		if (isPublic) {
			// 公共通讯录
			lastUpdate = config.getPublicContactsLastUpdate();
			localFile = LOCAL_PUBLIC_FILE;
		} else {

			// 密级通讯录
			lastUpdate = config.getPrivateContactsLastUpdate();
			localFile = LOCAL_PRIVATE_FILE;
		}

		GetContactsRequest request = new GetContactsRequest();
		request.setPublic(isPublic);
		request.setLastUpdated(lastUpdate);

		GetContactsResponse response = ServerManager.getManager(
				this.context).getContacts(request);
		// An unchanged answer with no local copy takes the else branch, so the response JSON is
		// written as if it were new.
		if (response.isModified() == false
				&& manager.existFile("contacts", localFile)) {
			// 通讯录没有更新，读取本地json
			String json = this.manager.getFileString("contacts", localFile);
			response = GetContactsResponse.parse(json);
		} else {
			// 通讯录已经更新
			// 把json存入本地
			this.manager.writeFileString(response.getJsonString(), "contacts",
					localFile);
			if (isPublic) {
				config.setPublicContactsLastUpdate(response.getUpdatedTime());
			} else {
				config.setPrivateContactsLastUpdate(response.getUpdatedTime());
			}
		}

		// A public address book without unit contacts gives an empty group, although its JSON
		// is still saved, whether it comes fresh or from the saved copy.
		GroupInfo group;
		if (isPublic && response.isExistUnitContacts() == false) {
			group = new GroupInfo();
		} else {
			group = response.getGroup();
		}
		return group;

	}

	/**
	 * Built only once; the public book is added first, so an address in both books keeps the entry
	 * from the public one, as decided by UserEmailInfo's equals through contains.
	 */
	public List<UserEmailInfo> getUserEmailInfoes() throws Exception {
		if (this.userEmailInfos == null) {
			this.userEmailInfos = new ArrayList<UserEmailInfo>();
			this.addGroup(this.getPublicContacts(), this.userEmailInfos);

			this.addGroup(this.getPrivateContacts(), this.userEmailInfos);
		}
		return this.userEmailInfos;
	}

	/**
	 * Walks depth-first: a group's own contacts come before those of its subgroups, and a null
	 * group or null lists are skipped.
	 */
	private void addGroup(GroupInfo group, List<UserEmailInfo> list) {
		if (group != null) {
			List<UserEmailInfo> infoes = group.getContacts();
			if (infoes != null) {
				for (UserEmailInfo info : infoes) {
					if (!list.contains(info)) {
						list.add(info);
					}
				}
			}
			List<GroupInfo> groups = group.getGroups();
			if (groups != null) {
				for (GroupInfo info : groups) {
					addGroup(info, list);
				}
			}
		}
	}

	private static ContactsControler controler;

	/**
	 * Keeps the first context it is given; contexts passed on later calls are ignored.
	 */
	public static ContactsControler getInstance(Context context) {
		if (controler == null) {
			controler = new ContactsControler(context);
		}
		return controler;
	}
}
