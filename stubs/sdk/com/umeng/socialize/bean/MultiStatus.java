/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.bean;

/** Result of a post to several platforms (SocializeListeners.MulStatusListener). */
public class MultiStatus {
}
