/*
 * Tests Ticket's calls end to end against the in-process help-desk server. Each test signs in
 * first, because setUp leaves the desk without a token. The create and list helpers assert that no
 * error came back, and list also checks hasNext. Several tests rely on instance calls updating the
 * same Ticket object in place.
 */
package com.sendbird.desk.android;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TicketTest extends DeskServerTest {
    /**
     * Shared by the tests and never modified.
     */
    private static final String[] OPEN = {"OPEN"};

    static Ticket create(String title) throws InterruptedException {
        // The ticket is the first callback value, and ok has already checked that the error is
        // null.
        return (Ticket) ok(done -> Ticket.create(title, (ticket, e) -> done.set(new Object[]{ticket, e})))[0];
    }

    @SuppressWarnings("unchecked")
    static List<Ticket> list(int offset, String[] statuses, String key, String value, boolean hasNext) throws InterruptedException {
        // A null key sends no filter map at all, rather than an empty one.
        Object[] results = ok(done -> Ticket.getList(offset, statuses, key == null ? null : Collections.singletonMap(key, value),
                (tickets, next, e) -> done.set(new Object[]{tickets, next, e})));
        assertEquals(hasNext, results[1]);
        return (List<Ticket>) results[0];
    }

    @Test
    public void create() throws Exception {
        signIn("alice");
        Ticket ticket = create("Printer is jammed");
        assertEquals("Printer is jammed", ticket.getTitle());
        assertEquals("OPEN", ticket.getStatus());
        assertFalse(ticket.getChannelUrl().isEmpty());
        assertTrue(ticket.getCustomFields().isEmpty());
    }

    @Test
    public void listPagesThroughTheCustomersOwnTickets() throws Exception {
        // Bob's ticket belongs to another customer, so alice's lists hold only her 11 tickets.
        signIn("bob");
        create("Bob's ticket");
        signIn("alice");
        for (int i = 1; i <= 11; i++) create("Ticket " + i);

        // The server's page size is 10. Offset 0 gives tickets 1 to 10 in creation order with
        // hasNext true, and offset 10 gives only ticket 11 with hasNext false.
        List<Ticket> page = list(0, OPEN, null, null, true);
        assertEquals(10, page.size());
        assertEquals("Ticket 1", page.get(0).getTitle());
        page = list(10, new String[]{"OPEN", "CLOSED"}, null, null, false);
        assertEquals(1, page.size());
        assertEquals("Ticket 11", page.get(0).getTitle());
    }

    @Test
    public void setCustomFieldsThenFilterByThem() throws Exception {
        signIn("alice");
        Ticket ticket = create("Refund");
        create("Other");
        // The value holds a space and a colon, so it checks that the filter's encoding survives a
        // round trip.
        Object[] results = ok(done -> ticket.setCustomFields(Collections.singletonMap("topic", "a b:c"), (t, e) -> done.set(new Object[]{t, e})));
        assertEquals(Collections.singletonMap("topic", "a b:c"), ((Ticket) results[0]).getCustomFields());

        List<Ticket> tickets = list(0, OPEN, "topic", "a b:c", false);
        assertEquals(1, tickets.size());
        assertEquals(ticket.getId(), tickets.get(0).getId());
        // The filter matches whole values only, so "a b" does not match "a b:c".
        assertTrue(list(0, OPEN, "topic", "a b", false).isEmpty());
    }

    @Test
    public void closeThenReopenRoundTripsStatus() throws Exception {
        signIn("alice");
        Ticket ticket = create("Login fails");
        ok(done -> ticket.close("Solved", (t, e) -> done.set(new Object[]{t, e})));
        // Status is read from the same instance, which shows that close updated it in place.
        assertEquals("CLOSED", ticket.getStatus());
        assertTrue(list(0, OPEN, null, null, false).isEmpty());
        assertEquals(ticket.getId(), list(0, new String[]{"CLOSED"}, null, null, false).get(0).getId());

        ok(done -> ticket.reopen((t, e) -> done.set(new Object[]{t, e})));
        assertEquals("OPEN", ticket.getStatus());
    }

    @Test
    public void openCountAndRefresh() throws Exception {
        signIn("alice");
        Ticket ticket = create("One");
        create("Two");
        // copy is a separate object from ticket, although both point to the first ticket.
        Ticket copy = list(0, OPEN, null, null, false).get(0);
        ok(done -> copy.close("Done", (t, e) -> done.set(new Object[]{t, e})));
        // Only "Two" is still open.
        assertEquals(1, ok(done -> Ticket.getOpenCount((count, e) -> done.set(new Object[]{count, e})))[0]);

        ok(done -> ticket.refresh((t, e) -> done.set(new Object[]{t, e})));
        // ticket kept "OPEN" until the refresh read the status that copy's close had set.
        assertEquals("CLOSED", ticket.getStatus());
    }

    @Test
    public void editMessage() throws Exception {
        signIn("alice");
        Ticket ticket = create("Typo");
        // The edit's answer is not exposed, so only the absence of an error is checked.
        ok(done -> ticket.editMessage(42, "{\"fixed\":true}", e -> done.set(new Object[]{e})));
    }

    @Test
    public void ticketErrors() throws Exception {
        signIn("alice");
        Ticket ticket = create("Alice's ticket");
        // Each of these is rejected locally with 800110 and sends no request.
        assertEquals(800110, code(await(done -> Ticket.create("", (t, e) -> done.set(new Object[]{t, e})))));
        assertEquals(800110, code(await(done -> Ticket.getList(0, new String[0], null, (t, n, e) -> done.set(new Object[]{t, n, e})))));
        assertEquals(800110, code(await(done -> ticket.setCustomFields(null, (t, e) -> done.set(new Object[]{t, e})))));
        assertEquals(800110, code(await(done -> ticket.editMessage(1, null, e -> done.set(new Object[]{e})))));

        signIn("bob");
        // Bob's token does not own alice's ticket. The server answers not found, and the client
        // reports it as 800220.
        assertEquals(800220, code(await(done -> ticket.refresh((t, e) -> done.set(new Object[]{t, e})))));
    }
}
