/*
 * Reacts to the boot-completed broadcast by starting StreamService with the bootup action through
 * the wakeful-service helper, which holds a wake lock while the service starts.
 */
package info.dramedor.radio;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Starts service at bootup
 *
 */
public class BootupReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives an empty action, which does not end with the boot action, so nothing
        // is started.
        String action = intent != null ? intent.getAction() : "";
        if (action.endsWith(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("-- ", action);
            Context app = context.getApplicationContext();
            Intent service = new Intent(app, StreamService.class);
            service.setAction(StreamIntents.ACTION_BOOTUP);
            startWakefulService(app, service);
        }
    }
}
