/*
 * Converts raw bytes, input streams and HTML into plain strings. Byte arrays are decoded with a
 * charset detected by juniversalchardet, which is how stream metadata is read. Streams are read
 * whole and decoded with the platform default. Each method logs its errors and still returns a
 * string.
 */
package info.dramedor.radio;

import android.os.Build;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.mozilla.universalchardet.UniversalDetector;

class TextUtils {
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Feeds the whole array to the detector once. If it reaches no verdict, which may happen on
     * empty or ambiguous input, UTF-8 is used.
     */
    private static String detectEncoding(byte[] bytes) {
        UniversalDetector detector = new UniversalDetector(null);

        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();

        String encoding = detector.getDetectedCharset();
        detector.reset();

        return encoding == null ? DEFAULT_ENCODING : encoding;
    }

    static String toString(byte[] bytes) {
        // Null metadata values become an empty string.
        if (bytes == null)
            return "";

        String charset = detectEncoding(bytes);

        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A detected charset that this runtime does not support falls back to the platform
        // default.
        return new String(bytes);
    }

    /**
     * The bytes, read in chunks of up to 4000, are decoded once with the platform default charset,
     * so a character split between reads stays whole. On a read error the text read so far is
     * returned.
     */
    static String toString(InputStream is) {
        byte[] bytes = new byte[4000];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            while (true) {
                int i = is.read(bytes);

                if (i < 0)
                    break;

                buffer.write(bytes, 0, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String(buffer.toByteArray());
    }

    static String fromHtml(String string) {
        try {
            // On Android N and later the legacy mode is passed explicitly, and older versions use
            // the one-argument call. If parsing throws, the input is returned unchanged.
            string = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(string).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return string;
    }
}
