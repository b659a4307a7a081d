/*
 * Helpers shared by the Robolectric tests. freshBackend and loggedIn prepare the backend and the
 * app preferences, and openFromDrawer reaches a screen the way a user does. await,
 * awaitQueuedTasks and awaitNextActivity cover the gap between AsyncTask threads and the paused
 * main looper: background work finishes on its own thread, but its results land only when the
 * looper is idled. visibleTexts reads what a screen shows.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertEquals;

/** Shared steps of the tests: the stand-in backend, the app's preferences and waiting for its AsyncTasks. */
final class AppTestSupport {

    /**
     * Only static helpers; no instances.
     */
    private AppTestSupport() {
    }

    /** Starts the stand-in backend (once per JVM) with no accounts. */
    static void freshBackend() {
        // reset comes after start, so every test, not just the first in the JVM, begins without
        // accounts left by another.
        Backend.start();
        Backend.reset();
    }

    static SharedPreferences prefs() {
        // The same preference file the app reads through SplashScreen.APP_PREF, so values written
        // here are what the screens see.
        return RuntimeEnvironment.getApplication().getSharedPreferences(SplashScreen.APP_PREF, Context.MODE_PRIVATE);
    }

    /** The preferences Login stores for a logged-in user (Ada Obi, ada@example.com); callers add theirs and apply. */
    static SharedPreferences.Editor loggedIn(String id) {
        // The editor is returned unapplied so callers can add fields and choose apply or commit.
        return prefs().edit().putString("status", "registered").putString("loggedIn", "yes").putString("regID", id)
                .putString("regOtherNames", "Ada").putString("regLastName", "Obi").putString("regEmail", "ada@example.com");
    }

    /** Opens HomeScreen's drawer, picks the item and builds the screen it starts, which must be this one. */
    static <T extends Activity> T openFromDrawer(int item, Class<T> screen) {
        // The drawer opens without animation, and performIdentifierAction calls the navigation
        // listener just as a tap on the item would.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building with the started intent carries its extras into the new screen.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Runs the main looper until the condition holds: AsyncTasks work on real threads and post their results. */
    static void await(BooleanSupplier condition) {
        // Sets a 20-second deadline. The condition is tested after each idle, so one that is
        // already true returns after a single pass.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // A 20 ms pause between passes gives worker threads time to run without spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the AsyncTasks queued so far have run (they run one after another), then idles the main looper for their results. */
    static void awaitQueuedTasks() {
        // SERIAL_EXECUTOR runs tasks in order, so this empty task finishes only after every task
        // queued before it; tasks sent to another executor are not covered.
        FutureTask<Void> afterQueued = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(afterQueued);
        try {
            // A timeout, interrupt or task failure becomes an AssertionError carrying its cause.
            afterQueued.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idling after the wait delivers the results those tasks posted to the main thread.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one, and returns that intent. */
    static Intent awaitNextActivity(Activity activity) {
        // peek leaves the intent queued; the get below then removes and returns it.
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** The texts of the visible TextViews (buttons included) below a view. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Buttons extend TextView, so their labels count; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in order, giving texts depth-first in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
