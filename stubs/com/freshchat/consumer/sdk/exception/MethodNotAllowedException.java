/* Stand-in for Freshchat's MethodNotAllowedException: thrown by setUser / setUserProperties when not allowed (here:
 * before Freshchat.init). */
package com.freshchat.consumer.sdk.exception;

public class MethodNotAllowedException extends Exception {

    public MethodNotAllowedException(String message) {
        super(message);
    }
}
