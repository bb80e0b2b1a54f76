/*
 * Ticket objects are built only from the server's JSON answers and re-read from them after each
 * call. Every call checks its arguments, sends one request through APIClient and hands the answer
 * to its handler through SendBirdDesk.runOnUiThread. The instance calls give TicketResult `this`,
 * so the answer overwrites this ticket's fields in place. create gives it null, so a new Ticket is
 * built, and getList builds a new Ticket for each result. Bad arguments are reported at once on
 * the caller's thread with code 800110, and no request is sent.
 */
package com.sendbird.desk.android;

import com.sendbird.android.SendBirdException;
import com.sendbird.android.shadow.com.google.gson.Gson;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A support ticket of the authenticated customer. The static calls create, list and count tickets;
 * the instance calls act on this ticket and update it from the server's answer. Like the rest of
 * the SDK, they throw RuntimeException before SendBirdDesk.init().
 */
public final class Ticket {
    private long mId;
    private String mTitle;
    private String mStatus;
    private String mChannelUrl;
    /**
     * Final and filled only by update. getCustomFields returns this map itself, not a copy, so a
     * caller holding it sees every later update.
     */
    private final Map<String, String> mCustomFields = new HashMap<>();

    /**
     * Tickets keep no state outside their instances, so there is nothing to set up.
     */
    static void init() {
    }

    /**
     * Private: apps get tickets only from create, getList or a TicketResult.
     */
    private Ticket(JsonObject obj) {
        update(obj);
    }

    /**
     * Each of id, title, status, channelUrl and customFields must be in the answer, because a
     * missing key makes the getAs call throw. Each custom field value is read with getAsString.
     */
    private Ticket update(JsonObject obj) {
        mId = obj.get("id").getAsLong();
        mTitle = obj.get("title").getAsString();
        mStatus = obj.get("status").getAsString();
        mChannelUrl = obj.get("channelUrl").getAsString();
        // Clearing first drops keys the answer no longer has. Without it, a refresh would keep
        // fields that were removed on the server.
        mCustomFields.clear();
        for (Map.Entry<String, JsonElement> entry : obj.getAsJsonObject("customFields").entrySet()) {
            mCustomFields.put(entry.getKey(), entry.getValue().getAsString());
        }
        // Returning this lets TicketResult choose between a new ticket and an updated one in a
        // single expression.
        return this;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * "OPEN" or "CLOSED".
     */
    public String getStatus() {
        return mStatus;
    }

    public String getChannelUrl() {
        return mChannelUrl;
    }

    public Map<String, String> getCustomFields() {
        return mCustomFields;
    }

    /**
     * The handler of each call that answers a ticket.
     */
    interface TicketHandler {
        void onResult(Ticket ticket, SendBirdException e);
    }

    /**
     * Reads the answered ticket into the given one, or into a new one when it is null, and hands it
     * to the handler through SendBirdDesk.runOnUiThread.
     */
    private static class TicketResult implements APIClient.APIClientHandler {
        private final Ticket mTicket;
        private final TicketHandler mHandler;

        TicketResult(Ticket ticket, TicketHandler handler) {
            mTicket = ticket;
            mHandler = handler;
        }

        @Override
        public void onResult(JsonElement response, final SendBirdException e) {
            // Reads the response only when there is no error. On an error, obj and therefore
            // ticket stay null.
            JsonObject obj = e == null ? response.getAsJsonObject() : null;
            // For example, close passes this and on success gets the same object back with status
            // "CLOSED". On an error the handler gets null, and the instance keeps its old values.
            final Ticket ticket = obj == null ? null : mTicket == null ? new Ticket(obj) : mTicket.update(obj);
            SendBirdDesk.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null handler is allowed. The request still runs and its answer still
                    // updates the instance.
                    if (mHandler != null) mHandler.onResult(ticket, e);
                }
            });
        }
    }

    public static void create(String title, CreateHandler handler) {
        // Both null and "" are rejected before any request is made.
        if (title == null || title.length() <= 0) {
            if (handler != null) handler.onResult(null, new SendBirdException("Invalid parameter.", 800110));
            return;
        }

        JsonObject form = new JsonObject();
        form.addProperty("title", title);
        // A null ticket makes TicketResult build a fresh Ticket from the answer.
        APIClient.requestPOST(APIClient.API_TICKETS, form, new TicketResult(null, handler));
    }

    public interface CreateHandler extends TicketHandler {
    }

    /**
     * Lists the tickets with any of the given statuses from offset, one page at a time. A non-empty
     * customFieldFilter keeps only the tickets whose custom fields hold all of its values.
     */
    public static void getList(int offset, String[] statuses, Map<String, String> customFieldFilter, final GetListHandler handler) {
        // Offset 0 is the first page. A null or empty statuses array is an error, not a request
        // for all statuses.
        if (offset < 0 || statuses == null || statuses.length <= 0) {
            if (handler != null) handler.onResult(null, false, new SendBirdException("Invalid parameter.", 800110));
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("offset", String.valueOf(offset));
        params.put("status", statuses);
        params.put("customFieldFilter", APIClient.getFilterString(customFieldFilter));
        APIClient.requestGET(APIClient.API_TICKETS, params, new APIClient.APIClientHandler() {
            @Override
            public void onResult(JsonElement response, final SendBirdException e) {
                // On an error the handler gets a null list and hasNext false.
                final List<Ticket> tickets = e == null ? new ArrayList<Ticket>() : null;
                // A "next" that is not JSON null means another page exists. For example, with 11
                // matching tickets and offset 0, the test server answers next = 10, so hasNext is
                // true.
                final boolean hasNext = e == null && !response.getAsJsonObject().get("next").isJsonNull();
                if (e == null) {
                    for (JsonElement element : response.getAsJsonObject().getAsJsonArray("results")) {
                        // These are new objects, separate from any Ticket the app already holds.
                        // Closing one of them does not change the others until they are refreshed.
                        tickets.add(new Ticket(element.getAsJsonObject()));
                    }
                }

                SendBirdDesk.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) handler.onResult(tickets, hasNext, e);
                    }
                });
            }
        });
    }

    public interface GetListHandler {
        void onResult(List<Ticket> tickets, boolean hasNext, SendBirdException e);
    }

    public static void getOpenCount(final GetOpenCountHandler handler) {
        APIClient.requestGET(APIClient.API_TICKETS_COUNT, null, new APIClient.APIClientHandler() {
            @Override
            public void onResult(JsonElement response, final SendBirdException e) {
                // On an error the count is 0, so callers must check e before trusting it.
                final int count = e == null ? response.getAsJsonObject().get("count").getAsInt() : 0;
                SendBirdDesk.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) handler.onResult(count, e);
                    }
                });
            }
        });
    }

    public interface GetOpenCountHandler {
        void onResult(int count, SendBirdException e);
    }

    public void refresh(RefreshHandler handler) {
        // The ticket's id is formatted into the path template, and the answer updates this
        // instance.
        APIClient.requestGET(String.format(APIClient.API_TICKETS_TICKETID, mId), null, new TicketResult(this, handler));
    }

    public interface RefreshHandler extends TicketHandler {
    }

    public void close(String comment, CloseHandler handler) {
        JsonObject form = new JsonObject();
        // A null comment is allowed and Gson sends it as JSON null.
        form.addProperty("closeComment", comment);
        APIClient.requestPATCH(String.format(APIClient.API_TICKETS_TICKETID_CLOSE, mId), form, new TicketResult(this, handler));
    }

    public interface CloseHandler extends TicketHandler {
    }

    public void reopen(ReopenHandler handler) {
        // Sends no body: the path alone says what to do.
        APIClient.requestPATCH(String.format(APIClient.API_TICKETS_TICKETID_REOPEN, mId), null, new TicketResult(this, handler));
    }

    public interface ReopenHandler extends TicketHandler {
    }

    /**
     * Like SendBirdDesk.setCustomerCustomFields, the map is sent as a JSON string.
     */
    public void setCustomFields(Map<String, String> customFields, SetCustomFieldsHandler handler) {
        // Only null is rejected. An empty map is sent as "{}".
        if (customFields == null) {
            if (handler != null) handler.onResult(null, new SendBirdException("Invalid parameter.", 800110));
            return;
        }

        JsonObject form = new JsonObject();
        // The map is sent as a string value, not as a nested object. For example, {topic: "a b:c"}
        // becomes the string {"topic":"a b:c"} under "customFields".
        form.addProperty("customFields", new Gson().toJson(customFields));
        APIClient.requestPATCH(String.format(APIClient.API_TICKETS_CUSTOM_FIELDS, mId), form, new TicketResult(this, handler));
    }

    public interface SetCustomFieldsHandler extends TicketHandler {
    }

    /**
     * Replaces the data of one message in this ticket's channel.
     */
    public void editMessage(long messageId, String data, final EditMessageHandler handler) {
        // messageId is not checked; only null data is rejected.
        if (data == null) {
            if (handler != null) handler.onResult(new SendBirdException("Invalid parameter.", 800110));
            return;
        }

        JsonObject form = new JsonObject();
        form.addProperty("messageId", messageId);
        form.addProperty("data", data);
        APIClient.requestPATCH(String.format(APIClient.API_TICKETS_TICKETID_EDITMESSAGE, mId), form, new APIClient.APIClientHandler() {
            @Override
            public void onResult(JsonElement response, final SendBirdException e) {
                // The response body is ignored, and the handler gets only the error or null.
                SendBirdDesk.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) handler.onResult(e);
                    }
                });
            }
        });
    }

    public interface EditMessageHandler {
        void onResult(SendBirdException e);
    }
}
