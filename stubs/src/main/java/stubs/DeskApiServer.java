// Stand-in for the help-desk REST API that the library calls: an in-memory server under /sapi on
// the JDK's HttpServer, holding customers, their desk tokens and custom fields, and their tickets.
// Start it with `java -jar stubs/target/stubs-1.0.12.jar PORT`; tests start it in-process.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeskApiServer {
    private static final int PAGE_SIZE = 10;
    private static final Pattern TICKET_PATH = Pattern.compile("/tickets/(\\d+)/(\\w+/)?");

    private static class ApiError extends Exception {
        final int mStatus;
        final String mCode;

        ApiError(int status, String code, String detail) {
            super(detail);
            mStatus = status;
            mCode = code;
        }
    }

    private final HttpServer mServer;
    private final Map<String, String> mCustomerByToken = new HashMap<>();
    private final Map<String, JsonObject> mCustomFieldsByCustomer = new HashMap<>();
    private final List<JsonObject> mTickets = new ArrayList<>();
    private final Map<Long, String> mCustomerByTicket = new HashMap<>();
    private final Map<String, String> mMessageData = new HashMap<>();

    public DeskApiServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/sapi", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        DeskApiServer server = new DeskApiServer(Integer.parseInt(args[0]));
        System.out.println("Help-desk API stand-in at http://127.0.0.1:" + server.getPort() + "/sapi");
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The customer's custom fields as JSON text, or null for an unknown customer.
     */
    public synchronized String getCustomFields(String customerId) {
        JsonObject fields = mCustomFieldsByCustomer.get(customerId);
        return fields == null ? null : fields.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            synchronized (this) {
                answer = route(exchange);
            }
        } catch (ApiError e) {
            status = e.mStatus;
            answer = error(e.mCode, e.getMessage());
        } catch (RuntimeException e) {
            // A form or query whose values are missing or of the wrong type.
            status = 400;
            answer = error("desk400100", "Bad request: " + e);
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status + " " + answer);
    }

    private static JsonObject error(String code, String detail) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("detail", detail);
        return error;
    }

    private JsonElement route(HttpExchange exchange) throws ApiError, IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/sapi".length());
        JsonObject form = readForm(exchange);
        if (method.equals("POST") && path.equals("/customers/auth/")) return authenticate(form);

        String customerId = mCustomerByToken.get(exchange.getRequestHeaders().getFirst("sendbirdDeskToken"));
        if (customerId == null) throw new ApiError(401, "desk401100", "Invalid desk token.");

        if (method.equals("PATCH") && path.equals("/customers/custom_fields/")) {
            JsonObject answer = new JsonObject();
            answer.add("customFields", mergeCustomFields(form, mCustomFieldsByCustomer.get(customerId)));
            return answer;
        }
        if (method.equals("POST") && path.equals("/tickets/")) return createTicket(customerId, form);
        Map<String, List<String>> query = readQuery(exchange.getRequestURI().getRawQuery());
        if (method.equals("GET") && path.equals("/tickets/")) return listTickets(customerId, query);
        if (method.equals("GET") && path.equals("/tickets/count/")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("count", ticketsOf(customerId, "OPEN").size());
            return answer;
        }

        Matcher matcher = TICKET_PATH.matcher(path);
        if (matcher.matches()) {
            long ticketId = Long.parseLong(matcher.group(1));
            if (!customerId.equals(mCustomerByTicket.get(ticketId))) {
                throw new ApiError(404, "desk404100", "Ticket not found.");
            }
            JsonObject ticket = mTickets.get((int) ticketId - 1);
            String action = method + " " + (matcher.group(2) == null ? "" : matcher.group(2));
            switch (action) {
                case "GET ":
                    return ticket;
                case "PATCH close/":
                    ticket.addProperty("status", "CLOSED");
                    ticket.add("closeComment", form.get("closeComment"));
                    return ticket;
                case "PATCH reopen/":
                    ticket.addProperty("status", "OPEN");
                    return ticket;
                case "PATCH custom_fields/":
                    mergeCustomFields(form, ticket.getAsJsonObject("customFields"));
                    return ticket;
                case "PATCH edit_message/":
                    JsonObject message = new JsonObject();
                    message.addProperty("messageId", form.get("messageId").getAsLong());
                    message.addProperty("data", form.get("data").getAsString());
                    mMessageData.put(ticketId + ":" + message.get("messageId"), message.get("data").getAsString());
                    return message;
            }
        }
        throw new ApiError(404, "desk404100", "Not found.");
    }

    private JsonElement authenticate(JsonObject form) throws ApiError {
        String customerId = form.has("sendbirdId") ? form.get("sendbirdId").getAsString() : "";
        if (customerId.isEmpty()) throw new ApiError(400, "desk400100", "sendbirdId is required.");

        String token = UUID.randomUUID().toString();
        mCustomerByToken.put(token, customerId);
        if (!mCustomFieldsByCustomer.containsKey(customerId)) mCustomFieldsByCustomer.put(customerId, new JsonObject());
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        return answer;
    }

    private JsonElement createTicket(String customerId, JsonObject form) throws ApiError {
        if (!form.has("title") || form.get("title").getAsString().isEmpty()) {
            throw new ApiError(400, "desk400100", "title is required.");
        }
        long id = mTickets.size() + 1;
        JsonObject ticket = new JsonObject();
        ticket.addProperty("id", id);
        ticket.add("title", form.get("title"));
        ticket.addProperty("status", "OPEN");
        ticket.addProperty("channelUrl", "desk_channel_" + id);
        ticket.add("customFields", new JsonObject());
        mTickets.add(ticket);
        mCustomerByTicket.put(id, customerId);
        return ticket;
    }

    /**
     * Filters by every "status" given and by customFieldFilter, "key:value,..." with each value
     * URL-encoded, then answers PAGE_SIZE tickets from "offset" and the next offset, null at the end.
     */
    private JsonElement listTickets(String customerId, Map<String, List<String>> query) {
        Map<String, String> filter = new HashMap<>();
        String filterText = query.containsKey("customFieldFilter") ? query.get("customFieldFilter").get(0) : "";
        for (String pair : filterText.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) filter.put(pair.substring(0, colon), decode(pair.substring(colon + 1)));
        }

        List<JsonObject> matching = new ArrayList<>();
        List<String> statuses = query.get("status");
        for (JsonObject ticket : ticketsOf(customerId, null)) {
            boolean matches = statuses == null || statuses.contains(ticket.get("status").getAsString());
            JsonObject fields = ticket.getAsJsonObject("customFields");
            for (Map.Entry<String, String> entry : filter.entrySet()) {
                matches &= fields.has(entry.getKey()) && fields.get(entry.getKey()).getAsString().equals(entry.getValue());
            }
            if (matches) matching.add(ticket);
        }

        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset").get(0)) : 0;
        JsonArray results = new JsonArray();
        for (int i = Math.max(offset, 0); i < matching.size() && i < offset + PAGE_SIZE; i++) {
            results.add(matching.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("next", offset + PAGE_SIZE < matching.size() ? (Integer) (offset + PAGE_SIZE) : null);
        return answer;
    }

    private List<JsonObject> ticketsOf(String customerId, String status) {
        List<JsonObject> tickets = new ArrayList<>();
        for (JsonObject ticket : mTickets) {
            if (customerId.equals(mCustomerByTicket.get(ticket.get("id").getAsLong()))
                    && (status == null || status.equals(ticket.get("status").getAsString()))) {
                tickets.add(ticket);
            }
        }
        return tickets;
    }

    /**
     * The form's "customFields" is a JSON object sent as a string; its entries are added to fields.
     */
    private static JsonObject mergeCustomFields(JsonObject form, JsonObject fields) {
        JsonObject update = new JsonParser().parse(form.get("customFields").getAsString()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : update.entrySet()) {
            fields.addProperty(entry.getKey(), entry.getValue().getAsString());
        }
        return fields;
    }

    private static JsonObject readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        return body.size() == 0 ? new JsonObject() : new JsonParser().parse(body.toString("UTF-8")).getAsJsonObject();
    }

    private static Map<String, List<String>> readQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            String key = decode(pair.substring(0, equals));
            if (!query.containsKey(key)) query.put(key, new ArrayList<String>());
            query.get(key).add(decode(pair.substring(equals + 1)));
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
