package com.sollavan.android.cobo;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.networking.ApiManager;
import com.sollavan.android.cobo.networking.VolleySingleton;
import com.sollavan.android.cobo.util.CurrentUserHelper;
import com.sollavan.android.cobo.util.UploadManager;
import com.sollavan.android.cobo.widget.LoadingScreen;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.cobo.CoboServer;

/**
 * Runs the app under Robolectric against the stand-in server, started on a free port of this
 * machine, where the app's server setting is pointed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected CoboServer server;

    @Before
    public void startServer() throws Exception {
        // each test is a new run of the app: no objects, signed-in user, overlay, upload or request
        // queue kept from another
        VolleySingleton queue = ReflectionHelpers.getStaticField(VolleySingleton.class, "sInstance");
        if (queue != null) queue.getRequestQueue().stop();
        for (Class<?> singleton : new Class<?>[]{VolleySingleton.class, ApiManager.class, CurrentUserHelper.class,
                LoadingScreen.class, UploadManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        server = new CoboServer(0).start();
        CoboApp.SERVER_URL = server.url() + "/api";
        CoboApp.WORDPRESS_SERVER_URL = server.url() + "/wp";
        // an installed app is signed
        CoboApp app = CoboApp.getInstance();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c")};
    }

    @After
    public void stopServer() {
        // the answers the app still waits for go with the run, and don't reach the next
        VolleySingleton queue = ReflectionHelpers.getStaticField(VolleySingleton.class, "sInstance");
        if (queue != null) queue.getRequestQueue().cancelAll(request -> true);
        server.stop();
    }

    /**
     * A collector the server knows, signed in on this device by an earlier run (its token
     * stored, the first run over); returns its id.
     */
    protected String signIn(String email, String firstName) throws Exception {
        String userId = server.addUser(email, "secret1", firstName, "Tester");
        CoboApp.getInstance().getCoboPrefs().edit().putBoolean("first_run", false)
                .putString("token", server.sessionFor(userId)).commit();
        return userId;
    }

    /**
     * Starts a screen as the system does: one that finishes in onCreate goes no further.
     */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Starts the screen that this one asked for, which must be of the given type. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the content starts below the bar laid over it, once the window is drawn (where a
     * pager's slide ends).
     */
    protected static void assertBelow(View bar, View content) {
        View window = bar.getRootView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] barAt = new int[2], contentAt = new int[2];
        bar.getLocationInWindow(barAt);
        content.getLocationInWindow(contentAt);
        int barEnd = barAt[1] + bar.getHeight();
        assertTrue(contentAt[1] + " under the bar's " + barEnd, contentAt[1] >= barEnd);
    }

    /** Picks an item of the menu that is up. */
    protected static void choose(String caption) {
        shadowOf(Looper.getMainLooper()).idle();
        View item = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), caption);
        assertTrue("no menu item " + caption, item != null);
        clickable(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view under this one with this text. */
    protected static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The view, or the parent that takes its taps. */
    protected static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    protected static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Holds the button down a moment, as the audio recorder wants, and lets the recording end. */
    protected static void hold(View button) throws InterruptedException {
        touch(button, MotionEvent.ACTION_DOWN);
        Thread.sleep(200);
        touch(button, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The screen that finished hands its result to the one that asked for it. */
    protected static void answer(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
