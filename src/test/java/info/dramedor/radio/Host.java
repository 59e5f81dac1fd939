/*
 * Drives the app under Robolectric for the tests. launch starts the manifest's launcher activity.
 * await and step run the main looper, while handOn replays every intent the app started on the
 * activity's bound StreamService, because Robolectric only records started services. list, rows,
 * rowColor and tapRow read and touch the channel list. Tests call newProcess before launching.
 */
package info.dramedor.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part that Robolectric leaves to the tests and the start: the intents that the app
 * starts StreamService with reach the bound service, and the main looper runs while the
 * background threads work.
 */
final class Host {
    /**
     * Start ids for onStartCommand; nothing resets this, so the ids keep rising across all tests
     * in the JVM.
     */
    private static int sStartId;

    /** Starts the launcher activity that the manifest names, as Android does. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest; the cast below assumes the launcher activity
        // is a MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<?> launcher = Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible, so the returned activity
            // is already on screen.
            return Robolectric.buildActivity((Class<MainActivity>) launcher, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each test is a new process of the app, but the support library's broadcast singleton
     * outlives it in the sandbox, with the receivers of earlier tests' activities.
     */
    static void newProcess() {
        try {
            // The field is private to the support library. If it is renamed, the lookup fails and
            // every test that calls this stops with an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the started intents on to the bound service. */
    private static void handOn(MainActivity activity) {
        Intent intent;
        // Stops as soon as the activity has no bound service, leaving the remaining intents queued
        // for a later call.
        while (activity.mStreamService != null
                && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            activity.mStreamService.onStartCommand(intent, 0, ++sStartId);
    }

    /** Runs the main looper in 500 ms steps, with the started intents handed on, until done holds. */
    static void await(MainActivity activity, BooleanSupplier done) {
        // At most 1000 rounds of 500 ms looper time, each followed by a 10 ms real sleep: at least
        // 10 s of wall time before the final assert fails. The sleep lets background threads such
        // as downloads and the player make progress.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            handOn(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Hands on the started intents, then runs the main looper one task at a time until done
     * holds, so that a test can step in between two tasks.
     */
    static void step(MainActivity activity, BooleanSupplier done) throws InterruptedException {
        // Intents are handed on only once, before stepping, so a service start posted during the
        // steps is not delivered by this call.
        handOn(activity);
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // One queued task per round lets a caller stop exactly after the task that makes done
            // true; the 5 ms sleep gives background threads time to post their tasks.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    static ChannelsListFragment list(MainActivity activity) {
        return (ChannelsListFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAG_LIST);
    }

    @SuppressWarnings("unchecked")
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        // The adapter is null until a list has been set, and rows then comes back empty.
        ListAdapter adapter = list(activity).getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add((String) ((Map<String, Object>) adapter.getItem(i)).get(ChannelsListFragment.TAG_TITLE));
        return rows;
    }

    static int rowColor(MainActivity activity, int position) {
        ListView listView = list(activity).getListView();
        // Builds a fresh row view from the adapter instead of reading the one on screen, so the
        // color is what the adapter gives for that position right now.
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(android.R.id.text1)).getCurrentTextColor();
    }

    static void tapRow(MainActivity activity, int position) {
        shadowOf(list(activity).getListView()).performItemClick(position);
    }
}
