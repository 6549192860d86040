package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A request sent as a multipart/form-data body.
 */
public interface MultipartForm {

	MultipartEntity getForm() throws HttpException, UnsupportedEncodingException;
}
