/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which cannot be had here.
 * Only the members the app uses.
 */
package com.umeng.socialize.media;

/** Anything that can be handed to UMSocialService.setShareMedia. */
public interface UMediaObject {
}
