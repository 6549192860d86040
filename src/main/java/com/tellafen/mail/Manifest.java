package com.tellafen.mail;

/**
 * JPush permission constants
 */
public final class Manifest {
	
	public static final class permission {
		/**
		 * The permission name is prefixed with the app package com.tellafen.mail.
		 */
		public static final String JPUSH_MESSAGE = "com.tellafen.mail.permission.JPUSH_MESSAGE";
	}
}
