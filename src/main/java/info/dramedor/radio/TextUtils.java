package info.dramedor.radio;

import android.os.Build;
import android.text.Html;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.mozilla.universalchardet.UniversalDetector;

class TextUtils {
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Guesses the charset from the bytes alone and uses UTF-8 when the detector gives no answer.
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
        if (bytes == null)
            return "";

        String charset = detectEncoding(bytes);

        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new String(bytes);
    }

    /**
     * Each chunk of up to 4000 bytes is decoded with the platform default charset. On a read error
     * the text read so far is returned.
     */
    static String toString(InputStream is) {
        byte[] bytes = new byte[4000];
        StringBuilder sb = new StringBuilder();

        try {
            while (true) {
                int i = is.read(bytes);

                if (i < 0)
                    break;

                sb.append(new String(bytes, 0, i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Converts HTML to plain text. On failure the input is returned unchanged.
     */
    static String escapeHtml(String string) {
        try {
            string = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(string).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return string;
    }
}
