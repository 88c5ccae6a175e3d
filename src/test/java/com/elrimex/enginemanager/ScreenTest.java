package com.elrimex.enginemanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.activities.EngineListActivity;
import com.elrimex.enginemanager.activities.LoginActivity;

import backend.Backend;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the screen tests: a fresh backend stand-in for every test, and the few steps the tests
 * share (log in through the login screen, wait for a request's result, follow a started screen).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    protected Backend backend;
    private HttpServer served;

    @Before
    public void startBackend() {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        Backend.stop();
        if (served != null) {
            served.stop(0);
        }
    }

    /** Stops the stand-in and answers every call on its port with this body. */
    protected void serve(String reply) throws Exception {
        stopBackend();
        served = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        served.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        served.start();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper, as the app's requests finish on other threads, until done. */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(context(), screen));
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits until a screen of the given class is started, and returns the intent that did it. */
    protected static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the screen that was started next, with the intent that started it. */
    protected static <T extends Activity> T follow(Class<T> screen) {
        return open(screen, started(screen));
    }

    /** Drops the record of screens started so far. */
    protected static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    protected static DialogFragment dialog(FragmentActivity screen, String tag) {
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog.getView());
        return dialog;
    }

    /** Closes a dialog with its OK button. */
    protected static void close(FragmentActivity screen, String tag) {
        dialog(screen, tag).getView().findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the message dialog the screen shows. */
    protected static String message(FragmentActivity screen) {
        return text(dialog(screen, "fragment_message").getView().findViewById(R.id.labelText));
    }

    protected static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Logs in through the login screen and waits until the engine list is opened. */
    protected static void logIn(String email, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.textboxEmail, email);
        type(login, R.id.textboxPassword, password);
        login.findViewById(R.id.buttonSubmit).performClick();
        started(EngineListActivity.class);
    }
}
