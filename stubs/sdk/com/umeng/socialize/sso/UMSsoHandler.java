/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.sso;

/** Single-sign-on handler of one platform; the stand-in does no sign-on. */
public abstract class UMSsoHandler {
}
