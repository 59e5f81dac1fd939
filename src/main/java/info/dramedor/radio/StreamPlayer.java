/*
 * Plays one audio stream at a time and reports its progress to a listener. Each play creates a
 * fresh FFmpegMediaPlayer wrapper that tracks its own state. The wrapper's callbacks post messages
 * to a handler on the main looper, and that handler turns them into listener calls. Every message
 * carries the wrapper that sent it, so events from a player that was stopped or replaced are
 * dropped. Audio focus is requested on play and abandoned on stop or error. Players are released
 * through delayed messages rather than directly, and the stream title is polled on a timer while
 * playing.
 */
package info.dramedor.radio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import wseemann.media.FFmpegMediaPlayer;
import wseemann.media.Metadata;

public class StreamPlayer {
    Context mContext;
    /**
     * The wrapper now in use, or null when stopped; play() replaces it and stop() sets it to null.
     */
    MediaPlayer mCurrentMediaPlayer;
    OnStreamPlayerListener mOnStreamPlayerListener;
    AudioManager mAudioManager;
    Handler mMediaHandler;
    /**
     * The last title reported by polling, so that only changes reach the listener.
     */
    String mTitle = "";

    /* events */
    private static final int MSG_RELEASE = 1;
    private static final int MSG_PLAYING = 2;
    private static final int MSG_FINISHED = 3;
    private static final int MSG_ERRORS = 4;
    private static final int MSG_METADATA = 5;

    /**
     * The title is polled every 10 s while playing; a stopped player's release is retried every
     * 0.2 s.
     */
    private static final int POLLING_METADATA = 10000; /// ms ///
    private static final int POLLING_DELAY = 200; /// ms ///

    StreamPlayer(Context context, OnStreamPlayerListener listener) {
        mContext = context;
        mOnStreamPlayerListener = listener;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Because the handler runs on the main looper, every listener call happens on the main
        // thread.
        mMediaHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_RELEASE:
                        MediaPlayer mp = (MediaPlayer) msg.obj;

                        // The wrapper counts Prepare and Play as playing. The release is retried
                        // every POLLING_DELAY ms until the player leaves both states. A copy is
                        // sent, as the message being handled is still in use.
                        if (mp.isPlaying()) {
                            Log.d("-- mp playing - cant release");
                            mMediaHandler.sendMessageDelayed(Message.obtain(msg), POLLING_DELAY);
                        } else {
                            Log.d("-- mp can be released");
                            mp.release();
                        }
                        mMediaHandler.removeMessages(MSG_METADATA);
                        break;
                    case MSG_PLAYING:
                        // As with MSG_FINISHED, a player that was stopped or replaced meanwhile is
                        // ignored.
                        if (mCurrentMediaPlayer != msg.obj)
                            break;

                        mOnStreamPlayerListener.onPlaying();
                        // The first title is sent at once, and polling takes over 10 s later.
                        mOnStreamPlayerListener.onTitleChanged(mCurrentMediaPlayer.getTitle());

                        // The wrapper applies the wake lock only once it is in the Play state.
                        mCurrentMediaPlayer.setWakeMode(mContext);
                        mMediaHandler.sendEmptyMessageDelayed(MSG_METADATA, POLLING_METADATA);
                        break;
                    case MSG_FINISHED:
                        if (mCurrentMediaPlayer == msg.obj)
                            mOnStreamPlayerListener.onFinished();

                        mMediaHandler.removeMessages(MSG_METADATA);
                        break;
                    case MSG_METADATA:
                        // The poll reschedules itself each time, and the chain ends only when
                        // stop, release or finish removes the pending poll.
                        String title = mCurrentMediaPlayer.getTitle();

                        if (!mTitle.equals(title)) {
                            mOnStreamPlayerListener.onTitleChanged(title);
                            mTitle = title;
                        }

                        mMediaHandler.sendEmptyMessageDelayed(MSG_METADATA, POLLING_METADATA);
                        break;
                    case MSG_ERRORS:
                        // Nothing plays after an error, so the focus is given up.
                        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
                        mOnStreamPlayerListener.onErrors(msg.arg1, msg.arg2);
                        break;
                }
            }
        };
    }

    public void play(String path) {
        try {
            Log.d("-- play: ", path);

            // Stopping first keeps a single current player, as the old one is detached before the
            // new one is created.
            if (mCurrentMediaPlayer != null)
                stop();

            mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // A new wrapper is built for each play; errors from setDataSource or prepareAsync
            // throw into the catch below.
            mCurrentMediaPlayer = new MediaPlayer(mMediaHandler);
            mCurrentMediaPlayer.start(path);
        } catch (Exception e) {
            e.printStackTrace();
            // The failed player is stopped, which abandons focus and queues its release, and the
            // listener is told.
            stop();
            mMediaHandler.sendMessage(Message.obtain(mMediaHandler, MSG_ERRORS, FFmpegMediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        }
    }

    /**
     * With no current player this only cancels polling and leaves the field null.
     */
    public void stop() {
        mMediaHandler.removeMessages(MSG_METADATA);

        if (mCurrentMediaPlayer != null) {
            mCurrentMediaPlayer.stop();
            Log.d("-- stop");

            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);

            /* The player may still be in an intermediate state, so it isn't released right away:
             * a release message is queued and retried until the player is no longer busy. */
            mMediaHandler.sendMessageDelayed(Message.obtain(mMediaHandler, MSG_RELEASE, mCurrentMediaPlayer), POLLING_DELAY);
        }

        mCurrentMediaPlayer = null;
    }

    public boolean isPlaying() {
        // A player that is still preparing counts as playing.
        return mCurrentMediaPlayer != null && mCurrentMediaPlayer.isPlaying();
    }

    /* events */
    interface OnStreamPlayerListener {
        void onPlaying();
        void onFinished();
        void onTitleChanged(String title);
        void onErrors(int what, int extra);
    }

    /**
     * Wraps one FFmpegMediaPlayer for a single play, with its state running Initial, Prepare,
     * Play, Stop, Released. The handler receives its events as messages holding this wrapper.
     */
    static final class MediaPlayer {
        Handler mHandler;
        FFmpegMediaPlayer mPlayer = new FFmpegMediaPlayer();
        State mCurrentState = State.Initial;
        String mPath;

        private static final String MD_STREAM_TITLE = "StreamTitle";
        private static final String MD_ARTIST = "artist";
        private static final String MD_TITLE = "title";

        MediaPlayer(Handler handler) {
            mHandler = handler;
        }

        public void setWakeMode(Context context) {
            if (mPlayer != null && mCurrentState == State.Play)
                mPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        }

        public void pause() {
            // The volume is lowered to 0.1 before pausing, and restart() sets it back to full.
            if (mPlayer != null && mPlayer.isPlaying()) {
                Log.d("-- pause");

                mPlayer.setVolume(0.1f, 0.1f);
                mPlayer.pause();
            }
        }

        /**
         * Resumes at full volume whether or not pause() ran before. A player that is not yet
         * prepared is left to start in mOnPreparedListener.
         */
        public void restart() {
            if (mPlayer != null && mCurrentState == State.Play) {
                mPlayer.setVolume(1.0f, 1.0f);
                mPlayer.start();
            }
        }

        public void start(String path) throws Exception {
            mPath = path;

            mPlayer.setDataSource(path);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            /* declares that the player should be started asynchronously */
            mPlayer.setOnPreparedListener(mOnPreparedListener);
            mPlayer.setOnErrorListener(mOnErrorListener);

            // The state becomes Prepare before preparation starts, so a stop() during preparation
            // resets the player and onPrepared then sees Stop.
            mCurrentState = State.Prepare;
            mPlayer.prepareAsync();

            Log.d("-- mPrepareAsync: ", mCurrentState);
        }

        public void stop() {
            Log.d("-- stop: ", mCurrentState, " ", mPath);

            try {
                // A playing player is stopped; one in any other state is reset. If this throws,
                // the state is left unchanged, so a player still in Prepare or Play keeps the
                // release message retrying.
                if (mCurrentState == State.Play)
                    mPlayer.stop();
                else
                    mPlayer.reset();

                mCurrentState = State.Stop;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void release() {
            Log.d("-- release1: ", mCurrentState, " ", mPath);

            // The null check lets release run more than once, for example after completion and
            // again from a queued release.
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }

            mCurrentState = State.Released;
        }

        public boolean isPlaying() {
            return mCurrentState == State.Prepare || mCurrentState == State.Play;
        }

        public String getTitle() {
            String title = "";
            try {

                // After release mPlayer is null, so this throws and the method returns an empty
                // title.
                Metadata m = mPlayer.getMetadata();
                // A StreamTitle entry wins. Otherwise artist "A" and title "B" give "A - B", and
                // either one alone is used as is.
                if (m.has(MD_STREAM_TITLE)) {
                    title = TextUtils.toString(m.getValue(MD_STREAM_TITLE));
                } else {
                    if (m.has(MD_ARTIST))
                        title = TextUtils.toString(m.getValue(MD_ARTIST));

                    if (m.has(MD_TITLE)) {
                        if (!title.isEmpty())
                            title += " - ";

                        title += TextUtils.toString(m.getValue(MD_TITLE));
                    }
                }
            } catch (Exception e) {
                // On an error, whatever text was built before it is returned.
                e.printStackTrace();
            }

            return title;
        }

        enum State {Initial, Prepare, Play, Stop, Released}

        FFmpegMediaPlayer.OnPreparedListener mOnPreparedListener = new FFmpegMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(FFmpegMediaPlayer mp) {
                synchronized (MediaPlayer.this) {
                    // If stop() ran during preparation, the prepared player is released and never
                    // started, and no playing message is sent.
                    if (mCurrentState == State.Stop) {
                        Log.d("-- onPrepared: ", mCurrentState, " ", mPath);
                        release();
                        return;
                    }
                }

                // The completion listener is attached only once the player is prepared. The error
                // listener is attached in start(), so that a failed preparation is reported.
                mp.setOnCompletionListener(mOnCompletionListener);

                mCurrentState = State.Play;
                mp.start();
                // The message carries this wrapper, so the handler can ignore a replaced player.
                mHandler.sendMessage(Message.obtain(mHandler, MSG_PLAYING, MediaPlayer.this));

                Log.d("-- onPrepared: ", mCurrentState, " ", mPath);
            }
        };

        FFmpegMediaPlayer.OnCompletionListener mOnCompletionListener = new FFmpegMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(FFmpegMediaPlayer mp) {
                Log.d("-- onCompletion");

                // The finished message is posted before release, and the handler ignores it unless
                // this wrapper is still current.
                mHandler.sendMessage(Message.obtain(mHandler, MSG_FINISHED, MediaPlayer.this));
                release();
            }
        };

        FFmpegMediaPlayer.OnErrorListener mOnErrorListener = new FFmpegMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
                Log.d("-- onError: ", what, " ", extra);

                // The error code and extra travel in arg1 and arg2. The handler reports them
                // without checking which player sent them.
                mHandler.sendMessage(Message.obtain(mHandler, MSG_ERRORS, what, extra, MediaPlayer.this));
                release();

                return false;
            }
        };
    }

    /**
     * Reacts to focus changes for the current player: permanent loss stops it, transient loss
     * pauses it, and regaining focus resumes it.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d("-- audiofocus_gain");
                    if (mCurrentMediaPlayer != null)
                        mCurrentMediaPlayer.restart();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d("-- audiofocus_loss");
                    stop();
                    // stop() has already set the current player to null, so the message carries
                    // null. That matches the null current player in the handler, and onFinished is
                    // still delivered.
                    mMediaHandler.sendMessage(Message.obtain(mMediaHandler, MSG_FINISHED, mCurrentMediaPlayer));
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d("-- audiofocus_loss_transient");
                    if (mCurrentMediaPlayer != null)
                        mCurrentMediaPlayer.pause();
                    break;
                // Ducking is not handled, so playback keeps its volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d("-- audiofocus_loss_transient_can_duck");
                    break;
            }
        }
    };
}
