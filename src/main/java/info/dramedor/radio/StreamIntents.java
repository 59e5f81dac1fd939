/*
 * Builds the explicit intents that address StreamService, each with one action and its extras
 * under the shared key names. The toggle and channel-list builders are requests to the service.
 * The two ACTION_MAIN builders are sent by the service as local broadcasts, one reporting whether
 * a channel list loaded and one reporting the playback state with the current title.
 */
package info.dramedor.radio;

import android.content.Context;
import android.content.Intent;

class StreamIntents {
    static final String EXTRA_RR = "result";
    static final String EXTRA_INDEX = "index";
    static final String EXTRA_LIST = "list";
    static final String EXTRA_STATE = "state";
    static final String EXTRA_TITLE = "title";

    static final String ACTION_TOGGLE = "info.dramedor.radio.ACTION_TOGGLE";
    static final String ACTION_GET_CHANNELS = "info.dramedor.radio.ACTION_GET_CHANNELS";
    static final String ACTION_MAIN = "info.dramedor.radio.ACTION_MAIN";
    static final String ACTION_BOOTUP = "info.dramedor.radio.BOOTUP";

    private static Intent newIntent(Context c, final String action) {
        Intent intent = new Intent(c, StreamService.class);
        intent.setAction(action);
        return intent;
    }

    static Intent togglePlayback(Context c, int channel) {
        return newIntent(c, ACTION_TOGGLE).putExtra(EXTRA_INDEX, channel);
    }

    static Intent getChannels(Context c, StreamResultReceiver rr) {
        return newIntent(c, ACTION_GET_CHANNELS).putExtra(EXTRA_RR, rr);
    }

    static Intent notifyPlaylist(Context c, boolean loaded) {
        return newIntent(c, ACTION_MAIN).putExtra(EXTRA_LIST, loaded);
    }

    /**
     * The state is one of the StreamService.STATE_ constants, and the title may be empty when
     * nothing is playing.
     */
    static Intent notifyState(Context c, int state, String title) {
        return newIntent(c, ACTION_MAIN).putExtra(EXTRA_STATE, state).putExtra(EXTRA_TITLE, title);
    }
}
