/*
 * Contract for objects that report their own validity from validate.
 */
package com.tellafen.mail.util;

public interface Validator {
	boolean validate();
}
