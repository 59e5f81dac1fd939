/*
 * Wraps android.util.Log, joining any number of arguments into one message under a fixed tag. It
 * also has helpers that append lines to, or delete, a text file in the external storage root named
 * after that same tag. The level methods pass a message on only when isLoggable accepts the level.
 */
package info.dramedor.radio;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Custom log tool
 *
 */
public final class Log {

    private static final String TAG = "dramedor.txt";

    private static final boolean enabled = false;

    /**
     * Never reaches the platform log, because isLoggable accepts only the debug level. The same
     * holds for w, e and v.
     */
    public static void i(Object... args) {
        if (isLoggable(android.util.Log.INFO)) {
            android.util.Log.i(TAG, toString(args));
        }
    }

    public static void d(Object... args) {
        if (isLoggable(android.util.Log.DEBUG)) {
            android.util.Log.d(TAG, toString(args));
        }
    }

    public static void w(Object... args) {
        if (isLoggable(android.util.Log.WARN)) {
            android.util.Log.w(TAG, toString(args));
        }
    }

    public static void e(Object... args) {
        if (isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(TAG, toString(args));
        }
    }

    public static void v(Object... args) {
        if (isLoggable(android.util.Log.VERBOSE)) {
            android.util.Log.v(TAG, toString(args));
        }
    }

    private static String toString(Object... args) {
        StringBuilder bldr = new StringBuilder();
        // Appends each argument's string form with no separator, so d("-- ready: ", 3) gives "--
        // ready: 3", and a null argument appears as "null".
        for (Object item : args) {
            bldr.append(item);
        }
        return bldr.toString();
    }

    /**
     * Opens the file in append mode and writes the text followed by a line separator. I/O failures
     * are printed and not rethrown.
     */
    public static void appendLog(String text) {
        String storage = Environment.getExternalStorageDirectory()
                + File.separator
                + TAG;
        File file = new File(storage);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearLog() {
        String storage = Environment.getExternalStorageDirectory()
                + File.separator
                + TAG;
        // Deletes the same file that appendLog writes; if the file is missing, nothing changes.
        new File(storage).delete();
    }

    // Only debug level messages are logged
    private static boolean isLoggable(int level) {
        return level == android.util.Log.DEBUG;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
