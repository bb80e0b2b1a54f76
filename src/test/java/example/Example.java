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
import java.util.concurrent.Semaphore;

/**
 * The README's example: an app's use of the public calls against the help-desk API that the
 * desk.api.host property names. Run it with mvn test -Dtest=Example -Ddesk.api.host=...
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final Semaphore sStep = new Semaphore(0);
    private static final List<Ticket> sTickets = new ArrayList<>();

    private static void show(String call, SendBirdException e, Object result) {
        System.out.println(call + ": " + (e != null ? "error " + e.getCode() + " " + e.getMessage() : result));
        sStep.release();
    }

    private static String describe(Ticket ticket) {
        return "#" + ticket.getId() + " \"" + ticket.getTitle() + "\" " + ticket.getStatus() + " " + ticket.getCustomFields();
    }

    private static void keep(String call, Ticket ticket, SendBirdException e) {
        if (ticket != null && !sTickets.contains(ticket)) sTickets.add(ticket);
        show(call, e, ticket == null ? null : describe(ticket));
    }

    private static void showList(String call, List<Ticket> tickets, boolean hasNext, SendBirdException e) {
        List<String> described = new ArrayList<>();
        for (Ticket ticket : tickets == null ? new ArrayList<Ticket>() : tickets) described.add(describe(ticket));
        show(call, e, described + (hasNext ? " and more" : ""));
    }

    @Test
    public void run() throws InterruptedException {
        SendBird.init("example-app");
        SendBird.connect("customer-1");
        SendBirdDesk.Options.setThreadOption(SendBirdDesk.Options.ThreadOption.NEW_THREAD, null);
        System.out.println("init: " + SendBirdDesk.init() + ", SDK " + SendBirdDesk.getSdkVersion());

        SendBirdDesk.authenticate("customer-1", "chat-access-token", e -> show("authenticate", e, "desk token received"));
        sStep.acquire();
        SendBirdDesk.setCustomerCustomFields(Collections.singletonMap("tier", "gold"), e -> show("set customer custom fields", e, "{tier=gold}"));
        sStep.acquire();
        System.out.println("isDeskChannel: " + SendBirdDesk.isDeskChannel(new GroupChannel("SENDBIRD_DESK_CHANNEL_CUSTOM_TYPE")));

        Ticket.create("Printer is jammed", (ticket, e) -> keep("create", ticket, e));
        sStep.acquire();
        Ticket.create("Refund order 42", (ticket, e) -> keep("create", ticket, e));
        sStep.acquire();
        Ticket first = sTickets.get(0);
        Ticket second = sTickets.get(1);
        second.setCustomFields(Collections.singletonMap("topic", "billing: refund"), (ticket, e) -> keep("set ticket custom fields", ticket, e));
        sStep.acquire();
        Ticket.getList(0, new String[]{"OPEN"}, null, (tickets, hasNext, e) -> showList("open tickets", tickets, hasNext, e));
        sStep.acquire();
        first.close("Fixed by restarting", (ticket, e) -> keep("close", ticket, e));
        sStep.acquire();
        Ticket.getList(0, new String[]{"CLOSED"}, null, (tickets, hasNext, e) -> showList("closed tickets", tickets, hasNext, e));
        sStep.acquire();
        Ticket.getList(0, new String[]{"OPEN", "CLOSED"}, Collections.singletonMap("topic", "billing: refund"),
                (tickets, hasNext, e) -> showList("tickets with topic \"billing: refund\"", tickets, hasNext, e));
        sStep.acquire();
        Ticket.getOpenCount((count, e) -> show("open count", e, count));
        sStep.acquire();
        first.reopen((ticket, e) -> keep("reopen", ticket, e));
        sStep.acquire();
        second.refresh((ticket, e) -> keep("refresh", ticket, e));
        sStep.acquire();
        second.editMessage(1, "{\"edited\":true}", e -> show("edit message", e, "message 1 edited"));
        sStep.acquire();
    }
}
