/*
 * Test helpers that launch MainActivity through the package's launch intent in Robolectric, seed
 * the stored set, build set JSON, and step the main looper so that posted work runs. Screen
 * changes are driven by menu picks: the intent that a pick starts is built into a new controller,
 * and back() replays the lifecycle order of returning to a lower screen. waitFor mixes looper
 * idling with real sleeps, because the app's timers run against wall-clock time.
 */
package com.dortenia.oleg.PranayamaTimer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

/** Starts the app as its launcher does and drives it as a user would. */
class App {
    /** The host's part: a phone's decoder knows the three sounds; here they play until stopped. */
    static ActivityController<MainActivity> start() {
        // Each sound URI is registered with a 600000 ms duration and no preparation delay, so the
        // shadow players built on these sources can be prepared and keep playing through any test.
        for (int raw : new int[] {R.raw.inhale, R.raw.hold, R.raw.exhale}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dortenia.oleg.PranayamaTimer/" + raw),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the new activity through create, start, post-create, resume and becoming
        // visible, as a real launch would.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Stores a set under "current", as MainActivity and EditActivity do. */
    static void store(String json) {
        RuntimeEnvironment.getApplication().getSharedPreferences("current", 0).edit().putString("current", json).commit();
    }

    static String practice(String name, double length, int in, int holdIn, int ex, int holdOut, int cycles) {
        // Values are pasted in without escaping, so names must not contain quotes, and length is a
        // double, so 2 becomes "2.0" in the JSON.
        return "{\"name\":\"" + name + "\",\"inhaleLength\":" + length + ",\"inhale\":" + in + ",\"holdIn\":" + holdIn
                + ",\"exhale\":" + ex + ",\"holdOut\":" + holdOut + ",\"cycles\":" + cycles + "}";
    }

    static String set(String name, String... practices) {
        return "{\"name\":\"" + name + "\",\"pranayamas\":[" + String.join(",", practices) + "]}";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's timers run in real time until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 s. Each round first drains the main looper so that callbacks already
        // due run, and the assertion fails the test once the deadline has passed.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The item of the options menu that the action bar holds. */
    static MenuItem item(Activity a, int id) {
        // Idling first lets a pending menu rebuild finish, so the lookup sees the items' current
        // visibility.
        idle();
        return bar(a).getMenu().findItem(id);
    }

    private static Toolbar bar(Activity a) {
        return (Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    /** Picks a menu item that the action bar shows, as a tap on it would. */
    static void menu(Activity a, int id) {
        MenuItem item = item(a, id);
        assertTrue(item.isVisible());
        ((MenuBuilder) bar(a).getMenu()).performItemAction(item, 0);
        idle();
    }

    /** Picks a menu item of the screen under from and follows the screen it starts, as the system would. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> from, int item, Class<T> type) {
        menu(from.get(), item);
        // Takes the intent that the pick recorded, and the assertion message names the class that
        // was actually started.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        // The lower screen is paused and stopped before the new one is built, in the order of a
        // real screen change.
        from.pause().stop();
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Returns from a screen that has finished to the one below it. */
    static void back(ActivityController<?> to, ActivityController<?> from) {
        assertTrue(from.get().isFinishing());
        // Follows a real return: the finished screen pauses, the lower one restarts and resumes,
        // and only then is the finished one stopped and destroyed.
        from.pause();
        to.restart().resume();
        from.stop().destroy();
        idle();
    }
}
