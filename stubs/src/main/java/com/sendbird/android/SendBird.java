// Stand-in for the chat SDK's entry point, which this library runs inside: it only holds the app id
// and the connected user that the library reads.
package com.sendbird.android;

public final class SendBird {
    private static String sApplicationId;
    private static User sCurrentUser;

    public static void init(String applicationId) {
        sApplicationId = applicationId;
    }

    /**
     * A null user id disconnects.
     */
    public static void connect(String userId) {
        sCurrentUser = userId == null ? null : new User(userId);
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static User getCurrentUser() {
        return sCurrentUser;
    }
}
