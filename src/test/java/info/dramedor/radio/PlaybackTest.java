/*
 * Plays the channels StationServer serves on port 80. It checks the button label, panel, row
 * colors, notifications, wifi lock and audio focus handling of StreamService and its StreamPlayer.
 * Each test starts from a new process state with the server up, and the server is stopped
 * afterwards. launch waits for the server's four rows. play taps a row and waits until the service
 * reports that row as current and playing. Host.step lets some tests act between connecting and
 * playing.
 */
package info.dramedor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.StationServer;
import wseemann.media.FFmpegMediaPlayer;

/**
 * Playback against the station stand-in, serving stubs/channels.json: Rock (two titles, one in
 * windows-1251), Jazz, Short (ends) and Broken (breaks off).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started before and stopped after each test so port 80 is free for the next one; one test
     * also stops it midway to make connecting fail.
     */
    private HttpServer server;
    /**
     * Kept so a test can destroy the activity and launch a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ChannelsListFragment list;

    @Before
    public void startServer() throws Exception {
        Host.newProcess();
        server = StationServer.start(80, Files.readAllBytes(Paths.get("stubs/channels.json")));
    }

    private void launch() {
        controller = Host.launch();
        activity = controller.get();
        list = Host.list(activity);
        // Four rows means the server's list has replaced the bundled three, so row numbers below
        // refer to the server's channels.
        Host.await(activity, () -> Host.rows(activity).size() == 4);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void play(int row) {
        Host.tapRow(activity, row);
        // The state alone could still be PLAYING from the previous channel, so the current channel
        // must match too.
        Host.await(activity, () -> activity.mStreamService.getCurrentChannel() == row
                && activity.mStreamService.mCurrentState == StreamService.STATE_PLAYING);
        assertEquals("Stop", label());
    }

    private String label() {
        return list.mPlayback.getText().toString();
    }

    /**
     * getNotification returns null when nothing is posted under that id, which the stop tests rely
     * on.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100);
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void tappingARowShowsItsTextPlaysItAndHighlightsIt() {
        launch();
        final List<String> labels = new ArrayList<>();
        // Records every label the button shows, so the short-lived "Connecting…" can still be
        // checked after it has been replaced.
        list.mPlayback.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                labels.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        play(0);

        // Only the first two labels are compared, since more may follow.
        assertEquals(Arrays.asList("Connecting…", "Stop"), labels.subList(0, 2));
        assertEquals(View.VISIBLE, list.mPanel.getVisibility());
        assertEquals("Rock with two track titles", list.mTitle.getText().toString());
        assertEquals(color(R.color.selected_channel), Host.rowColor(activity, 0));
        assertEquals(color(R.color.drawer_text), Host.rowColor(activity, 1));
        StreamService service = activity.mStreamService;
        // The foreground notification is the one posted when playback began, so it still holds the
        // connecting text, while notification 100 shows the channel name.
        assertEquals("Connecting to the station…",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        assertEquals("Rock", shadowOf(notification()).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aToggleBeforeTheFirstListHasLoadedIsDropped() {
        // A service with no activity and no channel list yet: the toggle for channel 0 must leave
        // it in STATE_INITIAL.
        StreamService service = Robolectric.buildService(StreamService.class).create().get();
        service.onStartCommand(StreamIntents.togglePlayback(app, 0), 0, 1);
        assertEquals(StreamService.STATE_INITIAL, service.mCurrentState);
    }

    @Test
    public void currentTrackShowsTheStreamTitleDecodedAndFollowsItsChanges() {
        launch();
        play(0);
        // One of Rock's titles is sent in windows-1251, so this Cyrillic text appearing shows the
        // charset was honored. The titles cycle with time, so waiting for the other title checks
        // that changes are followed.
        Host.await(activity, () -> list.mCurrentTrack.getText().toString().equals("Группа Кино - Звезда по имени Солнце"));
        assertEquals(View.VISIBLE, list.mCurrentTrack.getVisibility());
        Host.await(activity, () -> list.mCurrentTrack.getText().toString().equals("Rock & Roll"));
    }

    @Test
    public void panelButtonStopsAndPlaysTheChannel() {
        launch();
        play(1);
        list.mPlayback.performClick();
        Host.await(activity, () -> label().equals("Play"));
        assertNull(notification());

        list.mPlayback.performClick();
        Host.await(activity, () -> label().equals("Stop"));
    }

    @Test
    public void tappingAnotherRowSwitchesToIt() {
        launch();
        play(0);
        // Keeping the first channel's player and wifi lock lets the test check that switching
        // releases both and takes a new lock.
        StreamPlayer.MediaPlayer first = activity.mStreamService.mPlayer.mCurrentMediaPlayer;
        WifiManager.WifiLock firstLock = activity.mStreamService.mWifiLock;
        play(1);
        // The release of the old player is awaited, since it need not have happened by the time
        // the new channel plays.
        Host.await(activity, () -> first.mCurrentState == StreamPlayer.MediaPlayer.State.Released);
        assertFalse(firstLock.isHeld());
        assertTrue(activity.mStreamService.mWifiLock.isHeld());
        assertEquals(color(R.color.drawer_text), Host.rowColor(activity, 0));
        assertEquals(color(R.color.selected_channel), Host.rowColor(activity, 1));
    }

    @Test
    public void streamErrorAndStreamEndLeaveTheChannelReady() {
        launch();
        // Row 3 breaks off mid-stream. The service must go back to Play, show a toast and an error
        // notification, and let go of the wifi lock.
        play(3);
        Host.await(activity, () -> label().equals("Play"));
        assertEquals("The station is not answering", ShadowToast.getTextOfLatestToast());
        assertEquals("Playback stopped by an error", shadowOf(notification()).getContentText());
        assertFalse(activity.mStreamService.mWifiLock.isHeld());

        // Row 2 ends normally, which must also leave STATE_READY and no wifi lock held.
        play(2);
        Host.await(activity, () -> label().equals("Play"));
        assertEquals(StreamService.STATE_READY, activity.mStreamService.mCurrentState);
        assertFalse(activity.mStreamService.mWifiLock.isHeld());

        // A station that is down while connecting
        server.stop(0);
        // With the server stopped, connecting itself fails. The test waits for that exact toast
        // text, which tells this failure apart from the broken stream above.
        Host.tapRow(activity, 1);
        Host.await(activity, () -> "Playback error -1004".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Play", label());
        assertEquals("Playback stopped by an error", shadowOf(notification()).getContentText());
    }

    @Test
    public void audioFocusLossStopsAndTransientLossPausesUntilGain() {
        launch();
        play(1);
        // The listener comes from the service's last focus request, so calling it acts on the
        // service the way the system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        FFmpegMediaPlayer device = activity.mStreamService.mPlayer.mCurrentMediaPlayer.mPlayer;

        // A transient loss and the gain act on the player at once, so they are asserted directly.
        // A full loss stops playback through the service, so the label change below is awaited.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(device.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(device.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.await(activity, () -> label().equals("Play"));
        assertFalse(activity.mStreamService.isPlaying(1));
    }

    @Test
    public void audioFocusChangesBeforeTheStreamPlays() throws InterruptedException {
        launch();
        StreamService service = activity.mStreamService;
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));

        // Loss while connecting releases the player and its focus.
        Host.tapRow(activity, 1);
        // step halts right after the task that sets STATE_PREPARE, before the stream is ready, so
        // the focus change arrives while connecting.
        Host.step(activity, () -> service.mCurrentState == StreamService.STATE_PREPARE);
        StreamPlayer.MediaPlayer connecting = service.mPlayer.mCurrentMediaPlayer;
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The service must abandon focus with the same listener it requested it with.
        assertEquals(focus, audio.getLastAbandonedAudioFocusListener());
        Host.await(activity, () -> connecting.mCurrentState == StreamPlayer.MediaPlayer.State.Released);
        assertEquals("Play", label());

        // Gain while connecting leaves the stream to start once prepared.
        list.mPlayback.performClick();
        Host.step(activity, () -> service.mCurrentState == StreamService.STATE_PREPARE);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Waiting for any state other than STATE_PREPARE, and then asserting STATE_PLAYING, makes
        // the next line fail clearly if the gain ended the connect some other way.
        Host.await(activity, () -> service.mCurrentState != StreamService.STATE_PREPARE);
        assertEquals(StreamService.STATE_PLAYING, service.mCurrentState);

        // Loss once prepared, before the service hears of it, leaves the channel ready.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.await(activity, () -> label().equals("Play"));
        list.mPlayback.performClick();
        // The null check comes first because the service may not have created a player yet when
        // stepping starts.
        Host.step(activity, () -> service.mPlayer.mCurrentMediaPlayer != null
                && service.mPlayer.mCurrentMediaPlayer.mCurrentState == StreamPlayer.MediaPlayer.State.Play);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.await(activity, () -> service.mCurrentState == StreamService.STATE_READY && label().equals("Play"));
    }

    @Test
    public void panelTextOpensTheChannelDescriptionUntilBack() {
        launch();
        play(1);
        list.mTitle.performClick();
        // The panel title swaps the list for a ChannelFragment; its views are read only once it is
        // resumed.
        Host.await(activity, () -> activity.mCurrentFragment instanceof ChannelFragment && activity.mCurrentFragment.isResumed());
        ChannelFragment channel = (ChannelFragment) activity.mCurrentFragment;
        Host.await(activity, () -> channel.mPlayback.getText().toString().equals("Stop"));
        assertEquals("Jazz all day", ((TextView) channel.getView().findViewById(R.id.text)).getText().toString());
        // The toolbar shows the channel name while its description is open and goes back to the
        // app title after back.
        assertEquals("Jazz", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        // Stopping from the description page must also change the list panel's label, since both
        // follow the same service.
        channel.mPlayback.performClick();
        Host.await(activity, () -> channel.mPlayback.getText().toString().equals("Play"));
        assertEquals("Play", label());

        activity.onBackPressed();
        Host.await(activity, () -> activity.mCurrentFragment == list);
        assertTrue(list.isVisible());
        assertEquals("Radio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void serviceOutlivesTheActivityWhilePlayingAndStopsOnUnbindWhenIdle() {
        // The host's part that Robolectric's bound-only services lack: one started service,
        // bound and unbound by both activities in turn.
        System.setProperty("robolectric.bindRealServices", "false");
        // With the property false, Robolectric binds to the binder registered below instead of
        // creating a service, so both launches share one instance. finally sets the property back
        // to true for later tests.
        try {
            Intent intent = new Intent(app, StreamService.class);
            StreamService service = Robolectric.buildService(StreamService.class, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, StreamService.class), service.onBind(intent));
            launch();
            play(1);
            // Robolectric does not call the service's unbind callbacks here, so the test calls
            // onUnbind and onRebind by hand after each destroy and launch.
            controller.destroy();
            service.onUnbind(intent);
            assertFalse(shadowOf(service).isStoppedBySelf());
            // Still playing after the last unbind, the service must keep running.
            assertTrue(service.isPlaying(1));

            launch();
            service.onRebind(intent);
            // After the rebind, the new activity must rebuild the label, panel, title and
            // highlighted row from the service's state.
            Host.await(activity, () -> label().equals("Stop"));
            assertEquals(View.VISIBLE, list.mPanel.getVisibility());
            assertEquals("Jazz all day", list.mTitle.getText().toString());
            assertEquals(color(R.color.selected_channel), Host.rowColor(activity, 1));

            list.mPlayback.performClick();
            Host.await(activity, () -> label().equals("Play"));
            controller.destroy();
            service.onUnbind(intent);
            // Once idle, the same unbind must make the service stop itself.
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            System.setProperty("robolectric.bindRealServices", "true");
        }
    }
}
