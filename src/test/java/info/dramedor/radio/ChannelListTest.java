/*
 * Tests where MainActivity's channel list comes from, as seen through StreamService. When no
 * StationServer runs, the bundled list is used. A cached list in the StreamService.PREF
 * preferences is kept when its time stamp is recent and refetched when it is stale. A list
 * downloaded from StationServer is stored byte for byte. The uk locale gets Russian texts.
 * Channel.parse returns null for JSON without an items array.
 */
package info.dramedor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.support.v7.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import station.StationServer;

/** The start and the channel list. No station stand-in runs unless a test starts it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    /**
     * A one-channel list in the items/fields shape the app parses; its single row, "Cached", shows
     * that this list was used and not any other.
     */
    private static final String CACHED = "{\"items\":[{\"fields\":{\"title_ru\":\"Кэш\",\"title_en\":\"Cached\","
            + "\"url\":\"http://stream.radio-site.example/cached\",\"order\":\"1\"}}]}";

    /**
     * The file name and the keys written below must match the ones StreamService reads, or the
     * cache tests would pass without the cache being touched.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("StreamService.PREF", Context.MODE_PRIVATE);

    @Before
    public void newProcess() {
        Host.newProcess();
    }

    /**
     * Launches the way Android does and returns once the progress view is gone, which is the point
     * where a list has been shown.
     */
    private MainActivity launchAndLoad() {
        MainActivity activity = Host.launch().get();
        Host.await(activity, () -> Host.list(activity).mProgress.getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void launchShowsTitleAndLoadingUntilTheBundledListArrivesSorted() {
        // Stopping after start lets the test see the title and the visible progress view before
        // resume and the looper runs let the list arrive.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        assertEquals("Radio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, Host.list(activity).mProgress.getVisibility());

        controller.resume().visible();
        Host.await(activity, () -> Host.list(activity).mProgress.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Classic", "Jazz", "News"), Host.rows(activity));
    }

    @Test
    public void freshCacheIsUsedWithoutDownload() {
        // One minute old, so the cache counts as fresh; the unchanged time stamp below proves that
        // no download replaced it.
        long time = System.currentTimeMillis() - 60 * 1000;
        prefs.edit().putString("StreamService.PREF_CHANS", CACHED).putLong("StreamService.PREF_TIME", time).commit();

        MainActivity activity = launchAndLoad();
        assertEquals(Arrays.asList("Cached"), Host.rows(activity));
        assertEquals(time, prefs.getLong("StreamService.PREF_TIME", 0));
    }

    @Test
    public void staleCacheIsRefetchedAndTheBundledListCachedWhenTheFetchFails() throws Exception {
        // Three hours old, so the app refetches. With no StationServer running the fetch fails, so
        // the bundled list (whose texts include "Classical music") is written to the cache with a
        // time stamp under an hour old.
        prefs.edit().putString("StreamService.PREF_CHANS", CACHED)
                .putLong("StreamService.PREF_TIME", System.currentTimeMillis() - 3 * 3600 * 1000).commit();

        MainActivity activity = Host.launch().get();
        Host.await(activity, () -> Host.rows(activity).size() == 3);
        assertEquals(Arrays.asList("Classic", "Jazz", "News"), Host.rows(activity));
        assertTrue(prefs.getString("StreamService.PREF_CHANS", "").contains("Classical music"));
        assertTrue(System.currentTimeMillis() - prefs.getLong("StreamService.PREF_TIME", 0) < 3600 * 1000);
    }

    @Test
    public void listIsDownloadedFromTheServerAndCached() throws Exception {
        byte[] list = Files.readAllBytes(Paths.get("stubs/channels.json"));
        // StationServer answers /channels/ with exactly these bytes, so the cached string must
        // equal them decoded as UTF-8.
        HttpServer server = StationServer.start(80, list);
        try {
            MainActivity activity = launchAndLoad();
            // Four rows instead of the bundled three show that the downloaded list won.
            assertEquals(Arrays.asList("Rock", "Jazz", "Short", "Broken"), Host.rows(activity));
            assertEquals(new String(list, "UTF-8"), prefs.getString("StreamService.PREF_CHANS", ""));
            assertTrue(System.currentTimeMillis() - prefs.getLong("StreamService.PREF_TIME", 0) < 3600 * 1000);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void russianAndUkrainianLocalesShowRussianTextFallingBackToTheTitle() {
        // The default locale is saved and restored in finally, so later tests in the same JVM keep
        // their own locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("uk"));
        try {
            MainActivity activity = launchAndLoad();
            assertEquals(Arrays.asList("Классика", "Джаз", "Новости"), Host.rows(activity));
            Channel[] channels = activity.mStreamService.getChannels();
            // Channel 0 has a Russian description, while channel 2's text falls back to its
            // Russian title.
            assertEquals("Классическая музыка", channels[0].text);
            assertEquals("Новости", channels[2].text);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void listThatDoesNotParseGivesNull() {
        // A JSON object without items is not a channel list, and parse returns null instead of an
        // empty array.
        assertNull(Channel.parse("{\"channels\": []}"));
    }
}
