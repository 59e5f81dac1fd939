/*
 * Only the first of the URLs passed to execute is used. A reply other than 200 and any exception,
 * including one while reading, both end in null. The connection is disconnected in finally
 * whenever one was opened.
 */
package info.dramedor.radio;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the text of a URL off the main thread. The result is null on any failure.
 *
 */
public class HttpTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            // TextUtils.toString reads the whole body before finally runs, so disconnecting never
            // cuts the read short.
            return TextUtils.toString(connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
