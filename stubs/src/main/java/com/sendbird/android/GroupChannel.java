// Stand-in for the chat SDK's group channel: only its custom type.
package com.sendbird.android;

public class GroupChannel extends BaseChannel {
    private final String mCustomType;

    public GroupChannel(String customType) {
        mCustomType = customType;
    }

    public String getCustomType() {
        return mCustomType;
    }
}
