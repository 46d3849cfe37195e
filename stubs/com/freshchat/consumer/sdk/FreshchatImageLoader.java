/* Stand-in for Freshchat's image loader type: what j.af.aw(Context) returns and Freshchat.setImageLoader takes. The
 * stand-in shows no Freshchat screens, so it has nothing to load. */
package com.freshchat.consumer.sdk;

public interface FreshchatImageLoader {
}
