/*
 * Sends ACTION_BOOT_COMPLETED through the application and checks that StreamService was started
 * with StreamIntents.ACTION_BOOTUP while the newest wake lock is held. It then delivers that same
 * intent to a newly created service and expects the lock to be released. Any other action must
 * start nothing.
 */
package info.dramedor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** The boot start, and the wake lock it holds until the service has the intent. */
@RunWith(RobolectricTestRunner.class)
public class BootupReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        Host.newProcess();
    }

    @Test
    public void bootStartsTheServiceUnderAWakeLockThatTheServiceReleases() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers the broadcast only when the main looper runs, so idling it here is
        // what lets the receiver act before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.class.getName(), started.getComponent().getClassName());
        assertEquals(StreamIntents.ACTION_BOOTUP, started.getAction());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Robolectric only records a started service, so the recorded intent is fed by hand to a
        // new service with start id 1.
        Robolectric.buildService(StreamService.class, started).create().startCommand(0, 1);
        assertFalse(lock.isHeld());
    }

    @Test
    public void anotherActionStartsNothing() {
        // Calling onReceive directly bypasses broadcast delivery, so only the receiver's own check
        // of the action is tested.
        new BootupReceiver().onReceive(app, new Intent(Intent.ACTION_MAIN));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
