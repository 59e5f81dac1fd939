/*
 * A bound and started service that keeps the channel list, plays the chosen channel through
 * StreamPlayer and reports its state. The list comes from shared preferences, or from a download
 * that falls back to a bundled raw resource, and is refreshed after two hours. Toggle requests
 * arrive by intent or by a direct call and are debounced through a handler before play or stop
 * runs. Every state change goes through setState, which drives the foreground notification, the
 * Wi-Fi lock and a local broadcast of state and title. While preparing or playing, the service
 * stays alive after its clients unbind.
 */
package info.dramedor.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Locale;

import wseemann.media.FFmpegMediaPlayer;

public class StreamService extends Service {
    private static final String LIST_URL = "http://api.stream-list.example/channels/";
    /**
     * 1000 * 60 * 120 = 7,200,000 ms, that is two hours.
     */
    private static final long TIMEOUT = 1000 * 60 * 120; /// refresh timeout
    /**
     * Toggle requests that arrive within 500 ms of each other collapse into the last one.
     */
    private static final int TOGGLE_DELAY = 500; /// ms

    private static final String PREF = "StreamService.PREF";
    private static final String PREF_CHANS = PREF + "_CHANS";
    private static final String PREF_TIME = PREF + "_TIME";

    /* external interface */
    public static final int STATE_INITIAL = 0;
    /**
     * The checks "<= STATE_READY" and "> STATE_READY" rely on this numeric order.
     */
    public static final int STATE_READY = 1;
    public static final int STATE_PREPARE = 2;
    public static final int STATE_PLAYING = 3;

    /* internal messages */
    private static final int MSG_TOGGLE = 1;

    private static final int NOTIFICATION = 100;

    int mCurrentState = STATE_INITIAL;
    boolean mBound = false;
    Channel[] mChannels = null;
    /**
     * -1 means no channel has been chosen yet.
     */
    int mCurrentChannel = -1;
    String mCurrentUrl = "";
    String mCurrentTitle = "";

    StreamPlayer mPlayer;
    ServiceHandler mPlaybackHandler;
    LocalBroadcastManager mBroadcastManager;
    NotificationManager mNotificationManager;
    private final IBinder mBinder = new StreamBinder();
    /**
     * Held while a stream is preparing or playing, and released on the ready state.
     */
    WifiManager.WifiLock mWifiLock;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("-- StreamService created");

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        mPlayer = new StreamPlayer(this, new StreamPlayer.OnStreamPlayerListener() {
            @Override
            public void onPlaying() {
                setState(STATE_PLAYING);
            }

            @Override
            public void onFinished() {
                setState(STATE_READY);
            }

            @Override
            public void onTitleChanged(String title) {
                Log.d("-- onTitleChanged ", title);

                mCurrentTitle = title;
                notifyState();
            }

            @Override
            public void onErrors(int what, int extra) {
                String msg;

                // Any other error shows the generic text followed by the extra code, so an extra
                // of 5 appends "5".
                if(what == FFmpegMediaPlayer.MEDIA_ERROR_SERVER_DIED)
                    msg = getString(R.string.error_server);
                else
                    msg = getString(R.string.error_unknown) + String.format("%d", extra);

                if (!msg.isEmpty())
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                setState(STATE_READY);
                // This follows setState, whose ready state removes the foreground notification, so
                // the error notice remains as a dismissible one.
                showNotification(getString(R.string.state_error), false);
            }
        });
        mPlaybackHandler = new ServiceHandler(getMainLooper());

        loadChannels();
    }

    @Override
    public void onDestroy() {
        stop();

        Log.d("-- StreamService destroyed");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("-- onStartCommand(), ", intent, " : ", flags, " : ", startId);

        if (intent != null) {
            // A null action is mapped to "", as a switch on a null String throws
            // NullPointerException.
            switch (intent.getAction() != null ? intent.getAction() : "") {
                case StreamIntents.ACTION_BOOTUP:
                    Log.d("-- wakeup");
                    // A boot start only needs the service created, and onCreate has already begun
                    // loading channels.
                    BootupReceiver.completeWakefulIntent(intent);
                    break;
                case StreamIntents.ACTION_TOGGLE:
                    // The toggle runs only when an index is present, so the default 0 is never
                    // used.
                    if (intent.hasExtra(StreamIntents.EXTRA_INDEX))
                        togglePlayback(intent.getIntExtra(StreamIntents.EXTRA_INDEX, 0));
                    break;
            }
        }

        // After a restart the system may deliver a null intent, which the check above skips.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client that binds gets the current state and title broadcast at once.
        mBound = true;
        notifyState();
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mBound = true;
        notifyState();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;

        Log.d("-- onUnbind: ", mCurrentState);

        // The service stops itself only when idle (initial or ready); while preparing or playing
        // it keeps running.
        if (mCurrentState <= STATE_READY)
            stopSelf();

        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    class StreamBinder extends Binder {
        StreamService getService() {
            return StreamService.this;
        }
    }

    private void loadChannels() {
        SharedPreferences prefs = getSharedPreferences(PREF, MODE_PRIVATE);
        String chans = prefs.getString(PREF_CHANS, "");

        if (!chans.isEmpty())
            mChannels = Channel.parse(chans);

        long timestamp = prefs.getLong(PREF_TIME, 0);

        Log.d("-- timestamp: ", timestamp);

        // The list is fetched when there is no cache or when it is at least two hours old. With a
        // cache written 3 hours ago, 10,800,000 >= 7,200,000 triggers a refresh.
        if (mChannels == null || System.currentTimeMillis() - timestamp >= TIMEOUT) {
            // The bundled list is read before the download starts and serves as the fallback in
            // onPostExecute.
            final String entries = TextUtils.toString(getResources().openRawResource(R.raw.entries));

            new HttpTask() {
                @Override
                protected void onPostExecute(String string) {
                    // A null or empty download result falls back to the bundled list.
                    string = (string != null && !string.isEmpty()) ? string : entries;

                    Channel[] channels = Channel.parse(string);
                    boolean loaded = channels != null;

                    // Only a list that parses is cached, with its time. The broadcast below is
                    // sent either way, with the flag set to the outcome.
                    if (loaded) {
                        mChannels = channels;
                        prefs.edit()
                                .putString(PREF_CHANS, string)
                                .putLong(PREF_TIME, System.currentTimeMillis())
                                .apply();

                        useDefaultLocale();
                    }

                    Intent entriesIntent = StreamIntents.notifyPlaylist(StreamService.this, loaded);
                    mBroadcastManager.sendBroadcast(entriesIntent);
                }
            }.execute(LIST_URL);
        } else
            useDefaultLocale();
    }

    private void useDefaultLocale() {
        if (mChannels == null)
            return;

        String lang = Locale.getDefault().getLanguage();
        // Russian and Ukrainian locales select each channel's Russian variant; every other
        // language uses the other one.
        boolean isRu = lang.equals("ru") || lang.equals("uk");

        for (Channel chan : mChannels)
            chan.switchLocale(isRu);
    }

    private void play() {
        Log.d("-- play: mCurrentChannel = ", mCurrentChannel);

        // A missing list or an out-of-range index skips playback and only logs.
        if (mChannels != null && mChannels.length > mCurrentChannel) {
            String url = mChannels[mCurrentChannel].url;
            mPlayer.play(url);

            // The state is set after play() returns. If play failed, its error message is handled
            // later on the main looper and moves the state back to ready.
            setState(STATE_PREPARE);
            mCurrentUrl = url;

            try {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                if (wm != null) {
                    // A new lock is taken on each play, and the one held by the last play is
                    // released first. The ready state, which stop() also reaches, releases it.
                    if (mWifiLock != null && mWifiLock.isHeld())
                        mWifiLock.release();
                    mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");
                    mWifiLock.acquire();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Crashlytics.log("Channels not loaded or invalid selected index");
    }

    private void stop() {
        // The ready state releases the Wi-Fi lock if held.
        mPlayer.stop();
        setState(STATE_READY);
    }

    private boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    /**
     * Repeated calls within 500 ms replace each other. Tapping channel 2 and then channel 3 within
     * that time runs only the toggle for 3.
     */
    public void togglePlayback(int index) {
        // Until the first list is loaded there are no channels, and the toggle is dropped.
        if (mChannels != null && index >= 0 && index < mChannels.length) {
            mPlaybackHandler.removeMessages(MSG_TOGGLE);

            Message message = Message.obtain(mPlaybackHandler, MSG_TOGGLE, index, 0);
            mPlaybackHandler.sendMessageDelayed(message, TOGGLE_DELAY);

            Log.d("-- togglePlayback: ", index);
        } else {
            Log.e("-- invalid index: ", index);
            Crashlytics.log("togglePlayback invalid index");
        }
    }

    public Channel[] getChannels() {
        return mChannels;
    }

    public boolean isPlaying(int channel) {
        // A channel counts as playing while it is preparing as well.
        return (mCurrentChannel == channel && mCurrentState > STATE_READY);
    }

    public int getCurrentChannel() {
        return mCurrentChannel;
    }

    private void setState(int state) {
        mCurrentState = state;

        switch (state) {
            case STATE_PREPARE:
                // Entering preparation makes the service a foreground service, with its
                // notification.
                startForeground(NOTIFICATION, showNotification(getString(R.string.state_prepare), false));
                break;
            case STATE_PLAYING:
                // While playing, the notification shows the channel's title and is ongoing.
                showNotification(getStreamTitle(), true);
                break;
            case STATE_READY:
                // Leaving the foreground also removes the notification. The title is cleared
                // before the broadcast below. A stream that ended or failed releases the Wi-Fi
                // lock here.
                stopForeground(true);
                mCurrentTitle = "";
                if (mWifiLock != null && mWifiLock.isHeld())
                    mWifiLock.release();
                break;
        }

        notifyState();
    }

    private String getStreamTitle() {
        // This is the channel title from the list, not the stream metadata title.
        return mChannels[mCurrentChannel].title;
    }

    public void notifyState() {
        Intent intent = StreamIntents.notifyState(this, mCurrentState, mCurrentTitle);
        mBroadcastManager.sendBroadcast(intent);
    }

    private Notification showNotification(String text, boolean progress) {
        // Tapping the notification opens MainActivity.
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setOngoing(progress)
                .setSmallIcon(R.drawable.ic_tilaka)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text)) // set lines if not < Jellybean
                .setContentText(text)
                .setContentIntent(intent)
                .build();

        // The same id is used every time, so each call replaces the previous notification.
        mNotificationManager.notify(NOTIFICATION, notification);
        return notification;
    }

    /* handle messages */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("-- handleMessage: ", msg.what, " : ", mCurrentChannel);

            switch (msg.what) {
                case MSG_TOGGLE:
                    // Toggling the current channel stops it if it is preparing or playing and
                    // replays it otherwise. Choosing another channel clears the title and plays
                    // that channel, which stops the old player first.
                    if (mCurrentChannel == msg.arg1) {
                        if (isPlaying())
                            stop();
                        else
                            play();
                    } else {
                        mCurrentChannel = msg.arg1;
                        mCurrentTitle = "";
                        play();
                    }
                    break;
            }
        }
    }
}
