// Stand-in for the chat SDK's user.
package com.sendbird.android;

public class User {
    private final String mUserId;

    public User(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
