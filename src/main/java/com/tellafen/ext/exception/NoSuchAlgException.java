package com.tellafen.ext.exception;

/**
 * Unchecked, so callers are not forced to catch it. alg stays null unless the two-string
 * constructor or setAlg supplies it.
 */
public class NoSuchAlgException extends RuntimeException {

	private static final long serialVersionUID = 1402953327095570403L;

	private String alg;

	public NoSuchAlgException() {
	}

	/**
	 * The class constructor has one parameter, with the error information as a
	 * constructor parameter
	 * 
	 * @param message
	 *            The error message
	 */
	public NoSuchAlgException(String message) {
		super(message);
	}

	public NoSuchAlgException(String message, String alg) {
		super(message);
		this.alg = alg;
	}

	/**
	 * 
	 * @param message
	 *            The error message
	 * @param cause
	 *            异常原因
	 */
	public NoSuchAlgException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 
	 * @param cause
	 *            异常原因
	 */
	public NoSuchAlgException(Throwable cause) {
		super(cause);
	}

	public String getAlg() {
		return alg;
	}

	public void setAlg(String alg) {
		this.alg = alg;
	}
}
