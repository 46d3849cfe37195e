/* Stand-in for Freshchat's FreshchatUser: the support-chat user's details (only the first name is set by the app). */
package com.freshchat.consumer.sdk;

public class FreshchatUser {

    private String firstName;

    public FreshchatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }
}
