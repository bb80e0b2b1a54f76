/*
 * Runs every public call once, in order, against whatever server desk.api.host names, and prints
 * each result. Each call's callback puts its error or its value on a shared queue. The test thread
 * takes exactly one item after each call, so results are printed in call order. Later steps reuse
 * the tickets that the two create calls returned.
 */
package example;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.desk.android.SendBirdDesk;
import com.sendbird.desk.android.Ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The README's example: an app's use of the public calls against the help-desk API that the
 * desk.api.host property names. Run it with mvn test -Dtest=Example -Ddesk.api.host=...
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Callbacks run on other threads, so this queue hands their results to the test thread in the
     * order they arrive.
     */
    private static final BlockingQueue<Object> sResults = new LinkedBlockingQueue<>();

    /**
     * Waits for the next callback's result and prints it.
     */
    private static Object print(String call) throws InterruptedException {
        // Blocks with no timeout, so a callback that never comes stops the run here.
        Object result = sResults.take();
        System.out.println(call + ": " + describe(result));
        return result;
    }

    /**
     * Lists are described element by element, so a ticket list prints each ticket's id, title,
     * status and fields.
     */
    private static String describe(Object result) {
        if (result instanceof SendBirdException) {
            return "error " + ((SendBirdException) result).getCode() + " " + ((SendBirdException) result).getMessage();
        } else if (result instanceof Ticket) {
            Ticket ticket = (Ticket) result;
            return "#" + ticket.getId() + " \"" + ticket.getTitle() + "\" " + ticket.getStatus() + " " + ticket.getCustomFields();
        } else if (result instanceof List) {
            List<String> tickets = new ArrayList<>();
            for (Object ticket : (List<?>) result) tickets.add(describe(ticket));
            return tickets.toString();
        }
        return String.valueOf(result);
    }

    @Test
    public void run() throws InterruptedException {
        SendBird.init("example-app");
        SendBird.connect("customer-1");
        // The test thread blocks in take and never idles the main looper. Callbacks posted to the
        // UI thread would therefore never run, so NEW_THREAD is used instead.
        SendBirdDesk.Options.setThreadOption(SendBirdDesk.Options.ThreadOption.NEW_THREAD, null);
        System.out.println("init: " + SendBirdDesk.init() + ", SDK " + SendBirdDesk.getSdkVersion());

        // On success a marker string is queued, because the callback has no value of its own.
        SendBirdDesk.authenticate("customer-1", "chat-access-token", e -> sResults.add(e != null ? e : "desk token received"));
        print("authenticate");
        SendBirdDesk.setCustomerCustomFields(Collections.singletonMap("tier", "gold"), e -> sResults.add(e != null ? e : "{tier=gold}"));
        print("set customer custom fields");
        System.out.println("isDeskChannel: " + SendBirdDesk.isDeskChannel(new GroupChannel("SENDBIRD_DESK_CHANNEL_CUSTOM_TYPE")));

        Ticket.create("Printer is jammed", (ticket, e) -> sResults.add(e != null ? e : ticket));
        // If create failed, the queued item is the exception and this cast throws.
        Ticket first = (Ticket) print("create");
        Ticket.create("Refund order 42", (ticket, e) -> sResults.add(e != null ? e : ticket));
        Ticket second = (Ticket) print("create");
        second.setCustomFields(Collections.singletonMap("topic", "billing: refund"), (ticket, e) -> sResults.add(e != null ? e : ticket));
        print("set ticket custom fields");
        Ticket.getList(0, new String[]{"OPEN"}, null, (tickets, hasNext, e) -> sResults.add(e != null ? e : tickets));
        print("open tickets");
        first.close("Fixed by restarting", (ticket, e) -> sResults.add(e != null ? e : ticket));
        print("close");
        Ticket.getList(0, new String[]{"CLOSED"}, null, (tickets, hasNext, e) -> sResults.add(e != null ? e : tickets));
        print("closed tickets");
        // The filter value holds a colon and a space, which must match the value set on the second
        // ticket exactly.
        Ticket.getList(0, new String[]{"OPEN", "CLOSED"}, Collections.singletonMap("topic", "billing: refund"),
                (tickets, hasNext, e) -> sResults.add(e != null ? e : tickets));
        print("tickets with topic \"billing: refund\"");
        // The count arrives boxed as an Integer and is printed as it is.
        Ticket.getOpenCount((count, e) -> sResults.add(e != null ? e : count));
        print("open count");
        first.reopen((ticket, e) -> sResults.add(e != null ? e : ticket));
        print("reopen");
        second.refresh((ticket, e) -> sResults.add(e != null ? e : ticket));
        print("refresh");
        second.editMessage(1, "{\"edited\":true}", e -> sResults.add(e != null ? e : "ok"));
        print("edit message 1");
    }
}
