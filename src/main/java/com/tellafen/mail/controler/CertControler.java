/*
 * Finds the encryption certificates for a set of recipients. The server is asked first for each
 * address's certificate hashes; hashes found in the CertCache are answered from it, and every
 * uncached hash is fetched in one request whose results are cached and returned. Addresses with no
 * hash list, an empty one, or the single entry "null" go into the caller's usersNotFindCert list
 * instead.
 */
package com.tellafen.mail.controler;

import android.content.Context;

import com.tellafen.mail.cache.CacheManager;
import com.tellafen.mail.cache.CertCache;
import com.tellafen.mail.mime.UserEmailInfo;
import com.tellafen.mail.server.ServerManager;
import com.tellafen.mail.server.request.GetCryptCertInfoRequest;
import com.tellafen.mail.server.request.GetCryptCertNewRequest;
import com.tellafen.mail.server.response.CryptCertInfo;
import com.tellafen.mail.server.response.GetCryptCertInfoResponse;
import com.tellafen.mail.server.response.GetCryptCertResponse;
import com.tellafen.mail.server.response.HashCertInfo;

import java.util.ArrayList;
import java.util.List;

public class CertControler {
	private Context context;

	public CertControler(Context context) {
		this.context = context;
	}

	/**
	 * The address string is split into users by UserEmailInfo.parseMany before the lookup.
	 */
	public List<String> getCerts(String emails_str,
			List<UserEmailInfo> usersNotFindCert) throws Exception {
		List<UserEmailInfo> users = UserEmailInfo.parseMany(emails_str);
		return getCerts(users, usersNotFindCert);
	}

	/**
	 * Returned certificates start with the cached ones in the order met, followed by those fetched
	 * from the server.
	 */
	public List<String> getCerts(List<UserEmailInfo> users,
			List<UserEmailInfo> usersNotFindCert) throws Exception {
		List<CryptCertInfo> cryptCertInfoes = getCryptCertInfo(users);

		List<String> ret = new ArrayList<String>();
		List<String> certNotCache = new ArrayList<String>();

		CertCache certCache = CacheManager.getCertCache(this.context);

		GetCryptCertNewRequest request = new GetCryptCertNewRequest();
		for (CryptCertInfo cryptCertInfo : cryptCertInfoes) {
			List<String> hashes = cryptCertInfo.getHashes();
			if (hashes==null||hashes.size() == 0) {
				UserEmailInfo info = UserEmailInfo.findInList(users,
						cryptCertInfo.getEmail());

				if (info != null) {
					usersNotFindCert.add(info);
				}

				continue;
			}

			// A server answer whose only hash is the text "null" also means the address has no
			// certificate.
			if (hashes != null && hashes.size() == 1 && hashes.get(0).equals("null")) {
				UserEmailInfo info = UserEmailInfo.findInList(users,
						cryptCertInfo.getEmail());
				
				usersNotFindCert.add(info);
				
				continue;
			}

			for (String hash : hashes) {

				if (certCache.isCached(hash)) {
					ret.add(certCache.getCert(hash));
				} else {
					certNotCache.add(hash);

					request.addInfo(cryptCertInfo.getEmail(), hash);
				}
			}
		}

		// The server is contacted only when at least one hash was missing from the cache.
		if (certNotCache.size() != 0) {
			GetCryptCertResponse response = ServerManager.getManager(context)
					.getCryptCertNew(request);

			List<HashCertInfo> certs = response.getCerts();

			for (HashCertInfo info : certs) {
				certCache.setCert(info.getHash(), info.getCert());
				ret.add(info.getCert());
			}
		}

		return ret;
	}

	/**
	 * Sends all users' addresses, in order, in a single request and returns the server's list as
	 * given.
	 */
	public List<CryptCertInfo> getCryptCertInfo(List<UserEmailInfo> users)
			throws Exception {

		List<String> emails = new ArrayList<String>();
		for (UserEmailInfo user : users) {
			emails.add(user.getEmail());
		}

		GetCryptCertInfoRequest request = new GetCryptCertInfoRequest();
		request.setEmails(emails);
		GetCryptCertInfoResponse response = ServerManager.getManager(context)
				.getCryptCertInfo(request);
		return response.getCryptCerts();

	}

}
