/* Stand-in for Freshchat's obfuscated class com.freshchat.consumer.sdk.j.af: aw(Context) gives the SDK's default
 * image loader, here an empty FreshchatImageLoader. */
package com.freshchat.consumer.sdk.j;

import android.content.Context;

import com.freshchat.consumer.sdk.FreshchatImageLoader;

public final class af {

    private static final FreshchatImageLoader DEFAULT_LOADER = new FreshchatImageLoader() {
    };

    private af() {
    }

    public static FreshchatImageLoader aw(Context context) {
        return DEFAULT_LOADER;
    }
}
