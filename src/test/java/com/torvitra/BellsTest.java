/*
 * Checks that Settings.BELL_NAME and Settings.BELLS have the same length. It also checks that each
 * bell URI carries the app's authority, and that its last path segment is a raw resource id that
 * opens a stream starting with a RIFF header.
 */
package com.torvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.net.Uri;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BellsTest {

    /** Each bell URI names a raw sound of this app; a long version plays longer than its short one. */
    @Test
    public void everyBellOpensARawSound() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(Settings.BELL_NAME.length, Settings.BELLS.length);
        int[] size = new int[Settings.BELLS.length];
        for (int i = 0; i < Settings.BELLS.length; i++) {
            Uri uri = Uri.parse(Settings.BELLS[i]);
            assertEquals("com.fenrozo.siping.TorviTra", uri.getAuthority());
            int id = Integer.parseInt(uri.getLastPathSegment());
            assertEquals("raw", res.getResourceTypeName(id));
            try (InputStream in = res.openRawResource(id)) {
                byte[] head = new byte[4];
                assertEquals(4, in.read(head));
                assertEquals("RIFF", new String(head, "US-ASCII"));
                // The size counts the four header bytes already read plus what available() reports
                // as left.
                size[i] = 4 + in.available();
            }
        }
        // Entries pair up as short then long: index 1 must be larger than index 0, and index 3
        // larger than index 2.
        assertTrue(size[1] > size[0]);
        assertTrue(size[3] > size[2]);
    }
}
