/*
 * Public entry point of the help-desk SDK. init creates the singleton once the SendBird chat SDK
 * has an app id, then sets up APIClient and Ticket. authenticate trades an access token for a desk
 * token kept on the singleton, and later requests send that token. The singleton also supplies the
 * app id, the current user id and one OkHttpClient shared by all requests. runOnUiThread delivers
 * callbacks on the thread chosen in Options.
 */
package com.sendbird.desk.android;

import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.okhttp3.OkHttpClient;

import java.util.Map;

public final class SendBirdDesk {
    private static final String VERSION = "1.0.12";

    enum BuildConfig {
        STAGING, RELEASE
    }
    /**
     * Fixed at RELEASE, so APIClient builds its host from the app id and its staging block never
     * runs.
     */
    static final BuildConfig BUILD_CONFIG = BuildConfig.RELEASE;
    /**
     * isDeskChannel treats a GroupChannel as a desk channel only if its custom type equals this
     * string exactly.
     */
    static final String DESK_CHANNEL_CUSTOM_TYPE = "SENDBIRD_DESK_CHANNEL_CUSTOM_TYPE";

    private static SendBirdDesk sInstance;

    /**
     * Static, process-wide settings that runOnUiThread reads for every callback.
     */
    public static class Options {
        public enum ThreadOption {
            UI_THREAD, NEW_THREAD, HANDLER
        }
        static ThreadOption mThreadOption = ThreadOption.UI_THREAD;
        static Handler mHandlerForThreadOption;

        @Deprecated
        public static void useUiThreadForCallbacks(boolean tf) {
            if (tf) {
                mThreadOption = ThreadOption.UI_THREAD;
            } else {
                mThreadOption = ThreadOption.NEW_THREAD;
            }
        }

        @Deprecated
        public static void setHandlerForCallbacks(Handler handler) {
            if (handler != null) {
                mThreadOption = ThreadOption.HANDLER;
                mHandlerForThreadOption = handler;
            } else {
                mThreadOption = ThreadOption.UI_THREAD;
            }
        }

        /**
         * A null option is ignored. The handler is stored only with HANDLER and is kept when
         * switching away. If HANDLER is chosen with a null handler, runOnUiThread posts nothing.
         */
        public static void setThreadOption(ThreadOption threadOption, Handler handler) {
            if (threadOption == null) return;

            mThreadOption = threadOption;
            if (threadOption == ThreadOption.HANDLER) {
                mHandlerForThreadOption = handler;
            }
        }
    }

    private static Handler sUIThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Despite its name, dispatches by Options.mThreadOption: posts to the main looper, starts a
     * new thread for each call, or posts to the chosen handler.
     */
    static void runOnUiThread(Runnable runnable) {
        if (runnable == null) return;

        switch (Options.mThreadOption) {
            case UI_THREAD: {
                if (sUIThreadHandler != null) sUIThreadHandler.post(runnable);
                break;
            }

            case NEW_THREAD: {
                new Thread() {
                    public void run() {
                        if (runnable != null) runnable.run();
                    }
                }.start();
                break;
            }

            case HANDLER: {
                if (Options.mHandlerForThreadOption != null) Options.mHandlerForThreadOption.post(runnable);
                break;
            }

            default: {
                if (sUIThreadHandler != null) sUIThreadHandler.post(runnable);
            }
        }
    }

    /**
     * Synchronized so that concurrent calls create only one instance. Returns false until SendBird
     * has an app id. Calling it again keeps the instance and its desk token but reruns
     * APIClient.init and Ticket.init.
     */
    public static synchronized boolean init() {
        String appId = SendBird.getApplicationId();
        if (appId == null) {
            Logger.e("SendBird SDK needs initialization.");
            return false;
        }

        if (sInstance == null) {
            sInstance = new SendBirdDesk();
        }
        Logger.d("SendBird Desk is initialized.");

        APIClient.init(appId);
        Ticket.init();

        return true;
    }

    public static String getSdkVersion() {
        return VERSION;
    }

    /**
     * No init gives 800100 and an empty userId gives 800110, both reported on the caller's thread.
     * userId is only validated here; requestAuth takes the id from the current SendBird user. On
     * success the token is stored before the handler runs.
     */
    public static void authenticate(String userId, String accessToken, final AuthenticateHandler handler) {
        if (sInstance == null) {
            if (handler != null) handler.onResult(new SendBirdException("SendBird Desk SDK needs initialization.", 800100));
            return;
        }

        if (userId == null || userId.length() <= 0) {
            if (handler != null) handler.onResult(new SendBirdException("Invalid parameter.", 800110));
            return;
        }

        if (accessToken == null) accessToken = "";
        APIClient.requestAuth(accessToken, new APIClient.APIClientHandler() {
            @Override
            public void onResult(JsonElement response, final SendBirdException e) {
                if (e != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) handler.onResult(e);
                        }
                    });

                } else {
                    final JsonObject obj = response.getAsJsonObject();
                    // A reply without a token stores an empty string.
                    getInstance().setDeskToken(obj.has("token") ? obj.get("token").getAsString() : "");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) handler.onResult(null);
                        }
                    });
                }
            }
        });
    }

    public static boolean isDeskChannel(BaseChannel channel) {
        boolean result = false;
        if (channel != null && channel instanceof GroupChannel && ((GroupChannel)channel).getCustomType().equals(DESK_CHANNEL_CUSTOM_TYPE)) {
            result = true;
        }

        return result;
    }

    public interface AuthenticateHandler {
        void onResult(SendBirdException e);
    }

    /**
     * An empty map is accepted. The response body is ignored; only the error, or null, reaches the
     * handler.
     */
    public static void setCustomerCustomFields(Map<String, String> customFields, final SetCustomerCustomFieldsHandler handler) {
        if (sInstance == null) {
            if (handler != null) handler.onResult(new SendBirdException("SendBird Desk SDK needs initialization.", 800100));
            return;
        }

        if (customFields == null) {
            if (handler != null) handler.onResult(new SendBirdException("Invalid parameter.", 800110));
            return;
        }

        APIClient.setCustomerCustomFields(customFields, new APIClient.APIClientHandler() {
            @Override
            public void onResult(JsonElement response, final SendBirdException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) handler.onResult(e);
                    }
                });
            }
        });
    }

    public interface SetCustomerCustomFieldsHandler {
        void onResult(SendBirdException e);
    }

    /**
     * Throws instead of returning null, so APIClient calls fail before init.
     */
    static synchronized SendBirdDesk getInstance() {
        if (sInstance == null) {
            Logger.e("SendBirdDesk instance hasn't been initialized. Try SendBirdDesk.init().");
            throw new RuntimeException("SendBirdDesk instance hasn't been initialized.");
        }

        return sInstance;
    }

    String getAppId() {
        return SendBird.getApplicationId();
    }

    /**
     * Returns an empty string, not null, when no SendBird user is current.
     */
    String getUserId() {
        String userId = "";
        User user = SendBird.getCurrentUser();
        if (user != null) {
            userId = user.getUserId();
        }

        return userId;
    }

    String getDeskToken() {
        return mDeskToken;
    }

    OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Set only by a successful authenticate; null until then.
     */
    private String mDeskToken;
    private final OkHttpClient mOkHttpClient = new OkHttpClient();

    private SendBirdDesk() {
    }

    private void setDeskToken(String deskToken) {
        mDeskToken = deskToken;
    }
}
