/*
 * Checks that TextUtils.toString decodes UTF-8 whole when the stream gives at most 3 bytes per
 * read. With reads that short, a two-byte Cyrillic letter can be split between two reads.
 */
package info.dramedor.radio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class TextUtilsTest {
    @Test
    public void streamWhoseReadsSplitACharacterGivesTheTextWhole() throws Exception {
        String text = "Описание канала";
        // Reads of 3 bytes split every other two-byte letter.
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes("UTF-8")) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        assertEquals(text, TextUtils.toString(in));
    }
}
