/*
 * Tests SendBirdDesk's init, version, desk-channel check, callback-thread options and customer
 * calls against the in-process help-desk server. Each test starts from DeskServerTest's setup,
 * with alice connected and no desk token. Errors are read from the last callback value with
 * code().
 */
package com.sendbird.desk.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.desk.android.SendBirdDesk.Options.ThreadOption;

import org.junit.After;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendBirdDeskTest extends DeskServerTest {
    /**
     * The thread option is static. Without this reset, a test that chose another thread would
     * change the callback thread of the tests that run after it.
     */
    @After
    public void resetThreadOption() {
        SendBirdDesk.Options.setThreadOption(ThreadOption.UI_THREAD, null);
    }

    @Test
    public void initNeedsTheChatSdkAppId() throws Exception {
        // Clears the instance that setUp created, so init runs again while the chat SDK has no app
        // id.
        forgetDesk();
        SendBird.init(null);
        assertFalse(SendBirdDesk.init());
        // Before a successful init, calls fail with 800100 and send no request.
        assertEquals(800100, code(await(done -> SendBirdDesk.authenticate("alice", "", e -> done.set(new Object[]{e})))));
        assertEquals(800100, code(await(done -> SendBirdDesk.setCustomerCustomFields(Collections.<String, String>emptyMap(), e -> done.set(new Object[]{e})))));

        // Once the app id is set, the same process can init and sign in normally.
        SendBird.init("app");
        assertTrue(SendBirdDesk.init());
        signIn("alice");
    }

    @Test
    public void sdkVersion() {
        assertEquals("1.0.12", SendBirdDesk.getSdkVersion());
    }

    @Test
    public void isDeskChannel() {
        assertTrue(SendBirdDesk.isDeskChannel(new GroupChannel("SENDBIRD_DESK_CHANNEL_CUSTOM_TYPE")));
        assertFalse(SendBirdDesk.isDeskChannel(new GroupChannel("support")));
        assertFalse(SendBirdDesk.isDeskChannel(null));
    }

    /**
     * The callback's thread, for a call that fails before it reaches the network: the chat SDK
     * lost its app id after init.
     */
    static Thread callbackThread() throws InterruptedException {
        // The desk is already initialised, so this fails with 400404 rather than the 800100 seen
        // before init. That failure comes before any request.
        SendBird.init(null);
        AtomicReference<Thread> thread = new AtomicReference<>();
        assertEquals(400404, code(await(done -> SendBirdDesk.authenticate("alice", "", e -> {
            thread.set(Thread.currentThread());
            done.set(new Object[]{e});
        }))));
        return thread.get();
    }

    @Test
    public void threadOptionsChooseTheCallbackThread() throws Exception {
        Thread main = Looper.getMainLooper().getThread();
        assertEquals(main, callbackThread());

        SendBirdDesk.Options.setThreadOption(ThreadOption.NEW_THREAD, null);
        // NEW_THREAD delivers off the main looper thread.
        assertNotEquals(main, callbackThread());

        HandlerThread handlerThread = new HandlerThread("callbacks");
        handlerThread.start();
        SendBirdDesk.Options.setThreadOption(ThreadOption.HANDLER, new Handler(handlerThread.getLooper()));
        assertEquals(handlerThread, callbackThread());
        handlerThread.quit();

        // The older calls map onto the same setting: false moves callbacks off the main thread,
        // and a null handler brings them back.
        SendBirdDesk.Options.useUiThreadForCallbacks(false);
        assertNotEquals(main, callbackThread());
        SendBirdDesk.Options.setHandlerForCallbacks(null);
        assertEquals(main, callbackThread());

        // The app id is still null from callbackThread, so any callback would carry an error. A
        // null result after idling the main looper shows that none arrived there.
        SendBirdDesk.Options.setThreadOption(ThreadOption.HANDLER, null);
        AtomicReference<SendBirdException> result = new AtomicReference<>();
        SendBirdDesk.authenticate("alice", "", result::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.get());
    }

    @Test
    public void authenticateThenSetCustomerCustomFields() throws Exception {
        signIn("alice");
        ok(done -> SendBirdDesk.setCustomerCustomFields(Collections.singletonMap("tier", "gold"), e -> done.set(new Object[]{e})));
        // The server stored the customer's fields as JSON text under the customer id.
        assertEquals("{\"tier\":\"gold\"}", server.getCustomFields("alice"));
    }

    @Test
    public void customerErrors() throws Exception {
        // An empty user id is rejected locally with 800110.
        assertEquals(800110, code(await(done -> SendBirdDesk.authenticate("", "", e -> done.set(new Object[]{e})))));
        assertEquals(800110, code(await(done -> SendBirdDesk.setCustomerCustomFields(null, e -> done.set(new Object[]{e})))));
        // No desk token yet: the server answers desk401100.
        assertEquals(400108, code(await(done -> SendBirdDesk.setCustomerCustomFields(Collections.<String, String>emptyMap(), e -> done.set(new Object[]{e})))));

        // With the chat SDK disconnected, authenticate fails with 800220.
        SendBird.connect(null);
        assertEquals(800220, code(await(done -> SendBirdDesk.authenticate("alice", "", e -> done.set(new Object[]{e})))));

        // With the server stopped, the same code comes back even while connected.
        server.stop();
        SendBird.connect("alice");
        assertEquals(800220, code(await(done -> SendBirdDesk.authenticate("alice", "", e -> done.set(new Object[]{e})))));
    }
}
