/* Stand-in for Freshchat's FreshchatCallbackStatus: the status passed to UnreadCountCallback.onResult. */
package com.freshchat.consumer.sdk;

public enum FreshchatCallbackStatus {
    STATUS_SUCCESS,
    STATUS_ERROR
}
