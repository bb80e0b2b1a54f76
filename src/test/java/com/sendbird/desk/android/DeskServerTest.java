package com.sendbird.desk.android;

import android.os.Looper;

import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import stubs.DeskApiServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets its own help-desk API stand-in, a chat SDK connected as "alice" and a freshly
 * initialised SendBirdDesk without a desk token.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeskServerTest {
    DeskApiServer server;

    interface Call {
        void start(AtomicReference<Object[]> done);
    }

    @Before
    public void setUp() throws Exception {
        server = new DeskApiServer(0);
        System.setProperty("desk.api.host", "http://127.0.0.1:" + server.getPort() + "/sapi");
        forgetDesk();
        SendBird.init("app");
        SendBird.connect("alice");
        SendBirdDesk.init();
    }

    /**
     * SendBirdDesk as it is before its first init().
     */
    static void forgetDesk() throws Exception {
        Field instance = SendBirdDesk.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts a call whose handler sets its results, the error last, and runs the main looper, as an
     * app's main thread would, until they come.
     */
    static Object[] await(Call call) throws InterruptedException {
        AtomicReference<Object[]> done = new AtomicReference<>();
        call.start(done);
        for (int i = 0; i < 1000 && done.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no callback", done.get());
        return done.get();
    }

    static Object[] ok(Call call) throws InterruptedException {
        Object[] results = await(call);
        assertNull(results[results.length - 1]);
        return results;
    }

    static int code(Object[] results) {
        return ((SendBirdException) results[results.length - 1]).getCode();
    }

    static void signIn(String userId) throws InterruptedException {
        SendBird.connect(userId);
        ok(done -> SendBirdDesk.authenticate(userId, "", e -> done.set(new Object[]{e})));
    }
}
