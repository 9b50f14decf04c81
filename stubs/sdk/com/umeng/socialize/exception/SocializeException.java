/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SocializeException(String message) {
		super(message);
	}
}
