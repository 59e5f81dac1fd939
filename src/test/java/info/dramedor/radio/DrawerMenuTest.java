/*
 * Clicks the drawer's items 0, 1 and 2 in turn. Item 0 must start a VIEW intent for the site
 * address. Item 1 must start a SEND intent of type message/rfc822 carrying the support address and
 * the app_subject string. Item 2 must stop StreamService and finish the activity.
 */
package info.dramedor.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's Site, Support and Exit. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {
    @Before
    public void newProcess() {
        Host.newProcess();
    }

    @Test
    public void siteSupportAndExit() {
        MainActivity activity = Host.launch().get();
        ListView drawer = activity.findViewById(R.id.drawer);

        // performItemClick goes through the ListView's item-click listener, the same path as a
        // tap. getNextStartedActivity removes each intent as it returns it, so each check sees
        // only the intent from its own click.
        shadowOf(drawer).performItemClick(0);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://radio-site.example"), site.getData());

        shadowOf(drawer).performItemClick(1);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@radio-site.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.app_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(drawer).performItemClick(2);
        assertEquals(StreamService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
