/*
 * ServerException with a fixed message and no status code.
 */
package com.tellafen.crypto.enroll.server;

/**
 * 重试之后请求仍然失败
 */
public final class RetryFailedException extends ServerException {
	
	public RetryFailedException() {
		super("尝试重复发生请求失败");
	}
	
}
