/*
 * A plain ResultReceiver whose onReceiveResult calls are posted through the Handler it is given.
 */
package info.dramedor.radio;

import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carried by StreamIntents.getChannels
 *
 */
public class StreamResultReceiver extends ResultReceiver {
    public StreamResultReceiver(Handler handler) {
        super(handler);
    }
}
