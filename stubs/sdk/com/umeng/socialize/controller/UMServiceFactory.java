/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService(descriptor);
	}
}
