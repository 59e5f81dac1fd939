/*
 * Checks that Log.appendLog writes each message as its own line of dramedor.txt at the external
 * storage root, in call order, and that clearLog then removes the file.
 */
package info.dramedor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The file log at the external storage root. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void appendLogAddsLinesAndClearLogDeletesTheFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "dramedor.txt");
        Log.appendLog("first");
        Log.appendLog("second");
        assertEquals(Arrays.asList("first", "second"), Files.readAllLines(file.toPath()));

        Log.clearLog();
        assertFalse(file.exists());
    }
}
