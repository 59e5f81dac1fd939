/*
 * Prints the screen instead of asserting on it. Its only checks are the ones inside Host.await,
 * which fail after about 1000 looper rounds if the list never loads or the current track never
 * shows. StationServer holds port 80 until the finally block stops it, which happens even when a
 * wait fails.
 */
package info.dramedor.radio;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import station.StationServer;

/**
 * The start (README): the station stand-in on port 80 with stubs/channels.json, then the app as
 * Android starts it, under Robolectric; plays the first channel and prints what the screen shows.
 * Surefire runs it only when named: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        HttpServer server = StationServer.start(80, Files.readAllBytes(Paths.get("stubs/channels.json")));
        try {
            MainActivity activity = Host.launch().get();
            ChannelsListFragment list = Host.list(activity);
            Host.await(activity, () -> list.mProgress.getVisibility() == View.GONE);
            print(activity, list);

            Host.tapRow(activity, 0);
            Host.await(activity, () -> list.mCurrentTrack.getVisibility() == View.VISIBLE);
            print(activity, list);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Prints the toolbar title and one line per list row. Only while the playback panel is
     * visible, it also prints the panel title, the current track if that line is visible, and the
     * button label in brackets.
     */
    private static void print(MainActivity activity, ChannelsListFragment list) {
        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (String row : Host.rows(activity))
            System.out.println("   " + row);
        if (list.mPanel.getVisibility() == View.VISIBLE) {
            System.out.println("-- " + list.mTitle.getText());
            if (list.mCurrentTrack.getVisibility() == View.VISIBLE)
                System.out.println("   " + list.mCurrentTrack.getText());
            System.out.println("   [" + list.mPlayback.getText() + "]");
        }
    }
}
