/*
 * Builds the channel list from a JSON document whose "items" array holds objects with a nested
 * "fields" object. Each channel keeps both Russian and English titles and descriptions, and the
 * result is sorted by its numeric order field. The English title and text are shown until
 * switchLocale picks a language.
 */
package info.dramedor.radio;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Channel desctiption
 *
 */
public class Channel {
    String title = "";
    private String title_ru = "";
    private String title_en = "";
    String url = "";
    private String order = "";
    String text = "";
    private String text_ru = "";
    private String text_en = "";

    /**
     * Returns null if the top-level parse or the "items" lookup fails. An item whose fields cannot
     * all be read still becomes a Channel, with empty strings for the fields it did not get.
     */
    public static Channel[] parse(String data) {
        Channel[] channels = null;
        try {
            JSONObject jsonObject = new JSONObject(new JSONTokener(data));
            JSONArray items = jsonObject.getJSONArray("items");
            int n = items.length();
            channels = new Channel[n];
            for (int i = 0; i < n; i++) {
                JSONObject item = items.getJSONObject(i).getJSONObject("fields");
                Log.d(item.toString());
                channels[i] = new Channel();
                // Required keys are read in sequence, so a missing key leaves that field and every
                // later one at its empty default. The text keys are optional and trimmed.
                try {
                    channels[i].title_ru = item.getString("title_ru");
                    channels[i].title_en = item.getString("title_en");
                    channels[i].title = channels[i].title_en;

                    channels[i].url = item.getString("url");
                    channels[i].order = item.getString("order");
                    channels[i].text_ru = item.has("text_ru") ? item.getString("text_ru").trim() : "";
                    channels[i].text_en = item.has("text_en") ? item.getString("text_en").trim() : "";
                    channels[i].text = channels[i].text_en;

                } catch (Exception error) {
                    error.printStackTrace();
                }
                Log.d(channels[i]);
            }
            // Sorts ascending by the integer value of order, so "2" comes before "10", which a
            // string sort would reverse. If any order is not an integer, parseInt throws here and
            // the outer catch returns the array in whatever order the sort left it.
            Arrays.sort(channels, new Comparator<Channel>() {
                @Override
                public int compare(Channel lhs, Channel rhs) {
                    return Integer.parseInt(lhs.order) - Integer.parseInt(rhs.order);
                }
            });
        } catch (Exception error) {
            error.printStackTrace();
        }
        return channels;
    }

    /**
     * When the chosen description is empty, the title stands in, so text is empty only if the
     * title is empty too.
     */
    public void switchLocale(boolean ruLocale) {
        title = ruLocale ? title_ru : title_en;
        text = ruLocale ? text_ru : text_en;
        if (text.isEmpty()) {
            text = title;
        }
    }

    @Override
    public String toString() {
        return "class Channel {\n" +
                "  title: " + title + "\n" +
                "  title_ru: " + title_ru + "\n" +
                "  title_en: " + title_en + "\n" +
                "  url: " + url + "\n" +
                "  order: " + order + "\n" +
                "  text: " + text + "\n" +
                "  text_ru: " + text_ru + "\n" +
                "  text_en: " + text_en + "\n" +
                "}\n";
    }
}
