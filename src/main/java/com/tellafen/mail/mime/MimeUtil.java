package com.tellafen.mail.mime;

import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * MIME helpers for attachment names and types.
 */
public class MimeUtil {

	/**
	 * RFC 2047 "B" encoding in GB18030, as the mail's addresses and subject are written.
	 */
	public static String encodeText(String text) {
		try {
			return MimeUtility.encodeText(text, "GB18030", "B");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * A part without a file name gives null.
	 */
	public static String decodeText(String text) throws UnsupportedEncodingException {
		if (text == null) {
			return null;
		}
		return MimeUtility.decodeText(text);
	}

	/**
	 * The type of a file name or path by its extension; an unknown one is
	 * application/octet-stream.
	 */
	public static String getMimeTypeByExtension(String name) {
		String type = null;
		int dot = name == null ? -1 : name.lastIndexOf('.');
		if (dot >= 0) {
			String extension = name.substring(dot + 1).toLowerCase();
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type == null ? "application/octet-stream" : type;
	}
}
