/*
 * Stand-in for FFmpegMediaPlayer, a native player that is not served here and whose JNI code can't
 * load: a device, so no audio is decoded or played. It opens the stream over HTTP asking for ICY
 * metadata, skips the audio bytes and keeps the latest StreamTitle. Listener calls come on the
 * main looper, as Android's players do.
 */
package wseemann.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Decodes nothing: prepareAsync counts as prepared once the server answers 200, and after start a
 * reader thread only skips audio bytes and parses metadata blocks, so playback exists only as
 * flags.
 */
public class FFmpegMediaPlayer {
    public interface OnPreparedListener {
        void onPrepared(FFmpegMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(FFmpegMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(FFmpegMediaPlayer mp, int what, int extra);
    }

    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_ERROR_INVALID_OPERATION = -38;
    private static final String STREAM_TITLE = "StreamTitle='";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private volatile HttpURLConnection mConnection;
    private volatile byte[] mStreamTitle;
    private boolean mPrepared;
    private boolean mStarted;
    private boolean mClosed;
    private Thread mReader;
    private PowerManager.WakeLock mWakeLock;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;

    public void setDataSource(String path) {
        mPath = path;
    }

    /**
     * Nothing is played, so the stream type and the volume change nothing.
     */
    public void setAudioStreamType(int streamType) {
    }

    public void setVolume(float left, float right) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Held while started, as Android's players hold theirs.
     */
    public synchronized void setWakeMode(Context context, int mode) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(mode, FFmpegMediaPlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (mStarted)
            mWakeLock.acquire();
    }

    public void prepareAsync() {
        final String path = mPath;
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                mConnection = connection;
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK)
                    mHandler.post(() -> {
                        synchronized (this) {
                            mPrepared = !mClosed;
                        }
                        if (mPrepared && mOnPreparedListener != null)
                            mOnPreparedListener.onPrepared(this);
                    });
                else
                    error(MEDIA_ERROR_UNKNOWN, code);
            } catch (IOException e) {
                error(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            }
        }).start();
    }

    /**
     * Before the player is prepared this is an invalid operation, reported as an error.
     */
    public synchronized void start() {
        if (!mPrepared) {
            error(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_INVALID_OPERATION);
            return;
        }
        mStarted = true;
        if (mWakeLock != null)
            mWakeLock.acquire();
        notifyAll();
        if (mReader == null) {
            mReader = new Thread(this::read);
            mReader.start();
        }
    }

    public synchronized void pause() {
        mStarted = false;
        if (mWakeLock != null)
            mWakeLock.release();
    }

    /**
     * This stays true after the stream ends and completion is reported, unlike Android's
     * MediaPlayer, which is no longer playing once playback completes.
     */
    public synchronized boolean isPlaying() {
        return mStarted;
    }

    public void stop() {
        close();
    }

    /**
     * Unlike Android's MediaPlayer, where reset returns the player to idle for a new data source,
     * here reset, like stop, closes it for good: mClosed is never cleared, so a later prepareAsync
     * never reports prepared.
     */
    public void reset() {
        close();
    }

    public void release() {
        close();
    }

    /**
     * Holds the latest StreamTitle, nothing before the first metadata block.
     */
    public Metadata getMetadata() {
        return new Metadata(mStreamTitle);
    }

    private synchronized void close() {
        pause();
        mClosed = true;
        notifyAll();
        if (mConnection != null)
            mConnection.disconnect();
    }

    /**
     * Waits while paused; false once closed.
     */
    private synchronized boolean awaitStart() throws InterruptedException {
        while (!mStarted && !mClosed)
            wait();
        return !mClosed;
    }

    private void read() {
        try {
            InputStream in = mConnection.getInputStream();
            int metaint = mConnection.getHeaderFieldInt("icy-metaint", 0);
            byte[] audio = new byte[Math.max(metaint, 4096)];
            while (awaitStart()) {
                if (metaint == 0) {
                    if (in.read(audio) < 0)
                        break;
                    continue;
                }
                int length = readFully(in, audio, metaint) ? in.read() * 16 : -1;
                byte[] block = new byte[Math.max(length, 0)];
                if (length < 0 || !readFully(in, block, length))
                    break;
                keepTitle(block);
            }
            synchronized (this) {
                if (!mClosed)
                    mHandler.post(() -> {
                        if (mOnCompletionListener != null)
                            mOnCompletionListener.onCompletion(this);
                    });
            }
        } catch (IOException | InterruptedException e) {
            synchronized (this) {
                if (mStarted)
                    error(MEDIA_ERROR_SERVER_DIED, 0);
            }
        }
    }

    private static boolean readFully(InputStream in, byte[] buffer, int length) throws IOException {
        for (int n = 0; n < length; ) {
            int i = in.read(buffer, n, length - n);
            if (i < 0)
                return false;
            n += i;
        }
        return true;
    }

    /**
     * Keeps the raw bytes of StreamTitle='...'; its charset is the reader's to find.
     */
    private void keepTitle(byte[] block) {
        String text = new String(block, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(STREAM_TITLE);
        int end = start < 0 ? -1 : text.indexOf("';", start + STREAM_TITLE.length());
        if (end >= 0)
            mStreamTitle = Arrays.copyOfRange(block, start + STREAM_TITLE.length(), end);
    }

    /**
     * Like Android's players, one that was reset, stopped or released reports nothing more.
     */
    private void error(final int what, final int extra) {
        mHandler.post(() -> {
            boolean closed;
            synchronized (this) {
                closed = mClosed;
            }
            if (!closed && mOnErrorListener != null)
                mOnErrorListener.onError(this, what, extra);
        });
    }
}
