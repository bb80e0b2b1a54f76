/*
 * Sends the help-desk REST calls through one shared OkHttp client and turns each reply into JSON
 * or a SendBirdException for a callback. init sets the host from the app id. Each request method
 * first runs checkApiRequest, then adds the app id to the query or body, sets the common headers
 * and hands the request to newCall. newCall enqueues the request and routes the reply through
 * processResponse, and the handler is then called with either a result or an exception. App id,
 * user id, desk token and client all come from the SendBirdDesk singleton, so SendBirdDesk.init
 * must run first.
 */
package com.sendbird.desk.android;

import android.os.Build;

import com.sendbird.android.SendBirdException;
import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonNull;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonParser;
import com.sendbird.android.shadow.okhttp3.Call;
import com.sendbird.android.shadow.okhttp3.Callback;
import com.sendbird.android.shadow.okhttp3.MediaType;
import com.sendbird.android.shadow.okhttp3.OkHttpClient;
import com.sendbird.android.shadow.okhttp3.Request;
import com.sendbird.android.shadow.okhttp3.RequestBody;
import com.sendbird.android.shadow.okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class APIClient {
    /**
     * Base URL put in front of every path. With BUILD_CONFIG fixed at RELEASE the static block
     * below does not assign it, so it stays null until init calls setApiHost.
     */
    private static String mApiHost;

    // Customer
    private static final String API_CUSTOMERS_AUTH = "/customers/auth/";
    private static final String API_CUSTOMERS_CUSTOM_FIELDS = "/customers/custom_fields/";

    // Ticket
    static final String API_TICKETS = "/tickets/";
    /**
     * Paths that contain %s take one argument, such as a ticket id, filled in with String.format.
     */
    static final String API_TICKETS_TICKETID = "/tickets/%s/";
    static final String API_TICKETS_TICKETID_EDITMESSAGE = "/tickets/%s/edit_message/";
    static final String API_TICKETS_TICKETID_REOPEN = "/tickets/%s/reopen/";
    static final String API_TICKETS_TICKETID_CLOSE = "/tickets/%s/close/";
    static final String API_TICKETS_COUNT = "/tickets/count/";

    // Custom Field
    static final String API_TICKETS_CUSTOM_FIELDS = "/tickets/%s/custom_fields/";

    /**
     * Server error code that processResponse maps to SendBirdException code 400108 instead of the
     * default 800220.
     */
    private static final String ERR_CODE_DESK_AUTH = "desk401100";

    static {
        // Runs once when the class loads; only a STAGING build sets a fixed host and debug logging
        // here.
        if (SendBirdDesk.BUILD_CONFIG == SendBirdDesk.BuildConfig.STAGING) {
            mApiHost = "https://desk-api-intoz.sendbird.com/sapi";
            Logger.sLevel = Logger.DEBUG_LEVEL;
        }
    }

    /**
     * One Gson instance serializes the request bodies for every call.
     */
    private static final Gson sGson = new Gson();

    private static final MediaType MIME_JSON = MediaType.parse("application/json; charset=utf-8");

    private static String getAppId() {
        return SendBirdDesk.getInstance().getAppId();
    }

    private static String getUserId() {
        return SendBirdDesk.getInstance().getUserId();
    }

    private static String getDeskToken() {
        return SendBirdDesk.getInstance().getDeskToken();
    }

    private static OkHttpClient getOkHttpClient() {
        return SendBirdDesk.getInstance().getOkHttpClient();
    }

    private static String getSdkVersion() {
        return SendBirdDesk.getSdkVersion();
    }

    private static String getOsVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private static class UrlUtil {
        /**
         * URLEncoder turns a space into + and : into %3A; null passes through as null. UTF-8 is
         * always available on the JVM, so the catch only rewraps the checked exception.
         */
        static String urlEncodeUTF8(String s) {
            try {
                if (s == null) return null;
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new UnsupportedOperationException(e);
            }
        }

        /**
         * Builds a query string in which keys are encoded and values are appended as given. A
         * String value adds one pair, a String[] adds one pair per element under the same key, and
         * values of any other type, such as Integer, are skipped. Example: {k="v", t=["1","2"]}
         * gives k=v&t=1&t=2, in the map's iteration order.
         */
        static String urlEncodeUTF8(Map<?, ?> map) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (sb.length() > 0) sb.append("&");

                if (entry.getValue() instanceof String) {
                    sb.append(String.format("%s=%s", urlEncodeUTF8(entry.getKey().toString()), entry.getValue().toString()));
                } else if (entry.getValue() instanceof String[]) {
                    String[] values = (String[]) entry.getValue();
                    for (int i = 0; i < values.length; i++) {
                        if (i > 0) sb.append("&");
                        sb.append(String.format("%s=%s", urlEncodeUTF8(entry.getKey().toString()), values[i]));
                    }
                }
            }
            return sb.toString();
        }
    }

    /**
     * On success result is non-null (JsonNull for an empty body) and e is null; on failure result
     * is null and e is set. Network replies arrive on OkHttp's callback thread, while
     * checkApiRequest errors arrive through SendBirdDesk.runOnUiThread.
     */
    interface APIClientHandler {
        void onResult(JsonElement result, SendBirdException e);
    }

    /**
     * Only a RELEASE build computes the host here, by inserting the app id into the host name.
     */
    private static void setApiHost(String appId) {
        if (SendBirdDesk.BUILD_CONFIG == SendBirdDesk.BuildConfig.RELEASE) {
            mApiHost = "https://desk-api-" + appId + ".sendbird.com/sapi";
            // The desk.api.host system property points the library at another host, such as the
            // help-desk API stand-in on this machine.
            mApiHost = System.getProperty("desk.api.host", mApiHost);
        }
    }

    /**
     * Must run before any request, as SendBirdDesk.init does, because every request path is
     * appended to mApiHost.
     */
    static void init(String appId) {
        setApiHost(appId);
    }

    /**
     * Trades a chat access token for a desk token. Unlike the other requests it sends a
     * sendbirdAccessToken header instead of sendbirdDeskToken, and its body holds the app id and
     * the current user id. Exceptions while building the request go to the handler with code
     * 800220.
     */
    static void requestAuth(String accessToken, final APIClientHandler handler) {
        if (!checkApiRequest(handler)) return;

        final String fullUrl = mApiHost + API_CUSTOMERS_AUTH;
        Logger.d("POST: " + fullUrl);

        JsonObject obj = new JsonObject();
        obj.addProperty("sendbirdAppId", getAppId());
        obj.addProperty("sendbirdId", getUserId());
        try {
            String formJson = sGson.toJson(obj);
            Logger.d("API request: " + formJson);
            RequestBody body = RequestBody.create(MIME_JSON, formJson);
            Request request = new Request.Builder()
                    .header("Accept", "application/json")
                    .header("User-Agent", "Dand/" + getSdkVersion())
                    .header("SendBirdDesk", "Android," + getOsVersion() + "," + getSdkVersion() + "," + getAppId())
                    .header("sendbirdAccessToken", accessToken)
                    .url(fullUrl)
                    .post(body)
                    .build();
            newCall(request, handler);

        } catch (Exception e) {
            if (handler != null) handler.onResult(null, new SendBirdException(e.getMessage(), 800220));
        }
    }

    /**
     * The fields are sent as a JSON string, not a nested object: {tier=gold} is sent as a string
     * holding {"tier":"gold"}, and a null or empty map sends "{}". checkApiRequest runs here and
     * again inside requestPATCH.
     */
    static void setCustomerCustomFields(Map<String, String> customFields, final APIClientHandler handler) {
        if (!checkApiRequest(handler)) return;

        JsonObject form = new JsonObject();
        JsonObject customFieldObj = new JsonObject();
        if (customFields != null && customFields.size() > 0) {
            for (Map.Entry<String, String> entry : customFields.entrySet()) {
                customFieldObj.addProperty(entry.getKey(), entry.getValue());
            }
        }
        form.addProperty("customFields", customFieldObj.toString());

        requestPATCH(API_CUSTOMERS_CUSTOM_FIELDS, form, handler);
    }

    // GET method

    static void requestGET(String url, HashMap<String, Object> params, final APIClientHandler handler) {
        if (!checkApiRequest(handler)) return;

        // A null map is replaced by a new one. A map passed in is modified, because the app id is
        // written into it.
        if (params == null) params = new HashMap<>();
        params.put("sendbirdAppId", getAppId());
        // Only String and String[] values reach the query, and those values are not encoded here.
        String query = UrlUtil.urlEncodeUTF8(params);
        final String fullUrl = mApiHost + url + "?" + query;
        Logger.d("GET: " + fullUrl);
        try {
            // A null desk token, as before authentication, is sent as an empty header value.
            Request request = new Request.Builder()
                    .header("Accept", "application/json")
                    .header("User-Agent", "Dand/" + getSdkVersion())
                    .header("SendBirdDesk", "Android," + getOsVersion() + "," + getSdkVersion() + "," + getAppId())
                    .header("sendbirdDeskToken", getDeskToken() == null ? "" : getDeskToken())
                    .url(fullUrl)
                    .build();
            newCall(request, handler);

        } catch (Exception e) {
            if (handler != null) handler.onResult(null, new SendBirdException(e.getMessage(), 800220));
        }
    }

    // POST method

    static void requestPOST(String url, JsonElement form, final APIClientHandler handler) {
        if (!checkApiRequest(handler)) return;

        String fullUrl = mApiHost + url;
        Logger.d("POST: " + fullUrl);

        if (form == null) form = new JsonObject();
        // form must be null or a JSON object. getAsJsonObject throws on anything else before the
        // try, so that exception reaches the caller, not the handler. The app id is written into
        // the caller's object.
        JsonObject obj = form.getAsJsonObject();
        obj.addProperty("sendbirdAppId", getAppId());

        try {
            String formJson = sGson.toJson(form);
            Logger.d("API request: " + formJson);
            RequestBody body = RequestBody.create(MIME_JSON, formJson);
            Request request = new Request.Builder()
                    .header("Accept", "application/json")
                    .header("User-Agent", "Dand/" + getSdkVersion())
                    .header("SendBirdDesk", "Android," + getOsVersion() + "," + getSdkVersion() + "," + getAppId())
                    .header("sendbirdDeskToken", getDeskToken() == null ? "" : getDeskToken())
                    .url(fullUrl)
                    .post(body)
                    .build();
            newCall(request, handler);

        } catch (Exception e) {
            if (handler != null) handler.onResult(null, new SendBirdException(e.getMessage(), 800220));
        }
    }

    // PATCH method

    static void requestPATCH(String url, JsonElement form, final APIClientHandler handler) {
        // Same steps as requestPOST, with the same rule on form, but sent with the PATCH method.
        if (!checkApiRequest(handler)) return;

        String fullUrl = mApiHost + url;
        Logger.d("PATCH: " + fullUrl);

        if (form == null) form = new JsonObject();
        JsonObject obj = form.getAsJsonObject();
        obj.addProperty("sendbirdAppId", getAppId());

        try {
            String formJson = sGson.toJson(form);
            Logger.d("API request: " + formJson);
            RequestBody body = RequestBody.create(MIME_JSON, formJson);
            Request request = new Request.Builder()
                    .header("Accept", "application/json")
                    .header("User-Agent", "Dand/" + getSdkVersion())
                    .header("SendBirdDesk", "Android," + getOsVersion() + "," + getSdkVersion() + "," + getAppId())
                    .header("sendbirdDeskToken", getDeskToken() == null ? "" : getDeskToken())
                    .url(fullUrl)
                    .patch(body)
                    .build();
            newCall(request, handler);

        } catch (Exception e) {
            if (handler != null) handler.onResult(null, new SendBirdException(e.getMessage(), 800220));
        }
    }

    /**
     * Joins entries as key:value separated by commas, encoding each value and then the whole
     * string, so values end up encoded twice. Example: {status=OPEN, q=a b} in that order gives
     * status:OPEN,q:a+b, returned as status%3AOPEN%2Cq%3Aa%2Bb. A null or empty map gives an empty
     * string.
     */
    static String getFilterString(Map<String, String> filter) {
        StringBuilder sb = new StringBuilder();
        if (filter != null && filter.size() > 0) {
            for (Map.Entry<String, String> entry : filter.entrySet()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(String.format("%s:%s", entry.getKey(), UrlUtil.urlEncodeUTF8(entry.getValue())));
            }
        }
        return UrlUtil.urlEncodeUTF8(sb.toString());
    }

    /**
     * On failure it returns false and reports the error through runOnUiThread, on the thread
     * chosen in SendBirdDesk.Options. Both getters go through SendBirdDesk.getInstance, which
     * throws if init has not run.
     */
    private static boolean checkApiRequest(final APIClientHandler handler) {
        if (getAppId() == null) {
            SendBirdDesk.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) handler.onResult(null, new SendBirdException("APP ID is not valid.", 400404));
                }
            });
            return false;
        }

        if (getUserId() == null) {
            SendBirdDesk.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) handler.onResult(null, new SendBirdException("Connection is required.", 800101));
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Returns at once. The handler later gets 800220 for transport failures, the SendBirdException
     * from processResponse as it is, and 800220 for any other exception.
     */
    private static void newCall(Request request, final APIClientHandler handler) {
        getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (handler != null) handler.onResult(null, new SendBirdException(e.getMessage(), 800220));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JsonElement result = processResponse(response);
                    if (handler != null) handler.onResult(result, null);
                } catch (SendBirdException e) {
                    Logger.d(e);
                    if (handler != null) handler.onResult(null, e);
                } catch (Exception e) {
                    Logger.d(e);
                    if (handler != null) handler.onResult(null, new SendBirdException(e.getMessage(), 800220));
                }
            }
        });
    }

    /**
     * Reads the body once; read and parse failures give code 800130. An empty body returns
     * JsonNull without looking at the status code. For a non-2xx status the message is built from
     * the JSON code and detail fields: {"code":"desk401100","detail":"expired"} gives [desk401100]
     * "expired" (detail keeps its JSON quotes) with code 400108. Any other code, or no code, gives
     * 800220.
     */
    private static JsonElement processResponse(Response response) throws SendBirdException {
        JsonElement json = null;
        String body;

        try {
            body = response.body().string();
            Logger.d("API response: " + body);

        } catch (IOException e) {
            throw new SendBirdException(e.getMessage(), 800130);
        }

        if (body.length() <= 0) return JsonNull.INSTANCE;

        try {
            json = new JsonParser().parse(body);
        } catch (Exception e) {
            throw new SendBirdException(e.getMessage(), 800130);
        }

        if (!response.isSuccessful()) {
            String code = null;
            StringBuilder builder = new StringBuilder();
            if (json.isJsonObject()) {
                if (json.getAsJsonObject().has("code")) {
                    code = json.getAsJsonObject().get("code").getAsString();
                    builder.append("[");
                    builder.append(code);
                    builder.append("]");
                    builder.append(" ");
                }
                if (json.getAsJsonObject().has("detail")) {
                    builder.append(json.getAsJsonObject().get("detail"));
                }
            }

            int errorCode;
            if (code != null && code.equals(ERR_CODE_DESK_AUTH)) {
                errorCode = 400108;
            } else {
                errorCode = 800220;
            }

            throw new SendBirdException(builder.toString(), errorCode);
        }

        return json;
    }
}
